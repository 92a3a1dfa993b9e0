package com.security.videovault.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.security.videovault.R;
import com.security.videovault.application.VideoVaultApplication;
import com.security.videovault.receiver.NetworkChangeReceiver;

import java.io.File;
import java.util.ArrayList;

import app.callback.TransferCallback;
import app.data.MediaDatabase;
import app.media2.AppUtils;
import app.media2.FileStorage;
import app.media2.PrefsHelper;
import app.media2.ThumbnailLoader;
import browser.BrowserUtils;
import model.DownloadTask;
import model.MediaItem;

/**
 * The download queue: a bound service that owns one engine (DownloadManager, or HlsDownloader for
 * HLS) per task, starts at most "ConcurrentDownload" of them at once and keeps the
 * downloadinggroup rows in step. Task status: 0 waiting, 3 downloading, 2 paused, 6 failed,
 * 9 converting. The visible tasks are those of the open vault.
 */
public class ClaDownloadTaskManager extends Service implements TransferCallback {

    private final IBinder binder = new LocalBinder();
    private final ArrayList<TaskController> tasks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();
    private boolean stopped = false;
    private int maxRunning = 5;

    private final BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.security.videovault.download.request.change".equals(action)) {
                changeTaskStatus(intent.getStringExtra("DownloadTaskHid"), intent.getIntExtra("DownloadStatus", 0));
            } else if ("com.security.videovault.downloadtask.all.pause".equals(action)) {
                pauseAll();
            } else if ("com.security.videovault.change.simul.downloads".equals(action)) {
                readMaxRunning();
                startWaitingTasks();
            }
        }
    };

    public class LocalBinder extends Binder {
        public ClaDownloadTaskManager getService() {
            return ClaDownloadTaskManager.this;
        }
    }

    /**
     * One queued task: its engine and whether it is selected in the queue's edit mode.
     */
    public static class TaskController {
        final DownloadManager engine;
        private boolean selected = false;

        TaskController(DownloadManager engine) {
            this.engine = engine;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.security.videovault.download.request.change");
        filter.addAction("com.security.videovault.downloadtask.all.pause");
        filter.addAction("com.security.videovault.change.simul.downloads");
        ContextCompat.registerReceiver(this, requestReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        unregisterReceiver(requestReceiver);
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Empties the queue before the saved rows are loaded again with addTasks.
     */
    public void initialize() {
        synchronized (tasks) {
            tasks.clear();
        }
        readMaxRunning();
        FileStorage.getInstance(this).createTempDirs();
    }

    /**
     * The saved rows: paused and failed tasks stay as they are, the others wait for a free slot.
     */
    public void addTasks(ArrayList<DownloadTask> list) {
        for (DownloadTask task : list) {
            if (task.getDownloadStatus() != 2 && task.getDownloadStatus() != 6) {
                task.setDownloadStatus(0);
            }
            synchronized (tasks) {
                tasks.add(new TaskController(createEngine(task)));
            }
        }
        handler.post(this::startWaitingTasks);
    }

    /**
     * A new task whose rows are already saved; it starts when a slot is free.
     */
    public void addTask(DownloadTask task) {
        task.setDownloadStatus(0);
        synchronized (tasks) {
            tasks.add(new TaskController(createEngine(task)));
        }
        startWaitingTasks();
    }

    public int getTaskCount() {
        synchronized (tasks) {
            return tasks.size();
        }
    }

    public DownloadTask getTask(int index) {
        synchronized (tasks) {
            return tasks.get(index).engine.getTask();
        }
    }

    public boolean isTaskListEmpty() {
        return getTaskCount() == 0;
    }

    public boolean isVisibleListEmpty() {
        return getVisibleCount() == 0;
    }

    public int getVisibleCount() {
        return getVisibleTasks().size();
    }

    public TaskController getTaskController(int position) {
        return getVisibleTasks().get(position);
    }

    public DownloadTask getVisibleTaskInfo(int position) {
        ArrayList<TaskController> visible = getVisibleTasks();
        if (position < 0 || position >= visible.size()) {
            return null;
        }
        return visible.get(position).engine.getTask();
    }

    public int indexOfVisibleTask(String hid) {
        ArrayList<TaskController> visible = getVisibleTasks();
        for (int i = 0; i < visible.size(); i++) {
            if (visible.get(i).engine.getTask().getHid().equals(hid)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isVisibleTaskSelected(int position) {
        return getTaskController(position).isSelected();
    }

    public void toggleTaskSelection(int position) {
        TaskController controller = getTaskController(position);
        controller.setSelected(!controller.isSelected());
    }

    public void setAllSelected(boolean selected) {
        for (TaskController controller : getVisibleTasks()) {
            controller.setSelected(selected);
        }
    }

    /**
     * Stops the selected tasks and removes them with their rows and temp files.
     */
    public void removeSelectedTasks() {
        for (TaskController controller : getVisibleTasks()) {
            if (!controller.isSelected()) {
                continue;
            }
            DownloadTask task = controller.engine.getTask();
            controller.engine.cancelAll();
            synchronized (tasks) {
                tasks.remove(controller);
            }
            MediaDatabase.getInstance(this).deleteDownloadGroup(task.getHid());
            FileStorage.getInstance(this).deleteDirectory(new File(FileStorage.getInstance(this).getTempPath(task.getHid(), !TextUtils.isEmpty(task.getVault()))));
        }
        startWaitingTasks();
    }

    /**
     * For an HLS row the progress holds the finished segments and size their total.
     */
    public String getProgressText(float size, int position) {
        DownloadTask task = getVisibleTaskInfo(position);
        return String.format("%d/%d", (int) task.getDownloadProgress(), (int) size);
    }

    public float getProgressPercent(float size, int position) {
        DownloadTask task = getVisibleTaskInfo(position);
        return task.getDownloadProgress() / size * 100.0F;
    }

    // TransferCallback: an engine ended its task, 2 with the finished file's temp name, 3 failed.
    @Override
    public void onDownloadProgress(String hid, int status, String fileName) {
        handler.post(() -> onTaskFinished(hid, status, fileName));
    }

    // TransferCallback: an engine changed its task's state; the queue screen redraws.
    @Override
    public void onDownloadComplete() {
        sendBroadcast(new Intent("com.security.videovault.download.attach").setPackage("com.security.videovault"));
    }

    private DownloadManager createEngine(DownloadTask task) {
        DownloadManager engine;
        if (BrowserUtils.isHlsMimeType(task.getContentType()) || BrowserUtils.isM3u8Url(task.getContentUrls().get(0))) {
            engine = new HlsDownloader(this, task);
        } else {
            engine = new DownloadManager(this, task);
        }
        engine.setListener(this);
        return engine;
    }

    private ArrayList<TaskController> getVisibleTasks() {
        String vault = VideoVaultApplication.getInstance().getUrlFilter();
        ArrayList<TaskController> visible = new ArrayList<>();
        synchronized (tasks) {
            for (TaskController controller : tasks) {
                if (TextUtils.equals(vault == null ? "" : vault, controller.engine.getTask().getVault() == null ? "" : controller.engine.getTask().getVault())) {
                    visible.add(controller);
                }
            }
        }
        return visible;
    }

    private TaskController findTask(String hid) {
        synchronized (tasks) {
            for (TaskController controller : tasks) {
                if (controller.engine.getTask().getHid().equals(hid)) {
                    return controller;
                }
            }
        }
        return null;
    }

    private void readMaxRunning() {
        maxRunning = Integer.parseInt(PrefsHelper.getString2(this, "MagicalGate", "ConcurrentDownload", "5"));
    }

    private int getRunningCount() {
        int count = 0;
        synchronized (tasks) {
            for (TaskController controller : tasks) {
                int status = controller.engine.getTask().getDownloadStatus();
                if (status != 0 && status != 2 && status != 6) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Starts waiting tasks in queue order while fewer than the limit run (0 means no limit).
     */
    private void startWaitingTasks() {
        ArrayList<TaskController> waiting = new ArrayList<>();
        synchronized (tasks) {
            for (TaskController controller : tasks) {
                if (controller.engine.getTask().getDownloadStatus() == 0) {
                    waiting.add(controller);
                }
            }
        }
        for (TaskController controller : waiting) {
            if (maxRunning > 0 && getRunningCount() >= maxRunning) {
                return;
            }
            controller.engine.restart(false);
        }
    }

    /**
     * DownloadingActivity's request: 2 pauses the task, 3 resumes it (it waits when no slot is free).
     */
    private void changeTaskStatus(String hid, int status) {
        TaskController controller = findTask(hid);
        if (controller == null) {
            return;
        }
        if (status == 2) {
            controller.engine.pauseAll();
        } else if (status == 3) {
            controller.engine.getTask().setDownloadStatus(0);
            MediaDatabase.getInstance(this).updateDownloadGroup(controller.engine.getTask());
        }
        startWaitingTasks();
    }

    private void pauseAll() {
        synchronized (tasks) {
            for (TaskController controller : new ArrayList<>(tasks)) {
                if (controller.engine.getTask().getDownloadStatus() != 2) {
                    controller.engine.pauseAll();
                }
            }
        }
        onDownloadComplete();
    }

    /**
     * A finished file moves from the task's temp folder into the download folder under the
     * task's title, is imported as content and the task leaves the queue; a failed task stays
     * as failed.
     */
    private void onTaskFinished(String hid, int status, String fileName) {
        TaskController controller = findTask(hid);
        if (controller == null) {
            return;
        }
        DownloadTask task = controller.engine.getTask();
        MediaDatabase database = MediaDatabase.getInstance(this);
        if (status != 2) {
            task.setDownloadStatus(6);
            database.updateDownloadGroup(task);
            onDownloadComplete();
            startWaitingTasks();
            return;
        }

        boolean inVault = !TextUtils.isEmpty(task.getVault());
        FileStorage storage = FileStorage.getInstance(this);
        String dir = storage.getDownloadDirectory(inVault);
        File destination = new File(dir, task.getTitle() + getExtension(task, fileName));
        try {
            storage.moveFile(new File(storage.getTempFilePath(hid, fileName, inVault)), destination);
        } catch (Exception e) {
            e.printStackTrace();
            task.setDownloadStatus(6);
            database.updateDownloadGroup(task);
            onDownloadComplete();
            startWaitingTasks();
            return;
        }
        storage.deleteDirectory(new File(storage.getTempPath(hid, inVault)));

        synchronized (tasks) {
            tasks.remove(controller);
        }
        database.deleteDownloadGroup(hid);

        AppUtils.showDownloadFinishToast(this, task.getTitle(), destination.getAbsolutePath(), task.getContentType(), new ThumbnailLoader(this, R.drawable.ic_file_unknown, null));
        MediaItem folder = new MediaItem();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(dir);
        folder.setSubFilePaths(paths);
        // the import names the file as sanitizeFileName does
        new ImportTask(new File(dir, storage.sanitizeFileName(destination.getName())), task.getWebUrl()).execute(folder);

        sendBroadcast(new Intent("com.security.videovault.downloadtask.complete").setPackage("com.security.videovault"));
        sendBroadcast(new Intent("com.security.videovault.media.download.setbadge").setPackage("com.security.videovault"));
        startWaitingTasks();
    }

    /**
     * The extension of the finished file, or when it has none (".bin" is the engine's name for an
     * unknown type) the subtype of the task's content type, e.g. "video/mp4" gives ".mp4".
     */
    private String getExtension(DownloadTask task, String fileName) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        if (fileName.lastIndexOf('.') < 0 || ext.equals("bin")) {
            String type = task.getContentType() == null ? "" : task.getContentType();
            ext = type.substring(type.indexOf('/') + 1).split(";")[0].trim();
        }
        if (TextUtils.isEmpty(ext) || task.getTitle().endsWith("." + ext)) {
            return "";
        }
        return "." + ext;
    }

    /**
     * Imports the new files of the download folder as content rows with thumbnails; the
     * downloaded file's row keeps the URL of the page it came from. The scans run one at a time
     * (execute's serial executor), so downloads ending together import a file once.
     */
    private class ImportTask extends AsyncTask<MediaItem, Void, Void> {
        private final File file;
        private final String webUrl;

        ImportTask(File file, String webUrl) {
            this.file = file;
            this.webUrl = webUrl;
        }

        @Override
        protected Void doInBackground(MediaItem... items) {
            AppUtils.importNewFiles(ClaDownloadTaskManager.this, this, items[0], "download");
            MediaDatabase.getInstance(ClaDownloadTaskManager.this).updateContentWebUrl(file.getAbsolutePath(), webUrl);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            sendBroadcast(new Intent("com.security.videovault.refresh.content.list").setPackage("com.security.videovault"));
        }
    }
}
