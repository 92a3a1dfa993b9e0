/*
 * Shows browsing history as an expandable list with one group per date string from
 * MediaDatabase.getHistoryDates and, under it, the Bookmark rows that getHistoryByDate returns for
 * that string. loadHistory fills two parallel lists, groupTitles and childItems, where child list
 * i belongs to title i. The inner HistoryAdapter reads both straight from the activity fields, so
 * any change to them must be followed by notifyDataSetChanged. Tapping a row broadcasts its URL
 * inside the app and closes this screen. The delete button opens an ActionListDialog whose choice
 * comes back through onError, clears part or all of the history and refreshes the lists.
 */
package com.security.videovault.activity.network;

import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseActivity;
import app.callback.ErrorCallback;
import app.data.MediaDatabase;
import app.dialog.ActionListDialog;
import app.media2.AppUtils;
import app.media2.ImageUtils;
import app.media2.TimeFormatter;

import com.security.videovault.R;

import model.Bookmark;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends BaseActivity implements ErrorCallback
{ // history list activity
    /**
     * Caches the three views of a history row in the row's tag so recycled rows skip findViewById.
     */
    private static class ChildViewHolder
    {
        ImageView icon;

        TextView title;

        TextView url;
    }

    private static class GroupViewHolder
    {
        TextView title;
    }

    /**
     * Adapter with no data of its own: every count and item is read from groupTitles and
     * childItems of the enclosing activity at call time.
     */
    private class HistoryAdapter extends BaseExpandableListAdapter
    {
        private final LayoutInflater inflater;

        HistoryAdapter()
        {
            this.inflater = LayoutInflater.from(HistoryActivity.this.context);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return HistoryActivity.this.childItems.get(groupPosition).get(childPosition);
        }

        /**
         * Child ids are just the position inside the group, and hasStableIds returns false, so
         * these ids are not promised to stay the same when the data changes.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            // A new row is inflated only when no recycled view is offered; otherwise the holder
            // stored in its tag is reused, so every bind below must set each field again.
            ChildViewHolder holder;
            if (convertView == null)
            {
                holder = new ChildViewHolder();
                convertView = this.inflater.inflate(R.layout.layout_history_child, parent, false);

                holder.icon = (ImageView) convertView.findViewById(R.id.iv_history);
                holder.icon.setImageBitmap(ImageUtils.loadMutableResource(HistoryActivity.this.context, R.drawable.ic_browser_history));

                holder.title = (TextView) convertView.findViewById(R.id.tv_title);

                holder.url = (TextView) convertView.findViewById(R.id.tv_url);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ChildViewHolder) convertView.getTag();
            }

            // The bounds check skips binding when childPosition is past the group's list,
            // returning the row with whatever it showed before.
            int number = getChildrenCount(groupPosition);
            if (number > 0 && number > childPosition)
            {
                Bookmark bookmark = HistoryActivity.this.childItems.get(groupPosition).get(childPosition);
                String title = bookmark.getTitle();
                // An empty or null title hides the title line so the row shows just the URL;
                // VISIBLE is set again in the other branch because a recycled row may have been
                // hidden.
                if (TextUtils.isEmpty(title))
                {
                    holder.title.setVisibility(View.GONE);
                }
                else
                {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(title);
                }
                holder.url.setText(bookmark.getUrl());
                holder.icon.setImageResource(R.drawable.ic_browser_history);
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            return HistoryActivity.this.childItems.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return HistoryActivity.this.groupTitles.get(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return HistoryActivity.this.groupTitles.size();
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            // The group id is the hash of its date string, so two equal titles would share an id.
            return HistoryActivity.this.groupTitles.get(groupPosition).hashCode();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            GroupViewHolder holder;
            if (convertView == null)
            {
                holder = new GroupViewHolder();
                convertView = this.inflater.inflate(R.layout.layout_history_group, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            }
            else
            {
                holder = (GroupViewHolder) convertView.getTag();
            }

            // The header shows the localized "today" label only when the group's string equals,
            // ignoring case, what TimeFormatter.getCurrentDate(9) returns now; any other date
            // string is shown unchanged.
            String todayString = TimeFormatter.getCurrentDate(9);
            String currentString = getGroup(groupPosition).toString();
            String displayString;
            if (todayString.equalsIgnoreCase(currentString))
            {
                displayString = HistoryActivity.this.getString(R.string.label_today);
            }
            else
            {
                displayString = currentString;
            }
            holder.title.setText(displayString);

            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
    }

    private ExpandableListView historyList = null;

    /**
     * Titles of the date groups, index-aligned with childItems; loadHistory replaces this list
     * object, so nothing should keep a reference to an old one.
     */
    private List<String> groupTitles = new ArrayList<String>();

    /**
     * One Bookmark list per group, final and cleared in place; after loadHistory,
     * childItems.get(i) holds the rows for groupTitles.get(i).
     */
    private final List<List<Bookmark>> childItems = new ArrayList<List<Bookmark>>();

    /**
     * Created by the first loadHistory; onResume and onError use it, so initViews must run in
     * onCreate before either of them.
     */
    private HistoryAdapter adapter = null;

    private final ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener()
    {
        @Override
        public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
        {
            return HistoryActivity.this.onChildClick(parent, view, groupPosition, childPosition, id);
        }
    };

    private void initViews()
    {
        fullScreen = true;

        this.historyList = (ExpandableListView) findViewById(R.id.elv_history);
        this.historyList.setOnChildClickListener(this.childClickListener);

        TextView deleteButton = (TextView) findViewById(R.id.tv_delete);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HistoryActivity.this.onDeleteClick(v);
            }
        });

        this.navBar.rightButton.setVisibility(View.INVISIBLE);

        this.navBar.rightButton.setVisibility(View.VISIBLE);
        this.navBar.titleView.setText(getString(R.string.label_history));
        this.navBar.rightButton.setText(getString(R.string.label_done));
        this.navBar.rightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HistoryActivity.this.onDoneClick(v);
            }
        });

        // Runs last, after historyList is found, because loading attaches the adapter to that list
        // view.
        loadHistory();
    }

    /**
     * Makes one database query for the dates plus one per date; for three dates that is four
     * calls. The first run attaches a new adapter, later runs only notify the existing one.
     */
    private void loadHistory()
    {
        this.groupTitles = MediaDatabase.getInstance(this).getHistoryDates();

        this.childItems.clear();
        for (int i = 0; i < this.groupTitles.size(); ++i)
        {
            String name = this.groupTitles.get(i);
            List<Bookmark> lists = MediaDatabase.getInstance(this).getHistoryByDate(name);
            this.childItems.add(lists);
        }

        if (this.adapter == null)
        {
            this.adapter = new HistoryAdapter();
            this.historyList.setAdapter(this.adapter);
        }
        else
        {
            this.adapter.notifyDataSetChanged();
        }
    }

    private void onDeleteClick(View v)
    {
        showDeleteDialog();
    }

    private void onDoneClick(View v)
    {
        forwardFinish(false);
        forwardFinish(false);
    }

    /**
     * The URL is read from the tapped row's holder text rather than from childItems, so it is the
     * string last bound to that view. setPackage limits the broadcast to this app's package, and
     * the URL travels in the "url" extra.
     */
    private boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
    {
        ChildViewHolder holder = (ChildViewHolder) view.getTag();
        String url = holder.url.getText().toString();

        Intent intent = new Intent("com.security.videovault.browser.web");
        intent.setPackage("com.security.videovault");
        intent.putExtra("url", url);
        sendBroadcast(intent);
        forwardFinish(false);
        forwardFinish(false);

        return false;
    }

    /**
     * Any dialog still open is dismissed first so only one exists. The dialog is built on
     * getParent(), the hosting activity, and gets this activity as its ErrorCallback. Width and
     * gravity are applied after show(), making it span the width from ImageUtils.getScreenSize and
     * sit at the bottom. Exceptions are printed and the method returns.
     */
    private void showDeleteDialog()
    {
        try
        {
            if (this.infoDialog != null)
            {
                this.infoDialog.dismiss();
                this.infoDialog = null;
            }

            this.infoDialog = new ActionListDialog(getParent(), R.style.Theme_Dialog, 0, getString(R.string.label_delete_history), this);
            this.infoDialog.show();
            Window window = this.infoDialog.getWindow();
            if (window == null)
            {
                return;
            }

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ImageUtils.getScreenSize(this)[0];
            window.setAttributes(params);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onError(int which, String message)
    { // delete dialog button click event
        // Choice 0 empties everything: after clearHistory the in-memory lists are cleared
        // directly, with no new query. Choices 1 to 3 delete a subset in the database and then
        // reload, since only the database knows which rows remain. Any other value changes nothing
        // but still closes the dialog.
        switch (which)
        {
            case 0:
            {
                MediaDatabase.getInstance(this.context).clearHistory();
                this.groupTitles.clear();
                this.childItems.clear();
                this.adapter.notifyDataSetChanged();
                break;
            }
            case 1:
            {
                MediaDatabase.getInstance(this.context).clearDailyHistory();
                loadHistory();
                break;
            }
            case 2:
            {
                MediaDatabase.getInstance(this.context).clearRecentHistory();
                loadHistory();
                break;
            }
            case 3:
            {
                MediaDatabase.getInstance(this.context).clearYesterdayHistory();
                loadHistory();
                break;
            }
        }

        if (this.infoDialog != null)
        {
            this.infoDialog.dismiss();
            this.infoDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);

        initViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Every group present at resume is expanded; the count is read once before the loop.
        for (int i = 0, count = this.adapter.getGroupCount(); i < count; ++i)
        {
            this.historyList.expandGroup(i);
        }
    }
}
