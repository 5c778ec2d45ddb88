package com.valnevo.share;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件访问内容提供者
 * 用于将应用内的文件暴露给其他应用
 */
public class FileAccessProvider extends ContentProvider {

    // 列名常量
    private static final String COL_NAME = MediaStore.MediaColumns.DISPLAY_NAME;
    private static final String COL_SIZE = MediaStore.MediaColumns.SIZE;

    // 缓存映射关系，避免重复创建相同的RootMapping
    private static final Map<String, RootMapping> mappingCache = new HashMap<>();

    // 当前提供者使用的根路径映射
    private RootMapping mapping;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // Validation runs before obtainMapping, so a misconfigured provider throws without adding
        // an entry to the cache.
        validateConfig(info);
        mapping = obtainMapping(context, info.authority);
    }

    /**
     * 验证提供者配置是否安全
     * 出于安全考虑，提供者不能被导出且必须授予URI权限
     */
    private void validateConfig(ProviderInfo info) {
        if (info.exported) {
            throw new SecurityException("Provider cannot be exported");
        }
        if (!info.grantUriPermissions) {
            throw new SecurityException("Provider requires uri permission grants");
        }
    }

    /**
     * 为指定文件构建内容URI
     * 
     * @param context 应用上下文
     * @param authority 内容提供者的权限字符串
     * @param target 要暴露的文件
     * @return 指向文件的内容URI
     */
    public static Uri buildUri(Context context, String authority, File target) {
        return obtainMapping(context, authority).toUri(target);
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        // toFile throws for an unknown root or a path that escapes it, so no cursor is built for
        // such URIs.
        File file = mapping.toFile(uri);
        // A null projection means name and size; any other requested column gets null. For
        // example, {"_display_name", "_id"} yields one row {fileName, null}. File.length reports 0
        // for a file that does not exist.
        String[] cols = columns != null ? columns : new String[]{COL_NAME, COL_SIZE};
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        Object[] values = new Object[cols.length];

        for (int i = 0; i < cols.length; i++) {
            switch (cols[i]) {
                case COL_NAME:
                    values[i] = file.getName();
                    break;
                case COL_SIZE:
                    values[i] = file.length();
                    break;
                default:
                    values[i] = null;
                    break;
            }
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The type is derived from the resolved file's path, not from the raw URI text.
        return MimeResolver.resolve(mapping.toFile(uri).getPath());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not allowed");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Selection and args are ignored; the result is 1 only when File.delete succeeds,
        // otherwise 0.
        return mapping.toFile(uri).delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("Update not allowed");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode throws IllegalArgumentException for any mode string outside its switch, such
        // as "rwa".
        return ParcelFileDescriptor.open(mapping.toFile(uri), parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * 获取或创建指定权限的根路径映射
     */
    private static synchronized RootMapping obtainMapping(Context context, String authority) {
        // The first call for an authority builds the mapping from that call's Context; later calls
        // return the same instance whatever Context they pass.
        RootMapping result = mappingCache.get(authority);
        if (result != null) return result;
        result = createMapping(context, authority);
        mappingCache.put(authority, result);
        return result;
    }

    /**
     * 创建包含所有标准应用目录的根路径映射
     */
    private static RootMapping createMapping(Context context, String authority) {
        RootMapping mapping = new RootMapping(authority);
        // Each name becomes the first URI path segment.
        registerRoot(mapping, "internal", context.getFilesDir());
        registerRoot(mapping, "cache", context.getCacheDir());
        registerRoot(mapping, "external", context.getExternalFilesDir(null));
        return mapping;
    }

    /**
     * 在根路径映射中注册一个目录
     */
    private static void registerRoot(RootMapping mapping, String name, File dir) {
        // A null directory, as getExternalFilesDir can return, is skipped, so URIs naming that
        // root later fail with "Unknown root".
        if (dir != null) mapping.addRoot(name, dir);
    }

    /**
     * 将字符串文件模式转换为ParcelFileDescriptor模式标志
     */
    private static int parseMode(String mode) {
        // For example, "wa" maps to write-only, create and append, while "w" and "wt" truncate
        // instead of appending.
        switch (mode) {
            case "r":
                return ParcelFileDescriptor.MODE_READ_ONLY;
            case "w":
            case "wt":
                return ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
            case "wa":
                return ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_APPEND;
            case "rw":
                return ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE;
            case "rwt":
                return ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
            default:
                throw new IllegalArgumentException("Unknown mode: " + mode);
        }
    }

    /** 管理文件路径与内容URI之间的双向映射 */
    private static class RootMapping {
        private final String authority;
        private final Map<String, File> roots = new HashMap<>();

        RootMapping(String authority) {
            this.authority = authority;
        }

        /** 添加一个命名根目录 */
        void addRoot(String name, File dir) {
            try {
                // Roots are stored canonical so that the string prefix checks in isInside compare
                // resolved paths; an IOException from canonicalizing becomes
                // IllegalArgumentException.
                roots.put(name, dir.getCanonicalFile());
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid root: " + dir, e);
            }
        }

        /** 将文件转换为内容URI */
        Uri toUri(File file) {
            // Canonicalizing first resolves ".." and symbolic links, so files/../cache/a.txt is
            // matched against the cache root.
            String canonicalPath = canonicalize(file);

            Map.Entry<String, File> bestMatch = findMatchingRoot(canonicalPath);
            if (bestMatch == null) {
                throw new IllegalArgumentException("File outside known roots: " + canonicalPath);
            }

            String rootName = bestMatch.getKey();
            String rootPath = bestMatch.getValue().getPath();

            // Example: with root "cache" at /data/user/0/pkg/cache and file
            // /data/user/0/pkg/cache/img/a b.png, the relative part is "img/a b.png" and the
            // encoded path becomes "cache/img/a%20b.png", because "/" is allowed through
            // unencoded. A file equal to its root gives an empty relative part.
            String relativePath = canonicalPath.substring(rootPath.length());
            if (relativePath.startsWith("/")) {
                relativePath = relativePath.substring(1);
            }

            String encodedPath = Uri.encode(rootName) + "/" + Uri.encode(relativePath, "/");

            return new Uri.Builder()
                    .scheme("content")
                    .authority(authority)
                    .encodedPath(encodedPath)
                    .build();
        }

        /** 将内容URI转换为文件 */
        File toFile(Uri uri) {
            String encodedPath = uri.getEncodedPath();
            if (encodedPath == null) {
                throw new IllegalArgumentException("Invalid uri: " + uri);
            }

            // Searching from index 1 skips the leading slash: for "/cache/img/a%20b.png" the
            // separator is at 6, giving root "cache" and relative "img/a b.png". Splitting happens
            // before decoding, so encoded slashes never act as separators.
            int separatorIndex = encodedPath.indexOf('/', 1);
            String rootName = Uri.decode(encodedPath.substring(1, separatorIndex));
            String relativePath = Uri.decode(encodedPath.substring(separatorIndex + 1));

            File rootDir = roots.get(rootName);
            if (rootDir == null) {
                throw new IllegalArgumentException("Unknown root: " + rootName);
            }

            File resultFile = new File(rootDir, relativePath);

            // 安全检查：防止路径遍历攻击（要求位于根目录本身或其子目录内）
            String resultCanonical = canonicalize(resultFile);
            if (!isInside(resultCanonical, rootDir.getPath())) {
                throw new SecurityException("Path traversal detected");
            }

            return resultFile;
        }

        /** 查找给定路径应使用的最具体根目录 */
        private Map.Entry<String, File> findMatchingRoot(String canonicalPath) {
            Map.Entry<String, File> result = null;
            int longestMatch = 0;

            for (Map.Entry<String, File> entry : roots.entrySet()) {
                String rootPath = entry.getValue().getPath();
                // If roots were nested, the deeper one wins: a path under both /a/files and
                // /a/files/sub maps to the root whose path is longer.
                if (isInside(canonicalPath, rootPath) && rootPath.length() > longestMatch) {
                    result = entry;
                    longestMatch = rootPath.length();
                }
            }
            return result;
        }

        /** 判断路径是否为根目录本身或位于其中 */
        private static boolean isInside(String path, String rootPath) {
            // Appending the separator stops a root /x/cache from matching /x/cache2/f.
            return path.equals(rootPath) || path.startsWith(rootPath + File.separator);
        }

        /** 辅助方法，简化异常处理 */
        private String canonicalize(File file) {
            try {
                return file.getCanonicalPath();
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot canonicalize: " + file, e);
            }
        }
    }
}
