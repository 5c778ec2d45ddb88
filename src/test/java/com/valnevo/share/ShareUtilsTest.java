/*
 * Drives the share flow as the game does, under Robolectric. share or shareFrom starts
 * ShareActivity from the game activity; runShareActivity runs it, it opens the chooser, and the
 * lifecycle return from the chooser makes it report to the callback, whose values collect in
 * results. Other tests inspect the send intent from IntentFactory and read shared files back
 * through the ContentResolver. setUp clears the provider's mapping cache, and tearDown resets the
 * static UnityPlayer.currentActivity that share reads.
 */
package com.valnevo.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** 分享流程测试：ShareUtils、ShareActivity与IntentFactory */
@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {

    private Activity game;
    /**
     * Each callback value is appended in call order, so the assertions compare whole sequences
     * such as [false, false].
     */
    private final List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        FileAccessProviderTest.clearMappingCache();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The field is static and outlives the test; without this reset, a later share call made
        // with no activity set would find this one.
        UnityPlayer.currentActivity = null;
    }

    /**
     * Lets Android run the ShareActivity that the game started, up to the user's return from the
     * chooser; returns the chooser's target.
     */
    private Intent runShareActivity() {
        // Robolectric only records the activity the game started, so the test builds ShareActivity
        // from that wrapper intent itself.
        Intent wrapper = shadowOf(game).getNextStartedActivity();
        ActivityController<ShareActivity> share =
                Robolectric.buildActivity(ShareActivity.class, wrapper).setup();
        Intent chooser = shadowOf(share.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Opening the chooser alone reports nothing; the callback waits for the return.
        assertEquals(List.of(), results);
        // Pausing, stopping, restarting and resuming mimics leaving for the chooser and coming
        // back, and this return is what produces the true result.
        share.pause().stop().restart().resume();
        // The chooser carries the actual send intent as EXTRA_INTENT, and that is what the callers
        // check.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private File write(File dir, String name, String content) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void shareFromUnityActivityReportsTrueAfterChooser() {
        UnityPlayer.currentActivity = game;
        // Of these two items, only the trimmed URL ends up in EXTRA_TEXT; "hello" does not.
        ShareUtils.share(new String[]{"hello", " https://example.com "}, results::add);

        Intent inner = runShareActivity();
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertEquals("text/plain", inner.getType());
        assertEquals("https://example.com", inner.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(List.of(true), results);
    }

    @Test
    public void shareReportsFalseWithoutUnityActivityOrWhenBuildingFails() {
        // With no activity set, share reports false; once one is set, null items fail while the
        // intent is built, also false. Neither call starts an activity.
        ShareUtils.share(new String[]{"hello"}, results::add);
        UnityPlayer.currentActivity = game;
        ShareUtils.share(null, results::add);

        assertEquals(List.of(false, false), results);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void shareFromActivitySharesFileThatTheResolverReadsBack() throws Exception {
        File file = write(game.getFilesDir(), "a b.txt", "hi there");
        // shareFrom takes the activity as an argument instead of reading
        // UnityPlayer.currentActivity.
        ShareUtils.shareFrom(game, new String[]{"dropped text", file.getPath()}, results::add);

        Intent inner = runShareActivity();
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertEquals("text/plain", inner.getType());
        // Once a file is shared, the loose text item is dropped and no EXTRA_TEXT is set at all.
        assertNull(inner.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant lets the receiving app open the URI; a file in the files dir maps to the
        // internal root, with the space encoded.
        assertTrue((inner.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.caltanix.jifqq.sych.fileprovider/internal/a%20b.txt",
                uri.toString());

        ContentResolver resolver = game.getContentResolver();
        assertEquals("text/plain", resolver.getType(uri));
        // The receiver sees the name "a b.txt" and size 8, the byte count of "hi there".
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("a b.txt", cursor.getString(0));
            assertEquals(8, cursor.getLong(1));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("hi there", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(List.of(true), results);
    }

    @Test
    public void shareFromRefusesMissingActivityOrItems() {
        ShareUtils.shareFrom(null, new String[]{"hello"}, results::add);
        ShareUtils.shareFrom(game, null, results::add);
        // An empty array is refused like null, so all three calls report false at once.
        ShareUtils.shareFrom(game, new String[0], results::add);
        assertEquals(List.of(false, false, false), results);
    }

    @Test
    public void severalFilesGiveSendMultipleAndDropText() throws Exception {
        File first = write(game.getFilesDir(), "one.txt", "1");
        File second = write(game.getCacheDir(), "two.png", "2");
        // Two files from different roots plus one text item: the text is dropped, and the URIs
        // keep the items' order.
        Intent intent = IntentFactory.create(game,
                new String[]{first.getPath(), "text", second.getPath()});

        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        assertEquals("*/*", intent.getType());
        assertNull(intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(List.of(Uri.parse("content://com.caltanix.jifqq.sych.fileprovider/internal/one.txt"),
                Uri.parse("content://com.caltanix.jifqq.sych.fileprovider/cache/two.png")),
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void blankItemsAndFilesOutsideTheRootsLeaveEmptyText() throws Exception {
        // This file lies in the app's data dir, outside every root, so it gets no URI and is
        // skipped like the null and blank items.
        File outside = write(game.getFilesDir().getParentFile(), "secret.txt", "s");
        Intent intent = IntentFactory.create(game, new String[]{null, "  ", outside.getPath()});

        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        // With nothing left to share, the intent is still a text send carrying an empty string,
        // and it has no stream.
        assertEquals("", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(intent.getExtras().get(Intent.EXTRA_STREAM));
    }
}
