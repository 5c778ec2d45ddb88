package com.valnevo.share.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.valnevo.share.ShareActivity;
import com.valnevo.share.ShareUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * 分享示例
 * Plays the game's part under Robolectric, the Android host here: a game activity set as Unity's
 * current activity shares the items of -Ditems (separated by "|"), Android runs ShareActivity,
 * and the receiving app reads each shared file back through the ContentResolver.
 * Run: mvn -B -q test -Dtest=ShareExample -Ditems="Hello|https://example.com|README.md"
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {

    @Test
    public void run() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;

        // A game shares what it keeps in its own files dir, so local files are copied there.
        String[] given = System.getProperty("items", "").split("\\|");
        String[] items = new String[given.length];
        for (int i = 0; i < given.length; i++) {
            File source = new File(given[i].trim());
            if (source.isFile()) {
                File copy = new File(game.getFilesDir(), source.getName());
                Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                items[i] = copy.getPath();
            } else {
                items[i] = given[i];
            }
        }

        ShareUtils.share(items, success -> System.out.println("callback: " + success));
        Intent wrapper = shadowOf(game).getNextStartedActivity();
        if (wrapper == null) return;

        // Android runs the ShareActivity that was started; it opens the chooser. The user then
        // comes back from the chooser, and ShareActivity reports to the callback.
        ActivityController<ShareActivity> share =
                Robolectric.buildActivity(ShareActivity.class, wrapper).setup();
        Intent inner = shadowOf(share.get()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        share.pause().stop().restart().resume();
        System.out.println("action: " + inner.getAction());
        System.out.println("type: " + inner.getType());
        System.out.println("text: " + inner.getStringExtra(Intent.EXTRA_TEXT));
        System.out.println("read grant: "
                + ((inner.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0));

        List<Uri> streams = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(inner.getAction())) {
            streams.addAll(inner.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
        } else if (inner.hasExtra(Intent.EXTRA_STREAM)) {
            streams.add(inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        }

        // The receiving app's side: each stream read through the ContentResolver.
        ContentResolver resolver = game.getContentResolver();
        for (Uri uri : streams) {
            System.out.println("stream: " + uri);
            System.out.println("  type: " + resolver.getType(uri));
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                cursor.moveToFirst();
                System.out.println("  name: " + cursor.getString(0) + ", size: " + cursor.getLong(1));
            }
            try (InputStream in = resolver.openInputStream(uri)) {
                System.out.println("  content: "
                        + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
