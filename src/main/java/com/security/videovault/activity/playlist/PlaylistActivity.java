/*
 * Shows the stored playlists in a searchable list and lets the user open, rename, delete or play
 * them. Each reload runs through refreshList, which starts a background task that queries
 * MediaDatabase with the search text and the app's URL filter and then swaps the result into the
 * shared playlists list that the adapter reads. The right navigation button toggles an edit mode,
 * held in editMode, in which taps mark rows and leaving the mode deletes the marked playlists. A
 * row's edit icon posts its playlist to a Handler, which opens an action dialog; the chosen action
 * comes back through onError and acts on selectedPlaylist. Rename text comes back through onInput,
 * and a cancelled rename through onCancel.
 */
package com.security.videovault.activity.playlist;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.security.videovault.R;
import com.security.videovault.activity.content.MoviePlayerActivity;
import com.security.videovault.customize.StackOverflowExceptionTextView;

import app.dialog.ActionListDialog;
import app.dialog.ColorFilterLayerDrawable;
import app.dialog.EditTextDialog;
import app.media.VlcPlayer;
import app.data.MediaDatabase;
import app.media2.AppUtils;
import app.media2.FileStorage;
import app.media2.ImageUtils;
import app.media2.MediaItemStore;
import app.base.BaseActivity;
import app.callback.ConfirmCallback;
import app.callback.ErrorCallback;
import app.callback.InputCallback;

import java.util.ArrayList;

import model.MediaItem;
import model.Playlist;

import compat.ColorCompat;

/**
 * Receives dialog results through the ErrorCallback and InputCallback methods below (onError,
 * onInput, onCancel), so every dialog it opens passes this activity as the listener.
 */
public class PlaylistActivity extends BaseActivity implements ErrorCallback, InputCallback {
    private ListView playlistView = null;
    private RelativeLayout searchSymbolLayout;

    /**
     * Replaced as a whole by each finished load and cleared when a load starts. The adapter reads
     * this field directly, so the rows' mark states live on these Playlist objects.
     */
    private ArrayList<Playlist> playlists = new ArrayList<>();
    private PlaylistAdapter adapter = null;
    /**
     * The most recently started load. A finished task whose result is older than this one drops
     * its result, so a slow query for an earlier search text cannot overwrite a newer one.
     */
    private LoadPlaylistTask latestTask = null;

    private EditText searchEditText = null;

    /**
     * Set when the options dialog opens and read by the rename, delete and play actions. It is
     * cleared after a delete, after a rename with non-empty text, and on cancel.
     */
    private Playlist selectedPlaylist = null;

    private EditTextDialog renameDialog = null;
    /**
     * -1 means normal mode and any other value means edit mode. 0 is edit mode without select-all,
     * and 1 is edit mode after select-all was pressed.
     */
    private int editMode = -1;

    /**
     * The adapter posts the tapped playlist here as msg.obj. The options dialog therefore opens on
     * a later pass of the main looper instead of inside the row's click listener.
     */
    private final Handler optionsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Playlist playlist = (Playlist) msg.obj;
            PlaylistActivity.this.showPlaylistOptions(playlist);
        }
    };

    /**
     * Reloads the list when the content-refresh action arrives. closeVault sends that same action,
     * so this receiver reloads the list in addition to closeVault's own refreshList call.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.security.videovault.refresh.content.list".equals(intent.getAction())) {
                PlaylistActivity.this.refreshList();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        initViews();
    }

    private void initViews() {
        initTopBar();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.security.videovault.refresh.content.list");
        // Registered here and unregistered in onDestroy, so each activity instance holds exactly
        // one registration.
        registerReceiver(refreshReceiver, intentFilter);
        searchSymbolLayout = findViewById(R.id.rlyt_search_symbol);
        searchEditText = findViewById(R.id.et_search);
        // Each edit hides the search symbol while any text is present and starts a fresh load that
        // uses the new text as its pattern. latestTask keeps stale loads started by earlier
        // keystrokes from showing.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setSearchIconVisible(s.toString().length() <= 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String pattern = s.toString();
                setSearchIconVisible(pattern.length() <= 0);
                refreshList();
            }
        });

        findViewById(R.id.rlyt_add_playlist_to).setOnClickListener(v -> onAddButtonClick(v));
        playlistView = findViewById(R.id.lv_playlist);
        // Row taps go through onItemSelected, which either marks the row or opens the playlist
        // depending on editMode.
        playlistView.setOnItemClickListener((parent, v, position, id) -> onItemClick(parent, v, position, id));
    }

    private void initTopBar() {
        navBar.leftButton.setVisibility(View.VISIBLE);
        navBar.leftButton.setOnClickListener(v -> PlaylistActivity.this.onVaultButtonClick(v));
        navBar.rightButton.setVisibility(View.INVISIBLE);
        navBar.rightButton.setVisibility(View.VISIBLE);
        navBar.titleView.setText(getString(R.string.label_playlist));
        navBar.rightButton.setText(getString(R.string.label_delete));
        navBar.rightButton.setOnClickListener(v -> PlaylistActivity.this.onDeleteButtonClick(v));
    }

    /**
     * Returns true only when the app's playing playlist id and the selected playlist's hid are
     * both non-empty and equal. selectedPlaylist must be non-null, which deleteSelectedPlaylist
     * checks before calling this.
     */
    private boolean isSelectedPlaylistPlaying() {
        String playingPath = this.app.getPlayingPlaylistId();
        if (!TextUtils.isEmpty(playingPath)) {
            String playlistPath = this.selectedPlaylist.getHid();
            if (TextUtils.isEmpty(playlistPath)) {
                return false;
            }
            return playlistPath.equals(playingPath);
        }
        return false;
    }

    private void onAddButtonClick(View v) {
        onAddPlaylistClick();
    }

    private void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        onItemSelected(position);
    }

    /**
     * While a URL filter is set, this button closes the vault. Otherwise it forwards to the vault
     * screen, tagged as opened from the playlist screen.
     */
    private void onVaultButtonClick(View v) {
        if (!TextUtils.isEmpty(this.app.getUrlFilter())) {
            closeVault();
            return;
        }
        Intent vaultIntent = new Intent();
        vaultIntent.putExtra("VaultOpenFrom", "FromPlayList");
        forwardActivityResult(28724, vaultIntent, true);
    }

    private void onDeleteButtonClick(View v) {
        toggleDeleteMode();
    }

    /**
     * Same behaviour as onVaultButtonClick. updateBottomButton attaches this handler to the left
     * button whenever edit mode ends.
     */
    private void onLockButtonClick(View v) {
        if (!TextUtils.isEmpty(this.app.getUrlFilter())) {
            closeVault();
            return;
        }
        Intent vaultIntent = new Intent();
        vaultIntent.putExtra("VaultOpenFrom", "FromPlayList");
        forwardActivityResult(28724, vaultIntent, true);
    }

    private void onSelectAllClick(View v) {
        toggleSelectAll();
    }

    private void onAddPlaylistClick() {
        forwardActivityResult(28721, null, true);
    }

    /**
     * In edit mode, a tap flips the row between 0 and 1 (any value other than 0 becomes 0),
     * redraws only that row and recomputes whether Done is enabled. Outside edit mode, the tapped
     * Playlist is passed as the PlaylistInfo extra to the forwarded screen.
     */
    private void onItemSelected(int position) {
        Playlist info = this.playlists.get(position);
        if (this.editMode != -1) {
            if (info.getSelectState() == 0) {
                info.setSelectState(1);
            } else {
                info.setSelectState(0);
            }
            refreshItemView(position);
            updateDeleteButton(false);
            return;
        }
        Intent playlistIntent = new Intent();
        playlistIntent.putExtra("PlaylistInfo", info);
        forwardActivityResult(28722, playlistIntent, true);
    }

    /**
     * Maps an adapter position to a child index by subtracting the first visible position. For
     * example, position 7 with first visible 5 rebinds child 2. For a row off screen, getChildAt
     * gives null and getView builds a view that is never attached. Any exception is printed and
     * swallowed.
     */
    private void refreshItemView(int position) {
        try {
            int firstVisible = this.playlistView.getFirstVisiblePosition();
            View view = this.playlistView.getChildAt(position - firstVisible);
            ListAdapter listAdapter = this.playlistView.getAdapter();
            listAdapter.getView(position, view, this.playlistView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables the button in the title colour when isSelectAll is true or when at least one row has
     * state 1. Otherwise it greys and disables it. For example, with states 0, 1, 0 the loop stops
     * at index 1 and enables the button.
     */
    private void updateDeleteButton(boolean isSelectAll) {
        if (isSelectAll) {
            this.navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), R.color.color_navigation_bar_title, getTheme()));
            this.navBar.rightButton.setEnabled(true);
            return;
        }
        int i = 0;
        while (true) {
            if (i < this.playlists.size()) {
                if (this.playlists.get(i).getSelectState() != 1) {
                    i++;
                } else {
                    this.navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), R.color.color_navigation_bar_title, getTheme()));
                    this.navBar.rightButton.setEnabled(true);
                    isSelectAll = true;
                    break;
                }
            } else {
                break;
            }
        }
        if (!isSelectAll) {
            this.navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FFc7c7cc, getTheme()));
            this.navBar.rightButton.setEnabled(false);
        }
    }

    /**
     * Entering edit mode sets editMode to 0 and keeps Done disabled until a row is marked. Leaving
     * it collects the hids of the marked playlists and deletes them in one database call, then
     * reloads the list.
     */
    private void toggleDeleteMode() {
        if (this.editMode == -1) {
            this.editMode = 0;
        } else {
            this.editMode = -1;
        }
        if (this.editMode != -1) {
            this.navBar.rightButton.setText(R.string.label_done);
            this.navBar.rightButton.setEnabled(false);
            this.navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FFc7c7cc, getTheme()));
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        } else {
            this.navBar.rightButton.setText(R.string.label_delete);
            ArrayList<Playlist> targetPlaylists = new ArrayList<>(this.playlists);
            MediaItem playingItem = this.app.getLastPlayed();
            ArrayList<String> pathList = new ArrayList<>();
            outer:
            for (int i = 0; i < targetPlaylists.size(); i++) {
                Playlist playlist = targetPlaylists.get(i);
                // For example, if A and B are marked and the last played item's hid appears in B's
                // contents, only A's hid is collected. This check applies only when that item has
                // both a non-empty hid and a non-empty title.
                if (targetPlaylists.get(i).getSelectState() == 1) {
                    if (playingItem != null) {
                        String path = playingItem.getHid();
                        String name = playingItem.getTitle();
                        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(name)) {
                            // A playlist holding the item now playing is not deleted
                            for (String playlistPath : playlist.getContentHids()) {
                                if (path.equals(playlistPath)) {
                                    continue outer;
                                }
                            }
                        }
                    }
                    pathList.add(targetPlaylists.get(i).getHid());
                }
            }
            // With nothing collected, the database is left alone, but the list is still reloaded
            // below.
            if (pathList.size() > 0) {
                MediaDatabase.getInstance(this.context).deletePlaylists(pathList);
            }
            refreshList();
        }
        // Switches the left button between the lock icon and the select-all icon to match the new
        // editMode.
        updateBottomButton();
    }

    /**
     * Only reachable in edit mode, because the left button runs this handler only while editMode
     * is not -1. From 1 it clears every mark and returns to 0. From 0 it marks every row and sets
     * 1. Unmarking single rows leaves editMode at 1, so the next press clears all marks.
     */
    private void toggleSelectAll() {
        int i = 0;
        if (this.editMode == 1) {
            this.editMode = 0;
            for (int j = 0; j < this.playlists.size(); j++) {
                this.playlists.get(j).setSelectState(0);
            }
            updateDeleteButton(false);
        } else {
            this.editMode = 1;
            while (i < this.playlists.size()) {
                this.playlists.get(i).setSelectState(1);
                i++;
            }
            updateDeleteButton(true);
        }
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Both paths clear the URL filter and send the same four broadcasts, limited to this package
     * by setPackage. While the player is playing, the user must confirm first, and the confirm
     * path also resets the playing state to -1 and refreshes the navigation bar.
     */
    private void closeVault() {
        if (VlcPlayer.getMediaPlayer().isPlaying()) {
            showAlertDialog(getString(R.string.label_gate_close), getString(R.string.label_gate_close_message), getString(R.string.label_ok), getString(R.string.label_cancel), ColorCompat.getColor(getResources(), R.color.holo_red_light, getTheme()), ColorCompat.getColor(getResources(), R.color.dialog_button, getTheme()), new ConfirmCallback() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    PlaylistActivity.this.app.setPlayingState(-1);
                    PlaylistActivity.this.app.setUrlFilter("");
                    PlaylistActivity.this.sendBroadcast(new Intent("com.security.videovault.background.vault.exit").setPackage("com.security.videovault"));
                    PlaylistActivity.this.sendBroadcast(new Intent("com.security.videovault.refresh.content.list").setPackage("com.security.videovault"));
                    PlaylistActivity.this.sendBroadcast(new Intent("com.security.videovault.background.play.finished").setPackage("com.security.videovault"));
                    PlaylistActivity.this.sendBroadcast(new Intent("com.security.videovault.vaultstatus.changed").setPackage("com.security.videovault"));
                    PlaylistActivity.this.refreshNavBar();
                    PlaylistActivity.this.refreshList();
                }
            });
            return;
        }
        this.app.setUrlFilter("");
        sendBroadcast(new Intent("com.security.videovault.background.vault.exit").setPackage("com.security.videovault"));
        sendBroadcast(new Intent("com.security.videovault.refresh.content.list").setPackage("com.security.videovault"));
        sendBroadcast(new Intent("com.security.videovault.background.play.finished").setPackage("com.security.videovault"));
        sendBroadcast(new Intent("com.security.videovault.vaultstatus.changed").setPackage("com.security.videovault"));
        refreshList();
    }

    /**
     * If the selected playlist is the one now playing, playback is ended by the play-finished
     * broadcast and a -1 playing state before the database row is removed.
     */
    private void deleteSelectedPlaylist() {
        if (this.selectedPlaylist != null) {
            if (isSelectedPlaylistPlaying()) {
                sendBroadcast(new Intent("com.security.videovault.background.play.finished").setPackage("com.security.videovault"));
                this.app.setPlayingState(-1);
                refreshNavBar();
            }
            MediaDatabase.getInstance(this.context).deletePlaylist(this.selectedPlaylist.getHid());
            this.selectedPlaylist = null;
            refreshList();
        }
    }

    /**
     * The new task is stored as latestTask before it starts, so the stale check in onPostExecute
     * already sees it. The current search text is the only parameter.
     */
    private void refreshList() {
        LoadPlaylistTask task = new LoadPlaylistTask();
        this.latestTask = task;
        AppUtils.executeAsync(task, new String[]{this.searchEditText.getText().toString()});
    }

    private class LoadPlaylistTask extends AsyncTask<String, String, String> {
        private ArrayList<Playlist> loadedPlaylists;

        private LoadPlaylistTask() {
        }

        @Override
        protected void onPreExecute() {
            // Empties the shown list at once, so the rows disappear until this task's result
            // arrives.
            if (PlaylistActivity.this.playlists != null) {
                PlaylistActivity.this.playlists.clear();
                if (PlaylistActivity.this.adapter != null) {
                    PlaylistActivity.this.adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String pattern = params[0];
            // Keeps the result in the task; the field is swapped on the UI thread in onPostExecute.
            this.loadedPlaylists = MediaDatabase.getInstance(PlaylistActivity.this.context).getPlaylists(pattern, PlaylistActivity.this.app.getUrlFilter());
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Results from any task other than the newest are discarded without touching the list
            // or buttons.
            if (PlaylistActivity.this.latestTask != this) {
                return;
            }
            PlaylistActivity.this.playlists = this.loadedPlaylists;
            // The right button is enabled only when the result has at least one playlist.
            if (PlaylistActivity.this.playlists.size() <= 0) {
                PlaylistActivity.this.navBar.rightButton.setEnabled(false);
                PlaylistActivity.this.navBar.rightButton.setTextColor(ColorCompat.getColor(PlaylistActivity.this.getResources(), R.color.COLOR_FFc7c7cc, PlaylistActivity.this.getTheme()));
            } else {
                PlaylistActivity.this.navBar.rightButton.setEnabled(true);
                PlaylistActivity.this.navBar.rightButton.setTextColor(ColorCompat.getColor(PlaylistActivity.this.getResources(), R.color.color_navigation_bar_title, PlaylistActivity.this.getTheme()));
            }
            // The first load creates and attaches the adapter. Later loads reuse it through
            // onContentSelected.
            PlaylistActivity.this.setupAdapter();
            PlaylistActivity.this.updateBottomButton();
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private void setupAdapter() {
        if (this.adapter != null) {
            onContentSelected();
            return;
        }
        this.adapter = new PlaylistAdapter();
        this.playlistView.setAdapter(this.adapter);
    }

    /**
     * Reads the activity's playlists field on every call, so a reassignment or a clear shows up
     * once notifyDataSetChanged runs. An item's id is simply its position.
     */
    private class PlaylistAdapter extends BaseAdapter {
        private final LayoutInflater inflater = (LayoutInflater) PlaylistActivity.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /**
         * Does nothing in edit mode. Otherwise it hands the playlist to optionsHandler, which
         * opens the options dialog for it.
         */
        private void onDeleteClick(Playlist playlist, View v) {
            if (PlaylistActivity.this.editMode != -1) {
                return;
            }
            Message msg = Message.obtain();
            msg.obj = playlist;
            PlaylistActivity.this.optionsHandler.sendMessage(msg);
        }

        private class ViewHolder {
            ImageView editIcon;
            ImageView markIcon;
            ImageView selectIcon;
            StackOverflowExceptionTextView titleView;
            private ViewHolder() {
            }
        }

        public PlaylistAdapter() {
        }

        public int getCount() {
            return PlaylistActivity.this.playlists.size();
        }

        public Object getItem(int position) {
            return PlaylistActivity.this.playlists.get(position);
        }

        public long getItemId(int position) {
            return (long) position;
        }

        /**
         * Recycles rows through a ViewHolder stored in the tag. The mark and edit icons are set
         * only when a row is first inflated, because they are the same for every row. A position
         * outside the list returns the view without binding it.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Playlist playlist;
            PlaylistAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.layout_playlist_item, parent, false);
                holder = new PlaylistAdapter.ViewHolder();
                holder.selectIcon = convertView.findViewById(R.id.iv_select);
                holder.markIcon = convertView.findViewById(R.id.iv_playlist_mark);
                holder.markIcon.setImageBitmap(ImageUtils.loadMutableResource(PlaylistActivity.this.context, 2131231071));
                holder.titleView = (StackOverflowExceptionTextView) convertView.findViewById(R.id.tv_title);
                holder.editIcon = convertView.findViewById(R.id.iv_edit);
                holder.editIcon.setImageBitmap(ImageUtils.loadMutableResource(PlaylistActivity.this.context, 2131230975));
                convertView.setTag(holder);
            } else {
                holder = (PlaylistAdapter.ViewHolder) convertView.getTag();
            }
            if (holder == null) {
                return convertView;
            }
            if (PlaylistActivity.this.playlists == null || position < 0 || position >= PlaylistActivity.this.playlists.size()) {
                playlist = null;
            } else {
                playlist = (Playlist) PlaylistActivity.this.playlists.get(position);
            }
            if (playlist == null) {
                return convertView;
            }
            if (PlaylistActivity.this.editMode != -1) {
                holder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                holder.selectIcon.setVisibility(View.GONE);
            }
            // The mark icon is set even while it is hidden, so it is already correct when edit
            // mode makes it visible.
            if (playlist.getSelectState() == 0) {
                holder.selectIcon.setImageBitmap(ImageUtils.loadMutableResource(PlaylistActivity.this.context, R.drawable.btn_item_nochecked));
            } else {
                holder.selectIcon.setImageBitmap(ImageUtils.loadMutableResource(PlaylistActivity.this.context, R.drawable.btn_item_checked_red));
            }
            // The listener is rebound on each bind, so a recycled row acts on the playlist it now
            // shows rather than an earlier one.
            holder.editIcon.setOnClickListener(v -> PlaylistAdapter.this.onDeleteClick(playlist, v));
            // The title is the name followed by the item count, for example "Trip (12)".
            String name = playlist.getName() + " (" + playlist.getContentCount() + ")";
            holder.titleView.setText(name);
            String playingPath = PlaylistActivity.this.app.getPlayFrom();
            // A row is highlighted when the app's play-from string contains both "FromPlayList"
            // and this playlist's hid. This is the shape of the PlayFrom extra that
            // playSelectedPlaylist builds.
            if (playingPath.contains("FromPlayList") && playingPath.contains(playlist.getHid())) {
                holder.titleView.setTextColor(ColorCompat.getColor(PlaylistActivity.this.getResources(), R.color.color_content_selected, PlaylistActivity.this.getTheme()));
            } else {
                holder.titleView.setTextColor(ColorCompat.getColor(PlaylistActivity.this.getResources(), R.color.BLACK, PlaylistActivity.this.getTheme()));
            }
            return convertView;
        }
    }

    /**
     * In normal mode, the left button shows one of two lock icons, chosen by whether a URL filter
     * is set, and runs onLockButtonClick. In edit mode, it shows the select-all icon and runs
     * onSelectAllClick.
     */
    private void updateBottomButton() {
        if (this.editMode == -1) {
            if (!TextUtils.isEmpty(this.app.getUrlFilter())) {
                this.navBar.leftButton.setImageDrawable(new ColorFilterLayerDrawable(ColorCompat.getDrawable(getResources(), 2131231041, getTheme()), null, null));
            } else {
                this.navBar.leftButton.setImageDrawable(new ColorFilterLayerDrawable(ColorCompat.getDrawable(getResources(), 2131231040, getTheme()), null, null));
            }
            this.navBar.leftButton.setOnClickListener(v -> PlaylistActivity.this.onLockButtonClick(v));
            return;
        }
        this.navBar.leftButton.setImageDrawable(new ColorFilterLayerDrawable(ColorCompat.getDrawable(getResources(), 2131231075, getTheme()), null, null));
        this.navBar.leftButton.setOnClickListener(v -> PlaylistActivity.this.onSelectAllClick(v));
    }

    /**
     * Result of the options dialog. The dialog is closed first, then type 0 renames, 1 deletes and
     * 2 plays the selected playlist. Other types, or a missing selection, do nothing more.
     */
    @Override
    public void onError(int type, String info) {
        dismissInfoDialog();
        if (this.selectedPlaylist == null) {
            return;
        }
        if (type == 0) {
            showRenameDialog();
        } else if (type == 1) {
            deleteSelectedPlaylist();
        } else if (type == 2) {
            playSelectedPlaylist();
        }
    }

    /**
     * Notifies the adapter and then rebinds every row through refreshItemView. setupAdapter uses
     * this on every load after the first.
     */
    @Override
    public void onContentSelected() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
        if (this.playlists != null && this.playlists.size() > 0) {
            for (int i = 0; i < this.playlists.size(); i++) {
                refreshItemView(i);
            }
        }
    }

    /**
     * A cancelled rename closes the dialog and drops the selection.
     */
    @Override
    public void onCancel() {
        if (this.renameDialog != null) {
            this.renameDialog.dismiss();
            this.renameDialog = null;
        }
        this.selectedPlaylist = null;
    }

    /**
     * Empty input only closes the dialog. In that case nothing is renamed and selectedPlaylist
     * stays set.
     */
    @Override
    public void onInput(String input) {
        if (this.renameDialog != null) {
            this.renameDialog.dismiss();
            this.renameDialog = null;
        }
        if (!TextUtils.isEmpty(input)) {
            MediaDatabase.getInstance(this.context).renamePlaylist(this.selectedPlaylist.getHid(), input);
            this.selectedPlaylist = null;
            refreshList();
        }
    }

    /**
     * Replaces any open info dialog, records the playlist for the later action and opens the
     * action list dialog on the parent activity. After it shows, the dialog is stretched to the
     * screen width and anchored to the bottom. Exceptions are printed and swallowed.
     */
    private void showPlaylistOptions(Playlist playlist) {
        try {
            if (this.infoDialog != null) {
                this.infoDialog.dismiss();
                this.infoDialog = null;
            }
            this.selectedPlaylist = playlist;
            this.infoDialog = new ActionListDialog(getParent(), R.style.Theme_Dialog, 3, playlist.getName(), this);
            this.infoDialog.show();
            Window window = this.infoDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = ImageUtils.getScreenSize(this)[0];
                window.setAttributes(params);
                window.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the whole playlist with an empty pattern and filters it by the file type of each
     * item's first sub-file. If nothing is left, it returns without starting playback.
     */
    private void playSelectedPlaylist() {
        if (this.selectedPlaylist == null) {
            return;
        }
        ArrayList<MediaItem> items = MediaDatabase.getInstance(this.context).getPlaylistContents(this.selectedPlaylist.getHid(), "");
        // only video and audio go to the player, as a tap on one item keeps them
        items.removeIf(item -> FileStorage.getInstance(this.context).getFileTypeCode(item.getSubFilePaths().get(0)) != 0);
        if (items.size() <= 0) {
            return;
        }
        // The player reads its items from MediaItemStore and starts at index 0. The PlayFrom tag
        // for hid "abc" is "FromPlayList####abc", which getView later matches to highlight the
        // row.
        MediaItemStore.getInstance().setItems(items);
        Intent intent = new Intent(this, MoviePlayerActivity.class);
        intent.putExtra("PlayIdx", 0);
        intent.putExtra("PlayFrom", "FromPlayList####" + this.selectedPlaylist.getHid());
        startActivity(intent);
    }

    /**
     * Opens a rename box filled with the current name, centered and screen-wide. Its result
     * arrives through onInput or onCancel, both of which close it.
     */
    private void showRenameDialog() {
        try {
            if (this.renameDialog != null) {
                this.renameDialog.dismiss();
                this.renameDialog = null;
            }
            this.renameDialog = new EditTextDialog(getParent(), R.style.Theme_EditDialog, getString(R.string.label_rename), this.selectedPlaylist.getName(), this);
            this.renameDialog.show();
            Window window = this.renameDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = ImageUtils.getScreenSize(this)[0];
                window.setAttributes(params);
                window.setGravity(Gravity.CENTER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The search symbol shows only while the search field is empty.
     */
    private void setSearchIconVisible(boolean visible) {
        if (visible) {
            this.searchSymbolLayout.setVisibility(View.VISIBLE);
        } else {
            this.searchSymbolLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes the registration made in initViews. A failure to unregister is printed and ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (this.refreshReceiver != null) {
                unregisterReceiver(this.refreshReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back in edit mode leaves the mode without deleting anything: it clears every mark, reloads
     * the list and consumes the key. The reload's onPostExecute calls updateBottomButton, which
     * restores the lock button. Other keys, and back outside edit mode, go to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || this.editMode == -1) {
            return super.onKeyDown(keyCode, event);
        }
        this.editMode = -1;
        this.navBar.rightButton.setText(R.string.label_delete);
        int i = 0;
        while (true) {
            if (i < this.playlists.size()) {
                this.playlists.get(i).setSelectState(0);
                i++;
            } else {
                refreshList();
                return true;
            }
        }
    }

    /**
     * Reloads every time the screen returns to the front, so changes made in the screens it
     * forwarded to are shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }
}
