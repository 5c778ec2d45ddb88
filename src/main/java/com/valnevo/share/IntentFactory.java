/*
 * Turns item strings into a share Intent: each trimmed, non-blank item is treated as a web URL, an
 * existing file or plain text, and files become content URIs through FileAccessProvider.buildUri.
 * File URIs take precedence: if any exist the result is a stream intent and all text is dropped;
 * with no files the last text item is sent; with nothing usable the text is empty.
 */
package com.valnevo.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Intent工厂类
 * 负责将各种类型的分享项（文本、文件、URL）转换为相应的Android Intent
 * 处理单文件、多文件和文本内容的分享Intent创建
 */
final class IntentFactory {

    /** 私有构造函数，防止实例化。 */
    private IntentFactory() {
        // 防止实例化
    }

    /**
     * 为给定的分享项创建适当的Intent
     * 自动处理文本内容、单个文件和多个文件的Intent创建
     * 
     * @param context Android上下文
     * @param items 要分享的项数组（文件路径、URL、文本）
     * @return 配置好的分享操作Intent
     */
    static Intent create(Context context, String[] items) {
        ParsedContent parsed = parseItems(context, items);
        return buildIntent(parsed);
    }

    /**
     * 将输入数组解析为文本内容和文件URI
     * 将URL和无法解析为文件的内容视为文本，将存在的文件路径视为文件内容
     * 
     * @param context Android上下文，用于获取包名和创建URI
     * @param items 输入项数组
     * @return 具有解析内容的ParsedContent实例
     */
    private static ParsedContent parseItems(Context context, String[] items) {
        ParsedContent result = new ParsedContent();

        // FileAccessProvider uses this string both as its cache key and as the URI authority.
        String authority = context.getPackageName() + ".sych.fileprovider";

        for (String item : items) {
            if (item == null || item.trim().isEmpty()) continue;

            item = item.trim();

            if (MimeResolver.isWebUrl(item)) {
                result.text = item;
                continue;
            }

            if (MimeResolver.isExistingFile(item)) {
                // A file outside the provider's roots makes buildUri throw; createFileUri then
                // returns null and the item is dropped, not treated as text.
                Uri uri = createFileUri(context, authority, item);
                if (uri != null) {
                    result.uris.add(uri);
                }
                continue;
            }

            result.text = item;
        }

        return result;
    }

    /**
     * 为文件创建内容URI
     * 如果URI创建失败，返回null而不是抛出异常
     * 
     * @param context Android上下文
     * @param authority 内容提供者的权限字符串
     * @param path 文件路径
     * @return 文件内容URI，如果创建失败则返回null
     */
    private static Uri createFileUri(Context context, String authority, String path) {
        try {
            return FileAccessProvider.buildUri(context, authority, new File(path));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 根据解析的内容构建适当的Intent
     * 根据内容类型和数量选择正确的Intent创建方法
     * 
     * @param content 解析的内容
     * @return 配置好的Intent
     */
    private static Intent buildIntent(ParsedContent content) {
        // Example: one file plus one URL gives a single-file intent without the URL; two files
        // give ACTION_SEND_MULTIPLE.
        if (content.uris.isEmpty() && content.text != null) {
            return createTextIntent(content.text);
        }

        if (content.uris.size() == 1) {
            return createSingleFileIntent(content.uris.get(0));
        }

        if (content.uris.size() > 1) {
            return createMultiFileIntent(content.uris);
        }

        // Reached only when every item was null or blank, or every file failed to map and no text
        // was found.
        return createTextIntent("");
    }

    /**
     * 创建用于文本的Intent
     * 
     * @param text 要分享的文本内容
     * @return 配置好的文本分享Intent
     */
    private static Intent createTextIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * 创建用于单个文件的Intent
     * 解析MIME类型并添加适当的权限标志
     * 
     * @param uri 文件的内容URI
     * @return 配置好的单文件分享Intent
     */
    private static Intent createSingleFileIntent(Uri uri) {
        // The decoded URI path, such as /cache/img/a b.png, still ends in the file's extension, so
        // the type can be resolved from it.
        String mime = MimeResolver.resolve(uri.getPath());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the URI through the provider, which refuses
        // configurations without URI permission grants.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * 创建用于多个文件的Intent
     * 使用通配符MIME类型以支持不同文件类型
     * 
     * @param uris 文件URI列表
     * @return 配置好的多文件分享Intent
     */
    private static Intent createMultiFileIntent(List<Uri> uris) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // A wildcard type is used because the files may differ in type.
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** 解析后内容的内部容器 */
    private static class ParsedContent {
        final List<Uri> uris = new ArrayList<>();
        String text;
    }
}
