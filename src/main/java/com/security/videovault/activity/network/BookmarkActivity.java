/*
 * Shows an expandable list with two groups. Group 0 holds one placeholder row that forwards result
 * code 28675; group 1 holds the bookmarks read from MediaDatabase. Tapping a bookmark outside edit
 * mode broadcasts its URL and finishes the screen. The right button toggles an edit mode in which
 * taps collect bookmarks into selectedBookmarks, matched case-insensitively by hid, and a second
 * press deletes them. After a delete or a rename, the database export is sent through ApiClient,
 * and a qualifying SYNC_BOOKMARK reply stores the server's user id and imports the returned data.
 * refreshList rebuilds childItems, which the inner adapter reads directly, so it runs after each
 * database change.
 */
package com.security.videovault.activity.network;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.security.videovault.R;
import com.security.videovault.customize.RecycleExceptionImageView;
import com.security.videovault.customize.StackOverflowExceptionTextView;

import app.base.BaseActivity;
import browser.BrowserUtils;
import app.callback.ImageCallback;
import app.callback.InputCallback;
import app.callback.ProgressCallback;
import app.data.MediaDatabase;
import app.dialog.BookmarkEditDialog;
import app.media2.AppUtils;
import app.media2.ImageUtils;
import app.media2.JsonHelper;
import app.media2.ThumbnailLoader;
import model.Bookmark;
import app.network.ApiClient;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * ImageCallback is implemented so the activity can be passed to the ThumbnailLoader; its onLoaded
 * below does nothing, and favicons are set by the loader's own display call.
 */
public class BookmarkActivity extends BaseActivity implements ImageCallback {

    // Child holder
    private static class ChildViewHolder {
        RecycleExceptionImageView selectIcon;
        RecycleExceptionImageView faviconView;
        StackOverflowExceptionTextView titleView;
        StackOverflowExceptionTextView urlView;

        RecycleExceptionImageView gotoIcon;
        RecycleExceptionImageView editIcon;
    }

    // Group holder
    private static class GroupViewHolder {
        StackOverflowExceptionTextView titleView;
    }

    // UI components
    private ExpandableListView bookmarkList = null;
    /**
     * Not final because the adapter replaces it with a fresh two-title list whenever it finds it
     * null or empty.
     */
    private List<String> groupTitles = new ArrayList<>();
    /**
     * Index 0 is the placeholder history group and index 1 the database bookmarks; the adapter
     * indexes it by group position, so it must hold both lists before the list draws, which
     * refreshList guarantees.
     */
    private final List<List<Bookmark>> childItems = new ArrayList<>();
    private BookmarkAdapter adapter = null;

    // State
    private boolean editMode = false;
    /**
     * Holds at most one entry per hid (compared ignoring case), because addSelected replaces a
     * match instead of appending; it is cleared on entering edit mode, after a delete and after a
     * rename.
     */
    private ArrayList<Bookmark> selectedBookmarks = new ArrayList<>();
    private Bitmap defaultIcon;
    private BookmarkEditDialog bookmarkDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            bookmarkList.expandGroup(i);
        }
    }

    /**
     * The ThumbnailLoader and default icon are created before refreshList attaches the adapter,
     * because getChildView uses both as soon as rows are bound.
     */
    private void initView() {
        fullScreen = true;

        // List view
        bookmarkList = (ExpandableListView)findViewById(R.id.elv_bookmark);
        bookmarkList.setOnChildClickListener(childClickListener);

        thumbnailLoader = new ThumbnailLoader(context, R.drawable.ic_browser_bookmark, this);
        // Fallback favicon used when no favicon URL can be built from a bookmark's address.
        defaultIcon = ImageUtils.loadMutableResource(context, R.drawable.ic_browser_bookmark);

        // Group titles
        groupTitles.add(getResources().getString(R.string.label_history));
        groupTitles.add(getResources().getString(R.string.label_bookmark));

        refreshList();

        // Setup navigation bar
        navBar.leftButton.setVisibility(View.INVISIBLE);
        navBar.titleView.setText(getString(R.string.label_bookmark));

        navBar.rightButton.setVisibility(View.VISIBLE);
        navBar.rightButton.setText(getString(R.string.label_delete));
        navBar.rightButton.setOnClickListener(this::onDeleteClick);
    }

    /**
     * Searches by hid ignoring case and overwrites a match in place. For example, if the selection
     * is [A with hid "x1"] and an item with hid "X1" is added, index 0 is found, that slot is
     * replaced, and the size stays 1.
     */
    private void addSelected(Bookmark item) {
        if (item == null) return;

        if (selectedBookmarks == null) {
            selectedBookmarks = new ArrayList<>();
        }

        ArrayList backupItems = new ArrayList(selectedBookmarks);
        int index = -1;
        for (int i = 0; i < backupItems.size(); i++) {
            if (((Bookmark)backupItems.get(i)).getHid().equalsIgnoreCase(item.getHid())) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            selectedBookmarks.add(item);
        } else {
            selectedBookmarks.set(index, item);
        }
    }

    /**
     * With an empty selection it only leaves edit mode and restores the button label. Otherwise it
     * deletes the rows, marks bookmarks changed, syncs, clears the selection and reloads the list.
     */
    private void deleteSelected() {
        if (selectedBookmarks.size() <= 0) {
            editMode = false;

            navBar.rightButton.setText(getString(R.string.label_delete));
            adapter.notifyDataSetChanged();
            return;
        }

        MediaDatabase.getInstance(context).deleteHistory(selectedBookmarks);
        app.markBookmarksChanged();

        // Runs after the delete, so the exported bookmark string sent to the server no longer
        // contains the removed rows.
        syncBookmarks();

        editMode = false;
        selectedBookmarks.clear();
        navBar.rightButton.setText(getString(R.string.label_delete));
        refreshList();
    }

    /**
     * The selection is cleared so each edit session starts empty; notifyDataSetChanged rebinds the
     * rows so bookmark rows show select icons instead of edit icons.
     */
    private void enterEditMode() {
        editMode = true;
        selectedBookmarks.clear();

        navBar.rightButton.setText(getString(R.string.label_done));
        adapter.notifyDataSetChanged();
    }

    /**
     * The one right button serves both roles: pressed outside edit mode it enters it, and pressed
     * inside edit mode it commits the deletion.
     */
    private void toggleEditMode() {
        if (editMode) {
            deleteSelected();
        } else {
            enterEditMode();
        }
    }

    /**
     * Linear scan that compares hids ignoring case; a null item, or an empty or null selection,
     * yields false.
     */
    private boolean isSelected(Bookmark item) {
        if (item == null) {
            return false;
        }

        if (selectedBookmarks != null && selectedBookmarks.size() > 0) {
            for (Bookmark i : selectedBookmarks) {
                if (i.getHid().equalsIgnoreCase(item.getHid())) {
                    return true;
                }
            }
        }

        return false;
    }

    private void onDeleteClick(View v) {
        toggleEditMode();
    }

    /**
     * A tap on group 0 forwards result code 28675 with no data; a tap on group 1 is handled by
     * onChildItemClick. Returning false reports the click as unhandled to the list.
     */
    private boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
        // Check group type
        if (group == 0) {
            forwardActivityResult(28675, null, true);
        } else if (group == 1) {
            onChildItemClick(group, child);
        }
        return false;
    }

    /**
     * Iterates over a copy so removing from selectedBookmarks does not disturb the iteration, and
     * removes every entry whose hid matches, not just the first.
     */
    private void removeSelected(Bookmark item) {
        if (item == null) return;

        if (selectedBookmarks != null && selectedBookmarks.size() > 0) {
            ArrayList backupItems = new ArrayList(selectedBookmarks);

            for (Iterator i = backupItems.iterator(); i.hasNext(); ) {
                Bookmark b = (Bookmark)i.next();
                if (b.getHid().equalsIgnoreCase(item.getHid())) {
                    selectedBookmarks.remove(b);
                }
            }
        }
    }

    /**
     * In edit mode a tap toggles the bookmark's membership in the selection and redraws. Otherwise
     * the URL goes out in a broadcast limited by setPackage to this app's package, and the
     * activity finishes without a result.
     */
    private void onChildItemClick(int group, int child) {
        Bookmark info = childItems.get(group).get(child);
        if (info == null) {
            return;
        }

        if (editMode) {
            if (isSelected(info)) {
                removeSelected(info);
            } else {
                addSelected(info);
            }

            navBar.rightButton.setText(getString(R.string.label_done));
            adapter.notifyDataSetChanged();
        } else {
            String url = info.getUrl();

            Intent intent = new Intent("com.security.videovault.browser.web");
            intent.setPackage("com.security.videovault");
            intent.putExtra("url", url);
            sendBroadcast(intent);

            forwardFinish(false);
        }
    }

    /**
     * Rebuilds childItems in fixed order: the one-element placeholder list first, so it lands at
     * group 0, then the database list at group 1. The adapter is created and attached on the first
     * call only; later calls just notify it.
     */
    private void refreshList() {
        childItems.clear();

        // History item
        ArrayList<Bookmark> historyItem = new ArrayList<>();
        // An empty Bookmark fills the single history row; getChildView for group 0 never reads its
        // fields.
        historyItem.add(new Bookmark());
        childItems.add(historyItem);

        // Bookmark items
        List<Bookmark> bookmarks = MediaDatabase.getInstance(context).getAllHistory(false);
        childItems.add(bookmarks);

        // Refresh view
        if (adapter == null) {
            adapter = new BookmarkAdapter();
            bookmarkList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Does nothing for a null bookmark, while in edit mode, or while a previous dialog is still
     * showing. The dialog uses the parent activity as its context when this activity is hosted
     * inside one.
     */
    private void showEditDialog(final Bookmark bookmark) {
        if (bookmark == null || editMode) return;

        try {
            if (bookmarkDialog == null || !bookmarkDialog.isShowing()) {
                bookmarkDialog = new BookmarkEditDialog(getParent() == null ? this : getParent(), R.style.Theme_EditDialog, bookmark.getTitle(), bookmark.getUrl(), new InputCallback() {
                    @Override
                    public void onInput(String input) {
                        // An empty title shows an error dialog and writes nothing to the database.
                        if (TextUtils.isEmpty(input)) {
                            showMessageDialog(context.getString(R.string.label_error), context.getString(R.string.message_no_input_bookmark_title), false);
                            return;
                        }

                        MediaDatabase.getInstance(context).updateHistoryTitle(bookmark.getHid(), input);

                        // The refresh is posted to the handler to run 10 ms later, not inline in
                        // the callback.
                        handler.postDelayed(this::refreshAfterSave, 10);
                    }

                    @Override
                    public void onCancel() {

                    }

                    // After the new title is saved, marks bookmarks changed, syncs the export,
                    // clears any selection and reloads the list.
                    private void refreshAfterSave() {
                        app.markBookmarksChanged();
                        syncBookmarks();

                        selectedBookmarks.clear();
                        refreshList();
                    }
                }, thumbnailLoader);
                bookmarkDialog.setCancelable(false);
                bookmarkDialog.show();

                // The width is applied after show(), using AppUtils.getDialogWidth, and the window
                // is centred.
                Window window = bookmarkDialog.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = AppUtils.getDialogWidth(context);
                window.setAttributes(lp);
                window.setGravity(Gravity.CENTER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the exported bookmarks and the current user id, as a string, to the server; the reply
     * arrives later through the ProgressCallback.
     */
    private void syncBookmarks() {
        // Export bookmarks for sync
        String bookmarkString = MediaDatabase.getInstance(context).exportBookmarks();
        int userId = app.getUserId();

        ApiClient apiClient = new ApiClient(context, new ProgressCallback() {
            @Override
            public void onSuccess(String msgId, String result) {
                // A result that does not parse as a JSON object is printed and ignored.
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                switch (msgId) {
                    case "SYNC_BOOKMARK":
                        // Only a reply whose para57 is 3 and which has at least five keys reaches
                        // saveSyncedBookmarks; for example, para57 of 3 with only four keys is
                        // dropped.
                        int part5 = JsonHelper.getIntSafe(json, "para57");
                        if (part5 == 3) {
                            if (json.length() >= 5) {
                                int serverUserId = JsonHelper.getIntSafe(json, "para58");
                                String data = JsonHelper.getStringSafe(json, "para59");

                                saveSyncedBookmarks(serverUserId, data);
                            }
                        }
                        break;
                }
            }

            @Override
            public void onProgress(String msgId, int total) {

            }

            @Override
            public void onFailure(String msgId) {

            }
        });
        apiClient.syncBookmark(bookmarkString, String.valueOf(userId));
    }

    /**
     * Stores the user id returned by the server before importing its bookmark data into the
     * database.
     */
    private void saveSyncedBookmarks(int userId, String data) {
        app.setUserId(userId);

        // Update bookmarks
        MediaDatabase.getInstance(context).importBookmarks(data);
    }

    // OnChildClickListener
    private final ExpandableListView.OnChildClickListener childClickListener = this::onChildClick;


    // Bookmark adapter
    private class BookmarkAdapter extends BaseExpandableListAdapter {

        private final LayoutInflater inflater;

        BookmarkAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            // Refills the two titles if the list was emptied, so the count stays 2 and matches the
            // two lists in childItems.
            if (groupTitles == null || groupTitles.size() == 0) {
                groupTitles = new ArrayList<>();

                groupTitles.add(getResources().getString(R.string.label_history));
                groupTitles.add(getResources().getString(R.string.label_bookmark));
            }

            return groupTitles.size();
        }

        @Override
        public Object getGroup(int group) {
            if (groupTitles == null || groupTitles.size() == 0) {
                groupTitles = new ArrayList<>();

                groupTitles.add(getResources().getString(R.string.label_history));
                groupTitles.add(getResources().getString(R.string.label_bookmark));
            }

            return groupTitles.get(group);
        }

        @Override
        public long getGroupId(int group) {
            return group;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                holder = new GroupViewHolder();
                convertView = inflater.inflate(R.layout.layout_bookmark_group, parent, false);

                holder.titleView = (StackOverflowExceptionTextView)convertView.findViewById(R.id.tv_title);

                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder)convertView.getTag();
            }

            String name = getGroup(group).toString();
            holder.titleView.setText(name);
            return convertView;
        }

        @Override
        public int getChildrenCount(int group) {
            return childItems.get(group).size();
        }

        @Override
        public Object getChild(int group, int child) {
            return childItems.get(group).get(child);
        }

        @Override
        public long getChildId(int group, int child) {
            return child;
        }

        @Override
        public int getChildTypeCount() {
            return 2;
        }

        @Override
        public int getChildType(int group, int child) {
            // Every group other than 0 maps to type 1.
            return group == 0 ? 0 : 1;
        }

        @Override
        public View getChildView(int group, int child, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            // The goto and edit icon bitmaps are set once at inflation, because they are the same
            // for every row.
            if (convertView == null) {
                holder = new ChildViewHolder();
                convertView = inflater.inflate(R.layout.layout_bookmark_child, parent, false);

                holder.selectIcon = convertView.findViewById(R.id.iv_select);
                holder.faviconView = convertView.findViewById(R.id.iv_bookmark);
                holder.titleView = convertView.findViewById(R.id.tv_bookmark_title);
                holder.urlView = convertView.findViewById(R.id.tv_bookmark_url);
                holder.gotoIcon = convertView.findViewById(R.id.iv_goto);
                holder.gotoIcon.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.forward_large_normal));
                holder.editIcon = convertView.findViewById(R.id.iv_edit);
                holder.editIcon.setImageBitmap(ImageUtils.loadMutableResource(context, 2131230975));

                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder)convertView.getTag();
            }

            // Returns the view unbound if the child position lies beyond the current list, which
            // can happen while the data is being rebuilt.
            int size = getChildrenCount(group);
            if (size <= 0 || size <= child) {
                return convertView;
            }

            // Each group has its own child view type, so views are recycled only within a group.
            // Case 0 hides the select, url and edit views; case 1 hides goto and picks
            // select or edit from editMode.
            switch (group) {
                case 0:
                    holder.selectIcon.setVisibility(View.GONE);
                    holder.urlView.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams lpFavicon = (RelativeLayout.LayoutParams)holder.faviconView.getLayoutParams();
                    // Margins of 10dp on the left, top and bottom and 0 on the right, with the
                    // icon centred vertically.
                    lpFavicon.setMargins(context.getResources().getDimensionPixelSize(R.dimen.margin_10dp), context.getResources().getDimensionPixelSize(R.dimen.margin_10dp), 0, context.getResources().getDimensionPixelSize(R.dimen.margin_10dp));
                    lpFavicon.addRule(RelativeLayout.CENTER_VERTICAL);
                    holder.faviconView.setLayoutParams(lpFavicon);
                    holder.faviconView.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.ic_browser_history));

                    RelativeLayout.LayoutParams lpTitle = (RelativeLayout.LayoutParams)holder.titleView.getLayoutParams();
                    lpTitle.setMargins(context.getResources().getDimensionPixelSize(R.dimen.margin_20dp), 0, 0, 0);
                    lpTitle.addRule(RelativeLayout.CENTER_VERTICAL);
                    holder.titleView.setLayoutParams(lpTitle);
                    holder.titleView.setText(context.getResources().getString(R.string.label_history));

                    holder.editIcon.setVisibility(View.GONE);
                    holder.gotoIcon.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    // bookmark item
                    Bookmark bookmark = (Bookmark)childItems.get(group).get(child);
                    holder.gotoIcon.setVisibility(View.GONE);
                    if (editMode) {
                        holder.selectIcon.setVisibility(View.VISIBLE);
                        holder.editIcon.setVisibility(View.GONE);
                        if (isSelected(bookmark)) {
                            holder.selectIcon.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_item_checked_red));
                        } else {
                            holder.selectIcon.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_item_nochecked));
                        }
                    } else {
                        holder.selectIcon.setVisibility(View.GONE);
                        holder.editIcon.setVisibility(View.VISIBLE);
                    }

                    holder.titleView.setText(bookmark.getTitle());
                    holder.urlView.setText(bookmark.getUrl());

                    // With no stored favicon path, an http URL of the bookmark's host name
                    // followed by /favicon.ico is loaded asynchronously; if getHostName throws
                    // URISyntaxException, the default icon is shown. A stored path is decoded at
                    // 48 by 48.
                    String iconName = bookmark.getFaviconPath();
                    if (TextUtils.isEmpty(iconName)) {
                        try {
                            String url = ImageDownloader.Scheme.HTTP.wrap(BrowserUtils.getHostName(bookmark.getUrl()) + "/favicon.ico");
                            thumbnailLoader.display(url, holder.faviconView, false);
                        } catch (URISyntaxException e) {
                            holder.faviconView.setImageBitmap(defaultIcon);
                        }
                    } else {
                        Bitmap iconBmp = ImageUtils.loadScaledBitmap(iconName, 48, 48);
                        holder.faviconView.setImageBitmap(iconBmp);
                    }

                    // Rebound on every bind, so a recycled row's edit icon opens the bookmark it
                    // currently shows and not the one it was first inflated for.
                    holder.editIcon.setOnClickListener(v -> onEditClick(bookmark, v));
                    break;
            }
            return convertView;
        }

        /**
         * showEditDialog itself refuses in edit mode, where this icon is also hidden.
         */
        private void onEditClick(Bookmark bookmark, View v) {
            showEditDialog(bookmark);
        }

        @Override
        public boolean isChildSelectable(int group, int child) {
            // Returning true for every child lets taps on both groups reach childClickListener.
            return true;
        }
    }

    @Override
    public void onLoaded(String uri, View view, Bitmap bitmap, boolean corner) {}
}
