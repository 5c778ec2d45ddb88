/*
 * Exercises FileAccessProvider through the app's ContentResolver under Robolectric. Each test
 * builds a content URI with buildUri for a file in one of the app's dirs, then queries, reads,
 * writes or deletes through the resolver and asserts what comes back. setUp empties the provider's
 * static mappingCache by reflection before each test, so roots worked out for an earlier test's
 * dirs are not reused. ShareUtilsTest calls clearMappingCache as well, so both classes start from
 * the same reset.
 */
package com.valnevo.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** FileAccessProvider测试：读取、写入、删除与URI构建 */
@RunWith(RobolectricTestRunner.class)
public class FileAccessProviderTest {

    /**
     * Resolver calls reach the provider only through this authority, so it has to be the one the
     * provider is registered under; ShareUtilsTest's expected URIs spell the same string.
     */
    private static final String AUTHORITY = "com.caltanix.jifqq.sych.fileprovider";

    private Context context;
    private ContentResolver resolver;

    /** Robolectric gives each test new app dirs, which a real app never sees change. */
    static void clearMappingCache() throws Exception {
        // The private static field is looked up by name, so renaming it in FileAccessProvider
        // makes this throw NoSuchFieldException; get(null) works only because the field is static.
        Field cache = FileAccessProvider.class.getDeclaredField("mappingCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        // Cleared first, so the test's first buildUri works out the roots again from this test's
        // dirs.
        clearMappingCache();
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    private Uri uriFor(File dir, String name) {
        return FileAccessProvider.buildUri(context, AUTHORITY, new File(dir, name));
    }

    private String read(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * mode goes straight to openOutputStream; the test below shows "w" writing, "wa" appending and
     * "rwt" truncating.
     */
    private void write(Uri uri, String mode, String content) throws Exception {
        try (OutputStream out = resolver.openOutputStream(uri, mode)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void readerGetsNameSizeAndBytes() throws Exception {
        Files.write(new File(context.getFilesDir(), "notes.txt").toPath(), "hello".getBytes());
        Uri uri = uriFor(context.getFilesDir(), "notes.txt");

        // A null projection gives both columns in this order: display name, then size in bytes
        // ("hello" is 5).
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertArrayEquals(new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.SIZE}, cursor.getColumnNames());
            assertTrue(cursor.moveToFirst());
            assertEquals("notes.txt", cursor.getString(0));
            assertEquals(5, cursor.getLong(1));
        }
        // An unknown column is still returned, as one row holding null, rather than dropped or
        // raising an error.
        try (Cursor cursor = resolver.query(uri, new String[]{"other"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.isNull(0));
        }
        assertEquals("hello", read(uri));
    }

    @Test
    public void typeComesFromTheExtensionElseOctetStream() {
        File dir = context.getCacheDir();
        // The lookup ignores case ("JPG" gives image/jpeg); a leading-dot name counts as having no
        // extension, and an unmapped one falls back to octet-stream. None of these files is
        // created first.
        assertEquals("image/jpeg", resolver.getType(uriFor(dir, "Photo.JPG")));
        assertEquals("application/octet-stream", resolver.getType(uriFor(dir, ".nomedia")));
        assertEquals("application/octet-stream", resolver.getType(uriFor(dir, "data.qqq")));
    }

    @Test
    public void appWritesAppendsTruncatesAndDeletes() throws Exception {
        File file = new File(context.getExternalFilesDir(null), "out.txt");
        Uri uri = uriFor(file.getParentFile(), "out.txt");

        // The file does not exist yet and "w" creates it; "wa" then appends "c" after "ab", and
        // "rwt" cuts the file before "z" is written.
        write(uri, "w", "ab");
        write(uri, "wa", "c");
        assertEquals("abc", read(uri));
        write(uri, "rwt", "z");
        assertEquals("z", read(uri));
        // An unknown mode letter is rejected, not treated as read-only.
        assertThrows(IllegalArgumentException.class, () -> resolver.openFileDescriptor(uri, "x"));

        // delete returns how many files it removed: 1 while the file exists, 0 once it is gone,
        // with no exception.
        assertEquals(1, resolver.delete(uri, null, null));
        assertFalse(file.exists());
        assertEquals(0, resolver.delete(uri, null, null));
    }

    @Test
    public void insertAndUpdateAreRefused() {
        Uri uri = uriFor(context.getFilesDir(), "x.txt");
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.update(uri, new ContentValues(), null, null));
    }

    @Test
    public void uriEscapingItsRootOrNamingAnUnknownRootIsRefused() {
        // The encoded "../" segments decode to a path that climbs out of the internal root, which
        // gives SecurityException; a first segment naming no root gives IllegalArgumentException
        // instead.
        assertThrows(SecurityException.class, () -> resolver.getType(
                Uri.parse("content://" + AUTHORITY + "/internal/..%2F..%2Fsecret.txt")));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(
                Uri.parse("content://" + AUTHORITY + "/nowhere/x.txt")));
    }

    @Test
    public void providerDeclaredExportedOrWithoutGrantsFailsToAttach() {
        // attachInfo checks the declared flags. A provider marked exported, and one without
        // grantUriPermissions, each fail with SecurityException.
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        assertThrows(SecurityException.class, () -> new FileAccessProvider().attachInfo(context, info));
        info.exported = false;
        info.grantUriPermissions = false;
        assertThrows(SecurityException.class, () -> new FileAccessProvider().attachInfo(context, info));
    }

    @Test
    public void buildUriNamesTheRootAndEncodesThePathBelowIt() {
        // The first segment names the root (cache, external; the files dir is "internal"), and the
        // path below it is URI-encoded, so a space becomes %20.
        assertEquals(Uri.parse("content://" + AUTHORITY + "/cache/sub/a%20b.txt"),
                uriFor(new File(context.getCacheDir(), "sub"), "a b.txt"));
        assertEquals(Uri.parse("content://" + AUTHORITY + "/external/x.txt"),
                uriFor(context.getExternalFilesDir(null), "x.txt"));
    }

    @Test
    public void fileInASiblingFolderOfARootIsOutsideEveryRoot() {
        File files = context.getFilesDir();
        // Compared as plain strings, "files2" starts with the files dir's path. The test expects
        // the root check to go by whole path segments, so this file falls under no root.
        File sibling = new File(files.getParentFile(), files.getName() + "2");
        assertThrows(IllegalArgumentException.class, () -> uriFor(sibling, "x.txt"));
    }
}
