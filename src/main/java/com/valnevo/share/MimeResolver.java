/*
 * Decides whether a share item is a web URL or an existing regular file, and maps a file name's
 * last extension to a MIME type using Android's MimeTypeMap.
 */
package com.valnevo.share;

import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * MIME类型解析工具类
 * 判断分享项是网址还是已存在的文件，并根据文件扩展名解析MIME类型
 */
final class MimeResolver {

    /** 私有构造函数，防止实例化。 */
    private MimeResolver() {
        // 防止实例化
    }

    /**
     * 判断是否为http或https网址
     *
     * @param item 分享项
     * @return 以http://或https://开头（不区分大小写）时为true
     */
    static boolean isWebUrl(String item) {
        return item.regionMatches(true, 0, "http://", 0, 7)
                || item.regionMatches(true, 0, "https://", 0, 8);
    }

    /**
     * 判断路径是否指向一个已存在的文件
     *
     * @param path 文件路径
     * @return 路径指向已存在的普通文件时为true
     */
    static boolean isExistingFile(String path) {
        // Directories and missing paths give false.
        return new File(path).isFile();
    }

    /**
     * 根据文件名的扩展名解析MIME类型
     *
     * @param path 文件路径，只使用其中的文件名
     * @return MIME类型，未知扩展名返回application/octet-stream
     */
    static String resolve(String path) {
        String name = new File(path).getName();
        int dotIndex = name.lastIndexOf('.');
        // A dot at index 0, as in ".bashrc", counts as no extension; "a.tar.gz" yields "gz".
        if (dotIndex > 0) {
            // Lower-casing makes "PHOTO.JPG" resolve like "photo.jpg".
            String ext = name.substring(dotIndex + 1).toLowerCase();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mime != null) return mime;
        }
        return "application/octet-stream";
    }
}
