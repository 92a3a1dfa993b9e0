/*
 * Shows a transparent activity that lets the user pick either mp4 documents or a whole document
 * tree, then imports the result into the folder item passed in the launch intent and records each
 * item in MediaDatabase. handleIntent chooses the picker from the "MediaPickerType" extra.
 * onActivityResult turns the picked result into one of two AsyncTasks, which report back through
 * the StateCallback methods to open the progress dialog, set its total, label and advance it, and
 * finally finish the activity. The dialog field is shared by these callbacks; the ones called from
 * a background thread reach it only through runOnUiThread. The first entry of the folder's
 * sub-file paths is the import target throughout.
 */
package com.security.videovault.activity.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Size;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.security.videovault.R;
import com.security.videovault.application.VideoVaultApplication;

import app.callback.ImportProgressListener;
import app.callback.StateCallback;
import app.data.MediaDatabase;
import app.dialog.FileProcessingDialog;
import app.media2.AppUtils;
import app.media2.FileStorage;
import app.media2.ImageUtils;
import app.media2.MediaStoreUtils;
import app.media2.PrefsHelper;
import app.media2.TimeFormatter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import model.MediaItem;

import org.json.JSONArray;
import org.json.JSONObject;

import compat.ColorCompat;

/**
 * Serves as its own import listener: both tasks hold it as a StateCallback, and the progress
 * dialog is also given this activity as its listener.
 */
public class MediaPickerActivity extends Activity implements StateCallback, ImportProgressListener {

    /**
     * The item being imported into, read from the "content" extra. handleIntent finishes early
     * when it is missing, so later code reads its first sub-file path without a null check.
     */
    private MediaItem folder = null;
    /**
     * Null whenever no dialog is held; dismissLoadingDialog resets it so showLoadingDialog builds
     * a fresh one. The progress helpers dereference it directly, so they rely on onImportStarted
     * having run first, which AsyncTask arranges by calling onPreExecute before doInBackground.
     */
    private FileProcessingDialog loadingDialog;
    /**
     * Set to this in onCreate before any picker is launched, and handed to the import tasks for
     * content resolver, storage and database access.
     */
    private Context context;

    /**
     * Clearing the field after dismissing means a second call, from onCancel and then
     * finishWithResult for example, finds null and does nothing.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Reached from onIndexChanged on the UI thread with the number of entries the running task
     * will walk.
     */
    private void setProgressMax(int max) {
        loadingDialog.setTotal(max);
    }

    /**
     * The refresh broadcast goes only to this package and only when success is true; in both cases
     * the dialog is closed and RESULT_OK is returned before finishing.
     */
    private void finishWithResult(boolean success) {
        if (success)
            sendBroadcast(new Intent("com.security.videovault.refresh.content.list").setPackage("com.security.videovault"));
        dismissLoadingDialog();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Shows the title of the entry currently being imported, reached from onTextChanged.
     */
    private void setProgressMessage(String text) {
        loadingDialog.setFileName(text);
    }

    /**
     * One step per entry, reached from onEnd.
     */
    private void advanceProgress() {
        loadingDialog.advance();
    }

    /**
     * The chosen tree comes back in onActivityResult under request code 34251, where its
     * permission is persisted and its path is checked against the target folder.
     */
    private void launchDirectoryPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 34251);
    }

    /**
     * A dialog is built only when none is showing, so a repeated onImportStarted reuses the open
     * one. It attaches to the parent activity when this one is embedded, else to this activity,
     * cannot be cancelled by the user, and is widened to the screen width and centered. Any
     * exception while building or showing it is printed and not rethrown.
     */
    private void showLoadingDialog() {
        try {
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = new FileProcessingDialog(getParent() == null ? this : getParent(), R.style.Theme_Dialog, getString(R.string.label_read_from_camera_roll), false, this);
                loadingDialog.setCancelable(false);
                loadingDialog.show();

                Window window = loadingDialog.getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // Element 0 of getScreenSize is used as the width here.
                layoutParams.width = ImageUtils.getScreenSize(this)[0];
                window.setAttributes(layoutParams);
                window.setGravity(Gravity.CENTER);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Multiple selection of openable video/mp4 documents; the picks come back in onActivityResult
     * under request code 23415.
     */
    private void launchFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, 23415);
    }

    /**
     * Closes the activity at once, without any picker, when there is no intent or no folder item
     * in it.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // Defaulting to 23415 sends an intent without the extra to the file picker; any other
        // value, such as 34251, opens the tree picker.
        int lastItem = intent.getIntExtra("MediaPickerType", 23415);
        folder = intent.getParcelableExtra("content");
        if (folder == null) {
            finish();
            return;
        }
        switch (lastItem) {
            case 23415:
                launchFilePicker();
                return;
            default:
                launchDirectoryPicker();
        }
    }

    @Override
    public void onImportStarted() {
        showLoadingDialog();
    }

    @Override
    public void onToggle(boolean success) {
        // The Handler is bound to the calling thread's looper; the tasks call onToggle from
        // onPostExecute or onCancelled, which run on the main thread, so finishing happens there
        // 300 ms later.
        new Handler().postDelayed(() -> {
            MediaPickerActivity.this.finishWithResult(success);
        }, 300);
    }

    @Override
    public void onIndexChanged(int total) {
        // The tasks call this from doInBackground, so the dialog update is posted to the UI thread
        // rather than made directly.
        runOnUiThread(() -> {
            setProgressMax(total);
        });
    }

    @Override
    public void onTextChanged(String name) {
        runOnUiThread(() -> {
            setProgressMessage(name);
        });
    }

    @Override
    public void onEnd() {
        runOnUiThread(() -> {
            advanceProgress();
        });
    }

    /**
     * Only the dialog is dismissed; the running task is not cancelled and the activity is not
     * finished here.
     */
    @Override
    public void onCancel() {
        dismissLoadingDialog();
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            ArrayList<Uri> uris;
            if (requestCode == 23415) {
                // Multiple picks arrive in ClipData; when it is null the single uri from getData
                // is used, so the list may hold one null entry, which UriImportTask skips.
                ClipData clipData = data.getClipData();
                uris = new ArrayList<>();
                if (clipData == null) {
                    uris.add(data.getData());
                }
                else {
                    for (int c = 0; c < clipData.getItemCount(); c++) {
                        uris.add(clipData.getItemAt(c).getUri());
                    }
                }
                if (uris.size() > 0) {
                    UriImportTask importTask = new UriImportTask();
                    importTask.setContext(context);
                    importTask.setUris(uris);
                    importTask.setListener(this);
                    // The target directory is passed as the task's only parameter, which
                    // doInBackground reads as parameters[0].
                    AppUtils.executeAsync(importTask, new String[]{folder.getSubFilePaths().get(0)});
                    return;
                }
                // Reached only when ClipData held zero items.
                finish();
                return;
            }
            else if (requestCode == 34251) {
                if (data == null) {
                    finish();
                    return;
                }
                Uri uri = data.getData();
                // The tree import runs only on Android 11 (R) and later; a null uri or an older
                // version finishes without importing.
                if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Masking with 3 keeps only the read and write grant bits
                    // (FLAG_GRANT_READ_URI_PERMISSION is 1, FLAG_GRANT_WRITE_URI_PERMISSION is 2),
                    // which are the flags takePersistableUriPermission accepts. A failure to
                    // persist is printed and the import still goes on.
                    int flags = data.getFlags() & 3;
                    try {
                        getContentResolver().takePersistableUriPermission(uri, flags);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Points at the tree's root document so FileStorage can map it to a file path;
                    // the tree id stays readable from this uri, which listChildren depends on when
                    // it gets the uri through setTreeUri.
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                    String rootPath = FileStorage.getInstance(this.context).getPathFromUri(documentUri);
                    String baseDir = folder.getSubFilePaths().get(0);
                    // The chosen tree must be the folder being reloaded
                    if (!rootPath.equals(baseDir)) {
                        // Builds the folder shown in the message: the part of baseDir from
                        // "MagicalGate" on, minus everything before its first separator. For
                        // example "/sd/MagicalGate/Trips/Beach" gives "MagicalGate/Trips/Beach",
                        // then "/Trips/Beach"; "/sd/MagicalGate" gives "MagicalGate", which has no
                        // separator, so "".
                        int lastIndexOf = baseDir.indexOf("MagicalGate");
                        String relativePath = baseDir.substring(lastIndexOf);
                        if (relativePath.contains(File.separator)) {
                            relativePath = relativePath.substring(relativePath.indexOf(File.separator));
                        }
                        else {
                            relativePath = "";
                        }
                        // After the toast the activity finishes without running any import.
                        AppUtils.showToastAtOffset(context, String.format(getString(R.string.message_reload_directory_invalid), relativePath), Toast.LENGTH_SHORT);
                        finish();
                        return;
                    }
                    TreeImportTask importTask = new TreeImportTask();
                    importTask.setContext(context);
                    importTask.setTreeUri(documentUri);
                    importTask.setListener(this);
                    AppUtils.executeAsync(importTask, new String[]{folder.getSubFilePaths().get(0)});
                }
                else {
                    finish();
                }
            }
            return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // An empty transparent layout is the only content; the user sees just the system picker
        // and then the progress dialog.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundColor(ColorCompat.getColor(getResources(), R.color.transparent, getTheme()));
        setContentView(linearLayout);

        context = this;
        // Launches the picker straight away; its result drives the rest of the work.
        handleIntent();
    }

    /**
     * Copies each picked document into the target folder and inserts a record for it. setContext,
     * setUris and setListener must be called before execute, because doInBackground uses the
     * context and listener without null checks and returns false when uris is null.
     */
    private static class UriImportTask extends AsyncTask<String, Void, Boolean> {

        private StateCallback listener;
        private ArrayList<Uri> uris;
        private Context context;

        @Override
        protected Boolean doInBackground(String... parameters) {
            if (uris == null) {
                return false;
            }
            if (uris.size() > 0) {
                String folder = parameters[0];
                MediaItem entry;
                // The total counts every list entry, null ones included.
                listener.onIndexChanged(uris.size());
                for (int c = 0; c < uris.size(); c++) {
                    Uri uri = uris.get(c);
                    if (uri == null) {
                        continue;
                    }
                    entry = queryFileInfo(uri, folder);
                    listener.onTextChanged(entry.getTitle());
                    // An empty getUrlFilter value selects the MediaStore route on Android 11 and
                    // later; the same value is passed to createVideoThumbnail as a flag and stored
                    // on the record by setVault.
                    String folderName = VideoVaultApplication.getInstance().getUrlFilter();
                    try {
                        InputStream inputStream = context.getContentResolver().openInputStream(uri);
                        // The ".mp4" suffix is always added to the unique title. For example
                        // folder "/sd/MagicalGate/Trips" and title "clip" give
                        // "/sd/MagicalGate/Trips/clip.mp4".
                        String name = entry.getTitle() + ".mp4";
                        String outputPath = folder + File.separator + name;
                        ArrayList<String> paths = new ArrayList<>();
                        MediaItem meta;
                        // On Android 11+ without a filter the file is written through MediaStore
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && TextUtils.isEmpty(folderName)) {
                            // Same derivation as in onActivityResult: "/sd/MagicalGate/Trips"
                            // becomes "/Trips", which is handed to saveToDownloads as the relative
                            // location.
                            int lastIndexOf = folder.indexOf("MagicalGate");
                            String relativePath = folder.substring(lastIndexOf);
                            if (relativePath.contains(File.separator)) {
                                relativePath = relativePath.substring(relativePath.indexOf(File.separator));
                            }
                            else {
                                relativePath = "";
                            }
                            // When saveToDownloads returns null, metadata is copied from a fresh
                            // MediaItem and no media uri is set, but the entry is still inserted
                            // below.
                            Uri writeUri = MediaStoreUtils.saveToDownloads(context, inputStream, name, relativePath);
                            if (writeUri != null) {
                                meta = MediaStoreUtils.loadMediaInfo(context, writeUri, entry.getHid(), name);
                                entry.setMediaUri(writeUri.toString());
                            }
                            else {
                                meta = new MediaItem();
                            }
                            entry.setDuration(meta.getDuration());
                            entry.setThumbPath(meta.getThumbPath());
                            entry.setVideoSize(meta.getVideoSize());
                            entry.setType(meta.getType());
                        }
                        else {
                            // The direct-file route is taken below Android 11 or when getUrlFilter
                            // is not empty; a failed write skips the insert and the onEnd call for
                            // this uri.
                            if (FileStorage.getInstance(context).writeStream(inputStream, new File(outputPath))) {
                                meta = MediaStoreUtils.createVideoThumbnail(context, outputPath, entry.getHid(), !TextUtils.isEmpty(folderName));
                                entry.setDuration(meta.getDuration());
                                entry.setThumbPath(meta.getThumbPath());
                                entry.setVideoSize(meta.getVideoSize());
                                entry.setType(meta.getType());
                            }
                            else {
                                continue;
                            }
                        }
                        // The size comes from the provider's "_size" column; when that gave 0, the
                        // length of the file at outputPath is used instead.
                        if (entry.getFileSize() <= 0) {
                            entry.setFileSize(FileStorage.getInstance(context).getFileLength(outputPath));
                        }
                        // The record's only sub-file path is outputPath, even on the MediaStore
                        // route, where the media uri is stored separately.
                        paths.add(outputPath);
                        entry.setSubFilePaths(paths);
                        // Falls back to a type derived from the ".mp4" name when the metadata left
                        // the type empty.
                        if (TextUtils.isEmpty(entry.getType())) {
                            entry.setType(FileStorage.getInstance(context).getMediaTypeFromName(name));
                        }
                        entry.setIsNew(1);
                        entry.setVault(VideoVaultApplication.getInstance().getUrlFilter());
                        entry.setParentFolder(folder);
                        entry.setIsFolder(0);
                        // Inserted with an empty date string.
                        MediaDatabase.getInstance(context).insertContentWithDate(entry, "");
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    listener.onEnd();
                }
                return true;
            }
            return false;
        }

        /**
         * Gives the entry a fresh hid, then sets its title to the display name minus its last
         * extension, sanitized and passed through makeUniqueTitle for folderPath, and its size to
         * the "_size" value parsed as a float, or "0" when that value is null. When the cursor is
         * null or empty, only the hid is set.
         */
        public MediaItem queryFileInfo(Uri uri, String folderPath) {
            String name;
            ContentResolver contentResolver = context.getContentResolver();
            String sizeText = "0";
            Cursor cursor = contentResolver.query(uri, null, null, null, null, null);
            String sizeColumn = "_size";
            MediaItem entry = new MediaItem();
            entry.setHid(MediaDatabase.getInstance(context).generateId());
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        // "_size" is the same column name as OpenableColumns.SIZE.
                        int sizeIndex = cursor.getColumnIndex(sizeColumn);
                        if (!cursor.isNull(sizeIndex)) {
                            sizeText = cursor.getString(sizeIndex);
                        }
                        String size = sizeText;
                        name = cursor.getString(columnIndex);
                        // columnIndex is reused for the last dot's position: "a.b.mp4" becomes
                        // "a.b", and a name without a dot is kept whole.
                        columnIndex = name.lastIndexOf(".");
                        if (columnIndex >= 0) {
                            name = name.substring(0, columnIndex);
                        }

                        name = FileStorage.getInstance(context).sanitizeFileName(name);

                        name = MediaDatabase.getInstance(context).makeUniqueTitle(0, folderPath, name);
                        entry.setTitle(name);
                        entry.setFileSize(Float.parseFloat(size));
                    }

                }
                finally {
                    // The cursor is closed in finally, so it is also closed when reading a column
                    // throws.
                    cursor.close();
                }
            }
            return entry;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Only a true result reports success; onToggle(true) leads to the refresh broadcast
            // and finishing after 300 ms.
            if (!result) return;
            listener.onToggle(true);
            super.onPostExecute(true);
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public void setListener(StateCallback listener) {
            this.listener = listener;
        }

        public void setUris(ArrayList<Uri> uris) {
            this.uris = uris;
        }

        @Override
        protected void onCancelled() {
            listener.onToggle(false);
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            listener.onImportStarted();
        }
    }

    /**
     * Imports the direct children of the picked tree: subfolders become folder records with a
     * matching directory created under the target, and files are recorded by their MediaStore uri
     * and DATA path, not copied, after duplicate checks against the target's existing records.
     * Only one level is walked. setContext, setTreeUri and setListener must be called before
     * execute.
     */
    private static class TreeImportTask extends AsyncTask<String, Void, Boolean> {

        private Uri treeUri;
        private StateCallback listener;
        private Context context;

        /**
         * A null type compares unequal, so it counts as a file.
         */
        private static boolean isDirectory(String type) {
            return Document.MIME_TYPE_DIR.equals(type);
        }

        /**
         * Lists the tree's immediate children, skipping entries named ".temp" or ".thumb", and
         * returns one JSON object per child: type "dir" with its name, or type "file" with its
         * MediaStore uri. A child whose conversion throws is printed and left out; a null cursor
         * gives an empty array.
         */
        private JSONArray listChildren(Uri treeUri) {
            ContentResolver resolver = context.getContentResolver();
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            JSONArray jsonArray = new JSONArray();
            try (Cursor cursor = resolver.query(childrenUri, new String[]{
                    Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_MIME_TYPE}, null, null, null)) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String documentId = cursor.getString(0);
                        String filename = cursor.getString(1);
                        String type = cursor.getString(2);
                        if (filename.equals(".temp") || filename.equals(".thumb")) continue;
                        try {
                            JSONObject jsonObject = new JSONObject();
                            if (isDirectory(type)) {
                                jsonObject.put("type", "dir");
                                jsonObject.put("name", filename);
                            }
                            else {
                                // MediaStore.getMediaUri maps the tree document to its MediaStore
                                // row; the Uri object itself is stored in the JSONObject and cast
                                // back in doInBackground.
                                Uri mediaUri = MediaStore.getMediaUri(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
                                jsonObject.put("type", "file");
                                jsonObject.put("uri", mediaUri);
                            }
                            jsonArray.put(jsonObject);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return jsonArray;
        }

        @Override
        protected Boolean doInBackground(String... parameters) {
            ContentResolver resolver;
            MediaItem entry;
            JSONArray js_content = listChildren(treeUri);
            // An empty tree, or one holding only skipped names, imports nothing but still counts
            // as success.
            if (js_content.length() <= 0) {
                return true;
            }
            String targetDir = parameters[0];
            int sort = PrefsHelper.getInt2(context, "MagicalGate", "sort", 1);
            ArrayList<MediaItem> existingItems = MediaDatabase.getInstance(context).queryContents("", sort, VideoVaultApplication.getInstance().getUrlFilter(), targetDir);
            String[] projection = {
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.DURATION,
                    MediaStore.Video.VideoColumns.SIZE,
                    MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.VideoColumns.DATE_ADDED,
                    MediaStore.Video.VideoColumns.MIME_TYPE,
                    MediaStore.Video.VideoColumns.WIDTH,
                    MediaStore.Video.VideoColumns.HEIGHT
            };
            Bitmap thumbnail;
            // The total is the child count. onEnd follows each duplicate skip and each file
            // insert; a created folder, a child that fails to parse, an empty cursor or an
            // exception does not call it.
            listener.onIndexChanged(js_content.length());
            for (int i = 0; i < js_content.length(); i++) {
                JSONObject jsonObject;
                String filename = null;
                Uri mediaUri = null;
                try {
                    jsonObject = js_content.getJSONObject(i);
                    String type = jsonObject.getString("type");
                    if (type.equals("file")) {
                        mediaUri = (Uri) jsonObject.get("uri");
                    }
                    else {
                        filename = jsonObject.getString("name");
                    }
                }
                catch (Exception ignored) {
                    continue;
                }
                // Only "dir" objects leave mediaUri null, so this branch handles subfolders.
                if (mediaUri == null) {
                    // Skip folders that already exist here
                    boolean stop = false;
                    // Compared against the raw child name, before sanitizing or uniqueness
                    // changes.
                    for (MediaItem item : existingItems) {
                        if (item.getIsFolder() == 1 && item.getTitle().equals(filename)) {
                            stop = true;
                            break;
                        }
                    }

                    if (stop) {
                        listener.onEnd();
                        continue;
                    }

                    // Sanitized, made unique within targetDir, and created on disk before the
                    // record is built.
                    filename = FileStorage.getInstance(context).sanitizeFileName(filename);

                    filename = MediaDatabase.getInstance(context).makeUniqueTitle(0, targetDir, filename);
                    String targetPath = targetDir + File.separator + filename;
                    FileStorage.getInstance(context).ensureDirectory(new File(targetPath));
                    entry = new MediaItem();
                    entry.setHid(MediaDatabase.getInstance(context).generateId());
                    entry.setType("directory");
                    entry.setIsFolder(1);
                    entry.setThumbPath("directory");
                    entry.setTitle(filename);
                    // filename is reused first for the full path and then for the formatted date.
                    filename = String.valueOf(targetPath);
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(filename);
                    entry.setSubFilePaths(paths);
                    entry.setParentFolder(targetDir);
                    entry.setIsNew(1);
                    // The date is the new directory's lastModified time, formatted with
                    // TimeFormatter style 13.
                    filename = TimeFormatter.format(13, new Date(new File(filename).lastModified()));
                    MediaDatabase.getInstance(context).insertContentWithDate(entry, filename);
                }
                else {
                    try {
                        resolver = context.getContentResolver();
                        try (Cursor cursor = resolver.query(mediaUri, projection, null, null, MediaStore.Video.Media.DISPLAY_NAME + " ASC")) {
                            if (cursor != null && cursor.moveToFirst()) {
                                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                                listener.onTextChanged(title);
                                // Skip media that is already imported, matched by uri, media id or path
                                boolean canStop = false;
                                // For example, a stored media uri ending in "/42" matches a row
                                // whose _ID is 42 even when the uri strings differ. The DATA path
                                // check applies only to records that have no media uri.
                                for (MediaItem item : existingItems) {
                                    if (item.getMediaUri() != null) {
                                        if (item.getMediaUri().equals(mediaUri.toString())) {
                                            canStop = true;
                                            break;
                                        }
                                        if (item.getMediaUri().substring(item.getMediaUri().lastIndexOf(File.separator) + 1).equals(String.valueOf(id))) {
                                            canStop = true;
                                            break;
                                        }
                                    }
                                    else {
                                        if (item.getSubFilePaths().get(0).equals(path)) {
                                            canStop = true;
                                            break;
                                        }
                                    }
                                }

                                // A duplicate still advances the dialog; continue inside
                                // try-with-resources closes the cursor first.
                                if (canStop) {
                                    listener.onEnd();
                                    continue;
                                }

                                // DURATION is in milliseconds and is stored in seconds below:
                                // 12500 becomes 12.5.
                                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                                long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED));
                                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                                entry = new MediaItem();
                                entry.setHid(MediaDatabase.getInstance(context).generateId());
                                // Strips the last extension before sanitizing: "trip.mov" gives
                                // "trip".
                                String uniqueTitle = title.lastIndexOf(".") >= 0 ? title.substring(0, title.lastIndexOf(".")) : title;
                                uniqueTitle = FileStorage.getInstance(context).sanitizeFileName(uniqueTitle);
                                uniqueTitle = MediaDatabase.getInstance(context).makeUniqueTitle(0, targetDir, uniqueTitle);
                                entry.setTitle(uniqueTitle);
                                entry.setFileSize((float) size);
                                entry.setDuration((float) duration / 1000);

                                ArrayList<String> paths = new ArrayList<>();
                                paths.add(path);
                                entry.setSubFilePaths(paths);
                                // The source file stays where it is: the record points at its DATA
                                // path and its MediaStore uri.
                                entry.setMediaUri(mediaUri.toString());
                                // Type and thumb placeholder follow the extension: ".mp4" gives
                                // video, ".mp3" audio, ".jpg" or ".png" image; anything else uses
                                // the row's MIME type for both.
                                if (FileStorage.getInstance(context).hasExtension(title, ".mp4")) {
                                    entry.setThumbPath("video");
                                    entry.setType("video");
                                }
                                else if (FileStorage.getInstance(context).hasExtension(title, ".mp3")) {
                                    entry.setThumbPath("audio");
                                    entry.setType("audio");
                                }
                                else if (FileStorage.getInstance(context).hasExtension(title, ".jpg") || FileStorage.getInstance(context).hasExtension(title, ".png")) {
                                    entry.setThumbPath("image");
                                    entry.setType("image");
                                }
                                else {
                                    entry.setThumbPath(mimeType);
                                    entry.setType(mimeType);
                                }

                                // Only ".mp4", ".jpg" and ".png" get dimensions and a thumbnail.
                                // The dimensions are stored as reported, zeros included, while the
                                // thumbnail request falls back to 320 by 240 when either is zero.
                                if (FileStorage.getInstance(context).hasExtension(title, ".mp4") || FileStorage.getInstance(context).hasExtension(title, ".jpg") || FileStorage.getInstance(context).hasExtension(title, ".png")) {
                                    int width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                                    int height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
                                    ArrayList<Integer> dimensions = new ArrayList<>();
                                    dimensions.add(Integer.valueOf(width));
                                    dimensions.add(Integer.valueOf(height));
                                    entry.setVideoSize(dimensions);
                                    if (width == 0 || height == 0) {
                                        width = 320;
                                        height = 240;
                                    }
                                    try {
                                        // loadThumbnail renders at the requested size. The bitmap
                                        // is saved as "<hid>.jpg" through getThumbPath, and the
                                        // thumb path is replaced only when this succeeds; an
                                        // IOException keeps the placeholder set above.
                                        thumbnail = resolver.loadThumbnail(mediaUri, new Size(width, height), null);
                                        String thumbPath = FileStorage.getInstance(context).getThumbPath(entry.getHid() + ".jpg", !TextUtils.isEmpty(VideoVaultApplication.getInstance().getUrlFilter()));
                                        ImageUtils.saveBitmap(thumbnail, false, false, false, thumbPath, context);
                                        entry.setThumbPath(thumbPath);
                                        if (!thumbnail.isRecycled()) {
                                            thumbnail.recycle();
                                        }
                                    }
                                    catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                entry.setParentFolder(targetDir);
                                // DATE_ADDED is in seconds and Date takes milliseconds: 1700
                                // becomes 1700000.
                                filename = TimeFormatter.format(13, new Date(1000 * dateAdded));
                                MediaDatabase.getInstance(context).insertContentWithDate(entry, filename);
                                listener.onEnd();
                            }
                        }
                    }
                    catch (Exception e) {
                        // Any other failure for this child, including a missing column, is printed
                        // and the loop moves on without onEnd.
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Always true from doInBackground here, so success is reported and the activity
            // finishes with a refresh.
            if (!result) return;
            listener.onToggle(true);
            super.onPostExecute(true);
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public void setListener(StateCallback listener) {
            this.listener = listener;
        }

        public void setTreeUri(Uri treeUri) {
            this.treeUri = treeUri;
        }

        @Override
        protected void onCancelled() {
            listener.onToggle(false);
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            listener.onImportStarted();
        }
    }
}
