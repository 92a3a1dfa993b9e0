package com.security.videovault.activity.content;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.navigation.FrameTabActivity;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.data.MediaDatabase;
import app.media2.FileStorage;
import model.MediaItem;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test side of the Content tab: the main screen with the tab's screens, files of the user's own with
 * their rows (as an import leaves them), and presses on rows, panels and dialogs. Nothing here
 * supplies app behaviour.
 */
final class ContentTab {

    static FrameTabActivity main;

    private ContentTab() {
    }

    /** A fresh database, shared selection and player for this test's application. */
    static void reset() {
        RunningApp.reset();
        // as on a device, the shared storage holds the Download folder (FileProvider's external root)
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // FileProvider keeps the roots it found for an earlier test's folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** The main screen on the Content tab. */
    static FrameTabActivity start() {
        main = RunningApp.startMainScreen();
        main.selectTab(0);
        RunningApp.settle();
        return main;
    }

    /** The screen on top of the Content tab's stack. */
    static Activity screen() {
        return RunningApp.currentScreenOfTab(main, "ContentNavActivity");
    }

    static String root() {
        return FileStorage.getInstance(RunningApp.app()).getDownloadDir();
    }

    static File privateDir() {
        return new File(FileStorage.getInstance(RunningApp.app()).getPrivateVideoDir());
    }

    static MediaDatabase db() {
        return MediaDatabase.getInstance(RunningApp.app());
    }

    /** A file of the user's own in the library root, with its row (an imported file). */
    static MediaItem addFile(String name, int size, int duration, String createDate) throws IOException {
        return insert(newRow(file(name, size), duration, createDate));
    }

    static File file(String name, int size) throws IOException {
        File file = new File(root(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    static MediaItem addRow(File file, int duration, String createDate) {
        return insert(newRow(file, duration, createDate));
    }

    /** The row an import makes for a file of the library root; its thumbnail is the media type. */
    static MediaItem newRow(File file, int duration, String createDate) {
        MediaItem item = new MediaItem();
        item.setHid(MediaDatabase.getInstance(RunningApp.app()).generateId() + file.getName());
        String name = file.getName();
        item.setTitle(name.substring(0, name.lastIndexOf('.')));
        item.setFileSize(file.length());
        item.setDuration(duration);
        item.setSubFilePaths(new ArrayList<>(Collections.singletonList(file.getAbsolutePath())));
        item.setThumbPath(FileStorage.getInstance(RunningApp.app()).getMediaTypeFromName(name));
        item.setParentFolder(root());
        item.setVault("");
        item.setCreateDate(createDate);
        return item;
    }

    static MediaItem insert(MediaItem item) {
        MediaDatabase.getInstance(RunningApp.app()).insertContentWithDate(item, item.getCreateDate());
        return item;
    }

    static ListView list() {
        return screen().findViewById(R.id.lv_content);
    }

    /** The rows the screen shows, by title. */
    static List<String> titles() {
        ListView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MediaItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    static int row(String title) {
        int index = titles().indexOf(title);
        assertTrue(title + " in " + titles(), index >= 0);
        return index;
    }

    static void tap(String title) {
        ListView list = list();
        int index = row(title);
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        RunningApp.settle();
    }

    static void longPress(String title) {
        ListView list = list();
        int index = row(title);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(index, null, list), index, index);
        RunningApp.settle();
    }

    static void press(View view) {
        assertTrue(view.isShown() || view.getVisibility() == View.VISIBLE);
        view.performClick();
        RunningApp.settle();
    }

    /** Edit on the title bar: selection on, the control panel shows. */
    static void edit() {
        press(screen().findViewById(R.id.nav_right_button));
    }

    /** The vault input screen on top: a name typed, open pressed, and typed again if it is new. */
    static void enterVault(String name) {
        Activity input = screen();
        assertTrue(input instanceof VaultInputActivity);
        ((EditText) input.findViewById(R.id.et_vault)).setText(name);
        press(input.findViewById(R.id.tv_open_gate));
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_name) != null) {
            type(name);
        }
    }

    /** Back, as the main screen hands it to the screen shown. */
    static void back() {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // the screen slides out before the one below comes back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static MediaItem item(String title) {
        return (MediaItem) list().getAdapter().getItem(row(title));
    }

    /** Types into the open text dialog and presses OK. */
    static void type(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((EditText) dialog.findViewById(R.id.et_name)).setText(text);
        dialog.findViewById(R.id.tv_ok).performClick();
        RunningApp.settle();
    }

    /** OK in the open confirm dialog. */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        RunningApp.settle();
    }

    /** The rows of the open action list dialog. */
    static List<String> actions() {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_buttons);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add((String) list.getAdapter().getItem(i));
        }
        return labels;
    }

    /** Presses the row with this label in the open action list dialog. */
    static void choose(int labelId) {
        String label = RunningApp.app().getString(labelId);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_buttons);
        int index = actions().indexOf(label);
        assertTrue(label + " in " + actions(), index >= 0);
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        RunningApp.settle();
    }
}
