/*
 * Shows the shared download queue as a list, lets the user pause or resume a task by tapping it,
 * and lets them select tasks for removal in an edit mode. All task data is read from the static
 * FrameTabActivity.downloadManager, and many paths check it for null or an empty visible list
 * before touching it. A broadcast receiver, registered at creation and unregistered at destroy,
 * turns progress, completion, attach and badge intents into adapter refreshes, updates of single
 * rows, or changes to the navigation bar. Progress updates are written into the task, saved
 * through MediaDatabase, and then redrawn for one row after a short posted delay. The field
 * selectMode moves between browse mode and edit mode, and it decides how a tap is handled and
 * which navigation-bar buttons show.
 */
package com.security.videovault.activity.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.security.videovault.R;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.customize.RecycleExceptionImageView;
import com.security.videovault.customize.StackOverflowExceptionTextView;
import com.security.videovault.customize.progressbar.SaundProgressBar;
import com.security.videovault.download.ClaDownloadTaskManager;

import app.base.BaseActivity;
import browser.BrowserUtils;
import app.callback.ImageCallback;
import compat.ColorCompat;
import app.data.MediaDatabase;
import app.dialog.ColorFilterLayerDrawable;
import app.dialog.MessageDialog;
import model.DownloadTask;
import app.media2.AppUtils;
import app.media2.ImageUtils;
import app.media2.PrefsHelper;
import app.media2.ThumbnailLoader;

public class DownloadingActivity extends BaseActivity implements ImageCallback {
    private ListView listView = null;
    private DownloadAdapter adapter = null;
    /**
     * Edit state: -1 means browse mode, where a tap pauses or resumes a task. 0 means edit mode
     * with a partial or empty selection. 1 means every visible task was selected through the
     * select-all button.
     */
    private int selectMode = -1;
    /**
     * Cached copy of the "ThumbDisplayOnDownloading" preference; getView hides the thumbnail
     * column when it is false.
     */
    private boolean thumbEnabled = true;
    /**
     * Set while getView is binding a row. refreshItem and refreshVisibleItem return early while it
     * is set, so a rebind never starts inside a bind that is already running.
     */
    private boolean inGetView = false;
    /**
     * Runs on the main thread and sends each known action to a UI update. An intent without an
     * action is ignored, and so is a progress intent without extras.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "com.security.videovault.download.progress.update":
                        Bundle extras = intent.getExtras();
                        if (extras == null) {
                            return;
                        }
                        String taskHid = extras.getString("TaskHid");
                        // The long stored under "TaskPercent" is passed on as the completed
                        // amount. updateTaskProgress divides it by the "TaskSize" value to get a
                        // percentage.
                        long completedSize = extras.getLong("TaskPercent");
                        long totalSize = extras.getLong("TaskSize");
                        updateTaskProgress(taskHid, completedSize, totalSize);
                        break;
                    case "com.security.videovault.media.download.setbadge":
                        updateButtonVisibility();
                        break;
                    // When a task completes and no visible tasks are left, edit mode is forced off
                    // so the user is not left selecting from an empty list. The adapter is
                    // notified, and then each remaining row gets its own delayed rebind.
                    case "com.security.videovault.downloadtask.complete":
                        ClaDownloadTaskManager manager = FrameTabActivity.downloadManager;
                        if (manager != null) {
                            if (manager.isVisibleListEmpty()) {
                                selectMode = -1;
                                navBar.rightButton.setText(R.string.label_delete);
                                exitEditMode();
                            }
                            refreshAdapter();
                        }
                        scheduleRefreshAll();
                        break;
                    case "com.security.videovault.download.attach":
                        refreshAdapter();
                        break;
                }
            }
        }
    };
    /**
     * Created with the activity, so it posts to the main looper; this lets posted row refreshes
     * touch the ListView.
     */
    private final Handler handler4 = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        initViews();
    }

    private void initViews() {
        // The receiver is registered before the list and adapter exist. Any broadcast it handles
        // is delivered later on the main thread, after onCreate has finished.
        registerTaskReceiver();
        thumbnailLoader = new ThumbnailLoader(context, R.drawable.ic_file_unknown, this);
        listView = findViewById(R.id.lv_downloading);
        listView.setOnItemClickListener(DownloadingActivity.this::onItemClicked);
        // Starts invisible (4 is View.INVISIBLE); the select-all button appears only when
        // toggleEditMode enters edit mode.
        navBar.leftButton.setVisibility(4);
        navBar.leftButton.setImageDrawable(new ColorFilterLayerDrawable(ColorCompat.getDrawable(getResources(), R.drawable.btn_item_checkmulti, getTheme()), null, null));
        navBar.leftButton.setOnClickListener(DownloadingActivity.this::onSelectAllClick);
        navBar.rightButton.setVisibility(View.GONE);
        navBar.rightButton.setVisibility(View.VISIBLE);
        navBar.titleView.setText(getString(R.string.label_download));
        navBar.rightButton.setOnClickListener(DownloadingActivity.this::onEditClick);
        refreshAdapter();
    }

    /**
     * Defers the rebind by 10 ms so it runs after the current message, such as a broadcast or a
     * notifyDataSetChanged, has finished.
     */
    private void refreshItemDelayed(int position) {
        handler4.postDelayed(() -> refreshItem(position), 10L);
    }

    /**
     * Reads the preference with a default of true and returns true only when the value differs
     * from the cached one. This lets onResume skip a full redraw when nothing changed.
     */
    private boolean updateThumbSetting() {
        boolean newValue = PrefsHelper.getBoolean2(context, "MagicalGate", "ThumbDisplayOnDownloading", true);
        if (thumbEnabled == newValue) {
            return false;
        } else {
            thumbEnabled = newValue;
            return true;
        }
    }

    /**
     * Toggles between selecting all and selecting none. Mode 1 clears every task's flag and drops
     * to mode 0, and any other mode selects all and sets mode 1. The action button is then
     * recomputed: forced on when everything is selected, rescanned when nothing is.
     */
    private void toggleSelectAll() {
        if (selectMode == 1) {
            selectMode = 0;
            for (int i = 0; i < FrameTabActivity.downloadManager.getVisibleCount(); ++i) {
                FrameTabActivity.downloadManager.getTaskController(i).setSelected(false);
            }
            updateActionButton(false);
        } else {
            selectMode = 1;
            for (int i = 0; i < FrameTabActivity.downloadManager.getVisibleCount(); ++i) {
                FrameTabActivity.downloadManager.getTaskController(i).setSelected(true);
            }
            updateActionButton(true);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing when there are no visible tasks. Entering edit mode turns the right button into
     * a disabled, greyed "done" until something is selected. Leaving edit mode removes the
     * selected tasks, resets the bar, and broadcasts the badge action so other screens, and this
     * receiver, update their counts.
     */
    private void toggleEditMode() {
        if (FrameTabActivity.downloadManager != null && !FrameTabActivity.downloadManager.isVisibleListEmpty()) {
            if (selectMode == -1) {
                selectMode = 0;
                navBar.leftButton.setVisibility(View.VISIBLE);
                navBar.rightButton.setText(R.string.label_done);
                navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FFc7c7cc, getTheme()));
                navBar.rightButton.setEnabled(false);
            } else {
                selectMode = -1;
                navBar.leftButton.setVisibility(View.INVISIBLE);
                navBar.rightButton.setText(R.string.label_delete);
                navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), R.color.color_navigation_bar_title, getTheme()));
                navBar.rightButton.setEnabled(true);
                // Removal happens before exitEditMode, so its empty-list check and its clearing of
                // selection flags apply to the tasks that are left.
                FrameTabActivity.downloadManager.removeSelectedTasks();
                exitEditMode();
                Intent intent = new Intent("com.security.videovault.media.download.setbadge");
                intent.setPackage("com.security.videovault");
                sendBroadcast(intent);
            }
            refreshAdapter();
        }
    }

    /**
     * Queues one delayed refreshItem for each visible index. With three tasks, it posts refreshes
     * for positions 0, 1 and 2, each about 10 ms later.
     */
    private void scheduleRefreshAll() {
        if (FrameTabActivity.downloadManager == null) {
            return;
        }
        for (int i = 0; i < FrameTabActivity.downloadManager.getVisibleCount(); ++i) {
            refreshItemDelayed(i);
        }
    }

    private void refreshIfThumbChanged() {
        if (updateThumbSetting()) {
            scheduleRefreshAll();
        }

    }

    /**
     * Returns -1 when the manager is missing or holds no visible tasks, and otherwise returns
     * whatever indexOfVisibleTask gives. Callers bounds-check the result before using it.
     */
    private int findTaskIndex(String hid) {
        int index = -1;
        if (FrameTabActivity.downloadManager != null && !FrameTabActivity.downloadManager.isVisibleListEmpty()) {
            index = FrameTabActivity.downloadManager.indexOfVisibleTask(hid);
        }

        return index;
    }

    /**
     * Returns to browse mode. It clears every selection flag without removing tasks, so the back
     * key can use it to cancel a selection. Selection and navigation-bar updates run only when
     * visible tasks remain.
     */
    private void exitEditMode() {
        selectMode = -1;
        navBar.rightButton.setText(R.string.label_delete);
        navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), R.color.color_navigation_bar_title, getTheme()));
        navBar.rightButton.setEnabled(true);
        navBar.leftButton.setVisibility(View.INVISIBLE);
        if (FrameTabActivity.downloadManager != null && !FrameTabActivity.downloadManager.isVisibleListEmpty()) {
            FrameTabActivity.downloadManager.setAllSelected(false);
            updateButtonVisibility();
            refreshAdapter();
        }

    }

    /**
     * Listens for four app-defined actions; each one is handled by a case in downloadReceiver.
     */
    private void registerTaskReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.security.videovault.download.attach");
        intentFilter.addAction("com.security.videovault.downloadtask.complete");
        intentFilter.addAction("com.security.videovault.download.progress.update");
        intentFilter.addAction("com.security.videovault.media.download.setbadge");
        registerReceiver(downloadReceiver, intentFilter);
    }

    /**
     * Forwards to handleItemClick; the view and id arguments are not used.
     */
    private void onItemClicked(AdapterView<?> adapterView, View view, int position, long id) {
        handleItemClick(position);
    }

    private void onSelectAllClick(View view) {
        toggleSelectAll();
    }

    private void onEditClick(View view) {
        toggleEditMode();
    }

    /**
     * Falls back to a full notifyDataSetChanged when there is no data or no valid position, for
     * example when findTaskIndex returned -1. Otherwise it rebinds only that row. Exceptions are
     * caught and printed so that a posted refresh cannot crash the activity.
     */
    private void refreshItem(final int position) {
        try {
            if (inGetView) {
                return;
            }

            if (FrameTabActivity.downloadManager == null || FrameTabActivity.downloadManager.isVisibleListEmpty() || position == -1) {
                adapter.notifyDataSetChanged();
                return;
            }

            refreshVisibleItem(position);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles a tap in browse mode. It broadcasts a "request.change" intent that carries the task
     * hid and a target status. It then calls updateTaskProgress straight away with the task's
     * current progress, so the row redraws before the service replies.
     */
    private void resumeTask(final int position) {
        if (FrameTabActivity.downloadManager != null && !FrameTabActivity.downloadManager.isVisibleListEmpty()) {
            if (position >= 0 && position < FrameTabActivity.downloadManager.getVisibleCount()) {
                final Intent intent = new Intent("com.security.videovault.download.request.change");
                intent.setPackage("com.security.videovault");
                DownloadTask task = FrameTabActivity.downloadManager.getVisibleTaskInfo(position);
                int currentStatus = task.getDownloadStatus();
                String taskHid = task.getHid();
                intent.putExtra("DownloadTaskHid", taskHid);
                // A task in status 2, which getView shows with the resume button, is asked to move
                // to status 3. No confirmation is shown.
                if (currentStatus == 2) {
                    intent.putExtra("DownloadStatus", 3);
                    sendBroadcast(intent);
                    // Converts the stored percentage back into an amount for updateTaskProgress:
                    // progress 40 and content size 1000 give 40*1000/100 = 400, which turns back
                    // into 40%.
                    long progress = (long) ((float) (task.getDownloadProgress() * task.getContentSize()) / 100.0F);
                    updateTaskProgress(task.getHid(), progress, task.getContentSize());
                } else if (!FrameTabActivity.downloadManager.isVisibleTaskSelected(position)) {
                    showConfirmDialog(getString(R.string.title_warning), getString(R.string.warning_download_task_resume), getString(R.string.label_ok), getString(R.string.label_cancel), new MessageDialog.ButtonListener() {
                        @Override
                        public void onButton1(int t) {
                            intent.putExtra("DownloadStatus", 2);
                            sendBroadcast(intent);
                            long completed = (long) ((float) (task.getDownloadProgress() * task.getContentSize()) / 100.0F);
                            updateTaskProgress(task.getHid(), completed, task.getContentSize());
                            dismissConfirmDialog();
                        }

                        @Override
                        public void onButton2(int t) {
                            dismissConfirmDialog();
                        }
                    }, -2);
                } else {
                    intent.putExtra("DownloadStatus", 2);
                    sendBroadcast(intent);
                    long completed = (long) ((float) (task.getDownloadProgress() * task.getContentSize()) / 100.0F);
                    updateTaskProgress(task.getHid(), completed, task.getContentSize());
                }

            }
        }
    }

    /**
     * In edit mode a tap flips that task's selection, rebinds only its row, and rescans whether
     * the action button should be enabled. In browse mode the tap goes to resumeTask.
     */
    private void handleItemClick(final int position) {
        if (FrameTabActivity.downloadManager != null && !FrameTabActivity.downloadManager.isVisibleListEmpty()) {
            if (selectMode != -1) {
                FrameTabActivity.downloadManager.toggleTaskSelection(position);
                refreshVisibleItem(position);
                updateActionButton(false);
            } else {
                resumeTask(position);
            }
        }
    }

    /**
     * Passing true enables the button outright. Passing false scans the tasks and enables the
     * button if at least one is selected, or greys and disables it if none are. The scan stops at
     * the first selected task.
     */
    private void updateActionButton(boolean enabled) {
        if (!enabled) {
            for (int i = 0; i < FrameTabActivity.downloadManager.getVisibleCount(); ++i) {
                if (FrameTabActivity.downloadManager.getTaskController(i).isSelected()) {
                    navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), R.color.color_navigation_bar_title, getTheme()));
                    navBar.rightButton.setEnabled(true);
                    enabled = true;
                    break;
                }
            }

            if (!enabled) {
                navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FFc7c7cc, getTheme()));
                navBar.rightButton.setEnabled(false);
            }
        } else {
            navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), R.color.color_navigation_bar_title, getTheme()));
            navBar.rightButton.setEnabled(true);
        }

    }

    /**
     * Creates and attaches the adapter on first use, and only notifies it afterwards. Because
     * getCount reads the manager each time, a notify is enough to pick up added or removed tasks.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new DownloadAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Hides the edit/delete button when there is nothing to edit, then lets the base class redraw
     * the bar.
     */
    private void updateButtonVisibility() {
        if (FrameTabActivity.downloadManager != null && !FrameTabActivity.downloadManager.isVisibleListEmpty()) {
            navBar.rightButton.setVisibility(View.VISIBLE);
        } else {
            navBar.rightButton.setVisibility(View.GONE);
        }

        refreshNavBar();
    }

    /**
     * Writes progress into the in-memory task, saves it through MediaDatabase, and schedules a row
     * redraw. An unknown hid or an out-of-range position changes nothing.
     */
    private void updateTaskProgress(String taskHid, long completedSize, long totalSize) {
        int position = findTaskIndex(taskHid);
        if (FrameTabActivity.downloadManager != null && !FrameTabActivity.downloadManager.isVisibleListEmpty()) {
            if (position >= 0 && position < FrameTabActivity.downloadManager.getVisibleCount()) {
                DownloadTask task = FrameTabActivity.downloadManager.getVisibleTaskInfo(position);
                // For HLS content, and for downloads with an unknown total, the raw completed
                // amount is stored instead of a percentage. getView reads it back in the same way.
                if (BrowserUtils.isHlsMimeType(task.getContentType())) {
                    task.setDownloadProgress(completedSize);
                } else if (totalSize == 0L) {
                    task.setDownloadProgress(completedSize);
                } else {
                    // 250 of 1000 gives 25.0. A result above 100 or below 0, for example 1200 of
                    // 1000, is dropped, and the previous progress is kept.
                    float progress = (float) completedSize / (float) totalSize * 100.0F;
                    if (progress <= 100.0F && progress >= 0.0F) {
                        task.setDownloadProgress(progress);
                    }
                }

                // The total is stored even when the percentage was rejected. A total of 0 makes
                // getView take its unknown-size branch.
                task.setContentSize(totalSize);
                MediaDatabase mediaDatabase = MediaDatabase.getInstance(context);
                mediaDatabase.updateDownloadGroup(task);
                refreshItemDelayed(position);
            }
        }
    }

    // Rebinds the row in place through the adapter instead of notifying the whole list.
    private void refreshVisibleItem(int position) {
        try {
            if (inGetView) {
                return;
            }

            // Converts the adapter position into a child index: if the first visible item is 5 and
            // the position is 7, child 2 is rebound. An off-screen position gives a null child, so
            // getView builds a separate row and the list on screen does not change.
            int top = listView.getFirstVisiblePosition();
            int indexPos = position - top;
            View view = listView.getChildAt(indexPos);
            listView.getAdapter().getView(position, view, listView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // The exception is caught so that teardown continues even if the receiver cannot be
            // unregistered.
            if (downloadReceiver != null) {
                unregisterReceiver(downloadReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While in edit mode, the back key cancels the selection without deleting anything and
        // consumes the event. In browse mode the base activity handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK && selectMode != -1) {
            exitEditMode();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onLoaded(String url, View view, Bitmap loadedBitmap, boolean fromCache) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The thumbnail preference is checked on every resume, because it may have been changed on
        // another screen while this one was paused.
        refreshIfThumbChanged();
        updateButtonVisibility();
    }

    /**
     * Reads the shared manager on every call instead of keeping its own copy. Its count is 0, and
     * its items null, whenever the manager is missing or empty.
     */
    private class DownloadAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        DownloadAdapter() {
            // "layout_inflater" is the string value of Context.LAYOUT_INFLATER_SERVICE.
            inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        }

        public int getCount() {
            return FrameTabActivity.downloadManager != null && !FrameTabActivity.downloadManager.isVisibleListEmpty() ? FrameTabActivity.downloadManager.getVisibleCount() : 0;
        }

        public Object getItem(int position) {
            return FrameTabActivity.downloadManager != null && !FrameTabActivity.downloadManager.isVisibleListEmpty() ? FrameTabActivity.downloadManager.getTaskController(position) : null;
        }

        /**
         * Row ids are positions, so they are not stable across removals.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The flag set here holds off refreshItem and refreshVisibleItem until the bind below
            // finishes.
            inGetView = true;
            if (FrameTabActivity.downloadManager != null && !FrameTabActivity.downloadManager.isVisibleListEmpty()) {
                DownloadTask task = FrameTabActivity.downloadManager.getVisibleTaskInfo(position);
                if (task == null) {
                    return null;
                }

                ViewHolder holder;
                // Recycled rows keep their ViewHolder in the tag. The resume and pause bitmaps are
                // loaded only when a row is inflated, because every row shows the same images.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.layout_downloading_item, parent, false);
                    holder = new ViewHolder();
                    holder.selectIcon = convertView.findViewById(R.id.iv_select);
                    holder.thumb = convertView.findViewById(R.id.iv_thumb);
                    holder.titleText = convertView.findViewById(R.id.tv_title);
                    holder.progressBar = convertView.findViewById(R.id.progress_download_percent);
                    holder.sizeText = convertView.findViewById(R.id.tv_size);
                    holder.percentText = convertView.findViewById(R.id.tv_percent);
                    holder.resumeButton = convertView.findViewById(R.id.iv_download_resume);
                    holder.resumeButton.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_download_start));
                    holder.pauseButton = convertView.findViewById(R.id.iv_download_pause);
                    holder.pauseButton.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_download_pause));
                    holder.dividerBottom = convertView.findViewById(R.id.v_divider_bottom);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                if (holder == null) {
                    inGetView = false;
                    return convertView;
                }

                // In edit mode the bottom divider is indented by 20 px to leave room for the check
                // icon. The checked or unchecked bitmap is set in both modes, so a recycled row
                // never shows a stale state.
                if (selectMode != -1) {
                    holder.dividerBottom.setPadding(20, 0, 0, 0);
                    holder.selectIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.dividerBottom.setPadding(0, 0, 0, 0);
                    holder.selectIcon.setVisibility(View.GONE);
                }

                if (FrameTabActivity.downloadManager.isVisibleTaskSelected(position)) {
                    holder.selectIcon.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_item_checked_red));
                } else {
                    holder.selectIcon.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_item_nochecked));
                }

                holder.titleText.setText(task.getTitle());
                float size = task.getContentSize();
                float percent;
                // HLS tasks get their size text and percentage from the manager, which is given
                // the stored size and the position.
                if (BrowserUtils.isHlsMimeType(task.getContentType())) {
                    if (size > 0.0F) {
                        String progressText = FrameTabActivity.downloadManager.getProgressText(size, position);
                        if (!TextUtils.isEmpty(progressText)) {
                            holder.sizeText.setText(progressText);
                        }

                        percent = FrameTabActivity.downloadManager.getProgressPercent(size, position);
                        // For HLS rows, the bar and percent text show this task's own progress,
                        // or zero when none is known yet.
                        if (percent > 0.0F) {
                            holder.progressBar.setProgress((int) percent);
                            holder.percentText.setText(String.format("%.1f", percent) + "%");
                        } else {
                            holder.progressBar.setProgress(0);
                            holder.percentText.setText("0.0%");
                        }
                    } else {
                        holder.sizeText.setText("-- / --");
                        holder.progressBar.setProgress(0);
                        holder.percentText.setText("0.0%");
                    }
                } else if (size > 0.0F) {
                    // The stored percentage times the total gives the amount downloaded: 25% of
                    // 2000 gives 500, shown as the formatted 500 over the formatted 2000.
                    size = task.getDownloadProgress() / 100.0F * size;
                    String sizeFormatted = AppUtils.formatFileSize(size);
                    percent = task.getContentSize();
                    String totalSizeFormatted = AppUtils.formatFileSize(percent);
                    holder.sizeText.setText(String.format("%1$s/%2$s", sizeFormatted, totalSizeFormatted));
                    holder.progressBar.setProgress((int) task.getDownloadProgress());
                    holder.percentText.setText(String.format("%.1f", task.getDownloadProgress()) + "%");
                } else if (task.getDownloadProgress() > 0.0F) {
                    String sizeFormatted = AppUtils.formatFileSize(task.getDownloadProgress());
                    holder.sizeText.setText(sizeFormatted);
                    holder.progressBar.setProgress(0);
                    holder.percentText.setText("--");
                } else {
                    holder.sizeText.setText("-- / --");
                    holder.progressBar.setProgress(0);
                    holder.percentText.setText("0.0%");
                }

                int status = task.getDownloadStatus();
                // Status 2 shows the resume button and every other status shows pause, which
                // matches resumeTask sending 3 for status 2 and 2 for the rest.
                if (status == 2) {
                    holder.pauseButton.setVisibility(View.INVISIBLE);
                    holder.resumeButton.setVisibility(View.VISIBLE);
                } else {
                    holder.pauseButton.setVisibility(View.VISIBLE);
                    holder.resumeButton.setVisibility(View.INVISIBLE);
                }

                // For statuses 0, 1, 2, 6 and 9, a status label replaces the size text set above,
                // and status 6 also clears the bar and the percentage. Any other status keeps the
                // progress text. Case 9 comes last, so it needs no break.
                switch (status) {
                    case 0:
                        holder.sizeText.setText(getString(R.string.label_ready));
                        break;
                    case 1:
                        holder.sizeText.setText(getString(R.string.label_starting));
                        break;
                    case 2:
                        holder.sizeText.setText(getString(R.string.label_pause));
                        break;
                    default:
                        break;
                    case 6:
                        holder.sizeText.setText(getString(R.string.label_download_failed));
                        holder.progressBar.setProgress(0);
                        holder.percentText.setText("");
                        break;
                    case 9:
                        holder.sizeText.setText(getString(R.string.menu_string_converting));
                }

                // Picks a drawable URI by substring match on the MIME type, in order. The specific
                // document checks come before the general "text" and "image" checks, and an empty
                // or unmatched type falls back to the same URI. Several document families share
                // one URI.
                if (thumbEnabled) {
                    holder.thumb.setVisibility(View.VISIBLE);
                    String mime = task.getContentType();
                    if (TextUtils.isEmpty(mime)) {
                        thumbnailLoader.display("drawable://2131231110", holder.thumb, false);
                    } else if (mime.contains("pdf")) {
                        thumbnailLoader.display("drawable://2131231054", holder.thumb, false);
                    } else if (mime.contains("audio")) {
                        thumbnailLoader.display("drawable://2131231101", holder.thumb, false);
                    } else if (mime.contains("msword")) {
                        thumbnailLoader.display("drawable://2131231052", holder.thumb, false);
                    } else if (mime.contains("wordprocessingml.document")) {
                        thumbnailLoader.display("drawable://2131231052", holder.thumb, false);
                    } else if (mime.contains("application/rtf")) {
                        thumbnailLoader.display("drawable://2131231052", holder.thumb, false);
                    } else if (mime.contains("excel")) {
                        thumbnailLoader.display("drawable://2131231058", holder.thumb, false);
                    } else if (mime.contains("spreadsheetml.sheet")) {
                        thumbnailLoader.display("drawable://2131231058", holder.thumb, false);
                    } else if (mime.contains("ms-powerpoint")) {
                        thumbnailLoader.display("drawable://2131231055", holder.thumb, false);
                    } else if (mime.contains("presentationml.presentation")) {
                        thumbnailLoader.display("drawable://2131231055", holder.thumb, false);
                    } else if (mime.contains("text")) {
                        thumbnailLoader.display("drawable://2131231056", holder.thumb, false);
                    } else if (mime.contains("image")) {
                        thumbnailLoader.display("drawable://2131231057", holder.thumb, false);
                    } else {
                        thumbnailLoader.display("drawable://2131231110", holder.thumb, false);
                    }
                } else {
                    holder.thumb.setVisibility(View.GONE);
                }

                inGetView = false;
                return convertView;
            } else {
                return null;
            }
        }
    }

    /**
     * Holds a row's views after one findViewById pass, so recycled rows can be rebound without
     * looking the views up again.
     */
    private static class ViewHolder {
        RecycleExceptionImageView selectIcon;
        ImageView thumb;
        StackOverflowExceptionTextView titleText;
        SaundProgressBar progressBar;
        StackOverflowExceptionTextView sizeText;
        StackOverflowExceptionTextView percentText;
        RecycleExceptionImageView resumeButton;
        RecycleExceptionImageView pauseButton;
        View dividerBottom;
    }
}
