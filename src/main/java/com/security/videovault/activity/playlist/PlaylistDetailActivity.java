/*
 * Shows the entries of one playlist, passed in the launching intent, as a searchable list that can
 * be dragged into a new order, and lets the user play, select and remove entries. reloadPlaylist
 * queries MediaDatabase with the search text into contentList and hands the same MediaItem
 * objects, each paired with its row index, to PlaylistAdapter. Drag ends and deletions map the
 * filtered rows back to the playlist's stored hid list through storedIndex before saving. playItem
 * gathers the entries of the tapped entry's kind and then starts the player, returns the list to
 * the caller, or opens the file through a content Uri. A shared play-from string links playQueue
 * to the row highlighting, and broadcasts from elsewhere cause reloads, new-flag clearing or
 * closing.
 */
package com.security.videovault.activity.playlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.security.videovault.R;
import com.security.videovault.activity.content.MoviePlayerActivity;
import com.security.videovault.customize.EclipsingTextView;
import com.security.videovault.customize.RecycleExceptionImageView;
import com.security.videovault.customize.StackOverflowExceptionTextView;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.DragListView.DragListListenerAdapter;

import java.io.File;
import java.util.ArrayList;

import app.base.BaseActivity;

import browser.BrowserUtils;

import app.callback.ImageCallback;

import compat.ColorCompat;

import app.data.MediaDatabase;

import app.dialog.ColorFilterLayerDrawable;

import model.MediaItem;
import model.Playlist;

import app.media2.AppUtils;
import app.media2.FileNameUtils;
import app.media2.FileStorage;
import app.media2.ImageUtils;
import app.media2.MediaItemStore;
import app.media2.PrefsHelper;
import app.media2.ThumbnailLoader;

/**
 * Activity for a single playlist; it passes itself to its ThumbnailLoader as the ImageCallback,
 * though onLoaded does nothing with the loaded bitmap.
 */
public class PlaylistDetailActivity extends BaseActivity implements ImageCallback {

    /**
     * Comes from the "PlaylistInfo" intent extra and is replaced by a fresh database copy on each
     * reloadPlaylist; its contentHids list holds the whole stored order, which drag and delete
     * edit even when a search shows only some entries.
     */
    private Playlist playlistInfo = null;
    /**
     * The rows shown now, already filtered by the search text; reloadPlaylist replaces the list
     * object, and the adapter's pairs hold these same MediaItem objects, so a state change made
     * through one is seen through the other.
     */
    private ArrayList<MediaItem> contentList = new ArrayList<>();
    /**
     * Created by the first reloadPlaylist and refilled with setItemList by later calls, so the
     * drag list keeps a single adapter.
     */
    private PlaylistAdapter listAdapter = null;
    /**
     * The playable entries in the order given to MoviePlayerActivity; the number at the end of the
     * play-from string is an index into this list, which is why it is rebuilt with the same filter
     * in initViews and playItem.
     */
    private ArrayList<MediaItem> playQueue = new ArrayList<>();

    /**
     * Placeholder shown over the search box only while the box is empty.
     */
    private RelativeLayout searchSymbolLayout = null;
    /**
     * Normal bottom bar; it is swapped with buttonBarEdit each time edit mode starts or ends.
     */
    private LinearLayout buttonBar = null;
    /**
     * Edit-mode bottom bar; onKeyDown uses its visibility to decide whether Back leaves edit mode
     * or goes to the base class.
     */
    private LinearLayout buttonBarEdit = null;
    private EditText searchInput = null;
    private TextView editButton = null;
    private TextView deleteButton = null;

    private DragListView dragList = null;

    /**
     * -1 means not editing, 0 means editing, 1 means editing after select-all; row binding shows
     * the checkboxes for any value other than -1.
     */
    private int editMode = -1;

    /**
     * Read from preferences on every reload; when false, the rows hide thumbnails, badges and
     * durations.
     */
    private boolean thumbDisplay = true;

    /**
     * Keeps the screen in step with changes made elsewhere: two actions reload the list, one
     * clears the new flag of a single entry, and a vault status change closes the activity.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no action are ignored, so the string comparisons below never see
            // null.
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                if ("com.security.videovault.refresh.content.list".equals(action)) {
                    reloadPlaylist();
                } else if ("com.security.videovault.refresh.playlist.detail".equals(action)) {
                    reloadPlaylist();
                } else if ("com.security.videovault.refresh.new.flag".equals(action)) {
                    // The entry to update is given by its hid in the "ContentHid" extra.
                    String contentHid = intent.getStringExtra("ContentHid");
                    clearNewFlag(contentHid);
                } else if ("com.security.videovault.vaultstatus.changed".equals(action)) {
                    forwardFinish(false);
                }
            }
        }
    };

    /**
     * All setup happens in initViews, which may end the activity early when the intent carries no
     * playlist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_detail);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the loader that initViews created for the row thumbnails.
        thumbnailLoader.stop2();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a failure here is printed instead of ending the teardown.
        try {
            if (refreshReceiver != null) {
                unregisterReceiver(refreshReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the edit bar is showing only leaves edit mode and returns true, so the
        // activity stays open; any other key, or Back outside edit mode, goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && buttonBarEdit.getVisibility() == View.VISIBLE) {
            buttonBarEdit.setVisibility(View.INVISIBLE);
            buttonBar.setVisibility(View.VISIBLE);
            exitEditMode();
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each time the screen comes to the front, a package-limited broadcast asks for a
        // full-screen ad, unless the app reports ads as removed.
        if (!app.isAdRemoved()) {
            sendBroadcast(new Intent("com.security.videovault.show.full.screen.ad").setPackage("com.security.videovault"));
        }
    }

    /**
     * Nothing happens when a thumbnail finishes loading; the loader sets the image itself.
     */
    @Override
    public void onLoaded(String url, View loadedView, Bitmap loadedBitmap, boolean isNew) {

    }

    /**
     * Registers the receiver before checking the intent, builds the thumbnail loader before
     * reloadPlaylist binds rows that use it, and calls forwardFinish when there is no intent or no
     * "PlaylistInfo" extra.
     */
    private void initViews() {
        registerRefreshReceiver();

        thumbnailLoader = new ThumbnailLoader(context, R.drawable.ic_file_unknown, this);

        Intent intent = getIntent();
        if (intent == null) {
            forwardFinish(false);
            return;
        }

        this.playlistInfo = intent.getParcelableExtra("PlaylistInfo");
        if (this.playlistInfo == null) {
            forwardFinish(false);
            return;
        }

        searchSymbolLayout = findViewById(R.id.rlyt_search_symbol);
        buttonBar = findViewById(R.id.llyt_button_bar);
        buttonBarEdit = findViewById(R.id.llyt_button_bar_edit);

        searchInput = findViewById(R.id.et_search);
        // Each change to the search text reloads the list, so contentList holds only matching
        // entries and row positions stop matching stored positions until the text is cleared.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both onTextChanged and afterTextChanged set the placeholder, so it follows the
                // text as it changes.
                if (s.toString().length() > 0) {
                    searchSymbolLayout.setVisibility(View.INVISIBLE);
                } else {
                    searchSymbolLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    searchSymbolLayout.setVisibility(View.INVISIBLE);
                } else {
                    searchSymbolLayout.setVisibility(View.VISIBLE);
                }

                reloadPlaylist();
            }
        });

        editButton = findViewById(R.id.tv_edit);
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditClicked(v);
            }
        });

        TextView cancelButton = findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked(v);
            }
        });

        deleteButton = findViewById(R.id.tv_delete);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClicked(v);
            }
        });

        // Rows are dragged by their handle (see the adapter setup in reloadPlaylist); a finished
        // drag updates contentList and the stored order.
        this.dragList = findViewById(R.id.lv_playlist);
        this.dragList.getRecyclerView().setVerticalScrollBarEnabled(true);
        this.dragList.setDragListListener(new DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {

            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // Dropping a row where it started changes nothing and saves nothing.
                if (fromPosition != toPosition) {
                    MediaItem target = contentList.get(fromPosition);
                    // storedIndex reads contentList by row, so both stored indexes must be taken
                    // before the rows are rearranged below; for example, with stored hids
                    // [h1,h2,h3,h4] and the search showing [h2,h4], moving row 0 to row 1 gives
                    // from 1 and to 3, and the stored list becomes [h1,h3,h4,h2].
                    int from = storedIndex(fromPosition);
                    int to = storedIndex(toPosition);

                    // Adds the copy first, then removes the original at the index that the add may
                    // have shifted: [A,B,C,D] with B moved from 1 to 3 becomes [A,B,C,D,B] then
                    // [A,C,D,B]; D moved from 3 to 1 becomes [A,D,B,C,D] then [A,D,B,C].
                    if (fromPosition > toPosition) {
                        contentList.add(toPosition, target);
                        contentList.remove(fromPosition + 1);
                    } else {
                        contentList.add(toPosition + 1, target);
                        contentList.remove(fromPosition);
                    }

                    // Moves the entry in the whole stored list, of which a search shows only a
                    // part, and saves it.
                    playlistInfo.getContentHids().add(to, playlistInfo.getContentHids().remove(from));
                    // Every reorder is written to the database at once; playlistInfo is replaced
                    // by a database copy on the next reload.
                    MediaDatabase.getInstance(context).savePlaylist(playlistInfo);
                }
            }
        });

        this.dragList.setLayoutManager(new LinearLayoutManager(context));
        this.dragList.setCanDragHorizontally(false);

        // Custom view that follows the finger during a drag; it is bound from the dragged row's
        // tag by PlaylistDragItem.
        PlaylistDragItem dragItem = new PlaylistDragItem(context, R.layout.layout_content_in_playlist_item);
        this.dragList.setCustomDragItem(dragItem);

        RecycleExceptionImageView addButton = findViewById(R.id.iv_add);
        // A LightingColorFilter whose multiplier has zero red, green and blue turns every colour
        // channel to zero before adding 0x253657, so the icon is drawn in that one colour with its
        // alpha kept; the same filter is passed for both filter arguments.
        ColorFilterLayerDrawable addIcon = new ColorFilterLayerDrawable(ColorCompat.getDrawable(getResources(), 2131231036, getTheme()),
                new LightingColorFilter(0xFF000000, 0xFF253657),
                new LightingColorFilter(0xFF000000, 0xFF253657));
        addButton.setImageDrawable(addIcon);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add sends the playlist back to the caller through finishWithResult instead of
                // opening a picker here.
                onAddClicked(v);
            }
        });

        // The right nav button is not used here; the left one becomes the select-all toggle and
        // stays hidden until edit mode starts.
        navBar.leftButton.setVisibility(View.INVISIBLE);
        navBar.rightButton.setVisibility(View.GONE);
        navBar.setTitle(this.playlistInfo.getName());

        ColorFilterLayerDrawable selectAllIcon = new ColorFilterLayerDrawable(ColorCompat.getDrawable(getResources(), 2131231075, getTheme()),
                null, null);
        navBar.leftButton.setImageDrawable(selectAllIcon);
        navBar.leftButton.setVisibility(View.INVISIBLE);
        navBar.leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectAllClicked(v);
            }
        });

        // Loads contentList before the play queue is rebuilt below, since the rebuild walks
        // contentList.
        reloadPlaylist();

        // The play-from string has the form "FromPlayList####<playlist hid>####<queue index>" once
        // playItem has started playback from a playlist; any other shape leaves playQueue empty.
        String playFrom = app.getPlayFrom();
        String[] parts = playFrom.split("####");

        // rebuild the play queue when the current playback came from this playlist
        if (parts.length == 3 && parts[1].equals(this.playlistInfo.getHid())) {
            // Rebuilds the queue with the same filter that playItem applies to videos, so the
            // stored queue index points at the same entry that row binding compares against for
            // highlighting.
            if (this.playQueue == null) {
                this.playQueue = new ArrayList<>();
            } else {
                this.playQueue.clear();
            }

            for (int i = 0; i < this.contentList.size(); i++) {
                MediaItem entity = this.contentList.get(i);

                // thumbPath holds either a local file path or a type string; when it is empty, a
                // value is taken from the type or from the first sub file name and written back
                // into the entry.
                String filePath = entity.getThumbPath();
                if (TextUtils.isEmpty(filePath)) {
                    if (!TextUtils.isEmpty(entity.getMediaUri())) {
                        filePath = entity.getType();
                    } else {
                        // Takes the first sub file path without a size check, so an entry with no
                        // media Uri needs at least one sub file path here.
                        filePath = FileStorage.getInstance(context).getMediaTypeFromName(entity.getSubFilePaths().get(0));
                    }
                    if (TextUtils.isEmpty(filePath)) {
                        // Entries whose type cannot be found are left out of the queue.
                        continue;
                    }
                    entity.setThumbPath(filePath);
                }

                boolean localExists = true;
                int localTypeCode = -1;

                // An existing local file is classed by its type code; otherwise the thumbPath
                // string itself is searched for the words audio or video.
                if (new File(filePath).exists()) {
                    // 로컬에 찾는경우
                    if (!TextUtils.isEmpty(entity.getType())) {
                        localTypeCode = FileStorage.getInstance(context).getFileTypeCode(entity.getType());
                    } else {
                        localTypeCode = FileStorage.getInstance(context).getTypeCode(entity.getSubFilePaths().get(0), filePath);
                    }
                } else {
                    localExists = false;
                }

                if (!localExists) {
                    if (filePath.contains("audio") || filePath.contains("video")) {
                        this.playQueue.add(entity);
                    }
                } else {
                    // 4 is the image type
                    if (localTypeCode != 4) {
                        this.playQueue.add(entity);
                    }
                }
            }
        }
    }

    /**
     * Returns the current playlist to the caller under request code 28723; the add button uses
     * this.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("PlaylistInfo", this.playlistInfo);
        forwardActivityResult(28723, intent, true);
    }

    /**
     * Subscribes to the four actions that refreshReceiver handles; onDestroy undoes this.
     */
    private void registerRefreshReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.security.videovault.refresh.content.list");
        filter.addAction("com.security.videovault.vaultstatus.changed");
        filter.addAction("com.security.videovault.refresh.playlist.detail");
        filter.addAction("com.security.videovault.refresh.new.flag");
        registerReceiver(this.refreshReceiver, filter);
    }

    private void onEditClicked(View view) {
        // reloadPlaylist disables the edit button when the list is empty, so a click then does
        // nothing.
        if (view.isEnabled()) {
            enterEditMode();
        }
    }

    private void onCancelClicked(View view) {
        buttonBarEdit.setVisibility(View.INVISIBLE);
        buttonBar.setVisibility(View.VISIBLE);
        exitEditMode();
    }

    private void onDeleteClicked(View view) {
        // The delete button stays disabled until at least one row is selected (see
        // onItemSelectToggled and toggleSelectAll).
        if (view.isEnabled()) {
            deleteSelected();
        }
    }

    private void onAddClicked(View view) {
        finishWithResult();
    }

    private void onSelectAllClicked(View view) {
        toggleSelectAll();
    }

    /**
     * Reached only outside edit mode; a new entry has its flag cleared in the database and in its
     * row before playback starts.
     */
    private void handleItemClick(MediaItem entity) {
        if (entity == null) {
            return;
        }

        if (entity.getIsNew() == 1) {
            this.clearNewFlag(entity.getHid());
        }

        playItem(entity);
    }

    /**
     * Shows the edit bar and flips editMode between -1 and 0, showing the select-all button
     * whenever the new mode is 0; the rows are then rebound to show or hide their checkboxes.
     */
    private void enterEditMode() {
        buttonBarEdit.setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.INVISIBLE);

        if (this.editMode == -1) {
            this.editMode = 0;
            navBar.leftButton.setVisibility(View.VISIBLE);
        } else {
            this.editMode = -1;
            navBar.leftButton.setVisibility(View.INVISIBLE);
        }

        if (this.listAdapter != null) {
            this.listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Flips editMode by the same rule as enterEditMode, so any editing mode, including 1 after
     * select-all, becomes -1; it also clears every selection before the rows are rebound.
     */
    private void exitEditMode() {
        if (this.editMode == -1) {
            this.editMode = 0;
            navBar.leftButton.setVisibility(View.VISIBLE);
        } else {
            this.editMode = -1;
            navBar.leftButton.setVisibility(View.INVISIBLE);
        }

        if (this.listAdapter != null) {
            this.listAdapter.clearSelection();
            this.listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the entry as viewed in the database, then updates the first row with a matching hid;
     * any failure, including the adapter not existing yet, is printed and ignored.
     */
    private void clearNewFlag(String contentHid) {
        try {
            MediaDatabase.getInstance(context).markContentViewed(contentHid);

            for (int i = 0; i < this.contentList.size(); i++) {
                if (this.contentList.get(i).getHid().equals(contentHid)) {
                    this.contentList.get(i).setIsNew(0);
                    this.listAdapter.replaceItem(i, this.contentList.get(i));
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In edit mode a tap flips the entry's selection, recounts the selected rows to enable or
     * disable delete, and redraws that row; outside edit mode the tap plays the entry.
     */
    private void onItemSelectToggled(MediaItem entity) {
        if (entity == null) {
            return;
        }

        if (this.editMode != -1) {
            int selectedCnt = 0;
            int position = 0;

            if (entity.getState() == 0) {
                entity.setState(1);
            } else {
                entity.setState(0);
            }

            for (int i = 0; i < this.contentList.size(); i++) {
                MediaItem temp = this.contentList.get(i);

                // The row is found by entryId; if no row matches, row 0 is redrawn.
                if (temp.getEntryId().equals(entity.getEntryId())) {
                    position = i;
                }

                if (temp.getState() == 1) {
                    selectedCnt += 1;
                }
            }

            deleteButton.setEnabled(selectedCnt > 0);

            this.listAdapter.replaceItem(position, entity);
        } else {
            this.handleItemClick(entity);
        }
    }

    /**
     * Rebuilds the list from the database using the current search text, updates the title count
     * and the edit button, and always clears the selection state of the delete button.
     */
    private void reloadPlaylist() {
        if (this.contentList != null) {
            this.contentList.clear();
        }

        thumbDisplay = PrefsHelper.getBoolean2(context, "MagicalGate", "VideoThumbDisplay", true);

        if (this.playlistInfo == null) {
            return;
        }

        // The empty search text lists the whole playlist; other text lists only matching entries,
        // in stored order, which storedIndex relies on.
        this.contentList = MediaDatabase.getInstance(context).getPlaylistContents(this.playlistInfo.getHid(), searchInput.getText().toString());

        editButton.setEnabled(this.contentList != null && this.contentList.size() > 0);

        // The title shows the name followed by the number of listed rows, e.g. "Trips(3)", which
        // counts only search matches.
        navBar.setTitle(this.playlistInfo.getName() + "(" + this.contentList.size() + ")");

        // Fetched again so contentHids matches what drags and deletions have already saved.
        this.playlistInfo = MediaDatabase.getInstance(context).getPlaylist(this.playlistInfo.getHid());

        // The row index at load time becomes the row's unique id; because the pair moves with its
        // entry during a drag, the id stays with the entry until the next reload.
        ArrayList<Pair<Integer, MediaItem>> pairItemList = new ArrayList<>();
        for (int i = 0; i < this.contentList.size(); i++) {
            pairItemList.add(new Pair<>(i, this.contentList.get(i)));
        }

        if (this.listAdapter != null) {
            this.listAdapter.setItemList(pairItemList);
        } else {
            // The handle view iv_edit is the grab area, and the false argument turns off dragging
            // by long press.
            this.listAdapter = new PlaylistAdapter(pairItemList, R.layout.layout_content_in_playlist_item, R.id.iv_edit, false);
            this.dragList.setAdapter(this.listAdapter, true);
        }

        this.deleteButton.setEnabled(false);
    }

    /**
     * The index in the playlist's stored hid list of the row at position in contentList. The
     * search text lists only the stored entries whose content matches, in stored order.
     */
    private int storedIndex(int position) {
        // With stored hids [h1,h2,h3,h4] and contentList [h2,h4], position 1 walks past h1, counts
        // h2 as row 0, skips h3 and returns 3 at h4; position 0 returns 1.
        ArrayList<String> hids = this.playlistInfo.getContentHids();
        int listed = 0;
        for (int i = 0; i < hids.size(); i++) {
            if (hids.get(i).equals(this.contentList.get(listed).getHid())) {
                if (listed == position) {
                    return i;
                }
                listed++;
            }
        }
        // Reached only if the stored list has no match for the row, in which case the row position
        // is used unchanged.
        return position;
    }

    /**
     * Works out the tapped entry's type code, collects the other listed entries of that kind with
     * the tapped one's place among them, and then dispatches by type code.
     */
    private void playItem(MediaItem item) {
        String thumbUrl = item.getMediaUri();
        String fileUrl = "";
        if (item.getSubFilePaths() != null && item.getSubFilePaths().size() > 0) {
            fileUrl = item.getSubFilePaths().get(0);
        }

        // type codes: 0 video, 1 spreadsheet, 2 word, 3 pdf, 4 image, 5 presentation, 6 text, 7 unsupported
        int fileType = -1;
        // A stored type string wins; otherwise the code comes from the first sub file path
        // together with thumbPath, and an entry with neither returns without doing anything.
        if (!TextUtils.isEmpty(item.getType())) {
            fileType = FileStorage.getInstance(context).getFileTypeCode(item.getType());
        } else if (!TextUtils.isEmpty(fileUrl)) {
            fileType = FileStorage.getInstance(context).getTypeCode(fileUrl, item.getThumbPath());
            // If thumbPath gave no code, it is replaced by a type derived from the file name and
            // the lookup is tried once more.
            if (fileType == -1) {
                item.setThumbPath(FileStorage.getInstance(context).getMediaTypeFromName(fileUrl));
                fileType = FileStorage.getInstance(context).getTypeCode(fileUrl, item.getThumbPath());
            }
        } else {
            return;
        }

        // Unknown and unsupported types are not opened.
        if (fileType == -1) {
            return;
        } else if (fileType == 7) {
            return;
        } else if (fileType == 0) {
            // The queue is rebuilt on every video play, so it always follows the current order and
            // filter of contentList.
            if (this.playQueue == null) {
                this.playQueue = new ArrayList<>();
            } else {
                this.playQueue.clear();
            }
        }

        // index counts the entries collected so far, starting at -1, so after the first match it
        // is 0; position keeps the value index had at the tapped entry.
        int position = 0;
        int index = -1;
        ArrayList<MediaItem> imageList = new ArrayList<>();
        for (int i = 0; i < this.contentList.size(); i++) {
            MediaItem entity = this.contentList.get(i);

            // The same thumbPath fill-in as in initViews, so both loops skip and classify entries
            // the same way.
            String filePath = entity.getThumbPath();
            if (TextUtils.isEmpty(filePath)) {
                if (!TextUtils.isEmpty(entity.getMediaUri())) {
                    filePath = entity.getType();
                } else {
                    filePath = FileStorage.getInstance(context).getMediaTypeFromName(entity.getSubFilePaths().get(0));
                }

                if (TextUtils.isEmpty(filePath)) {
                    continue;
                }
                entity.setThumbPath(filePath);
            }

            boolean localExists = false;
            int localTypeCode = -1;

            if (new File(filePath).exists()) {
                localExists = true;

                // 로컬에 찾는경우
                if (!TextUtils.isEmpty(entity.getType())) {
                    localTypeCode = FileStorage.getInstance(context).getFileTypeCode(entity.getType());
                } else {
                    localTypeCode = FileStorage.getInstance(context).getTypeCode(entity.getSubFilePaths().get(0), filePath);
                }
            }

            // For document kinds only entries with no existing local file whose type string
            // contains the matching words are collected; an existing file skips the rest of the
            // loop, including the position check.
            switch (fileType) {
                case 1:
                    if (localExists) {
                        continue;
                    }
                    if (filePath.contains("excel") || filePath.contains("spreadsheetml.sheet")) {
                        imageList.add(entity);
                        index++;
                    }
                    break;
                case 2:
                    if (localExists) {
                        continue;
                    }
                    if (filePath.contains("msword") || filePath.contains("wordprocessingml.document") || filePath.contains("application/rtf")) {
                        imageList.add(entity);
                        index++;
                    }
                    break;
                case 3:
                    if (localExists) {
                        continue;
                    }
                    if (filePath.contains("pdf")) {
                        imageList.add(entity);
                        index++;
                    }
                    break;
                case 6:
                    if (localExists) {
                        continue;
                    }
                    if (filePath.contains("text")) {
                        imageList.add(entity);
                        index++;
                    }
                    break;
                case 5:
                    if (localExists) {
                        continue;
                    }
                    if (filePath.contains("ms-powerpoint") || filePath.contains("presentationml.presentation")) {
                        imageList.add(entity);
                        index++;
                    }
                    break;
                // Videos use the same rule as the queue rebuild in initViews: a missing file needs
                // an audio or video type string, and an existing file must not have the image code
                // 4.
                case 0:
                    if (!localExists) {
                        if (filePath.contains("audio") || filePath.contains("video")) {
                            this.playQueue.add(entity);
                            index++;
                        }
                    } else {
                        if (localTypeCode != 4) {
                            this.playQueue.add(entity);
                            index++;
                        }
                    }
                    break;
                // Images take a missing file whose type string contains "image", or an existing
                // file whose code is neither video 0 nor unsupported 7.
                case 4:
                    if (!localExists) {
                        if (filePath.contains("image")) {
                            imageList.add(entity);
                            index++;
                        }
                    } else {
                        if (localTypeCode != 0 && localTypeCode != 7) {
                            imageList.add(entity);
                            index++;
                        }
                    }
                    break;
                default:
                    break;
            }

            // The position check runs whether or not this entry was collected; for example, with
            // [video A, image B, video C] and C tapped, A and C go into the queue, index ends at 1
            // and position is 1.
            if (entity.getEntryId().equals(item.getEntryId())) {
                position = index;
            }
        }

        // Images are not shown here: the list goes into MediaItemStore and the caller receives the
        // start index under request code 28708.
        if (fileType == 4) {
            MediaItemStore.getInstance().setItems(imageList);

            Intent intent = new Intent();
            intent.putExtra("PlayIdx", position);
            forwardActivityResult(28708, intent, false);
        } else if (fileType == 0) {
            // The tapped item becomes the last played one, which deleteSelected later refuses to
            // remove and row binding uses for highlighting.
            app.setLastPlayed(item);
            MediaItemStore.getInstance().setItems(this.playQueue);
            Intent intent = new Intent(this, MoviePlayerActivity.class);
            intent.putParcelableArrayListExtra("PlayData", this.playQueue);
            intent.putExtra("PlayIdx", position);
            intent.putExtra("PlayFrom", "FromPlayList" + "####" + this.playlistInfo.getHid());

            startActivity(intent);

            // The queue index is appended only to the app-wide string, not to the intent's
            // "PlayFrom", so initViews and shiftPlayIndex can find the playing entry later.
            app.setPlayFrom("FromPlayList" + "####" + this.playlistInfo.getHid() + "####" + position);
        } else if (fileType == 6) {
            // A stored media Uri is used as it is; otherwise the first sub file path is shared
            // through the FileProvider with authority "<package>.provider", and an empty path here
            // reaches new File("").
            Uri fileUri;
            if (!TextUtils.isEmpty(thumbUrl)) {
                fileUri = Uri.parse(thumbUrl);
            } else {
                fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(fileUrl));
            }
            FileNameUtils.openTextFile(context, fileUri);
        } else if (fileType == 3) {
            Uri fileUri;
            if (!TextUtils.isEmpty(thumbUrl)) {
                fileUri = Uri.parse(thumbUrl);
            } else {
                fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(fileUrl));
            }
            FileNameUtils.openPdf(context, fileUri);
        } else if (fileType == 2) {
            Uri fileUri;
            if (!TextUtils.isEmpty(thumbUrl)) {
                fileUri = Uri.parse(thumbUrl);
            } else {
                fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(fileUrl));
            }
            FileNameUtils.openDocument(context, fileUri);
        } else if (fileType == 1) {
            Uri fileUri;
            if (!TextUtils.isEmpty(thumbUrl)) {
                fileUri = Uri.parse(thumbUrl);
            } else {
                fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(fileUrl));
            }
            FileNameUtils.openSpreadsheet(context, fileUri);
        } else if (fileType == 5) {
            Uri fileUri;
            if (!TextUtils.isEmpty(thumbUrl)) {
                fileUri = Uri.parse(thumbUrl);
            } else {
                fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(fileUrl));
            }
            FileNameUtils.openPresentation(context, fileUri);
        }
    }

    /**
     * Keeps the stored queue index on the same entry after a queue item is removed: with index 3,
     * removing queue item 1 stores 2; removing an item at or after the index leaves it unchanged.
     */
    private void shiftPlayIndex(int removedIdx) {
        String[] parts = app.getPlayFrom().split("####");
        if (parts.length == 3 && parts[1].equals(this.playlistInfo.getHid())) {
            int playIdx = Integer.parseInt(parts[2]);
            if (removedIdx < playIdx) {
                app.setPlayFrom(parts[0] + "####" + parts[1] + "####" + (playIdx - 1));
            }
        }
    }

    /**
     * A second press after select-all clears every selection and disables delete; otherwise every
     * entry without an owner is selected and delete is enabled, even when no entry could be
     * selected.
     */
    private void toggleSelectAll() {
        if (this.editMode == 1) {
            this.editMode = 0;
            for (int i = 0; i < this.contentList.size(); i++) {
                this.contentList.get(i).setState(0);
            }

            boolean enableDelete = false;
            for (MediaItem entity : this.contentList) {
                if (entity.getState() == 1) {
                    enableDelete = true;
                    break;
                }
            }

            deleteButton.setEnabled(enableDelete);
        } else {
            this.editMode = 1;
            for (int i = 0; i < this.contentList.size(); i++) {
                // Entries that have an owner are never selected by select-all, though a single tap
                // can still select them.
                if (this.contentList.get(i).getOwner() == null) {
                    this.contentList.get(i).setState(1);
                }
            }

            deleteButton.setEnabled(true);
        }

        if (this.listAdapter != null) {
            this.listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the selected rows from the screen, the play queue, the adapter and the database,
     * tells other screens by broadcast, and then leaves edit mode.
     */
    private void deleteSelected() {
        if (this.contentList != null && this.contentList.size() > 0) {
            MediaItem lastPlayed = this.app.getLastPlayed();

            ArrayList<Integer> positions = new ArrayList<>();
            ArrayList<Integer> storedPositions = new ArrayList<>();
            ArrayList<MediaItem> notiList = new ArrayList<>();
            for (int i = 0; i < this.contentList.size(); i++) {
                MediaItem item = this.contentList.get(i);
                if (item.getState() == 1) {
                    // the item that is currently playing is never removed
                    if (lastPlayed == null || TextUtils.isEmpty(lastPlayed.getEntryId()) || TextUtils.isEmpty(item.getEntryId()) || !lastPlayed.getEntryId().equals(item.getEntryId())) {
                        // Stored indexes are taken here, while contentList still holds every row,
                        // because storedIndex walks the rows in order.
                        positions.add(i);
                        storedPositions.add(storedIndex(i));

                        notiList.add(item);
                    }
                }
            }


            // Rows are removed from the highest index down so earlier indexes stay valid: removing
            // [1,3] forwards would shift row 3 to 2 after the first removal.
            for (int i = positions.size() - 1; i >= 0; i--) {
                int pos = positions.get(i);
                MediaItem removed = this.contentList.remove(pos);
                if (this.playQueue != null) {
                    // The queue entry is found with indexOf, so by MediaItem.equals, and its
                    // removal moves the stored play index through shiftPlayIndex.
                    int queueIdx = this.playQueue.indexOf(removed);
                    if (queueIdx >= 0) {
                        this.playQueue.remove(queueIdx);
                        shiftPlayIndex(queueIdx);
                    }
                }
                this.listAdapter.removeItem(pos);
            }

            // The stored indexes are in ascending order, taken before any removal.
            MediaDatabase.getInstance(context).removeContentsFromPlaylist(this.playlistInfo, storedPositions);

            // Limited to this package; the extra carries the removed entries, not the skipped
            // current one.
            Intent intent = new Intent("com.security.videovault.contents.deleted");
            intent.setPackage("com.security.videovault");
            intent.putParcelableArrayListExtra("PlayData", notiList);
            sendBroadcast(intent);

            // Leaves edit mode and clears any selection that is still left, such as the skipped
            // playing entry.
            exitEditMode();

            navBar.setTitle(this.playlistInfo.getName() + "(" + this.contentList.size() + ")");
            buttonBarEdit.setVisibility(View.INVISIBLE);
            buttonBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds each (load index, MediaItem) pair to a row; reads editMode, thumbDisplay, playQueue
     * and the play-from string from the activity to choose what each row shows.
     */
    class PlaylistAdapter extends DragItemAdapter<Pair<Integer, MediaItem>, PlaylistAdapter.ItemViewHolder> {
        private final int grabHandleId;
        private final boolean dragOnLongPress;
        private final int layoutId;

        PlaylistAdapter(ArrayList<Pair<Integer, MediaItem>> dataList, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            this.layoutId = layoutId;
            this.grabHandleId = grabHandleId;
            this.dragOnLongPress = dragOnLongPress;
            setItemList(dataList);
        }

        /**
         * Clears the selection on the adapter's own pairs, which hold the same objects as
         * contentList.
         */
        void clearSelection() {
            for (int i = 0; i < this.mItemList.size(); i++) {
                MediaItem entity = this.mItemList.get(i).second;
                if (entity != null) {
                    entity.setState(0);
                }
            }
        }

        /**
         * Returns the load-time index stored in the pair (see reloadPlaylist).
         */
        @Override
        public long getUniqueItemId(int position) {
            Pair<Integer, MediaItem> pair = mItemList.get(position);

            return pair.first;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Lets the base class bind its part of the row before the views are filled in.
            super.onBindViewHolder(holder, position);
            MediaItem entity = this.mItemList.get(position).second;

            if (entity == null) {
                return;
            }

            // In edit mode the checkbox shows, the drag handle hides and the divider is indented
            // by 20 dp.
            if (editMode != -1) {
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.editIcon.setVisibility(View.INVISIBLE);
                holder.dividerView.setPadding(AppUtils.dpToPx(context, 20.0F), 0, 0, 0);
            } else {
                holder.selectIcon.setVisibility(View.GONE);

                // Outside edit mode the drag handle is hidden whenever the play-from string names
                // this playlist, so rows cannot be reordered while playback came from it.
                String playFrom = app.getPlayFrom();
                if (playFrom.contains("FromPlayList") && playFrom.contains(playlistInfo.getHid())) {
                    holder.editIcon.setVisibility(View.INVISIBLE);
                } else {
                    holder.editIcon.setVisibility(View.VISIBLE);
                }

                holder.dividerView.setPadding(0, 0, 0, 0);
            }

            if (entity.getState() == 1) {
                holder.selectIcon.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_item_checked_red));
            } else {
                holder.selectIcon.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_item_nochecked));
            }

            // thumbPath serves as the local file to test; the media type only decides whether an
            // existing file gets the video mark.
            String mediaType = FileStorage.getInstance(context).getMediaType(entity);
            String localFile = entity.getThumbPath();

            // Reads the first sub file path without a size check, so every bound entry needs at
            // least one.
            boolean isM3uSource = BrowserUtils.isM3u8Url(entity.getSubFilePaths().get(0));
            if (thumbDisplay) {
                holder.thumbView.setVisibility(View.VISIBLE);

                boolean isNewVideo = entity.getIsNew() == 1 ? true : false;
                if (isNewVideo) {
                    holder.newBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.newBadge.setVisibility(View.INVISIBLE);
                }

                holder.videoMark.setVisibility(View.INVISIBLE);
                holder.durationText.setVisibility(View.INVISIBLE);

                // An empty thumbPath loads that empty value, an m3u8 source gets a fixed picture
                // with duration, an existing file loads itself, and a missing file falls back to
                // an icon chosen by the words in its type string.
                if (TextUtils.isEmpty(localFile) && !isM3uSource) {
                    thumbnailLoader.display(localFile, holder.thumbView, isNewVideo);
                } else if (TextUtils.isEmpty(localFile) && isM3uSource) {
                    thumbnailLoader.display("drawable://2131231111", holder.thumbView, isNewVideo);
                    holder.videoMark.setVisibility(View.VISIBLE);
                    holder.durationText.setVisibility(View.VISIBLE);
                    holder.durationText.setText(AppUtils.formatVideoDuration(context, (long) entity.getDuration()));
                } else {
                    // An existing file that is not an image shows the video mark and duration over
                    // its thumbnail.
                    if (new File(localFile).exists()) {
                        thumbnailLoader.display(ImageDownloader.Scheme.FILE.wrap(localFile), holder.thumbView, isNewVideo);

                        if (!TextUtils.isEmpty(mediaType) && mediaType.contains("image")) {

                        } else {
                            holder.videoMark.setVisibility(View.VISIBLE);
                            holder.durationText.setVisibility(View.VISIBLE);
                            holder.durationText.setText(AppUtils.formatVideoDuration(context, (long) entity.getDuration()));
                        }
                    } else if (isM3uSource) {
                        thumbnailLoader.display("drawable://2131231111", holder.thumbView, isNewVideo);
                        holder.videoMark.setVisibility(View.VISIBLE);
                        holder.durationText.setVisibility(View.VISIBLE);
                        holder.durationText.setText(AppUtils.formatVideoDuration(context, (long) entity.getDuration()));
                    } else {
                        // The checks run in order and the first match wins, so a string containing
                        // both "pdf" and "text" gets the pdf icon.
                        if (localFile.contains("pdf")) {
                            thumbnailLoader.display("drawable://2131231054", holder.thumbView, isNewVideo);
                        } else if (localFile.contains("audio")) {
                            thumbnailLoader.display("drawable://2131231102", holder.thumbView, isNewVideo);
                        } else if (localFile.contains("msword")) {
                            thumbnailLoader.display("drawable://2131231052", holder.thumbView, isNewVideo);
                        } else if (localFile.contains("wordprocessingml.document")) {
                            thumbnailLoader.display("drawable://2131231052", holder.thumbView, isNewVideo);
                        } else if (localFile.contains("application/rtf")) {
                            thumbnailLoader.display("drawable://2131231052", holder.thumbView, isNewVideo);
                        } else if (localFile.contains("excel")) {
                            thumbnailLoader.display("drawable://2131231058", holder.thumbView, isNewVideo);
                        } else if (localFile.contains("spreadsheetml.sheet")) {
                            thumbnailLoader.display("drawable://2131231058", holder.thumbView, isNewVideo);
                        } else if (localFile.contains("ms-powerpoint")) {
                            thumbnailLoader.display("drawable://2131231055", holder.thumbView, isNewVideo);
                        } else if (localFile.contains("presentationml.presentation")) {
                            thumbnailLoader.display("drawable://2131231055", holder.thumbView, isNewVideo);
                        } else if (localFile.contains("text")) {
                            thumbnailLoader.display("drawable://2131231056", holder.thumbView, isNewVideo);
                        } else if (localFile.contains("image")) {
                            // For images without a local file the picture itself is loaded, from
                            // the media Uri when present or else from the first sub file path.
                            if (!TextUtils.isEmpty(entity.getMediaUri())) {
                                thumbnailLoader.display(entity.getMediaUri(), holder.thumbView, isNewVideo);
                            } else {
                                thumbnailLoader.display(ImageDownloader.Scheme.FILE.wrap(entity.getSubFilePaths().get(0)), holder.thumbView, isNewVideo);
                            }
                        } else {
                            thumbnailLoader.display("drawable://" + R.drawable.ic_file_unknown, holder.thumbView, isNewVideo);
                        }
                    }
                }
            } else {
                holder.thumbView.setVisibility(View.GONE);
                holder.newBadge.setVisibility(View.GONE);
                holder.videoMark.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.GONE);
            }

            // Appends the extension of the first sub file path: "movie.mp4" gives ".mp4", so a
            // title "Holiday" shows as "Holiday.mp4"; a name whose only dot is its first character
            // adds nothing.
            String playTitle = entity.getTitle();
            ArrayList<String> names = entity.getSubFilePaths();
            if (names != null && names.size() > 0) {
                String fileName = names.get(0);
                int lastDotPos = fileName.lastIndexOf('.');
                if (lastDotPos > 0) {
                    String ext = fileName.substring(lastDotPos);

                    playTitle += ext;
                }
            }
            holder.titleText.setText(playTitle);
            // Streams, local non-image files and missing audio show "duration / size / date"; the
            // rest show "size / date".
            String infoMessage = "";
            if (isM3uSource) {
                infoMessage = AppUtils.formatVideoDuration(context, (long) entity.getDuration()) + " / "
                        + AppUtils.formatFileSize(entity.getFileSize()) + " / " + entity.getCreateDate();
            } else if (TextUtils.isEmpty(localFile)) {
                infoMessage = AppUtils.formatFileSize(entity.getFileSize()) + " / " + entity.getCreateDate();
            } else if (new File(localFile).exists()) {
                if (!TextUtils.isEmpty(entity.getType()) && entity.getType().contains("image")) {
                    infoMessage = AppUtils.formatFileSize(entity.getFileSize()) + " / " + entity.getCreateDate();
                } else {
                    infoMessage = AppUtils.formatVideoDuration(context, (long) entity.getDuration()) + " / "
                            + AppUtils.formatFileSize(entity.getFileSize()) + " / " + entity.getCreateDate();
                }
            } else {
                if (localFile.contains("audio")) {
                    infoMessage = AppUtils.formatVideoDuration(context, (long) entity.getDuration()) + " / "
                            + AppUtils.formatFileSize(entity.getFileSize()) + " / " + entity.getCreateDate();
                } else {
                    infoMessage = AppUtils.formatFileSize(entity.getFileSize()) + " / " + entity.getCreateDate();
                }
            }
            holder.infoText.setText(infoMessage);

            // The entry at the stored queue index is highlighted when the play-from string names
            // this playlist and a last played item with a hid exists; other entries are orange
            // when their vault is set and black otherwise.
            MediaItem lastPlayed = app.getLastPlayed();
            if (lastPlayed == null) {
                if (TextUtils.isEmpty(entity.getVault())) {
                    holder.titleText.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));
                } else {
                    holder.titleText.setTextColor(ColorCompat.getColor(getResources(), R.color.holo_orange_dark, getTheme()));
                }
            } else {
                if (TextUtils.isEmpty(lastPlayed.getHid())) {
                    if (TextUtils.isEmpty(entity.getVault())) {
                        holder.titleText.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));
                    } else {
                        holder.titleText.setTextColor(ColorCompat.getColor(getResources(), R.color.holo_orange_dark, getTheme()));
                    }
                } else {
                    String playFrom = app.getPlayFrom();
                    String[] parts = playFrom.split("####");

                    if (parts.length == 3 && parts[1].equals(playlistInfo.getHid())) {
                        int playIdx = Integer.parseInt(parts[2]);
                        // The index must fall inside the current queue; an out-of-range index, for
                        // example after entries were removed elsewhere, falls back to the plain
                        // colours.
                        if (playIdx >= 0 && playQueue.size() >= 1 && playQueue.size() > playIdx) {
                            MediaItem playItem = playQueue.get(Integer.parseInt(parts[2]));
                            if (entity.getHid().equals(playItem.getHid())) {
                                holder.titleText.setTextColor(ColorCompat.getColor(getResources(), R.color.color_content_selected, getTheme()));
                            } else {
                                if (TextUtils.isEmpty(entity.getVault())) {
                                    holder.titleText.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));
                                } else {
                                    holder.titleText.setTextColor(ColorCompat.getColor(getResources(), R.color.holo_orange_dark, getTheme()));
                                }
                            }
                        } else {
                            if (TextUtils.isEmpty(entity.getVault())) {
                                holder.titleText.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));
                            } else {
                                holder.titleText.setTextColor(ColorCompat.getColor(getResources(), R.color.holo_orange_dark, getTheme()));
                            }
                        }
                    } else {
                        if (TextUtils.isEmpty(entity.getVault())) {
                            holder.titleText.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));
                        } else {
                            holder.titleText.setTextColor(ColorCompat.getColor(getResources(), R.color.holo_orange_dark, getTheme()));
                        }
                    }
                }
            }

            // The pair is stored on the row so onItemClicked and PlaylistDragItem can get back to
            // the entry from the view.
            holder.itemView.setTag(mItemList.get(position));
        }

        /**
         * Keeps the pair's load-time index so the row's unique id does not change, and redraws
         * only that row.
         */
        void replaceItem(int position, MediaItem newEntity) {
            mItemList.set(position, new Pair<>(mItemList.get(position).first, newEntity));
            listAdapter.notifyItemChanged(position);
        }

        /**
         * Looks up the row's views once and sets the fixed badge, video mark and handle images
         * when the holder is created.
         */
        class ItemViewHolder extends DragItemAdapter.ViewHolder {
            RecycleExceptionImageView selectIcon;
            RecycleExceptionImageView thumbView;
            RecycleExceptionImageView newBadge;
            RecycleExceptionImageView videoMark;
            StackOverflowExceptionTextView durationText;
            EclipsingTextView titleText;
            StackOverflowExceptionTextView infoText;
            RecycleExceptionImageView editIcon;
            View dividerView;

            ItemViewHolder(View itemView) {
                // Passes the grab handle id and long-press setting from the adapter to the base
                // holder, which makes the handle start a drag.
                super(itemView, grabHandleId, dragOnLongPress);
                selectIcon = itemView.findViewById(R.id.iv_select);
                thumbView = itemView.findViewById(R.id.iv_thumb);

                newBadge = itemView.findViewById(R.id.iv_new_badge);
                newBadge.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.ic_new_video));

                videoMark = itemView.findViewById(R.id.iv_video_mark);
                videoMark.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.video_mark));

                durationText = itemView.findViewById(R.id.tv_video_duration);
                titleText = itemView.findViewById(R.id.tv_title);
                infoText = itemView.findViewById(R.id.tv_info);

                editIcon = itemView.findViewById(R.id.iv_edit);
                editIcon.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.ic_playlist_sort));

                dividerView = itemView.findViewById(R.id.v_divider_bottom);
            }

            @Override
            public void onItemClicked(View view) {
                // A tap is routed through the row's tag, so it reaches the entry even after the
                // row has been moved.
                onItemSelectToggled(((Pair<Integer, MediaItem>) view.getTag()).second);
            }

            @Override
            public boolean onItemLongClicked(View view) {
                // Long presses are consumed and do nothing, since dragging does not use them.
                return true;
            }
        }
    }

    /**
     * Builds the floating copy of a row that follows the finger during a drag, with the same
     * thumbnail, title and info rules as onBindViewHolder.
     */
    class PlaylistDragItem extends DragItem {
        PlaylistDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Reads the entry from the tag set in onBindViewHolder, so a row that has not been
            // bound yet cannot be dragged.
            Pair<Integer, MediaItem> pairItem = (Pair<Integer, MediaItem>) clickedView.getTag();
            MediaItem entity = pairItem.second;

            RecycleExceptionImageView thumbView = dragView.findViewById(R.id.iv_thumb);
            RecycleExceptionImageView newBadge = dragView.findViewById(R.id.iv_new_badge);
            newBadge.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.ic_new_video));
            RecycleExceptionImageView videoMark = dragView.findViewById(R.id.iv_video_mark);
            videoMark.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.video_mark));

            StackOverflowExceptionTextView durationText = dragView.findViewById(R.id.tv_video_duration);
            TextView titleText = dragView.findViewById(R.id.tv_title);
            TextView infoText = dragView.findViewById(R.id.tv_info);

            RecycleExceptionImageView editIcon = dragView.findViewById(R.id.iv_edit);
            editIcon.setImageBitmap(ImageUtils.loadMutableResource(context, 2131230975));
            // setImageResource replaces the bitmap set just before, so the handle shows the sort
            // icon.
            editIcon.setImageResource(R.drawable.ic_playlist_sort);

            View dividerView = dragView.findViewById(R.id.v_divider_bottom);
            // The divider is hidden and the background tinted so the dragged copy stands out from
            // the rows beneath it.
            dividerView.setVisibility(View.GONE);

            String mediaType = FileStorage.getInstance(context).getMediaType(entity);
            String localFile = entity.getThumbPath();

            boolean isM3uSource = BrowserUtils.isM3u8Url(entity.getSubFilePaths().get(0));
            if (thumbDisplay) {
                thumbView.setVisibility(View.VISIBLE);

                boolean isNewVideo = entity.getIsNew() == 1 ? true : false;
                if (isNewVideo) {
                    newBadge.setVisibility(View.VISIBLE);
                } else {
                    newBadge.setVisibility(View.INVISIBLE);
                }

                videoMark.setVisibility(View.INVISIBLE);
                durationText.setVisibility(View.INVISIBLE);

                if (TextUtils.isEmpty(localFile) && !isM3uSource) {
                    thumbnailLoader.display(localFile, thumbView, isNewVideo);
                } else if (TextUtils.isEmpty(localFile) && isM3uSource) {
                    thumbnailLoader.display("drawable://2131231111", thumbView, isNewVideo);
                    videoMark.setVisibility(View.VISIBLE);
                    durationText.setVisibility(View.VISIBLE);
                    durationText.setText(AppUtils.formatVideoDuration(context, (long) entity.getDuration()));
                } else {
                    if (new File(localFile).exists()) {
                        thumbnailLoader.display(ImageDownloader.Scheme.FILE.wrap(localFile), thumbView, isNewVideo);

                        if (!TextUtils.isEmpty(mediaType) && mediaType.contains("image")) {

                        } else {
                            videoMark.setVisibility(View.VISIBLE);
                            durationText.setVisibility(View.VISIBLE);
                            durationText.setText(AppUtils.formatVideoDuration(context, (long) entity.getDuration()));
                        }
                    } else if (isM3uSource) {
                        thumbnailLoader.display("drawable://2131231111", thumbView, isNewVideo);
                        videoMark.setVisibility(View.VISIBLE);
                        durationText.setVisibility(View.VISIBLE);
                        durationText.setText(AppUtils.formatVideoDuration(context, (long) entity.getDuration()));
                    } else {
                        if (localFile.contains("pdf")) {
                            thumbnailLoader.display("drawable://2131231054", thumbView, isNewVideo);
                        } else if (localFile.contains("audio")) {
                            thumbnailLoader.display("drawable://2131231102", thumbView, isNewVideo);
                        } else if (localFile.contains("msword")) {
                            thumbnailLoader.display("drawable://2131231052", thumbView, isNewVideo);
                        } else if (localFile.contains("wordprocessingml.document")) {
                            thumbnailLoader.display("drawable://2131231052", thumbView, isNewVideo);
                        } else if (localFile.contains("application/rtf")) {
                            thumbnailLoader.display("drawable://2131231052", thumbView, isNewVideo);
                        } else if (localFile.contains("excel")) {
                            thumbnailLoader.display("drawable://2131231058", thumbView, isNewVideo);
                        } else if (localFile.contains("spreadsheetml.sheet")) {
                            thumbnailLoader.display("drawable://2131231058", thumbView, isNewVideo);
                        } else if (localFile.contains("ms-powerpoint")) {
                            thumbnailLoader.display("drawable://2131231055", thumbView, isNewVideo);
                        } else if (localFile.contains("presentationml.presentation")) {
                            thumbnailLoader.display("drawable://2131231055", thumbView, isNewVideo);
                        } else if (localFile.contains("text")) {
                            thumbnailLoader.display("drawable://2131231056", thumbView, isNewVideo);
                        } else if (localFile.contains("image")) {
                            if (!TextUtils.isEmpty(entity.getMediaUri())) {
                                thumbnailLoader.display(entity.getMediaUri(), thumbView, isNewVideo);
                            } else {
                                thumbnailLoader.display(ImageDownloader.Scheme.FILE.wrap(entity.getSubFilePaths().get(0)), thumbView, isNewVideo);
                            }
                        } else {
                            thumbnailLoader.display("drawable://" + R.drawable.ic_file_unknown, thumbView, isNewVideo);
                        }
                    }
                }
            } else {
                thumbView.setVisibility(View.GONE);
                newBadge.setVisibility(View.GONE);
                videoMark.setVisibility(View.GONE);
                durationText.setVisibility(View.GONE);
            }

            String playTitle = entity.getTitle();
            ArrayList<String> names = entity.getSubFilePaths();
            if (names != null && names.size() > 0) {
                String fileName = names.get(0);
                int lastDotPos = fileName.lastIndexOf('.');
                if (lastDotPos > 0) {
                    String ext = fileName.substring(lastDotPos);

                    playTitle += ext;
                }
            }
            titleText.setText(playTitle);
            String infoMessage = "";
            if (isM3uSource) {
                infoMessage = AppUtils.formatVideoDuration(context, (long) entity.getDuration()) + " / "
                        + AppUtils.formatFileSize(entity.getFileSize()) + " / " + entity.getCreateDate();
            } else if (TextUtils.isEmpty(localFile)) {
                infoMessage = AppUtils.formatFileSize(entity.getFileSize()) + " / " + entity.getCreateDate();
            } else if (new File(localFile).exists()) {
                if (!TextUtils.isEmpty(entity.getType()) && entity.getType().contains("image")) {
                    infoMessage = AppUtils.formatFileSize(entity.getFileSize()) + " / " + entity.getCreateDate();
                } else {
                    infoMessage = AppUtils.formatVideoDuration(context, (long) entity.getDuration()) + " / "
                            + AppUtils.formatFileSize(entity.getFileSize()) + " / " + entity.getCreateDate();
                }
            } else {
                if (localFile.contains("audio")) {
                    infoMessage = AppUtils.formatVideoDuration(context, (long) entity.getDuration()) + " / "
                            + AppUtils.formatFileSize(entity.getFileSize()) + " / " + entity.getCreateDate();
                } else {
                    infoMessage = AppUtils.formatFileSize(entity.getFileSize()) + " / " + entity.getCreateDate();
                }
            }
            infoText.setText(infoMessage);

            // The drag copy has no checkbox state and no highlight colour; only this background
            // marks it.
            dragView.findViewById(R.id.item_layout).setBackgroundColor(ColorCompat.getColor(getResources(), R.color.playlist_list_item_selected, getTheme()));
        }
    }

}
