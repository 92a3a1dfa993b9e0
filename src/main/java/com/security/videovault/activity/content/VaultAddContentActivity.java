/*
 * Lists the library's media items so the user can pick some and move them into the vault passed in
 * the launching intent. Selection lives in the shared MediaItemStore singleton: row taps,
 * select-all and row drawing all read or change it, and onDestroy empties it. The list is rebuilt
 * from MediaDatabase on every resume and on every change to the search text. Done starts
 * ImportTask, which shows a progress dialog, moves the selected files and thumbnails on a worker
 * thread, records the new paths and vault links in the database, then finishes the activity.
 */
package com.security.videovault.activity.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.security.videovault.R;
import com.security.videovault.customize.EclipsingTextView;
import com.security.videovault.customize.RecycleExceptionImageView;
import com.security.videovault.customize.StackOverflowExceptionTextView;

import java.io.File;
import java.util.ArrayList;

import app.base.BaseActivity;
import browser.BrowserUtils;
import app.callback.ImageCallback;
import app.callback.ImportProgressListener;
import compat.ColorCompat;
import app.data.MediaDatabase;
import app.dialog.ColorFilterLayerDrawable;
import app.dialog.FileProcessingDialog;
import model.MediaItem;
import model.Vault;
import app.media2.AppUtils;
import app.media2.FileStorage;
import app.media2.ImageUtils;
import app.media2.MediaItemStore;
import app.media2.PrefsHelper;
import app.media2.ThumbnailLoader;

/**
 * Serves as the ImageCallback for its thumbnail loader and as the ImportProgressListener for the
 * progress dialog it creates.
 */
public class VaultAddContentActivity extends BaseActivity implements ImageCallback, ImportProgressListener {
    private ListView listView = null;
    private RelativeLayout searchSymbolLayout = null;
    private EditText searchEdit = null;
    private LinearLayout reloadingLayout = null;
    /**
     * Rows shown by ContentAdapter; loadItems replaces this reference, and the adapter reads the
     * field on every call, so it picks up the new list after a notify.
     */
    private ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    private ContentAdapter adapter = null;
    /**
     * Target vault read from the "VaultInfo" intent extra; importItems uses its name for storage
     * and database paths, and the whole object when linking items.
     */
    private Vault vaultInfo = null;
    /**
     * Whether rows show thumbnails, badges and duration; reloaded from preferences on each resume,
     * before the list refresh.
     */
    private boolean thumbEnabled = true;
    /**
     * 1 after a select-all, 0 otherwise; toggleSelectAll reads it to decide which way to flip.
     */
    private int selectionMode = -1;
    /**
     * Non-null only between showLoadingDialog and dismissLoadingDialog; the worker-thread
     * callbacks update it through runOnUiThread.
     */
    private FileProcessingDialog loadingDialog;

    /**
     * Must run after setContentView, because every findViewById here depends on the inflated
     * layout.
     */
    private void initViews() {
        Intent intent = this.getIntent();
        if (intent != null) {
            // Without this extra vaultInfo stays null, and importItems dereferences it for each
            // item it moves.
            vaultInfo = intent.getParcelableExtra("VaultInfo");
        }

        selectionMode = 0;
        listView = (ListView) findViewById(R.id.lv_add_file);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
        searchSymbolLayout = (RelativeLayout) findViewById(R.id.rlyt_search_symbol);
        searchEdit = (EditText) findViewById(R.id.et_search);
        // The hint symbol shows only while the box is empty, and each finished edit re-queries the
        // database with the new text.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setSearchSymbolVisible(s.toString().length() > 0 ? false : true);
            }

            @Override
            public void afterTextChanged(Editable s) {
                setSearchSymbolVisible(s.toString().length() > 0 ? false : true);
                refresh();
            }
        });
        thumbnailLoader = new ThumbnailLoader(context, R.drawable.ic_file_unknown, this);
        reloadingLayout = (LinearLayout) findViewById(R.id.content_reloading);
        // The left button is hidden and then shown again below with the select-all icon, so only
        // the final state matters.
        navBar.leftButton.setVisibility(View.GONE);
        navBar.rightButton.setVisibility(View.VISIBLE);
        navBar.titleView.setText(this.getString(R.string.label_add_to_gate));
        navBar.rightButton.setText(this.getString(R.string.label_done));
        navBar.rightButton.setOnClickListener(view -> onImportClick(view));
        // Done stays disabled and grey until updateSelectionUi sees at least one selected item.
        navBar.rightButton.setEnabled(false);
        navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(),
                R.color.COLOR_FFc7c7cc, this.getTheme()));
        navBar.leftButton.setVisibility(View.VISIBLE);
        navBar.leftButton.setImageDrawable(new ColorFilterLayerDrawable(
                ColorCompat.getDrawable(context.getResources(), R.drawable.btn_select_all_nor, this.getTheme()),
                null, null));
        navBar.leftButton.setOnClickListener(v -> {
            onSelectAllClick(v);
        });
    }

    /**
     * Order matters: items must be reloaded before the adapter is created or told to redraw.
     */
    private void refresh() {
        loadItems();
        updateAdapter();
    }

    /**
     * Flips one row between selected (state 1, in the store) and not selected (state 0, out of
     * it), then updates only the title and that single row instead of the whole list.
     */
    private void toggleItemSelection(int position) {
        MediaItem playerCtr = items.get(position);
        if (MediaItemStore.getInstance().containsItem(playerCtr)) {
            playerCtr.setState(0);
            MediaItemStore.getInstance().removeItem(playerCtr);
        } else {
            playerCtr.setState(1);
            MediaItemStore.getInstance().putItem(playerCtr);
        }
        updateSelectionUi();
        refreshItemView(position);
    }

    /**
     * The first call creates and attaches the adapter; later calls reuse it and go through
     * onContentSelected to notify and rebind rows.
     */
    private void updateAdapter() {
        if (adapter != null) {
            this.onContentSelected();
        } else {
            adapter = new ContentAdapter();
            listView.setAdapter(adapter);
        }
    }

    /**
     * The query uses the search text, the stored sort order (default 1) and the library's root
     * folder. The list is replaced by the query result.
     */
    private void loadItems() {
        // Emptying the old list before replacing the reference leaves anything still holding the
        // old list with no rows.
        if (items == null) {
            items = new ArrayList<MediaItem>();
        } else {
            items.clear();
        }

        int sortCriterion = PrefsHelper.getInt2(context, "MagicalGate", "sort", 1);
        items = MediaDatabase.getInstance(context).queryContents(searchEdit.getText().toString(),
                sortCriterion,
                "",
                FileStorage.getInstance(context).getDownloadDir());
    }

    /**
     * The title shows the selected count against the listed count, so with 3 selected out of 10
     * rows the format receives 3 and 10; with none selected it returns to the plain title and
     * greys Done out.
     */
    private void updateSelectionUi() {
        // The store may hold items no longer in the current search result, so the selected count
        // can exceed what is visible.
        if (MediaItemStore.getInstance().getItems().size() > 0) {
            navBar.titleView.setText(String.format(this.getString(R.string.label_selected_count),
                    MediaItemStore.getInstance().getItems().size(), items.size()));
            navBar.rightButton.setEnabled(true);
            navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(),
                    R.color.color_navigation_bar_title, this.getTheme()));
        } else {
            navBar.titleView.setText(this.getString(R.string.label_add_to_gate));
            navBar.rightButton.setEnabled(false);
            navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(),
                    R.color.COLOR_FFc7c7cc, this.getTheme()));
        }
    }

    private void showLoadingDialog() {
        try {
            // Guards against stacking a second dialog when an import is started while one is
            // already on screen.
            if (loadingDialog != null && loadingDialog.isShowing()) return;

            // Uses the parent activity as the window context when this activity is embedded in
            // another one.
            loadingDialog = new FileProcessingDialog(getParent() == null ? this : getParent(), R.style.Theme_Dialog,
                    this.getString(R.string.label_add_to_gate), false, this);
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            // The width is set after show(), once the dialog's window is in place.
            Window window = loadingDialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = AppUtils.getDialogWidth(this);
            window.setAttributes(layoutParams);
            window.setGravity(Gravity.CENTER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setSearchSymbolVisible(boolean show) {
        if (show) {
            searchSymbolLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the search box layout from shifting while the user
            // types.
            searchSymbolLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebinds one row in place by passing its current child view back to getView. The child index
     * is relative to the first visible row, so with row 5 at the top, position 7 maps to child 2.
     */
    private void refreshItemView(int position) {
        try {
            int firstListItemPosition = listView.getFirstVisiblePosition();
            // For a row that is off screen this returns null, and getView then inflates a new view
            // that is never attached.
            View view = listView.getChildAt(position - firstListItemPosition);
            listView.getAdapter().getView(position, view, listView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With selectionMode 1 it clears every row's state and the whole store; otherwise it selects
     * every listed item whose owner is null and leaves owned items untouched.
     */
    private void toggleSelectAll() {
        if (selectionMode == 1) {
            selectionMode = 0;
            for (int i = 0; i < items.size(); i++) {
                MediaItem playerCtr = items.get(i);
                playerCtr.setState(0);
            }
            // Clears the whole store, including items picked under an earlier search text that are
            // not in the current list.
            MediaItemStore.getInstance().clearItems();
            navBar.titleView.setText(this.getString(R.string.label_add_to_gate));
        } else {
            selectionMode = 1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getOwner() == null) {
                    items.get(i).setState(1);
                    MediaItemStore.getInstance().putItem(items.get(i));
                }
            }
            // This title is overwritten by updateSelectionUi just below; if no row could be
            // selected, that call shows the plain title instead.
            navBar.titleView.setText(String.format(this.getString(R.string.label_selected_count),
                    MediaItemStore.getInstance().getItems().size(), items.size()));
        }
        updateSelectionUi();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves every selected item that has no vault id into vaultInfo's storage, rewrites its
     * database paths, then links the moved items to the vault. It runs on the ImportTask worker
     * thread, which is why dialog updates go through runOnUiThread. On the first exception it
     * links the items moved before it to the vault and returns false; the rest stay where they
     * are.
     */
    private boolean importItems(ArrayList<MediaItem> items) {
        // Collects the items moved so far; on success or failure this is the list that gets linked
        // to the vault.
        ArrayList<MediaItem> fileArray = new ArrayList<MediaItem>();
        for (MediaItem item : items) {
            // items that already belong to a vault are skipped
            if (TextUtils.isEmpty(item.getVault())) {
                fileArray.add(item);
                // Only the first sub-file path decides the type and the source location of an
                // item.
                if (BrowserUtils.isM3u8Url(item.getSubFilePaths().get(0))) {
                    // an HLS playlist is stored as a whole folder
                    try {
                        File fileAddress = new File(item.getSubFilePaths().get(0));
                        // The playlist's parent folder is moved whole; for "/x/show/index.m3u8"
                        // the folder is "/x/show" and its name "show" becomes the target name
                        // shown in the dialog.
                        String path = fileAddress.getParent();
                        String fileName = path.substring(path.lastIndexOf("/") + 1);
                        runOnUiThread(() -> setDialogFileName(fileName));
                        File saveFile = new File(FileStorage.getInstance(context).
                                getFilePath(fileName, vaultInfo.getName()));
                        FileStorage.getInstance(context).moveDirectory(new File(path), saveFile);
                        String savePath = saveFile.getAbsolutePath();
                        // The type comes from the playlist file's name, and is compared as a whole
                        // string with "video" or with the combined HLS type string.
                        String mediaType = FileStorage.getInstance(context).getMediaTypeFromName(fileAddress.getName());
                        String imagePath = null;
                        if (!TextUtils.isEmpty(item.getThumbPath())) {
                            // Only video or HLS thumbnail files are moved into the thumbnail store.
                            // Every other case keeps the item's existing thumbnail path as is,
                            // including an empty one.
                            if (new File(item.getThumbPath()).isFile() && ("video".equals(mediaType) ||
                                    "application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl".equals(mediaType))) {
                                String oldThumbPath = item.getThumbPath();
                                String thumbName = oldThumbPath.substring(oldThumbPath.lastIndexOf("/") + 1);
                                saveFile = new File(FileStorage.getInstance(context).getThumbPath(thumbName, true));
                                FileStorage.getInstance(context).moveFile(new File(oldThumbPath), saveFile);
                                imagePath = saveFile.getAbsolutePath();
                            } else {
                                imagePath = item.getThumbPath();
                            }
                        } else {
                            imagePath = item.getThumbPath();
                        }
                        // The stored content path assumes the moved folder holds a playlist named
                        // index.m3u8, whatever the original file was called.
                        MediaDatabase.getInstance(context).updateContentPaths(item.getHid(),
                                savePath + "/index.m3u8", imagePath, vaultInfo.getName());

                        MediaDatabase.getInstance(context).removeContentFromVaultPlaylists(item.getHid(), "");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // The failing item is dropped so that only fully moved items are linked to
                        // the vault before returning.
                        fileArray.remove(item);
                        MediaDatabase.getInstance(context).addContentsToVault(vaultInfo, fileArray);
                        return false;
                    }
                } else {
                    try {
                        String path = item.getSubFilePaths().get(0);
                        // The text after the last slash becomes both the name shown in the dialog
                        // and the name used for the file in vault storage.
                        String fileName = path.substring(path.lastIndexOf("/") + 1);
                        runOnUiThread(() -> setDialogFileName(fileName));
                        File saveFile = new File(FileStorage.getInstance(context)
                                .getFilePath(fileName, vaultInfo.getName()));
                        FileStorage.getInstance(context).moveFile(new File(path),
                                saveFile);
                        path = saveFile.getAbsolutePath();
                        String mediaType = FileStorage.getInstance(context).getMediaTypeFromName(fileName);
                        if (!TextUtils.isEmpty(item.getThumbPath()) && new File(item.getThumbPath()).isFile() &&
                                (mediaType.equals("video") || mediaType.equals("application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl"))) {
                            String oldThumbPath = item.getThumbPath();
                            String thumbName = oldThumbPath.substring(oldThumbPath.lastIndexOf("/") + 1);
                            saveFile = new File(FileStorage.getInstance(context)
                                    .getThumbPath(thumbName, true));
                            FileStorage.getInstance(context).moveFile(new File(oldThumbPath), saveFile);
                            // From here on mediaType holds the new thumbnail path, not a type.
                            mediaType = saveFile.getAbsolutePath();
                        } else {
                            // When the item has no thumbnail path, the type string itself is
                            // stored in the thumbnail column; ContentAdapter's fallback later
                            // matches words such as "pdf" or "excel" against that field.
                            mediaType = TextUtils.isEmpty(item.getThumbPath()) ? mediaType : item.getThumbPath();
                        }
                        MediaDatabase.getInstance(context).updateContentPaths(item.getHid(),
                                path, mediaType, vaultInfo.getName());

                        // Each moved item is taken out of vault playlists before the final
                        // addContentsToVault call.
                        MediaDatabase.getInstance(context).removeContentFromVaultPlaylists(item.getHid(), "");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        fileArray.remove(item);
                        MediaDatabase.getInstance(context).addContentsToVault(vaultInfo, fileArray);
                        return false;
                    }
                }

                // One progress step per moved item; skipped items with a vault add no step, so the
                // count can stop short of the total set in onPreExecute.
                runOnUiThread(() -> incrementDialogProgress());
            }
        }
        // Nothing is linked when no item needed moving.
        if (fileArray.size() > 0) {
            MediaDatabase.getInstance(context).addContentsToVault(vaultInfo, fileArray);
        }

        return true;
    }

    /**
     * Clearing the field lets showLoadingDialog build a fresh dialog on the next import.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Read from the "MagicalGate" preferences under "VideoThumbDisplay", default true, so
     * thumbnails show unless turned off.
     */
    private void loadThumbSetting() {
        thumbEnabled = PrefsHelper.getBoolean2(context, "MagicalGate",
                "VideoThumbDisplay", true);
    }

    /**
     * UI thread only; importItems posts it through runOnUiThread.
     */
    private void setDialogFileName(String fileName) {
        loadingDialog.setFileName(fileName);
    }

    /**
     * UI thread only; called once for each item importItems finishes moving.
     */
    private void incrementDialogProgress() {
        loadingDialog.advance();
    }

    private void onItemClick(AdapterView<?> parent, View view,
                             int position, long id) {
        toggleItemSelection(position);
    }

    /**
     * Ignored while the reloading layout is visible. The two null parameters are never read by
     * ImportTask.
     */
    private void onImportClick(View view) {
        if (reloadingLayout != null &&
                reloadingLayout.getVisibility() == View.VISIBLE) return;
        AppUtils.executeAsync(new ImportTask(), new String[]{null, null});
    }

    /**
     * Blocked under the same reloading condition as Done and the back key.
     */
    private void onSelectAllClick(View view) {
        if (reloadingLayout != null &&
                reloadingLayout.getVisibility() == View.VISIBLE) return;
        toggleSelectAll();
    }

    @Override
    public void onLoaded(String imageUri, View view, Bitmap loadedImage, boolean cached) {

    }

    /**
     * Called through the dialog's listener; it only closes the dialog and clears the field.
     */
    @Override
    public void onCancel() {
        dismissLoadingDialog();
    }

    /**
     * Notifies the adapter and then rebinds each listed position through refreshItemView;
     * positions that are off screen get a throwaway view.
     */
    @Override
    public void onContentSelected() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                refreshItemView(i);
            }
        }
    }

    /**
     * Child views of one row, cached as the row view's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        RecycleExceptionImageView thumbView;
        RecycleExceptionImageView selectIcon;
        RecycleExceptionImageView newBadge;
        RecycleExceptionImageView videoMark;
        StackOverflowExceptionTextView durationText;
        StackOverflowExceptionTextView infoText;
        EclipsingTextView titleText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vault_add_content);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        thumbnailLoader.stop2();
        if (MediaItemStore.getInstance().getItems() != null) {
            MediaItemStore.getInstance().clearItems();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed while the reloading layout is visible; any other key, or back at other
        // times, goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (reloadingLayout != null &&
                    reloadingLayout.getVisibility() == View.VISIBLE) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadThumbSetting();
        refresh();
    }

    /**
     * Runs one import: dialog and counters on the UI thread, file moves on the worker, finish on
     * the UI thread.
     */
    private class ImportTask extends AsyncTask<String, String, Boolean> {
        @Override
        protected final Boolean doInBackground(String... params) {
            // Works on the store's selection as it is when the worker starts, not on the filtered
            // rows shown.
            return importItems(MediaItemStore.getInstance().getItems());
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The activity finishes whether importItems returned true or false; the result is not
            // read.
            dismissLoadingDialog();
            navBar.rightButton.setEnabled(true);
            forwardFinish(true);
            super.onPostExecute(success);
        }

        @Override
        protected void onCancelled() {
            dismissLoadingDialog();
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
            // The total counts every selected item, including ones already in a vault that
            // importItems skips.
            loadingDialog.setTotal(MediaItemStore.getInstance().getItems().size());
            navBar.rightButton.setEnabled(false);
            super.onPreExecute();
        }
    }

    /**
     * Binds each MediaItem in items to a row showing thumbnail, selection tick, title with
     * extension, info line and title colour.
     */
    private class ContentAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        ContentAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaItem item = null;
            // Out-of-range positions leave item null, and the row is returned without being bound.
            if (items != null && position >= 0 && position < items.size()) {
                item = items.get(position);
            }
            ViewHolder viewHolder;
            // A recycled view without a holder tag is treated like a new one and inflated again.
            if (convertView == null || convertView.getTag() == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.layout_playlist_add_content_item, parent, false);
                viewHolder.selectIcon = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_select);
                viewHolder.thumbView = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_thumb);

                viewHolder.newBadge = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_new_badge);
                // The badge and mark bitmaps are loaded once per inflated row; later binds only
                // toggle their visibility.
                viewHolder.newBadge.setImageBitmap(ImageUtils.loadMutableResource(context,
                        R.drawable.ic_new_video));

                viewHolder.videoMark = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_video_mark);
                viewHolder.videoMark.setImageBitmap(ImageUtils.loadMutableResource(context,
                        R.drawable.video_mark));

                viewHolder.durationText = (StackOverflowExceptionTextView) convertView.findViewById(R.id.tv_video_duration);
                viewHolder.titleText = (EclipsingTextView) convertView.findViewById(R.id.tv_title);
                viewHolder.infoText = (StackOverflowExceptionTextView) convertView.findViewById(R.id.tv_info);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (item == null) return convertView;
            String thumbPath = item.getThumbPath();
            // The type is worked out from the first sub-file path's name, independent of the
            // thumbnail field.
            String mediaType = FileStorage.getInstance(context).getMediaTypeFromName(item.getSubFilePaths().get(0));
            if (thumbEnabled) {
                viewHolder.thumbView.setVisibility(View.VISIBLE);
                MediaItem playerCtr = item;
                boolean isNew = playerCtr.getIsNew() == 1 ? true : false;
                if (isNew) {
                    viewHolder.newBadge.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.newBadge.setVisibility(View.INVISIBLE);
                }
                // Mark and duration start hidden on every bind so a recycled row never keeps them
                // from a previous item.
                viewHolder.videoMark.setVisibility(View.INVISIBLE);
                viewHolder.durationText.setVisibility(View.INVISIBLE);
                // Thumbnail choice, in order: no thumbnail and not HLS passes the empty path to
                // the loader; no thumbnail and HLS shows the unknown-video icon with duration; an
                // existing thumbnail file is shown, with duration for non-image types; anything
                // else is matched by type words.
                if (TextUtils.isEmpty(thumbPath) &&
                        !BrowserUtils.isM3u8Url(item.getSubFilePaths().get(0))) {
                    thumbnailLoader.display(thumbPath, viewHolder.thumbView, isNew);
                } else if (TextUtils.isEmpty(thumbPath) &&
                        BrowserUtils.isM3u8Url(item.getSubFilePaths().get(0))) {
                    thumbnailLoader.display("drawable://" + R.drawable.ic_video_unknown,
                            viewHolder.thumbView, isNew);
                    viewHolder.videoMark.setVisibility(View.VISIBLE);
                    viewHolder.durationText.setVisibility(View.VISIBLE);
                    viewHolder.durationText.setText(AppUtils.formatVideoDuration(context, (long) item.getDuration()));
                } else if (new File(thumbPath).exists()) {
                    thumbnailLoader.display(ImageDownloader.Scheme.FILE.wrap(thumbPath), viewHolder.thumbView, isNew);
                    // An empty or non-image type is treated as video, so the mark and duration
                    // appear.
                    if (TextUtils.isEmpty(mediaType) ||
                            !mediaType.contains("image")) {
                        viewHolder.videoMark.setVisibility(View.VISIBLE);
                        viewHolder.durationText.setVisibility(View.VISIBLE);
                        viewHolder.durationText.setText(AppUtils.formatVideoDuration(context, (long) item.getDuration()));
                    }
                } else {
                    // Here the thumbnail field holds text that is not an existing file, such as a
                    // type string stored by importItems. The first matching word wins, so
                    // "application/vnd.ms-excel" matches "excel" and gets the spreadsheet icon.
                    if (BrowserUtils.isM3u8Url(item.getSubFilePaths().get(0))) {
                        thumbnailLoader.display("drawable://" + R.drawable.ic_video_unknown,
                                viewHolder.thumbView, isNew);
                        viewHolder.videoMark.setVisibility(View.VISIBLE);
                        viewHolder.durationText.setVisibility(View.VISIBLE);
                        viewHolder.durationText.setText(AppUtils.formatVideoDuration(context, (long) item.getDuration()));
                    } else if (thumbPath.contains("pdf")) {
                        thumbnailLoader.display("drawable://" + R.drawable.ic_pdf_unknown,
                                viewHolder.thumbView, isNew);
                    } else if (thumbPath.contains("audio")) {
                        thumbnailLoader.display("drawable://" + R.drawable.ic_audio_unknown,
                                viewHolder.thumbView, isNew);
                    } else if (thumbPath.contains("msword")) {
                        thumbnailLoader.display("drawable://" + R.drawable.ic_doc_unknown,
                                viewHolder.thumbView, isNew);
                    } else if (thumbPath.contains("wordprocessingml.document")) {
                        thumbnailLoader.display("drawable://" + R.drawable.ic_doc_unknown,
                                viewHolder.thumbView, isNew);
                    } else if (thumbPath.contains("application/rtf")) {
                        thumbnailLoader.display("drawable://" + R.drawable.ic_doc_unknown,
                                viewHolder.thumbView, isNew);
                    } else if (thumbPath.contains("excel")) {
                        thumbnailLoader.display("drawable://" + R.drawable.ic_xlsx_unknown,
                                viewHolder.thumbView, isNew);
                    } else if (thumbPath.contains("spreadsheetml.sheet")) {
                        thumbnailLoader.display("drawable://" + R.drawable.ic_xlsx_unknown,
                                viewHolder.thumbView, isNew);
                    } else if (thumbPath.contains("ms-powerpoint")) {
                        thumbnailLoader.display("drawable://" + R.drawable.ic_ppt_unknown,
                                viewHolder.thumbView, isNew);
                    } else if (thumbPath.contains("presentationml.presentation")) {
                        thumbnailLoader.display("drawable://" + R.drawable.ic_ppt_unknown,
                                viewHolder.thumbView, isNew);
                    } else if (thumbPath.contains("text")) {
                        thumbnailLoader.display("drawable://" + R.drawable.ic_txt_unknown,
                                viewHolder.thumbView, isNew);
                    } else if (thumbPath.contains("image")) {
                        // For images the media file itself is loaded as the thumbnail.
                        thumbnailLoader.display(ImageDownloader.Scheme.FILE.wrap(item.getSubFilePaths().get(0)),
                                viewHolder.thumbView, isNew);
                    }
                }
            } else {
                viewHolder.thumbView.setVisibility(View.GONE);
                viewHolder.newBadge.setVisibility(View.GONE);
                viewHolder.videoMark.setVisibility(View.GONE);
                viewHolder.durationText.setVisibility(View.GONE);
            }

            // The tick reflects store membership, not the item's state field, so it also follows
            // picks made under an earlier search.
            if (MediaItemStore.getInstance().containsItem(item)) {
                viewHolder.selectIcon.setImageBitmap(ImageUtils.loadMutableResource(context,
                        R.drawable.btn_item_checked));
            } else {
                viewHolder.selectIcon.setImageBitmap(ImageUtils.loadMutableResource(context,
                        R.drawable.btn_item_nochecked));
            }

            // The extension of the first path is appended to the title, so title "clip" with
            // "/m/clip.mp4" becomes "clip.mp4"; with no dot after the first character nothing is
            // added.
            String title = item.getTitle();
            ArrayList<String> tagList = item.getSubFilePaths();
            if (tagList != null && tagList.size() > 0) {
                String url = tagList.get(0);
                int pos = url.lastIndexOf('.');
                if (pos > 0) {
                    title += url.substring(pos);
                }
            }
            viewHolder.titleText.setText(title);

            String infoStr;
            // Duration leads the info line for HLS items, for existing non-image thumbnails and
            // for audio type strings; every other case shows only size and date.
            if (BrowserUtils.isM3u8Url(item.getSubFilePaths().get(0))) {
                infoStr = AppUtils.formatVideoDuration(context, (long) item.getDuration()) + " / " +
                        AppUtils.formatFileSize(item.getFileSize()) + " / " + item.getCreateDate();
            } else if (TextUtils.isEmpty(thumbPath)) {
                infoStr = AppUtils.formatFileSize(item.getFileSize()) + " / " + item.getCreateDate();
            } else if (new File(thumbPath).exists()) {
                if (TextUtils.isEmpty(mediaType) ||
                        !mediaType.contains("image")) {
                    infoStr = AppUtils.formatVideoDuration(context, (long) item.getDuration()) + " / " +
                            AppUtils.formatFileSize(item.getFileSize()) + " / " + item.getCreateDate();
                } else {
                    infoStr = AppUtils.formatFileSize(item.getFileSize()) + " / " + item.getCreateDate();
                }
            } else if (thumbPath.contains("audio")) {
                infoStr = AppUtils.formatVideoDuration(context, (long) item.getDuration()) + " / " +
                        AppUtils.formatFileSize(item.getFileSize()) + " / " + item.getCreateDate();
            } else {
                infoStr = AppUtils.formatFileSize(item.getFileSize()) + " / " + item.getCreateDate();
            }
            viewHolder.infoText.setText(infoStr);

            // the item currently in use is highlighted
            MediaItem playerCtr = app.getLastPlayed();
            // Without a last played item, or when its id is empty, titles are orange for items in
            // a vault and black for the rest.
            if (playerCtr == null) {
                MediaItem activityPlayerCtr = item;
                viewHolder.titleText.setTextColor(ColorCompat.getColor(getResources(),
                        TextUtils.isEmpty(activityPlayerCtr.getVault()) ? R.color.BLACK : R.color.holo_orange_dark,
                        VaultAddContentActivity.this.getTheme()));
            } else {
                String curId = playerCtr.getHid();
                if (TextUtils.isEmpty(curId)) {
                    MediaItem activityPlayerCtr = item;
                    viewHolder.titleText.setTextColor(ColorCompat.getColor(getResources(),
                            TextUtils.isEmpty(activityPlayerCtr.getVault()) ? R.color.BLACK : R.color.holo_orange_dark,
                            VaultAddContentActivity.this.getTheme()));
                } else {
                    // Only the row whose id matches the last played item's id gets the selected
                    // colour.
                    if (curId.equals(item.getHid())) {
                        viewHolder.titleText.setTextColor(ColorCompat.getColor(getResources(),
                                R.color.color_content_selected, VaultAddContentActivity.this.getTheme()));
                    } else {
                        MediaItem activityPlayerCtr = item;
                        viewHolder.titleText.setTextColor(ColorCompat.getColor(getResources(),
                                TextUtils.isEmpty(activityPlayerCtr.getVault()) ? R.color.BLACK : R.color.holo_orange_dark,
                                VaultAddContentActivity.this.getTheme()));
                    }
                }
            }

            return convertView;
        }
    }
}
