/*
 * Imports device files and a folder tree into the Content tab through MediaPickerActivity. Each
 * test writes its source files, starts the main screen, presses a control-panel button and builds
 * the picker from the intent the main screen started. The picker's own request to the system is
 * then answered with a document or tree URI from DeviceStorage. answer waits for the picker to
 * finish and then settles, so the checks see the copied bytes, the rows, the thumbnails and the
 * refresh broadcast the import produced.
 */
package com.security.videovault.activity.content;

import static com.security.videovault.RunningApp.lastBroadcast;
import static com.security.videovault.RunningApp.waitUntil;
import static com.security.videovault.activity.content.ContentTab.edit;
import static com.security.videovault.activity.content.ContentTab.file;
import static com.security.videovault.activity.content.ContentTab.item;
import static com.security.videovault.activity.content.ContentTab.main;
import static com.security.videovault.activity.content.ContentTab.press;
import static com.security.videovault.activity.content.ContentTab.privateDir;
import static com.security.videovault.activity.content.ContentTab.root;
import static com.security.videovault.activity.content.ContentTab.titles;
import static com.security.videovault.activity.content.ContentTabTest.openVault;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.security.videovault.RunningApp;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import model.MediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Files and a folder tree of the device's storage imported into the Content tab
 * (MediaPickerActivity, requests 23415 and 34251), the system's pickers and media store played by
 * DeviceStorage. The media store's thumbnails decode as on a phone (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
public class ContentImportTest extends RunningApp {

    @Before
    public void setUp() {
        // install comes after reset, which points external storage at the Download folder's
        // parent; deviceFile writes under that same storage.
        ContentTab.reset();
        DeviceStorage.install();
    }

    /** A control panel button that starts the media picker; the picker comes up as the system starts it. */
    private static MediaPickerActivity startPicker(View button, int pickerType) {
        press(button);
        // The request code and MediaPickerType are checked before the picker is built from that
        // very intent, so the picker reads exactly the extras the main screen set.
        ShadowActivity.IntentForResult started = shadowOf((Activity) main).getNextStartedActivityForResult();
        assertEquals(28760, started.requestCode);
        assertEquals(pickerType, started.intent.getIntExtra("MediaPickerType", 0));
        // setup takes the picker through its lifecycle, after which it has started its own request
        // to the system picker.
        return Robolectric.buildActivity(MediaPickerActivity.class, started.intent).setup().get();
    }

    /** The system's picker answers with what the user picked; the import runs until the picker closes. */
    private static void answer(MediaPickerActivity picker, int requestCode, Intent data) {
        // The picker's request must use the same code as its MediaPickerType, 23415 for files and
        // 34251 for a tree.
        ShadowActivity.IntentForResult asked = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        // receiveResult delivers RESULT_OK with the chosen URI to the picker's result handler,
        // which starts the import.
        shadowOf(picker).receiveResult(asked.intent, Activity.RESULT_OK, data);
        // The import ends with the picker finishing; waitUntil polls for that, and settle then
        // runs whatever it posted to the main screen.
        waitUntil(picker::isFinishing);
        RunningApp.settle();
    }

    private static File deviceFile(String name, byte[] bytes) throws Exception {
        // Under the device storage's Movies folder, outside the library root, so the import has to
        // copy the file in.
        File file = new File(new File(android.os.Environment.getExternalStorageDirectory(), "Movies"), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void pickedFilesAreCopiedInWithARowAndAThumbnail() throws Exception {
        // Distinct content, so the byte comparison shows a copy of this file rather than a newly
        // made one.
        byte[] bytes = "holiday video".getBytes();
        File picked = deviceFile("holiday.mp4", bytes);
        ContentTab.start();
        edit();
        MediaPickerActivity picker = startPicker(main.fromGalleryText, 23415);
        answer(picker, 23415, new Intent().setData(DeviceStorage.document(picked)));

        assertEquals(Collections.singletonList("holiday"), titles());
        MediaItem item = item("holiday");
        assertArrayEquals(bytes, Files.readAllBytes(new File(root(), "holiday.mp4").toPath()));
        assertEquals(new File(root(), "holiday.mp4").getPath(), item.getSubFilePaths().get(0));
        // The import fills in what newRow in ContentTab does not: a media store URI and a real
        // thumbnail file.
        assertNotNull(item.getMediaUri());
        assertTrue(new File(item.getThumbPath()).isFile());
        assertNotNull(lastBroadcast("com.security.videovault.refresh.content.list"));
    }

    @Test
    public void pickedFilesGoIntoTheOpenVault() throws Exception {
        byte[] bytes = "secret video".getBytes();
        File picked = deviceFile("diary.mp4", bytes);
        ContentTab.start();
        // Opens the vault before importing, so the import's target is the vault rather than the
        // root.
        openVault("secret");
        // the device's decoder sees the copied file: 64x48, one second, a frame in its middle
        String copied = new File(privateDir(), "secret/diary.mp4").getPath();
        // Metadata and a frame at 0.5 seconds are registered for the destination path before the
        // import, because the thumbnail is taken from the copied file.
        ShadowMediaMetadataRetriever.addMetadata(copied, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(copied, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(copied, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(copied, 500_000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

        edit();
        MediaPickerActivity picker = startPicker(main.fromGalleryText, 23415);
        answer(picker, 23415, new Intent().setData(DeviceStorage.document(picked)));

        assertEquals(Collections.singletonList("diary"), titles());
        assertArrayEquals(bytes, Files.readAllBytes(new File(copied).toPath()));
        // Nothing is copied into the root when a vault is open.
        assertFalse(new File(root(), "diary.mp4").exists());
        MediaItem item = item("diary");
        assertEquals("secret", item.getVault());
        // at the vault's root, where every screen looks for it
        assertEquals(new File(privateDir(), "secret").getPath(), item.getParentFolder());
        // The thumbnail is written under private storage as well, not beside the public files.
        assertTrue(item.getThumbPath().startsWith(privateDir().getPath()));
        assertTrue(new File(item.getThumbPath()).isFile());
    }

    @Test
    public void aPickedFolderTreeIsReloaded() throws Exception {
        // trip.mp4 and the old directory exist on disk with no rows, so the list starts empty.
        file("trip.mp4", 40);
        new File(root(), "old").mkdirs();
        ContentTab.start();
        assertTrue(titles().isEmpty());

        edit();
        MediaPickerActivity picker = startPicker(main.reloadText, 34251);
        // The root as a tree URI with read and write grants, in the shape a tree picker returns.
        Intent tree = new Intent().setData(DeviceStorage.tree(new File(root())))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        answer(picker, 34251, tree);

        // Reloading the tree makes a row for each entry, marking the directory as a folder and
        // recording the file's path.
        assertEquals(Arrays.asList("old", "trip"), titles());
        assertEquals(1, item("old").getIsFolder());
        assertEquals(new File(root(), "trip.mp4").getPath(), item("trip").getSubFilePaths().get(0));
        assertTrue(new File(item("trip").getThumbPath()).isFile());
    }
}
