/*
 * Lists every file under the current root folder so the user can pick which ones to add to the
 * playlist passed in the "PlaylistInfo" extra. The root is the download directory, or the vault's
 * private video directory when a URL filter is set. The selection lives in the shared
 * MediaItemStore singleton and is mirrored in each item's state field. It is cleared at setup and
 * on destroy; row taps, select-all and the done button all read or change it. refreshList rebuilds
 * the flat list on every resume and every search edit, and ContentAdapter draws rows from that
 * list, using the store for check marks. Done adds the stored items to the playlist, finishes, and
 * broadcasts a playlist-detail refresh.
 */
package com.security.videovault.activity.playlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.security.videovault.R;
import com.security.videovault.customize.EclipsingTextView;
import com.security.videovault.customize.RecycleExceptionImageView;
import com.security.videovault.customize.StackOverflowExceptionTextView;

import app.base.BaseActivity;
import app.callback.ImageCallback;
import app.data.MediaDatabase;
import app.dialog.ColorFilterLayerDrawable;
import app.media2.AppUtils;
import app.media2.FileStorage;
import app.media2.ImageUtils;
import app.media2.MediaItemStore;
import app.media2.PrefsHelper;
import app.media2.ThumbnailLoader;
import browser.BrowserUtils;

import java.io.File;
import java.util.ArrayList;

import model.MediaItem;
import model.Playlist;

import compat.ColorCompat;

public class PlaylistAddContentActivity extends BaseActivity implements ImageCallback {
    private ListView listView = null;
    private RelativeLayout searchSymbolLayout = null;

    /**
     * Flat list of matching files on screen. loadRootFolder refills it in place, so the adapter
     * keeps reading the same list object.
     */
    private final ArrayList<MediaItem> mediaItems = new ArrayList<>();
    private ContentAdapter adapter = null;

    private Playlist playlistInfo = null;

    /**
     * Read from preferences on each resume; false hides every thumbnail-related view in the rows.
     */
    private boolean thumbDisplay = true;
    /**
     * Set to 0 in setupViews and changed only by toggleSelectAll, where 1 means the last press
     * selected everything.
     */
    private int selectionMode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_add_content);
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the loader created in setupViews. The shared store is emptied only when getItems
        // returns non-null, so a selection never outlives this screen.
        thumbnailLoader.stop2();
        if (MediaItemStore.getInstance().getItems() != null)
            MediaItemStore.getInstance().clearItems();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on every resume, so a thumbnail preference changed elsewhere takes effect on
        // return, before the list is rebuilt.
        loadThumbSetting();
        refreshList();
    }

    /**
     * Left empty: a finished thumbnail load triggers no further work on this screen.
     */
    @Override
    public void onLoaded(String imgUri, View view, Bitmap loadedImage, boolean saved) {
    }

    private void setupViews() {

        Intent intent = getIntent();
        // Stays null without an intent or extra; savePlaylist passes the value on as it is.
        if (intent != null)
            playlistInfo = intent.getParcelableExtra("PlaylistInfo");

        // Clears any selection left in the singleton by earlier use before this screen starts
        // adding to it.
        if (MediaItemStore.getInstance().getItems() != null)
            MediaItemStore.getInstance().clearItems();

        selectionMode = 0;

        listView = findViewById(R.id.lv_add_file);
        listView.setOnItemClickListener(this::onItemClick);

        searchSymbolLayout = findViewById(R.id.rlyt_search_symbol);

        EditText editText = findViewById(R.id.et_search);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = s.toString();
                // The search symbol shows only while the field is empty.
                if (value.length() <= 0)
                    setSearchSymbolVisible(true);
                else
                    setSearchSymbolVisible(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (value.length() <= 0)
                    setSearchSymbolVisible(true);
                else
                    setSearchSymbolVisible(false);

                // Each edit rebuilds the whole list, walking the folder tree again with the new
                // term.
                refreshList();
            }
        });

        // Rows with nothing better to show fall back to ic_file_unknown; this activity is the load
        // callback.
        thumbnailLoader = new ThumbnailLoader(context, R.drawable.ic_file_unknown, this);

        navBar.leftButton.setVisibility(View.GONE);
        navBar.rightButton.setVisibility(View.VISIBLE);
        navBar.titleView.setText(getString(R.string.label_menu_network));
        navBar.rightButton.setText(getString(R.string.label_done));
        navBar.rightButton.setOnClickListener(this::onSaveClick);
        // Done starts disabled and grey, and is re-enabled once at least one item is selected.
        navBar.rightButton.setEnabled(false);
        navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FFc7c7cc, getTheme()));

        // This overrides the GONE set above, so the left button ends up visible as the select-all
        // control.
        navBar.leftButton.setVisibility(View.VISIBLE);
        navBar.leftButton.setImageDrawable(
                new ColorFilterLayerDrawable(
                        ColorCompat.getDrawable(getResources(), R.drawable.ic_select_all, getTheme()),
                        null, null));
        navBar.leftButton.setOnClickListener(this::onSelectAllClick);
    }

    // Selects every unselected item, or clears the whole selection when all were selected
    private void toggleSelectAll() {
        // Individual row taps never change selectionMode, so after select-all the next press takes
        // this clearing branch even if some rows were deselected by hand.
        if (selectionMode == 1) {
            selectionMode = 0;
            for (int i = 0; i < mediaItems.size(); i++)
                mediaItems.get(i).setState(0);

            MediaItemStore.getInstance().clearItems();
            navBar.titleView.setText(getString(R.string.label_menu_network));
        } else {
            selectionMode = 1;
            for (int i = 0; i < mediaItems.size(); i++) {
                // Only items in state 0 are marked and put, so items already selected are not
                // added to the store a second time. For example, with 5 files of which 2 are
                // selected, the 3 others are added and the store holds 5.
                if (mediaItems.get(i).getState() == 0) {
                    mediaItems.get(i).setState(1);

                    MediaItem mediaItem = mediaItems.get(i);
                    MediaItemStore.getInstance().putItem(mediaItem);
                }
            }

            // Format arguments are the store size and then the list size.
            navBar.titleView.setText(String.format(getString(R.string.label_selected_count), MediaItemStore.getInstance().getItems().size(), mediaItems.size()));
        }

        updateDoneState();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        onItemToggled(i);
    }

    private void onSaveClick(View v) {
        savePlaylist();
    }

    private void savePlaylist() {
        // Passes playlistInfo together with the store's current items. The broadcast is limited by
        // setPackage to this app's own receivers.
        MediaDatabase.getInstance(context).addContentsToPlaylist(playlistInfo, MediaItemStore.getInstance().getItems());
        forwardFinish(true);
        sendBroadcast(new Intent("com.security.videovault.refresh.playlist.detail").setPackage("com.security.videovault"));
    }

    private void onSelectAllClick(View v) {
        toggleSelectAll();
    }

    // Walks the folder tree and returns only the file items (type 0)
    private ArrayList<MediaItem> collectMediaFiles(MediaItem rootItem) {
        ArrayList<MediaItem> mediaItems = new ArrayList<>();

        // Sort order comes from the "MagicalGate" preferences, defaulting to 1.
        int sort = PrefsHelper.getInt2(context, "MagicalGate", "sort", 1);
        // The search text filters the listed files only; folders are walked whatever their title.
        String term = ((EditText) findViewById(R.id.et_search)).getText().toString().toLowerCase();
        // Each call lists one folder, given by its first path, under the current URL filter, and
        // recurses into folder items. For example, a root holding a.mp4 and a folder F with b.mp4,
        // searched for "B", gives only b.mp4: the match ignores case on both sides, and titles
        // that are null are dropped whenever a term is set.
        ArrayList<MediaItem> items = MediaDatabase.getInstance(context).queryContents("", sort, app.getUrlFilter(), rootItem.getSubFilePaths().get(0));
        for (int i = 0; i < items.size(); i++) {
            MediaItem item = items.get(i);
            if (item.getIsFolder() == 0) {
                if (term.isEmpty() || (item.getTitle() != null && item.getTitle().toLowerCase().contains(term)))
                    mediaItems.add(item);
            } else {
                ArrayList<MediaItem> subItems = collectMediaFiles(item);
                mediaItems.addAll(subItems);
            }
        }

        return mediaItems;
    }

    private void loadThumbSetting() {
        thumbDisplay = PrefsHelper.getBoolean2(context, "MagicalGate", "VideoThumbDisplay", true);
    }

    private void refreshList() {
        loadRootFolder();
        setupAdapter();
    }

    private void onItemToggled(int position) {
        MediaItem item = mediaItems.get(position);
        // Whether this is a select or a deselect is decided by store membership, not by the item's
        // state field; state is then set to match.
        if (MediaItemStore.getInstance().containsItem(item)) {
            item.setState(0);

            MediaItemStore.getInstance().removeItem(item);
        } else {
            item.setState(1);

            MediaItemStore.getInstance().putItem(item);
        }

        if (MediaItemStore.getInstance().getItems().size() > 0) {
            navBar.titleView.setText(String.format(getString(R.string.label_selected_count), MediaItemStore.getInstance().getItems().size(), mediaItems.size()));
            navBar.rightButton.setEnabled(true);
            navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), R.color.color_navigation_bar_title, getTheme()));
        } else {
            navBar.titleView.setText(getString(R.string.label_menu_network));
            navBar.rightButton.setEnabled(false);
            navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FFc7c7cc, getTheme()));
        }

        // Redraws only the tapped row instead of the whole list.
        refreshItemView(position);
    }

    private void setupAdapter() {
        if (adapter != null) {
            // Only the first call creates and attaches the adapter; later calls go to
            // onContentSelected instead.
            onContentSelected();
        } else {
            adapter = new ContentAdapter();
            listView.setAdapter(adapter);
        }
    }

    private void loadRootFolder() {
        MediaItem rootItem = new MediaItem();
        // An empty URL filter uses the download directory; otherwise the path is the private video
        // directory plus "/" plus the filter, so a filter "x" gives ".../x".
        String rootPath = TextUtils.isEmpty(app.getUrlFilter()) ? FileStorage.getInstance(context).getDownloadDir() : FileStorage.getInstance(context).getPrivateVideoDir() + "/" + app.getUrlFilter();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(rootPath);
        rootItem.setSubFilePaths(paths);
        // Marked as a folder with one path so collectMediaFiles can start from it the same way it
        // handles nested folders.
        rootItem.setIsFolder(1);

        ArrayList<MediaItem> items = collectMediaFiles(rootItem);
        // Clear then addAll keeps the list instance the adapter already holds.
        mediaItems.clear();
        mediaItems.addAll(items);
    }

    private void updateDoneState() {
        // Same rule as in onItemToggled: any stored item enables done with the title colour, and
        // none gives the disabled grey.
        if (MediaItemStore.getInstance().getItems().size() > 0) {
            navBar.rightButton.setEnabled(true);
            navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), R.color.color_navigation_bar_title, getTheme()));
        } else {
            navBar.rightButton.setEnabled(false);
            navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FFc7c7cc, getTheme()));
        }
    }

    private void setSearchSymbolVisible(boolean visible) {

        if (visible)
            searchSymbolLayout.setVisibility(View.VISIBLE);
        else
            searchSymbolLayout.setVisibility(View.INVISIBLE);
    }

    private void refreshItemView(int position) {
        try {
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            // The child index is relative to the first visible row: with row 10 first on screen,
            // position 12 is child 2. For an off-screen row getChildAt returns null, getView
            // inflates a detached view, and nothing visible changes. Errors are printed and
            // ignored.
            View convertView = listView.getChildAt(position - firstVisiblePosition);
            this.listView.getAdapter().getView(position, convertView, listView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches a row's subviews; it is stored as the row view's tag so reused rows skip the lookups.
     */
    private static class ContentViewHolder {
        RecycleExceptionImageView selectImage;
        RecycleExceptionImageView thumbImage;
        RecycleExceptionImageView newBadge;
        RecycleExceptionImageView videoMark;
        StackOverflowExceptionTextView durationText;
        EclipsingTextView titleText;
        StackOverflowExceptionTextView infoText;
    }

    private class ContentAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        {
            // Instance initializer that runs when the adapter is built inside the activity, so it
            // uses the activity's own inflater service.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mediaItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mediaItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions and change whenever the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaItem item = null;
            // An out-of-range position leaves item null, and the row is returned unbound below.
            if (position >= 0 && position < mediaItems.size())
                item = mediaItems.get(position);

            ContentViewHolder holder;
            // A convertView is reused only if it carries a holder tag; otherwise a fresh row is
            // inflated.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ContentViewHolder) convertView.getTag();
            } else {
                holder = new ContentViewHolder();
                View newView = inflater.inflate(R.layout.layout_playlist_add_content_item, parent, false);

                holder.selectImage = newView.findViewById(R.id.iv_select);
                holder.thumbImage = newView.findViewById(R.id.iv_thumb);

                holder.newBadge = newView.findViewById(R.id.iv_new_badge);
                // The badge and video-mark bitmaps are set once per inflated row, not on every
                // bind.
                holder.newBadge.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.ic_new_video));

                holder.videoMark = newView.findViewById(R.id.iv_video_mark);
                holder.videoMark.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.video_mark));
                holder.durationText = newView.findViewById(R.id.tv_video_duration);

                holder.titleText = newView.findViewById(R.id.tv_title);
                holder.infoText = newView.findViewById(R.id.tv_info);

                newView.setTag(holder);
                convertView = newView;
            }

            if (item == null)
                return convertView;

            String thumbUrl = item.getThumbPath();
            // Type and stream detection both look at the item's first path only.
            String mimeType = FileStorage.getInstance(context).getMediaTypeFromName(item.getSubFilePaths().get(0));
            boolean isStream = BrowserUtils.isM3u8Url(item.getSubFilePaths().get(0));

            if (thumbDisplay) {
                holder.thumbImage.setVisibility(View.VISIBLE);
                boolean filesFlag = item.getIsNew() == 1;
                if (filesFlag)
                    holder.newBadge.setVisibility(View.VISIBLE);
                else
                    holder.newBadge.setVisibility(View.INVISIBLE);

                holder.videoMark.setVisibility(View.INVISIBLE);
                holder.durationText.setVisibility(View.INVISIBLE);
                // Pick the thumbnail: stored thumb file, stream placeholder, or an icon by type
                if (TextUtils.isEmpty(thumbUrl) && !isStream) {
                    thumbnailLoader.display(thumbUrl, holder.thumbImage, filesFlag);
                } else if (TextUtils.isEmpty(thumbUrl) && isStream) {
                    thumbnailLoader.display("drawable://" + R.drawable.message_info_attach_video, holder.thumbImage, filesFlag);
                    holder.videoMark.setVisibility(View.VISIBLE);
                    holder.durationText.setVisibility(View.VISIBLE);
                    String durationText = AppUtils.formatVideoDuration(context, (long) item.getDuration());
                    holder.durationText.setText(durationText);
                } else if (new File(thumbUrl).exists()) {
                    thumbnailLoader.display(ImageDownloader.Scheme.FILE.wrap(thumbUrl), holder.thumbImage, filesFlag);

                    if (!TextUtils.isEmpty(mimeType) && mimeType.contains("image")) {

                    } else {
                        holder.videoMark.setVisibility(View.VISIBLE);
                        holder.durationText.setVisibility(View.VISIBLE);
                        String durationText = AppUtils.formatVideoDuration(context, (long) item.getDuration());
                        holder.durationText.setText(durationText);
                    }
                } else if (isStream) {
                    thumbnailLoader.display("drawable://" + R.drawable.message_info_attach_video, holder.thumbImage, filesFlag);
                    holder.videoMark.setVisibility(View.VISIBLE);
                    holder.durationText.setVisibility(View.VISIBLE);
                    String durationText = AppUtils.formatVideoDuration(context, (long) item.getDuration());
                    holder.durationText.setText(durationText);
                } else if (thumbUrl.contains("pdf")) {
                    thumbnailLoader.display("drawable://" + R.drawable.message_info_attach_pdf, holder.thumbImage, filesFlag);
                } else if (thumbUrl.contains("audio")) {
                    thumbnailLoader.display("drawable://" + R.drawable.message_info_attach_audio, holder.thumbImage, filesFlag);
                } else if (thumbUrl.contains("msword")) {
                    thumbnailLoader.display("drawable://" + R.drawable.message_info_attach_doc, holder.thumbImage, filesFlag);
                } else if (thumbUrl.contains("wordprocessingml.document")) {
                    thumbnailLoader.display("drawable://" + R.drawable.message_info_attach_doc, holder.thumbImage, filesFlag);
                } else if (thumbUrl.contains("application/rtf")) {
                    thumbnailLoader.display("drawable://" + R.drawable.message_info_attach_doc, holder.thumbImage, filesFlag);
                } else if (thumbUrl.contains("excel")) {
                    thumbnailLoader.display("drawable://" + R.drawable.message_info_attach_xls, holder.thumbImage, filesFlag);
                } else if (thumbUrl.contains("spreadsheetml.sheet")) {
                    thumbnailLoader.display("drawable://" + R.drawable.message_info_attach_xls, holder.thumbImage, filesFlag);
                } else if (thumbUrl.contains("ms-powerpoint")) {
                    thumbnailLoader.display("drawable://" + R.drawable.message_info_attach_ppt, holder.thumbImage, filesFlag);
                } else if (thumbUrl.contains("presentationml.presentation")) {
                    thumbnailLoader.display("drawable://" + R.drawable.message_info_attach_ppt, holder.thumbImage, filesFlag);
                } else if (thumbUrl.contains("text")) {
                    thumbnailLoader.display("drawable://" + R.drawable.message_info_attach_txt, holder.thumbImage, filesFlag);
                } else {
                    // Image types show the item's media URI when present, otherwise the first path
                    // wrapped as a file URI; anything unmatched gets the unknown-file icon.
                    if (thumbUrl.contains("image")) {
                        if (!TextUtils.isEmpty(item.getMediaUri()))
                            thumbnailLoader.display(item.getMediaUri(), holder.thumbImage, filesFlag);
                        else
                            thumbnailLoader.display(ImageDownloader.Scheme.FILE.wrap(item.getSubFilePaths().get(0)), holder.thumbImage, filesFlag);
                    } else {
                        thumbnailLoader.display("drawable://" + R.drawable.ic_file_unknown, holder.thumbImage, filesFlag);
                    }
                }
            } else {
                // With thumbnails off, all four views use GONE so the row collapses to the check
                // mark and text.
                holder.thumbImage.setVisibility(View.GONE);
                holder.newBadge.setVisibility(View.GONE);
                holder.videoMark.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.GONE);
            }

            // The check mark follows store membership, not the item's state field.
            if (MediaItemStore.getInstance().containsItem(item))
                holder.selectImage.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_item_checked));
            else
                holder.selectImage.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_item_nochecked));

            // Title plus the file extension of the first path
            String title = item.getTitle();
            ArrayList<String> paths = item.getSubFilePaths();
            if (paths != null && paths.size() > 0) {
                String path = paths.get(0);
                int cutPos = path.lastIndexOf('.');
                // Requiring cutPos > 0 ignores a dot in the first character. For example, a path
                // ending "/clip.mp4" with the title "clip" shows "clip.mp4".
                if (cutPos > 0)
                    title += path.substring(cutPos);
            }

            holder.titleText.setText(title);

            // Streams show duration, size and date. An empty thumb gives size and date. An
            // existing thumb gives size and date for images, and duration too otherwise. A thumb
            // that is not a file adds duration only when its text contains "audio".
            String infoText = "";
            if (isStream) {
                String durationText = AppUtils.formatVideoDuration(context, (long) item.getDuration());
                String fileSize = AppUtils.formatFileSize(item.getFileSize());

                infoText += durationText + " / " + fileSize + " / " + item.getCreateDate();
            } else {
                if (TextUtils.isEmpty(thumbUrl)) {
                    String fileSize = AppUtils.formatFileSize(item.getFileSize());
                    infoText += fileSize + " / " + item.getCreateDate();
                } else {
                    if (new File(thumbUrl).exists()) {
                        if (!TextUtils.isEmpty(mimeType) && mimeType.contains("image")) {
                            String fileSize = AppUtils.formatFileSize(item.getFileSize());
                            infoText += fileSize + " / " + item.getCreateDate();
                        } else {
                            String durationText = AppUtils.formatVideoDuration(context, (long) item.getDuration());
                            String fileSize = AppUtils.formatFileSize(item.getFileSize());

                            infoText += durationText + " / " + fileSize + " / " + item.getCreateDate();
                        }
                    } else {
                        if (thumbUrl.contains("audio")) {
                            String durationText = AppUtils.formatVideoDuration(context, (long) item.getDuration());
                            String fileSize = AppUtils.formatFileSize(item.getFileSize());

                            infoText += durationText + " / " + fileSize + " / " + item.getCreateDate();
                        } else {
                            String fileSize = AppUtils.formatFileSize(item.getFileSize());
                            infoText += fileSize + " / " + item.getCreateDate();
                        }
                    }
                }
            }

            holder.infoText.setText(infoText);

            MediaItem selectedItem = PlaylistAddContentActivity.this.app.getLastPlayed();
            // The title gets the selected colour only when the last-played item has a non-empty
            // hid equal to this item's hid. Otherwise items with an empty vault are black and
            // vault items orange.
            if (selectedItem == null) {
                holder.titleText.setTextColor(ColorCompat.getColor(getResources(), TextUtils.isEmpty(item.getVault()) ? R.color.BLACK : R.color.holo_orange_dark, getTheme()));
            } else {
                String selectedGroup = selectedItem.getHid();
                if (TextUtils.isEmpty(selectedGroup)) {
                    holder.titleText.setTextColor(ColorCompat.getColor(getResources(), TextUtils.isEmpty(item.getVault()) ? R.color.BLACK : R.color.holo_orange_dark, getTheme()));
                } else {
                    if (selectedGroup.equals(item.getHid()))
                        holder.titleText.setTextColor(ColorCompat.getColor(getResources(), R.color.color_content_selected, getTheme()));
                    else
                        holder.titleText.setTextColor(ColorCompat.getColor(getResources(), TextUtils.isEmpty(item.getVault()) ? R.color.BLACK : R.color.holo_orange_dark, getTheme()));
                }
            }

            return convertView;
        }
    }
}
