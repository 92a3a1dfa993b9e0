/*
 * Downloads every item of one DownloadTask over HTTP, splits large items into byte-range segments
 * run by MediaDownloader objects, and joins the pieces when they are all done. restart leads to
 * startDownload, which sends an unranged probe through requestSegment; onPreProcessResponse reads
 * the length, type and range support from the response headers and calls scheduleSegments, which
 * builds one downloader per segment and calls updateCurrentSegment. onSegmentStatus and
 * updateCurrentSegment track the segments, start the next pending one, and call finishTask once
 * every segment file has its expected length. finishTask runs MergeTask for each item to
 * concatenate the segment files; with several items, the video and audio outputs are then combined
 * by an external command. The state is shared through maps keyed by item hid, and only
 * onSegmentStatus and updateCurrentSegment are synchronized on the manager.
 */
package com.security.videovault.download;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.security.videovault.application.VideoVaultApplication;
import com.security.videovault.urlextractor.extractors.ClaVideoExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import model.DownloadItem;
import model.DownloadTask;
import model.DownloadTask2;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;

import app.callback.TransferCallback;

import app.media2.AppUtils;
import app.media2.FileNameUtils;
import app.media2.FileStorage;
import app.media2.NetworkHelper;
import app.media2.PrefsHelper;

import app.data.MediaDatabase;

import browser.BrowserUtils;

import garvelia.ExtractorManager;

import model.VideoItem;

public class DownloadManager {
    /**
     * Receives per-item status, progress and onDownloadComplete calls. It must be set through
     * setListener before restart, pauseAll, cancelAll or any response arrives, because every call
     * site uses it directly.
     */
    TransferCallback listener;

    /**
     * Holds only the most recent delayed retry posted on handler, so each removeCallbacks call
     * here cancels that retry alone.
     */
    protected Runnable retryRunnable;
    /**
     * One client serves every request of this manager, so a user agent set for one URL stays in
     * force for later requests.
     */
    public AsyncHttpClient httpClient;
    /**
     * Both handlers post to the main thread: mainHandler delays item starts and network waits,
     * handler delays failed-request retries.
     */
    public Handler mainHandler;
    public Context context;
    /**
     * Number of segments for an item above 10 MiB, and also the length of every progress array.
     */
    protected int segmentCount;
    DownloadTask task;
    protected Handler handler;
    /**
     * 下载区块管理，key为item的key
     */
    private final Map<String, List<MediaDownloader>> taskSegments;
    /**
     * Per item key, the bytes done for each segment index; sendProgress sums all of these arrays.
     */
    private final Map<String, long[]> progressByKey;
    /**
     * Set by any probe response that advertises byte ranges and shared by all items; only the
     * constructor sets it to false.
     */
    private boolean rangeSupported;
    /**
     * Blocks a second startExtraction until onExtracted clears it.
     */
    private boolean extractionStarted;
    /**
     * Per item, the segments started by updateCurrentSegment minus those reported with status 2, 3
     * or 4.
     */
    private final Map<String, Integer> runningCounts;
    /**
     * Per item, the index of the segment started last; scheduleSegments sets it to -1 so that any
     * index counts as new.
     */
    private final Map<String, Integer> currentIndex;
    /**
     * Per item, the segment count from scheduleSegments; startNext sets it to 0 so that finishTask
     * cannot fire before scheduling.
     */
    private final Map<String, Integer> expectedCounts;
    /**
     * Content-Length from the probe response, or 0 when the header is absent; restart(false)
     * reuses it to rebuild segments.
     */
    private final Map<String, Long> contentLengths;
    /**
     * Content-Type from the probe, replaced by "video" when it matches a configured type;
     * MergeTask sorts items into video and audio by this value.
     */
    private final Map<String, String> contentTypes;
    /**
     * Output name per item: startDownload sets "<key>.bin", and updateFileName may replace it with
     * "<key>.<subtype>".
     */
    private final Map<String, String> fileNames;
    private int statusCode;

    /**
     * 下一个要开始下载的item的index
     */
    int nextIndex;


    /**
     * Sum of the total lengths passed to scheduleSegments since the last restart, broadcast as
     * TaskSize.
     */
    long totalDownloaded;
    /**
     * Sum of the content sizes of all items, recomputed on each scheduling and copied to the task.
     */
    long sumBytes;
    /**
     * Time of the last progress broadcast, used to limit broadcasts to one per second.
     */
    long lastProgressTime;
    /**
     * Cleared when any probe lacks a positive length; only the constructor sets it to true.
     */
    boolean sizeKnown;
    /**
     * Only stored and read through setPaused and isPaused; no download step checks it.
     */
    boolean paused;

    /**
     * Package-private; the manager stays idle until restart is called.
     */
    DownloadManager(Context context, DownloadTask task) {
        this.httpClient = new AsyncHttpClient(true, 80, 443);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.handler = new Handler(Looper.getMainLooper());
        this.segmentCount = 8;
        // These two maps are wrapped for synchronized access, while the other per-key maps are
        // plain WeakHashMaps.
        this.taskSegments = Collections.synchronizedMap((Map)new WeakHashMap<String, List<MediaDownloader>>());
        this.progressByKey = Collections.synchronizedMap((Map)new WeakHashMap<String, long[]>());
        this.rangeSupported = false;
        this.extractionStarted = false;
        this.runningCounts = new WeakHashMap<String, Integer>();
        this.currentIndex = new WeakHashMap<String, Integer>();
        this.expectedCounts = new WeakHashMap<String, Integer>();
        this.contentLengths = new WeakHashMap<String, Long>();
        this.contentTypes = new WeakHashMap<String, String>();
        this.fileNames = new WeakHashMap<String, String>();
        this.statusCode = 0;
        this.nextIndex = 0;
        this.totalDownloaded = 0L;
        this.sumBytes = 0L;
        this.lastProgressTime = 0L;
        this.sizeKnown = true;
        this.paused = false;
        this.context = context;
        this.task = task;
        // Android 11 and later split a large item into 12 segments, Android 9 and 10 into 10,
        // older versions into 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.segmentCount = 12;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.segmentCount = 10;
        }
    }

    // 参数都是总长度，不是已下载的长度
    private void scheduleSegments(String key, long totalLength) {
        // A fresh DownloadItem stands in when no item has this key, and the hid check below then
        // stops scheduling.
        DownloadItem item = new DownloadItem();

        for (DownloadItem it : this.task.getItems()) {
            if (it.getHid().equals(key)) {
                item = it;
                break;
            }
        }

        if (TextUtils.isEmpty(item.getHid())) {
            return;
        }

        // TIPS:这里纠正资料的contentLength
        item.setContentSize(totalLength);

        // Example: items of 30 MB and 5 MB scheduled once each bring this to 35 MB.
        this.totalDownloaded += totalLength;
        this.sumBytes = 0L;
        // Items that have not been probed yet contribute whatever size they already held.
        for (DownloadItem taskItem : this.task.getItems()) {
            this.sumBytes += taskItem.getContentSize();
        }

        this.task.setContentSize(this.sumBytes);

        // Normally this is the list created by startDownload; the new downloaders are added in
        // ascending index order, which MergeTask relies on.
        List<MediaDownloader> segments = this.taskSegments.get(item.getHid());
        if (segments == null) {
            segments = Collections.synchronizedList(new LinkedList());
            this.taskSegments.put(item.getHid(), segments);
        }

        // 支持Range且大于10MB时才分段
        int maxSegments;
        // 10485760 bytes is 10 MiB. Smaller items, and all items from servers without range
        // support, get one segment covering the whole file.
        if (this.rangeSupported && item.getContentSize() > 10485760L) {
            maxSegments = this.segmentCount;
        }
        else {
            maxSegments = 1;
        }

        // contentLength和segCount
        long length = (int)(item.getContentSize() / (long)maxSegments);

        for (long index = 0L; index < maxSegments; ++index) {
            // rangeStart = length * index
            // rangeEnd = length * index + length - 1
            long start = length * index;
            long lastIndex = length * (1L + index) - 1L;
            // Continuing the example, segment 7 runs from 9175047 to 10485769, which is 1310723
            // bytes. For one segment of size 0 the end is -1 and the span is 0.
            if (index == maxSegments - 1) {
                lastIndex = item.getContentSize() - 1L;
            }

            final DownloadTask2 segment = new DownloadTask2();
            segment.setTaskId(this.task.getHid());
            segment.setId(key);
            segment.setIndex((int)index);
            segment.setStatus(item.getStatus());
            segment.setRangeStart(start);
            segment.setRangeEnd(lastIndex);
            segment.setDownloaded(0L);
            segment.setMaxLength(lastIndex - start + 1L);
            segment.setUrl(item.getFileUrl()); // 设置url
            segment.setParentKey(this.task.getVault());
            // The mode records whether this item was split into several segments.
            if (maxSegments == 1) {
                segment.setMode(0);
            }
            else {
                segment.setMode(1);
            }

            MediaDownloader downloader = new MediaDownloader();
            downloader.setTask(segment);
            downloader.setContext(this.context);
            downloader.setListener(this);
            segments.add(downloader);
            // Example: index 7 gives "<taskHid>.<key>.007"; three digits keep the names of up to
            // 1000 segments the same length.
            segment.setFileName(String.format("%s.%s.%03d", this.task.getHid(), key, segment.getIndex()));
            // A non-empty vault value selects a different temporary location; MergeTask and
            // updateCurrentSegment build the same path in the same way.
            final String tempFilePath = FileStorage.getInstance(this.context).getTempFilePath(this.task.getHid(), segment.getFileName(), !TextUtils.isEmpty(this.task.getVault()));
            final File file = new File(tempFilePath);
            // A leftover file lets the segment resume. A file longer than the span is deleted, and
            // a shorter one counts as progress. Example: 500000 bytes of a 1310721-byte span
            // records 500000. The progress array for the key must already exist.
            if (file.isFile() && file.exists()) {
                // file已经存在，检查文件的长度
                final long fileLength = file.length();
                if (fileLength > segment.getRangeEnd() - segment.getRangeStart() + 1L) {
                    // 文件长度大于estimateLength，删除
                    file.delete();
                } else if (file.canWrite()) {
                    // 文件长度不大于estimateLength
                    this.progressByKey.get(key)[segment.getIndex()] = fileLength;
                }
            }
        }

        // This broadcast is skipped if another one went out less than a second ago.
        this.sendProgress(key);
        // The counters are reset before updateCurrentSegment picks the first pending segment.
        this.runningCounts.put(key, 0);
        this.expectedCounts.put(key, maxSegments);
        this.currentIndex.put(key, -1);
        this.updateCurrentSegment(key);
    }

    /**
     * Takes a Content-Type value and keeps only the part after its single slash, without
     * parameters or spaces. Example: "video/mp4; codecs=avc1" becomes "mp4", so the name becomes
     * "<key>.mp4". A value with no slash or with two slashes, or a subtype failing the pattern,
     * leaves the current name.
     */
    private void updateFileName(final String key, String substring) {
        final String[] split = substring.split("/");
        if (split.length == 2) {
            substring = split[1];
            final int paramIndex = substring.indexOf(';');
            if (paramIndex >= 0) {
                substring = substring.substring(0, paramIndex);
            }
            substring = substring.trim();
        }
        else {
            substring = "";
        }
        if (!"".equals(substring) && substring.matches("[A-Za-z0-9][A-Za-z0-9.+-]*")) {
            final String value = String.format("%s.%s", key, substring);
            this.fileNames.put(key, value);
        }
    }

    // 更新item状态，全部item完成后开始合并文件
    public void finishTask(int status, String key) {
        boolean allCompleted = true;
        // allCompleted stays true only if every item, including the one just updated, has status 2.
        for (final DownloadItem item : this.task.getItems()) {
            if (item.getHid().equals(key)) {
                item.setStatus(status);
            }
            if (item.getStatus() != 2) {
                allCompleted = false;
            }
        }
        // Every status other than 2 is reported at once under this item's file name; status 3 also
        // cancels and removes the segments of every item.
        if (status != 2) {
            this.listener.onDownloadProgress(this.task.getHid(), status, this.fileNames.get(key));

            if (status == 3) { // 因为403/404停止了
                this.cancelAll();
            }
        }

        // Nothing is merged until every item of the task has status 2.
        if (!allCompleted) {
            return;
        }

        // With several items, each item gets its own MergeTask, and onPostExecute combines the
        // results after the last item's segment list has been removed.
        if (this.task.getItems().size() > 1) {
            for (final DownloadItem item : this.task.getItems()) {
                AppUtils.executeAsync(new MergeTask(), new String[]{ item.getHid() });
            }
            return;
        }

        AppUtils.executeAsync(new MergeTask(), new String[]{ key });
    }

    /**
     * Statuses 2, 3 and 4 end a running segment, so the running count drops before the segment
     * lookup, even when the item's list is already gone.
     */
    public synchronized void onSegmentStatus(int status, long value, String key, int index) {
        if (status == 4 || status == 2 || status == 3) {
            this.runningCounts.put(key, this.runningCounts.get(key) - 1);
        }

        List segments = this.taskSegments.get(key);
        if (segments == null) {
            return;
        }

        try {
            // Only the first downloader with the given index is handled, because the method
            // returns after the switch.
            for (MediaDownloader mediaDownloader : (List<MediaDownloader>)segments) {
                if (mediaDownloader.getTask().getIndex() != index) {
                    continue;
                }
                switch (status) {
                    case 1 : {
                        mediaDownloader.getTask().setStatus(status);
                        break;
                    }
                    case 2 : {
                        mediaDownloader.getTask().setStatus(status);
                        break;
                    }
                    case 3 : {
                        mediaDownloader.getTask().setStatus(status);
                        break;
                    }
                    case 6 : {
                        mediaDownloader.getTask().setStatus(status);
                        break;
                    }
                    case 4 : {
                        mediaDownloader.getTask().setStatus(status);
                        break;
                    }
                    // For status 5, value is the segment's byte count; the segment's status does
                    // not change.
                    case 5 : {
                        this.progressByKey.get(key)[index] = value;
                        this.sendProgress(key);
                        break;
                    }
                    // For status 8, value becomes the segment's new inclusive range end, which
                    // MergeTask and updateCurrentSegment then use as the expected length.
                    case 8 : {
                        mediaDownloader.getTask().setRangeEnd(value);
                        break;
                    }
                }
                // 只处理第一个匹配的区块
                return;
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Concatenates one item's segment files into its output file on a background thread.
     * onPostExecute then reports the result, or for multi-item tasks starts the video and audio
     * combination. Any exception in segment handling is silently dropped above, while a failed
     * merge cancels the whole task.
     */
    private class MergeTask extends AsyncTask<String, String, Boolean>
    {
        /**
         * Item hid taken from keys[0] and read again in onPostExecute.
         */
        private String key;

        private MergeTask() {
            this.key = "";
        }

        /**
         * Runs when the combining command ends. The output was written to dirPath plus the start
         * time plus ".mp4". Example: videoPath "T/k.mp4" gives dirPath "T" and output
         * "T1700000000000.mp4". That output is renamed to the video input's path.
         */
        private void onMergeFinished(String videoPath, String dirPath, long time, String fileName, long code, int rc) {
            final File file = new File(videoPath);
            // The merged output takes the video input's name only if the command succeeded and
            // that input could be deleted. rc 0 is reported as status 2, anything else as 3.
            if (rc == 0 && file.delete()) {
                new File(dirPath + time + ".mp4").renameTo(file);
            }
            DownloadManager.this.listener.onDownloadProgress(DownloadManager.this.task.getHid(), rc == 0 ? 2 : 3, fileName);
        }

        //参数的类型,即输入参数
        @Override
        protected Boolean doInBackground(final String... keys) {
            // Only the first key is used; finishTask passes exactly one.
            this.key = keys[0];
            // A missing list returns false, which makes onPostExecute report status 3 and cancel
            // everything.
            final List list = DownloadManager.this.taskSegments.get(this.key);
            if (list == null) {
                return Boolean.FALSE;
            }

            // All parts are checked before any writing, so a short or missing part leaves the
            // existing files untouched.
            for (int i = 0; i < list.size(); ++i) {
                final MediaDownloader mediaDownloader = (MediaDownloader)list.get(i);

                final String tempFilePath = FileStorage.getInstance(DownloadManager.this.context).getTempFilePath(DownloadManager.this.task.getHid(), mediaDownloader.getTask().getFileName(), !TextUtils.isEmpty(DownloadManager.this.task.getVault()));

                final File file = new File(tempFilePath);
                if (!file.isFile() || !file.exists()) {
                    return Boolean.FALSE;
                }

                long length = file.length();
                // A span of 0, as for a single unknown-length segment with end -1, skips the
                // length check. Otherwise the sizes must match exactly; example: 0..1310720 needs
                // 1310721 bytes.
                if (mediaDownloader.getTask().getRangeEnd() - mediaDownloader.getTask().getRangeStart() + 1L != 0L && length != mediaDownloader.getTask().getRangeEnd() - mediaDownloader.getTask().getRangeStart() + 1L) {
                    return Boolean.FALSE;
                }
            }

            // The output takes the item's current file name in the same temporary folder, and any
            // earlier output is deleted first.
            final String mergedPath = FileStorage.getInstance(DownloadManager.this.context).getTempFilePath(DownloadManager.this.task.getHid(), DownloadManager.this.fileNames.get(this.key), !TextUtils.isEmpty(DownloadManager.this.task.getVault()));
            final File mergedFile = new File(mergedPath);
            if (mergedFile.isFile() && mergedFile.exists()) {
                mergedFile.delete();
            }

            FileOutputStream fout = null;
            try {
                // Parts are written in list order, which is ascending segment index.
                fout = new FileOutputStream(mergedFile, false);
                for (int n = 0; n < list.size(); ++n) {
                    final MediaDownloader part = (MediaDownloader)list.get(n);

                    final String partPath = FileStorage.getInstance(DownloadManager.this.context).getTempFilePath(DownloadManager.this.task.getHid(), part.getTask().getFileName(), !TextUtils.isEmpty(DownloadManager.this.task.getVault()));
                    final File partFile = new File(partPath);
                    final InputStream in = new FileInputStream(partFile);
                    try {
                        final byte[] buffer = new byte[4096];
                        while (true) {
                            final int read = in.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            fout.write(buffer, 0, read);
                        }
                    }
                    finally {
                        in.close();
                    }
                    // Each part is deleted right after copying, so an exception part-way leaves
                    // the earlier parts removed and the later ones still on disk.
                    partFile.delete();
                }
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
                return Boolean.FALSE;
            }
            finally {
                // flush 关闭
                if (fout != null) {
                    try {
                        fout.flush();
                        fout.close();
                    }
                    catch (IOException ex3) {
                    }
                }
            }
            return Boolean.TRUE;
        }

        /**
         * A cancelled merge is reported as status 3 under the first item's file name, and all
         * downloads stop.
         */
        @Override
        protected void onCancelled() {
            DownloadManager.this.listener.onDownloadProgress(DownloadManager.this.task.getHid(), 3, DownloadManager.this.fileNames.get(DownloadManager.this.task.getItems().get(0).getHid()));
            DownloadManager.this.cancelAll();
            super.onCancelled();
        }


        /**
         * Removing the key marks this item as merged; an empty segment map means every item is
         * merged.
         */
        @Override
        protected void onPostExecute(final Boolean partsJoined) {
            // 执行完毕，删除了tempFile
            if (partsJoined) {
                if (DownloadManager.this.task.getItems().size() > 1) {
                    DownloadManager.this.taskSegments.remove(this.key);
                    if (DownloadManager.this.taskSegments.size() == 0) {
                        String audioFileName = "";
                        String videoFileName = "";
                        for (final DownloadItem downloadItem : DownloadManager.this.task.getItems()) {
                            // Every item needs a stored content type here. Items containing
                            // neither "video" nor "audio" are skipped, and if several contain
                            // "video", the last one wins.
                            if (DownloadManager.this.contentTypes.get(downloadItem.getHid()).contains("video")) {
                                videoFileName = DownloadManager.this.fileNames.get(downloadItem.getHid());
                            }
                            else {
                                if (!DownloadManager.this.contentTypes.get(downloadItem.getHid()).contains("audio")) {
                                    continue;
                                }
                                audioFileName = DownloadManager.this.fileNames.get(downloadItem.getHid());
                            }
                        }

                        // Both inputs sit in the task's temporary folder under the names set by
                        // startDownload or updateFileName.
                        final String videoPath = FileStorage.getInstance(DownloadManager.this.context).getTempPath(DownloadManager.this.task.getHid(), !TextUtils.isEmpty(DownloadManager.this.task.getVault())) + "/" + videoFileName;
                        final String audioPath = FileStorage.getInstance(DownloadManager.this.context).getTempPath(DownloadManager.this.task.getHid(), !TextUtils.isEmpty(DownloadManager.this.task.getVault())) + "/" + audioFileName;
                        final String dirPath = videoPath.substring(0, videoPath.lastIndexOf("/"));
                        final long currentTimeMillis = System.currentTimeMillis();


                        final String outputPath = dirPath + currentTimeMillis + ".mp4";
                        String command;
                        // Only the "dash/webm" task type reads its codec arguments from the
                        // "para108" setting, with "-c copy" as the default; paths are quoted so
                        // that spaces survive.
                        if ("dash/webm".equals(DownloadManager.this.task.getContentType())) {
                            command = VideoVaultApplication.getInstance().getStringSetting("para108", "-c copy");
                            command = "-i \"" + videoPath + "\" -i \"" + audioPath + "\" " + command + " \"" + outputPath + "\"";
                        }
                        else {
                            command = "-i \"" + videoPath + "\" -i \"" + audioPath + "\" -c copy \"" + outputPath + "\"";
                        }

                        // 合并完成后重命名
                        final String videoName = videoFileName;
                        // The command runs asynchronously, and onMergeFinished reports the final
                        // status when it ends.
                        AppUtils.executeFfmpeg((code, rc) -> this.onMergeFinished(videoPath, dirPath, currentTimeMillis, videoName, code, rc), command);

                        // Status 9 is set when the command starts, before it finishes, and is not
                        // written to MediaDatabase here.
                        DownloadManager.this.task.setDownloadStatus(9);

                        // The package is set so that only this app receives the broadcast.
                        VideoVaultApplication.getInstance().sendBroadcast(new Intent("com.security.videovault.download.attach").setPackage("com.security.videovault"));

                    }
                }
                else {
                    // For a single-item task, success is reported once its list is removed and the
                    // map is empty.
                    DownloadManager.this.taskSegments.remove(this.key);
                    if (DownloadManager.this.taskSegments.size() == 0) {
                        DownloadManager.this.listener.onDownloadProgress(DownloadManager.this.task.getHid(), 2, DownloadManager.this.fileNames.get(this.key));
                    }
                }
            }
            else {
                // Any verification or copy failure ends the whole task as status 3.
                DownloadManager.this.listener.onDownloadProgress(DownloadManager.this.task.getHid(), 3, DownloadManager.this.fileNames.get(DownloadManager.this.task.getItems().get(0).getHid()));
                DownloadManager.this.cancelAll();
            }
            super.onPostExecute(partsJoined);
        }


        @Override
        protected void onPreExecute() {
        }
    }

    // infoList.size()>0
    private void onExtracted(ArrayList infoList, boolean b) {
        // Uses only the first extracted VideoItem. Its URLs replace the task's content URLs, so
        // startDownload picks up the new URL for each item index.
        if (infoList == null || infoList.size() <= 0) {
            return;
        }

        final VideoItem info = (VideoItem)infoList.get(0);
        // Clearing the flag here lets a later response from the matching host trigger extraction
        // again.
        this.extractionStarted = false;
        this.task.setContentUrls(info.getUrls());

        final DownloadItem item = this.task.getItems().get(0);
        final List urls = info.getUrls();

        final String e = (String)urls.get(0);
        item.setFileUrl(e);
        // Passing true forces a fresh probe for every item instead of reusing the old segment
        // lists.
        this.restart(true);
        return;
    }

    /**
     * Sends the probe GET for a task built by startDownload. Only an index-0 task gets its URL and
     * file name; any other index leaves them empty and returns without a request.
     */
    private void requestSegment(DownloadTask2 task, String key) {
        String currUrl = "";
        String fileName = "";
        long rangeStart = 0L;
        long rangeEnd = -1L;

        int segmentIndex = task.getIndex();
        if (segmentIndex == 0) {
            currUrl = task.getUrl();
            fileName = task.getFileName();
            rangeStart = task.getRangeStart();
            rangeEnd = task.getRangeEnd();
        }

        if (TextUtils.isEmpty(currUrl) || TextUtils.isEmpty(fileName)) {
            return;
        }

        this.httpClient.setEnableRedirects(true);
        final List<Header> list = new ArrayList<Header>();
        // The Range header is added only when an end is set. startDownload uses -1, so the probe
        // asks for the whole file. Example: 0 and 1023 give "bytes=0-1023".
        if (rangeStart >= 0L && rangeEnd != -1L) {
            list.add(new BasicHeader("Range", "bytes=" + rangeStart + "-" + rangeEnd));
        }
//        useragent
        String userAgent = NetworkHelper.userAgentFor(currUrl);
        if (!TextUtils.isEmpty(userAgent)) {
            this.httpClient.setUserAgent(userAgent);
        }

        String cookies;
        // Cookies come from the page URL when the task has one, otherwise from the media URL.
        if (!TextUtils.isEmpty(this.task.getWebUrl())) {
            cookies = CookieManager.getInstance().getCookie(this.task.getWebUrl());
        }
        else {
            cookies = CookieManager.getInstance().getCookie(currUrl);
        }
        if (!TextUtils.isEmpty(cookies)) {
            list.add(new BasicHeader("Cookie", cookies));
        }

        // Extra task headers come after the cookie, and the segment's Referer comes last.
        if (this.task.getHeaders() != null && this.task.getHeaders().size() > 0) {
            list.addAll(this.task.getHeaders());
        }

        if (!TextUtils.isEmpty(task.getReferer())) {
            list.add(new BasicHeader("Referer", task.getReferer()));
        }

        Header[] array = list.toArray(new Header[0]);
        ResponseHandlerInterface responseHandler = new ResponseHandlerInterface() {
            // Sends the same probe task again.
            private void retryRequest(DownloadTask2 segment, String segmentKey) {
                requestSegment(segment, segmentKey);
            }

            @Override
            public void sendStartMessage() {

            }

            @Override
            public void sendFinishMessage() {

            }

            @Override
            public void sendProgressMessage(int bytesWritten, int bytesTotal) {

            }

            // A cancelled probe lets updateCurrentSegment pick the next segment of this item.
            @Override
            public void sendCancelMessage() {
                updateCurrentSegment(key);
            }

            @Override
            public void sendSuccessMessage(int i, Header[] headers, byte[] bytes) {

            }

            @Override
            public void sendFailureMessage(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // 403 and 404 end the item with status 3, which through finishTask cancels every
                // item.
                if (statusCode == 403 || statusCode == 404) {
                    finishTask(3, key);
                    return;
                }

                // Other failures retry after 5 seconds; each failure replaces the stored runnable.
                retryRunnable = () -> {
                    retryRequest(task, key);
                };

                handler.postDelayed(retryRunnable, 5000L);
            }


            @Override
            public void sendResponseMessage(HttpResponse httpResponse) {
            }

            @Override
            public void sendRetryMessage(int i) {
            }

            // All probe handling happens here from the status line and headers; the success,
            // response and progress callbacks are empty.
            @Override
            public void onPreProcessResponse(ResponseHandlerInterface rh, HttpResponse response) {
                final StatusLine statusLine = response.getStatusLine();
                statusCode = statusLine.getStatusCode();

                // On 403/404 from a host containing "nico", the links are treated as stale: status
                // 8, all segments dropped, and the page is extracted again. Other hosts, and server
                // errors, go to sendFailureMessage instead of segment scheduling.
                if (statusCode == 403 || statusCode == 404) {
                    // If the first URL cannot be parsed, the host stays empty and only the URL
                    // text check applies.
                    String host = "";
                    try {
                        host = BrowserUtils.getHostName(DownloadManager.this.task.getContentUrls().get(0));
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                    if (host.contains("nico") || DownloadManager.this.task.getContentUrls().get(0).contains("nicovideo")) {
                        DownloadManager.this.task.setDownloadStatus(8);
                        clearAll();
                        startExtraction();
                        return;
                    }
                }

                // Server errors take the same retry path as failed requests.
                if (statusCode == 403 || statusCode == 404 || statusCode >= 500) {
                    sendFailureMessage(statusCode, response.getAllHeaders(), null, null);
                    return;
                }

                // A usable response cancels the pending retry.
                handler.removeCallbacks(retryRunnable);
                // A default of 0 marks the length as unknown when the response has no
                // Content-Length header.
                contentLengths.put(key, 0L);
                for (Header header : response.getAllHeaders()) {
                    String name = header.getName();
                    if ("Content-Length".equalsIgnoreCase(name)) {
                        contentLengths.put(key, Long.parseLong(header.getValue()));
                    } else if (!"Accept-Ranges".equalsIgnoreCase(name) && !"Content-Range".equalsIgnoreCase(name)) {
                        if ("Content-Type".equalsIgnoreCase(name)) {
                            contentTypes.put(key, header.getValue());
                            // A type without "video" is compared with the app's types for the
                            // referer, defaulting to ["video"]. Example: with "octet" in the list,
                            // "application/octet-stream" is stored as "video".
                            if (!contentTypes.get(key).contains("video")) {
                                String[] array = VideoVaultApplication.getInstance().getContentTypes(task.getReferer());
                                if (array.length <= 0) {
                                    array = new String[]{"video"};
                                }
                                for (String s : array) {
                                    if (contentTypes.get(key).contains(s)) {
                                        contentTypes.put(key, "video");
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (header.getValue().equalsIgnoreCase("bytes")) {
                        rangeSupported = true;
                    }
                }

                if (contentLengths.get(key) <= 0L) {
                    sizeKnown = false;
                }
                // Without range support the name stays "<key>.bin".
                if (rangeSupported) {
                    updateFileName(key, contentTypes.get(key));
                }

                // 获得下载的区块
                scheduleSegments(key, contentLengths.get(key));
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface responseHandlerInterface, HttpResponse httpResponse) {

            }

            @Override
            public void setUseSynchronousMode(boolean b) {

            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            public void setUsePoolThread(boolean b) {

            }

            public boolean getUsePoolThread() {
                return false;
            }

            @Override
            public void setRequestURI(URI uri) {

            }

            @Override
            public void setRequestHeaders(Header[] headers) {

            }

            @Override
            public Header[] getRequestHeaders() {
                return new Header[0];
            }

            @Override
            public URI getRequestURI() {
                return null;
            }
        };

        if (array.length == 0) {
            this.httpClient.get(this.context, currUrl, responseHandler);
        }
        else {
            this.httpClient.get(this.context, currUrl, array, (RequestParams)null, responseHandler);
        }
    }

    /**
     * Starts the item at nextIndex rather than the item for key; the calls from restart, spaced 2
     * seconds apart, start items 0, 1, 2 and so on in order.
     */
    private void startNext(String key) {
        if (nextIndex >= task.getItems().size()) {
            return;
        }
        // Keeping the expected count at 0 stops updateCurrentSegment from finishing this item
        // before scheduleSegments sets the real count.
        this.expectedCounts.put(key, 0);
        this.startDownload(nextIndex);
        ++nextIndex;
    }

    /**
     * Entry point for the delayed retry when no usable network is present.
     */
    private void startSlot(int i) {
        this.startDownload(i);
    }

    private void startDownload(int index) {
        // 没有网络，或只有移动网络且不允许移动网络下载时，5秒后重试
        if (NetworkHelper.isNoNetworkConnected(this.context)
                ||
                (!PrefsHelper.getBoolean2(this.context, "MagicalGate", "3GDownload", true) && NetworkHelper.isOnlyMobileConnected(this.context))
        ) {
            // The check repeats every 5 seconds until a network is present and, if the
            // "3GDownload" preference is off, that network is not mobile only.
            mainHandler.postDelayed(() -> startSlot(index), 5000L);
            return;
        }

        // A fresh zeroed progress array is created for the item; scheduleSegments fills it from
        // any leftover segment files.
        long[] progress = new long[this.segmentCount];
        for (int i = 0; i < this.segmentCount; ++i) {
            progress[i] = 0L;
        }

        String key = this.task.getItems().get(index).getHid();

        // 进度0
        this.progressByKey.put(key, progress);
        // The content URL list must have an entry at each item index.
        String url = this.task.getContentUrls().get(index);

        String filename = String.format("%s.bin", key);
        fileNames.put(key, filename);

        // This local probe task hides the task field; range 0 to -1 means no Range header.
        DownloadTask2 task = new DownloadTask2();
        task.setIndex(0);
        task.setStatus(0);
        task.setRangeStart(0L);
        task.setDownloaded(0L);
        task.setRangeEnd(-1L);
        task.setFileName(filename);
        task.setUrl(url);

        task.setReferer(this.task.getWebUrl());
        task.setParentKey(this.task.getVault());

        // The segment list exists before the probe, so scheduleSegments adds to this same list.
        List<MediaDownloader> segmentDownloaders = this.taskSegments.get(key);
        if (segmentDownloaders == null) {
            segmentDownloaders = (List<MediaDownloader>)Collections.synchronizedList(new LinkedList<MediaDownloader>());
            this.taskSegments.put(key, segmentDownloaders);
        }

        this.requestSegment(task, this.task.getItems().get(index).getHid());
    }

    /**
     * Only one extraction runs at a time, and only for tasks with a page URL; onExtracted receives
     * the result.
     */
    void startExtraction() {
        if (this.extractionStarted) {
            return;
        }

        final String url = this.task.getWebUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        this.extractionStarted = true;
        final ClaVideoExtractor extractor = ExtractorManager.getInstance().extract(url, (infoList, found) -> this.onExtracted(infoList, found));
        if (extractor == null) {
            return;
        }

        extractor.start();
        return;
    }

    /**
     * Stores the flag only; stopping downloads is done by pauseAll.
     */
    public void setPaused(final boolean paused) {
        this.paused = paused;
    }

    // 设置回调
    public void setListener(final TransferCallback listener) {
        this.listener = listener;
    }

    /**
     * When b is false, items that still have segments are rebuilt from their stored lengths, and
     * their files are re-measured to resume. Other items, and every item when b is true, get a
     * fresh probe. Status 3 is written to MediaDatabase first.
     */
    public void restart(boolean b) {
        if (this.task.getDownloadStatus() != 3) {
            this.task.setDownloadStatus(3);
            MediaDatabase.getInstance(this.context).updateDownloadGroup(this.task);
        }

        // 需要存储权限时发广播并停止
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (FileNameUtils.getStoragePermissions(this.context) != null) {
                this.context.sendBroadcast(new Intent("com.security.videovault.storage.permission.action").setPackage("com.security.videovault"));
                return;
            }
        }

        // The listener is notified at the start of every restart, before any download begins.
        this.listener.onDownloadComplete();
        this.sumBytes = 0L;
        this.nextIndex = 0;
        this.totalDownloaded = 0L;
        // Progress is cleared for all items; resumed items get new arrays below.
        this.progressByKey.clear();

        int i = 0;
        while (i < this.task.getItems().size()) {
            final String key = this.task.getItems().get(i).getHid();
            final List segments = this.taskSegments.get(key);
            if (!b && segments != null && segments.size() > 0) {
                this.taskSegments.remove(key);
                final long[] progress = new long[this.segmentCount];
                for (int j = 0; j < this.segmentCount; ++j) {
                    progress[j] = 0L;
                }
                this.progressByKey.put(key, progress);
                // The item's stored content length must exist. scheduleSegments already starts a
                // segment, so the next call starts nothing new while that segment is counted as
                // running.
                this.scheduleSegments(key, this.contentLengths.get(key));
                this.updateCurrentSegment(key);
            }
            else {
                // Example: three items start at 0, 2000 and 4000 ms.
                mainHandler.postDelayed(() -> this.startNext(key), i * 2000L);
            }
            ++i;
        }
    }

    /**
     * 开始区块下载
     * @param context 上下文
     * @param key item的key
     * @param taskIndex 区块编号
     */
    public void startSegment(Context context, String key, int taskIndex) {
        // Starts every downloader of the item with this index; normally only one has it.
        List<MediaDownloader> taskObjots = this.taskSegments.get(key);
        if (taskObjots == null) {
            return;
        }

        for (MediaDownloader mediaDownloader : taskObjots) {
            if (mediaDownloader.getTask().getIndex() == taskIndex) {
                mediaDownloader.start();
            }
        }

    }

    /**
     * Picks the first segment with status 0, 3 or 4. If there is none, it checks the status-2
     * segments on disk, resets any bad ones to status 3 and picks the last of them. It then starts
     * the chosen segment, or finishes the item.
     */
    public synchronized void updateCurrentSegment(String key) {
        List<MediaDownloader> segments = this.taskSegments.get(key);
        if (segments == null) {
            return;
        }

        MediaDownloader nextSegment = null;

        try {
            for (MediaDownloader segment : segments) {
                if (segment.getTask().getStatus() == 0 || segment.getTask().getStatus() == 3 || segment.getTask().getStatus() == 4) {
                    nextSegment = segment;
                    break;
                }
            }

            // 已完整下载的区块数
            int completedCount = 0;
            if (nextSegment == null) {
                for (MediaDownloader segment : segments) {
                    if (segment.getTask().getStatus() == 2) {
                        final String tempFilePath = FileStorage.getInstance(this.context).getTempFilePath(this.task.getHid(), segment.getTask().getFileName(), !TextUtils.isEmpty(this.task.getVault()));

                        final File file = new File(tempFilePath);
                        if (file.isFile() && file.exists()) {
                            // A span of 0 or less is accepted without a length check, as in
                            // MergeTask.
                            if (segment.getTask().getRangeEnd() - segment.getTask().getRangeStart() + 1L <= 0L || file.length() == segment.getTask().getRangeEnd() - segment.getTask().getRangeStart() + 1L) {
                                ++completedCount;
                                continue;
                            }
                            segment.getTask().setStatus(3);
                        }
                        else {
                            segment.getTask().setStatus(3);
                        }
                        nextSegment = segment;
                    }
                }
            }

            if (nextSegment != null) {
                // A segment is started only when its index differs from the one last started for
                // this key, or when no segment of this key is running. This stops a repeated call
                // from starting the same segment twice or counting it twice.
                if (this.currentIndex.get(key) != nextSegment.getTask().getIndex() || this.runningCounts.get(key) <= 0) {
                    this.currentIndex.put(key, nextSegment.getTask().getIndex());
                    this.runningCounts.put(key, this.runningCounts.get(key) + 1);
                    startSegment(context, key, nextSegment.getTask().getIndex());
                }

            }
            else if (expectedCounts.get(key) > 0 && completedCount > 0 && runningCounts.get(key) <= 0 && expectedCounts.get(key) == completedCount) {
                finishTask(2, key);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 这个不会判断paused，
    public void sendProgress(String key) {
        // Broadcasts at most once per second across all items, so an update within a second of the
        // previous one is dropped rather than delayed.
        long now = System.currentTimeMillis();

        if (now - this.lastProgressTime < 1000L) {
            return;
        }


        long progress = 0L;

        for (int i = 0; i < task.getItems().size(); i++) {
            String key1 = task.getItems().get(i).getHid();
            if (this.progressByKey.containsKey(key1)) {
                long[] ls = this.progressByKey.get(key1);
                // Sums every item's segment bytes; TaskPercent therefore carries a byte total, and
                // TaskSize carries totalDownloaded.
                for (int n = 0; n < segmentCount; n++) {
                    progress += ls[n];
                }
            }
        }

        this.lastProgressTime = now;
        Intent intent = new Intent("com.security.videovault.download.progress.update");
        intent.setPackage("com.security.videovault");
        intent.putExtra("TaskHid", task.getHid());
        intent.putExtra("TaskPercent", progress);
        intent.putExtra("TaskSize", totalDownloaded);
        context.sendBroadcast(intent);
    }

    /**
     * Cancels and removes every segment list without changing the task status, as used when links
     * are re-extracted.
     */
    public void clearAll() {
        for (DownloadItem item : task.getItems()) {
            String key = item.getHid();
            List<MediaDownloader> downloaders = this.taskSegments.get(key);
            if (downloaders == null) {
                continue;
            }

            for (MediaDownloader downloader : downloaders) {
                downloader.cancel();
            }

            downloaders.clear();
            taskSegments.remove(key);
        }

        handler.removeCallbacks(retryRunnable);
        listener.onDownloadComplete();
    }

    public DownloadTask getTask() {
        return this.task;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public boolean isSizeKnown() {
        return this.sizeKnown;
    }

    /**
     * 暂停分区下载
     */
    public void pauseAll() {
        // Writes status 2 and stops the downloaders but keeps their lists, so restart(false) can
        // rebuild them from the saved lengths.
        if (this.task.getDownloadStatus() != 2) {
            this.task.setDownloadStatus(2);
            MediaDatabase.getInstance(this.context).updateDownloadGroup(this.task);
        }

        for (DownloadItem item : this.task.getItems()) {
            final String key = item.getHid();
            List<MediaDownloader> loaders = this.taskSegments.get(key);
            if (loaders == null) {
                continue;
            }

            for (MediaDownloader loader : loaders) {
                loader.stop();
            }
        }

        handler.removeCallbacks(retryRunnable);
        listener.onDownloadComplete();
    }

    /**
     * Writes the same status 2 as pauseAll but cancels and removes the lists, so the next restart
     * probes every item again.
     */
    public void cancelAll() {
        if (this.task.getDownloadStatus() != 2) {
            this.task.setDownloadStatus(2);
            MediaDatabase.getInstance(this.context).updateDownloadGroup(this.task);
        }

        for (DownloadItem item : this.task.getItems()) {
            String key = item.getHid();
            List<MediaDownloader> list = this.taskSegments.get(key);
            if (list == null) {
                continue;
            }

            for (MediaDownloader mediaDownloader : list) {
                mediaDownloader.cancel();
            }

            list.clear();
            this.taskSegments.remove(key);
        }

        handler.removeCallbacks(retryRunnable);
        listener.onDownloadComplete();
    }

    /**
     * Calls stopAndRetry on the downloaders only when the task is not in status 2; the pending
     * retry is cleared and the listener notified in every case.
     */
    void suspendAll() {
        if (task.getDownloadStatus() != 2) {
            for (DownloadItem item : task.getItems()) {
                String key = item.getHid();
                List<MediaDownloader> list = this.taskSegments.get(key);
                if (list == null) {
                    continue;
                }

                for (MediaDownloader mediaDownloader : list) {
                    mediaDownloader.stopAndRetry();
                }
            }
        }

        handler.removeCallbacks(retryRunnable);
        listener.onDownloadComplete();
    }

}
