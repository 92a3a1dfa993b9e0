/*
 * Downloads HLS streams for a DownloadTask and joins them into one local file. Each item's
 * index.m3u8 is fetched into the task's temp folder and parsed. A master playlist is swapped for
 * its highest-bandwidth variant. A media playlist becomes one SimpleMediaDownloader per segment,
 * plus optional key and init-map fetches. Downloaders report back through onSegmentStatus, and
 * updateCurrentSegment then starts the next pending entry or ends the item through finishTask.
 * When every item reaches status 2, MergeTask rewrites the playlists to local names and runs
 * ffmpeg per item, then once more to join the results. The per-item maps must be seeded by
 * parseMediaPlaylist before updateCurrentSegment or onSegmentStatus read them.
 */
package com.security.videovault.download;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;
import com.security.videovault.application.VideoVaultApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.callback.TransferCallback;
import app.data.MediaDatabase;
import app.media2.AppUtils;
import app.media2.FileNameUtils;
import app.media2.FileStorage;
import app.media2.NetworkHelper;
import app.media2.PlaylistFiles;
import browser.BrowserUtils;

import model.DownloadItem;
import model.DownloadTask;
import model.DownloadTask2;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

import hls.KeyInfo;
import hls.MapInfo;
import hls.MediaPlaylist;
import hls.Playlist;
import hls.PlaylistVariant;
import hls.Segment;

/**
 * Takes context, task, httpClient, handler, retryRunnable, listener and the progress fields
 * (sumBytes, lastProgressTime, nextIndex, paused, sizeKnown) from DownloadManager, since none of
 * them is declared here.
 */
public class HlsDownloader extends DownloadManager {
    /**
     * Static, so it is shared by every instance. It starts at 10, and MergeTask raises it once per
     * item before each ffmpeg run, passing the new value as the run's first argument, so the
     * values only grow.
     */
    public static int maxConcurrency;
    // segments fetched at the same time for one item
    private static final int maxActiveSegments = 5;
    /**
     * State of the current playlist request: 1 on start, 7 on a retry, 2 on success and 3 on
     * failure. onFinish reads it to choose between parsing the file and failing the task.
     */
    public int status;
    private Playlist playlist;
    /**
     * True while a failed playlist fetch has a retry scheduled, so onFinish does nothing until
     * downloadPlaylist runs again and clears it.
     */
    private boolean waitingRetry;

    /**
     * Position in the task's items and contentUrls of the playlist requested last.
     * selectBestVariant uses it to know which item's URL to replace.
     */
    private int playlistIndex;

    // number of active task for each content
    private final Map<String, Integer> activeCounts;

    /**
     * Per item hid, the index of the entry updateCurrentSegment started last, or -1. It keeps the
     * same still-pending entry from being started twice when updateCurrentSegment is called again
     * before that entry's status has changed.
     */
    private final Map<String, Integer> lastTaskId;

    //number of total task for each content
    private final Map<String, Integer> totalCounts;

    private final Map<String, Integer> retryCounts;

    /**
     * Per item hid, the segment, key and map downloaders in the order they were added. The map is
     * synchronized, and each list is created as a synchronized list.
     */
    private final Map<String, List<SimpleMediaDownloader>> segmentTasks;

    /**
     * Sent to the listener with every failure report; it stays empty unless assigned from outside
     * the methods shown.
     */
    public String errorMessage;

    static {
        maxConcurrency = 10;
    }

    /**
     * Package-private. Starts with playlist status 0 and empty per-item maps, so nothing runs
     * until restart is called.
     */
    HlsDownloader(Context context, DownloadTask task) {
        super(context, task);
        status = 0;
        waitingRetry = false;
        playlistIndex = 0;
        activeCounts = new WeakHashMap();
        lastTaskId = new WeakHashMap();
        totalCounts = new WeakHashMap();
        retryCounts = new WeakHashMap();
        errorMessage = "";
        segmentTasks = Collections.synchronizedMap(new WeakHashMap<>());
    }

    /**
     * Builds the same temp path downloadPlaylist writes to, so a true result means the item's
     * playlist can be parsed without refetching. Every temp path here passes true as the last
     * argument when the task has a non-empty vault; "true ^ isEmpty" is the same as "!isEmpty".
     */
    private boolean isPlaylistDownloaded(int index) {
        String file = FileStorage.getInstance(context).getTempFilePath(task.getHid(),
                task.getItems().get(index).getHid() + "/index.m3u8", true ^ TextUtils.isEmpty(task.getVault()));
        File file2 = new File(file);
        return file2.isFile() && file2.exists();
    }

    /**
     * Counts the item's entries whose status is 5, 1 or 7 and reports true at 5 or more, which is
     * how updateCurrentSegment caps concurrent fetches per item. Example: four entries at 1 and
     * one at 7 give 5, so no new entry starts. An unknown key gives false.
     */
    private boolean hasEnoughSegments(String key) {
        List<SimpleMediaDownloader> segments = segmentTasks.get(key);
        if (segments == null) {
            return false;
        }
        int count = 0;
        for (SimpleMediaDownloader child : segments) {
            if ((child.getTask().getStatus() == 5 || child.getTask().getStatus() == 1
                    || child.getTask().getStatus() == 7)) {
                count++;
            }
        }
        return count >= maxActiveSegments;
    }

    /**
     * Requests contentUrls[index] and writes the body to that item's index.m3u8. The handler's
     * callbacks then decide the next step through the status field. waitingRetry is cleared first,
     * so a retry-driven call lets its own onFinish act again.
     */
    private void downloadPlaylist(int index) {
        playlistIndex = index;
        waitingRetry = false;
        Header[] arr = new Header[0];
        String defaultCookie = "";
        List<Header> headers = new ArrayList();
        // A WebView cookie is added only when the task's headers hold no Cookie header. It is read
        // for the page URL when one is set, otherwise for the playlist URL itself.
        if (!VideoVaultApplication.getInstance().hasCookieHeader(task.getHeaders())) {
            if (!TextUtils.isEmpty(task.getWebUrl())) {
                defaultCookie = CookieManager.getInstance().getCookie(task.getWebUrl());
            } else {
                defaultCookie = CookieManager.getInstance().getCookie((String) task.getContentUrls().get(index));
            }
        }

        if (!TextUtils.isEmpty(defaultCookie)) {
            headers.add(new BasicHeader("Cookie", defaultCookie));
        }
        if (task.getHeaders() != null && task.getHeaders().size() > 0) {
            headers.addAll(task.getHeaders());
        }
        if (!TextUtils.isEmpty(task.getWebUrl())) {
            headers.add(new BasicHeader("Referer", task.getWebUrl()));
        }
        // toArray with an empty array returns a new array sized to the list. arr therefore stays
        // empty when no header was added, and that selects the shorter get call below.
        arr = (Header[]) headers.toArray(arr);
        // The false flag turns off appending, so a retry or a variant fetch replaces the earlier
        // playlist file instead of adding to it.
        FileAsyncHttpResponseHandler response = new FileAsyncHttpResponseHandler(new File(FileStorage.getInstance(context).getTempFilePath(task.getHid(), task.getItems().get(index).getHid() + "/index.m3u8", true ^ TextUtils.isEmpty(task.getVault()))), false) {
            private void retryDownload(int src) {
                downloadPlaylist(src);
            }

            @Override
            public void onProgress(int downloaded, int total) {
            }

            @Override
            protected byte[] getResponseData(HttpEntity httpEntity) throws IOException {
                if (httpEntity != null) {
                    InputStream instream = httpEntity.getContent();
                    long contentLength = httpEntity.getContentLength();
                    FileOutputStream buffer = new FileOutputStream(getTargetFile(), false);
                    if (instream != null) {
                        try {
                            byte[] tmp = new byte[4096];
                            int l, count = 0;
                            // Reading stops at end of stream or as soon as the request thread is
                            // interrupted, for example by cancelAllRequests, which leaves a
                            // partial file behind.
                            while ((l = instream.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
                                count += l;
                                buffer.write(tmp, 0, l);
                                sendProgressMessage(count, (int) contentLength);
                            }
                        } finally {
                            // Runs even when a read throws. The output is flushed before it is
                            // closed, so bytes written so far reach the file.
                            AsyncHttpClient.silentCloseInputStream(instream);
                            buffer.flush();
                            AsyncHttpClient.silentCloseOutputStream(buffer);
                        }
                    }
                }
                return null;
            }

            @Override
            public void onStart() {
                status = 1;
            }

            @Override
            public void onFinish() {
                // A scheduled retry will call downloadPlaylist and get its own onFinish, so this
                // run must not parse a half-written file or fail the task.
                if (waitingRetry) {
                    return;
                }
                // Drops a retry that might still be pending before acting on the final outcome.
                handler.removeCallbacks(retryRunnable);
                if (status == 2) {
                    parseLocalPlaylist(task.getItems().get(index).getHid());
                } else if (status == 3) {
                    // The empty key makes finishTask report a failure for the whole task instead
                    // of for one item.
                    finishTask(3, "");
                }
            }

            @Override
            public void onRetry(int retryNo) {
                status = 7;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                status = 2;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
                // 403 and 404 are treated as final: the partial file is deleted and no retry is
                // scheduled, so onFinish sees status 3 and fails the task. Any other failure
                // retries the same index after 5000 ms.
                status = 3;
                if (statusCode == 403 || statusCode == 404) {
                    deleteTargetFile();
                    return;
                }
                final int num = index;
                retryRunnable = () -> {
                    retryDownload(num);
                };
                waitingRetry = true;
                handler.postDelayed(retryRunnable, 5000);
            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            }

            @Override
            public void onCancel() {
            }

            // With false, loopj delivers these callbacks through a Handler rather than directly on
            // the request thread.
            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        };

        // httpClient is the shared inherited client, so the redirect and user-agent settings made
        // here also apply to every later request sent through it.
        AsyncHttpClient client = httpClient;
        client.setEnableRedirects(true);
        String userAgent = NetworkHelper.userAgentFor((String) task.getContentUrls().get(index));
        if (!TextUtils.isEmpty(userAgent)) {
            client.setUserAgent(userAgent);
        }
        if (arr.length == 0) {
            client.get(context, (String) task.getContentUrls().get(index), response);
            return;
        }
        client.get(context, (String) task.getContentUrls().get(index), arr, null, response);
    }

    /**
     * Parses the item's downloaded playlist. A missing file, an unreadable playlist or any
     * exception ends that item with status 3. A master playlist goes to selectBestVariant and a
     * media playlist to parseMediaPlaylist; a playlist of neither kind leaves the item without
     * further action.
     */
    private void parseLocalPlaylist(String key) {
        try {
            File playlistFile = new File(FileStorage.getInstance(context).getTempFilePath(
                    task.getHid(), key + "/index.m3u8", true ^ TextUtils.isEmpty(task.getVault())));
            if (!(playlistFile.isFile() && playlistFile.exists())) {
                finishTask(3, key);
                return;
            }
            playlist = PlaylistFiles.readPlaylist(playlistFile);
            if (playlist == null) {
                finishTask(3, key);
                return;
            }
            if (playlist.isMaster()) {
                selectBestVariant(key);
            } else if (playlist.isMedia()) {
                parseMediaPlaylist(key);
            }
        } catch (java.lang.Exception error) {
            error.printStackTrace();
            finishTask(3, key);
        }
    }

    /**
     * Picks the variant with the largest bandwidth, stores its URL as the item's new file URL and
     * content URL, and downloads that playlist into the same index.m3u8. The next onFinish then
     * parses the media playlist.
     */
    private void selectBestVariant(String key) {
        List<PlaylistVariant> variants = playlist.getMaster().getVariants();
        if (variants != null && variants.size() > 0) {
            String url = "";

            //select the largest bandwidth variant
            int bandwidth = 0;

            // First pass finds the highest bandwidth among variants that have info. Example:
            // 800000, 2400000 and a variant without info give 2400000.
            for (int j = 0; j < variants.size(); j++) {
                if (variants.get(j).getInfo() != null && variants.get(j).getInfo().getBandwidth() > bandwidth) {
                    bandwidth = variants.get(j).getInfo().getBandwidth();
                }
            }

            // Second pass takes the URI of the last variant with exactly that bandwidth, so the
            // later one wins a tie. If no variant has info, bandwidth stays 0, and only variants
            // whose info reports 0 can match.
            for (int j = 0; j < variants.size(); j++) {
                if (variants.get(j).getInfo() != null && variants.get(j).getInfo().getBandwidth() == bandwidth) {
                    url = variants.get(j).getUri();
                }
            }

            if (AppUtils.isBlank(url)) {
                url = variants.get(0).getUri();
            }

            if (!AppUtils.isBlank(url)) {
                ArrayList<String> newUrls = task.getContentUrls();
                // The item's current file URL is looked up in contentUrls, so the two lists must
                // hold the same string for this item. A relative variant URI is appended to the
                // old URL's directory. Example: .../x/master.m3u8 with 720p.m3u8 gives
                // .../x/720p.m3u8.
                int indexOfUrl = newUrls.indexOf(task.getItems().get(playlistIndex).getFileUrl());
                String oldUrl = newUrls.get(indexOfUrl);
                String newUrl = url.startsWith("http://") || url.startsWith("https://") ? url
                        : oldUrl.substring(0, oldUrl.lastIndexOf("/") + 1) + url;
                newUrls.remove(indexOfUrl);
                newUrls.add(indexOfUrl, newUrl);
                task.getItems().get(playlistIndex).setFileUrl(newUrl);
                task.setContentUrls(newUrls);
            } else {
                int index = url.lastIndexOf("#");
                if (index != -1) {
                    url = url.substring(0, index);
                }
                ArrayList<String> newUrls = task.getContentUrls();
                int indexOfUrl = newUrls.indexOf(task.getItems().get(playlistIndex).getFileUrl());
                newUrls.remove(indexOfUrl);
                newUrls.add(indexOfUrl, url);
                task.getItems().get(playlistIndex).setFileUrl(url);
                task.setContentUrls(newUrls);
            }
            // Uses the rewritten contentUrls entry, because downloadPlaylist reads the URL by the
            // same index.
            downloadPlaylist(playlistIndex);
        }
    }

    /**
     * Expands a media playlist into downloaders for the item whose hid equals key, then seeds that
     * item's counters and starts the first fetch. An invalid playlist or a key matching no item
     * returns with nothing scheduled.
     */
    private void parseMediaPlaylist(String key) {
        MediaPlaylist playlist = this.playlist.getMedia();
        if (!playlist.isValid()) {
            return;
        }
        List<Segment> segments = playlist.getSegments();
        // If no item matches key, this fresh instance is kept and the hid check below decides
        // whether to go on.
        DownloadItem downloadTask = new DownloadItem();
        for (DownloadItem child : task.getItems()) {
            if (child.getHid().equals(key)) {
                downloadTask = child;
                break;
            }
        }
        if (TextUtils.isEmpty(downloadTask.getHid())) {
            return;
        }
        downloadTask.setDuration(playlist.getTotalDuration());
        downloadTask.setSegmentCount(segments.size());
        // The same scratch field sumBytes first totals the content sizes of all items for the
        // task, then is reset to 0 so sendProgress measures its 300 KB threshold from zero.
        totalDownloaded = segments.size();
        for (DownloadItem child : task.getItems()) {
            sumBytes += child.getContentSize();
        }
        task.setContentSize(sumBytes);
        sumBytes = 0;

        // A list left from an earlier parse for this item is reused; otherwise a synchronized list
        // is created and registered.
        List<SimpleMediaDownloader> subTasks = segmentTasks.get(downloadTask.getHid());
        if (subTasks == null) {
            subTasks = Collections.synchronizedList(new LinkedList());
            segmentTasks.put(downloadTask.getHid(), subTasks);
        }

        KeyInfo keyInfo = null;
        MapInfo mapInfo = null;
        boolean hasKey = false;
        boolean hasMap = false;
        int i = 0;
        // Builds one entry per segment in order. The key and map of the last segment that declares
        // them are the ones kept. An exception, such as a malformed URL, ends the loop, so later
        // segments get no downloader and totalCounts counts only those added.
        while (i < segments.size()) {
            try {
                Segment segment = segments.get(i);
                if (segment.hasMap()) {
                    hasMap = true;
                    mapInfo = segment.getMap();
                }
                if (segment.hasKey()) {
                    hasKey = true;
                    keyInfo = segment.getKey();
                }
                String innerUrl = segment.getUri();
                if (!AppUtils.isBlank(innerUrl)) {
                    // A leading slash resolves against the playlist URL's scheme and host through
                    // java.net.URL. Absolute http or https URIs stay as they are. Any other URI is
                    // appended, after a slash, to getDirectoryUrl's result for the playlist URL.
                    if (innerUrl.startsWith("/")) {
                        innerUrl = new URL(new URL(downloadTask.getFileUrl()), innerUrl).toString();
                    } else if (!innerUrl.startsWith("http://") && !innerUrl.startsWith("https://")) {
                        innerUrl = BrowserUtils.getDirectoryUrl(downloadTask.getFileUrl()) + "/" + innerUrl;
                    }
                }
                DownloadTask2 subTask = new DownloadTask2();
                subTask.setTaskId(task.getHid());
                subTask.setParentKey(task.getVault());
                subTask.setId(key);
                // The index is how onSegmentStatus and startSegment find this downloader again.
                subTask.setIndex(i);
                subTask.setStatus(downloadTask.getStatus());
                subTask.setDownloaded(0);
                subTask.setTotalBytes(-1);
                subTask.setLastTime(0);
                subTask.setStartTime(-1);
                subTask.setUrl(innerUrl);
                subTask.setHeaders(task.getHeaders());
                // Zero-padded four-digit names: segment 0 is 0000.ts and segment 12 is 0012.ts.
                // MergeTask writes the same names into the rewritten playlist.
                subTask.setFileName(key + "/" + String.format("%04d.ts", new Object[]{Integer.valueOf(i)}));
                SimpleMediaDownloader segTask = new SimpleMediaDownloader();
                segTask.setContext(context);
                segTask.setStore(this);
                segTask.setTask(subTask);
                synchronized (segmentTasks) {
                    subTasks.add(segTask);
                }
                i++;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        // The key is fetched only when a segment declared one with a URI and no non-empty
        // index.key exists yet. Its index is the list size at that moment: for a fresh list of 120
        // segments (0 to 119) it is 120, and a map added next gets 121.
        if (hasKey && !keyInfo.isUriEmpty()) {
            File existing = new File(FileStorage.getInstance(context).getTempFilePath(task.getHid(),
                    key + "/index.key", true ^ TextUtils.isEmpty(task.getVault())));
            if (!existing.isFile() || !existing.exists() || existing.length() <= 0) {
                try {
                    String keyUrl = keyInfo.getUri();
                    if (!AppUtils.isBlank(keyUrl)) {
                        if (keyUrl.startsWith("/")) {
                            keyUrl = new URL(new URL(downloadTask.getFileUrl()), keyUrl).toString();
                        } else if (!keyUrl.startsWith("http://") && !keyUrl.startsWith("https://")) {
                            keyUrl = BrowserUtils.getDirectoryUrl(downloadTask.getFileUrl()) + "/" + keyUrl;
                        }
                    }
                    DownloadTask2 keyTask = new DownloadTask2();
                    keyTask.setTaskId(task.getHid());
                    keyTask.setParentKey(task.getVault());
                    keyTask.setId(key);
                    keyTask.setIndex(subTasks.size());

                    keyTask.setStatus(downloadTask.getStatus());
                    keyTask.setDownloaded(0);
                    keyTask.setTotalBytes(-1);
                    keyTask.setLastTime(0);
                    keyTask.setStartTime(-1);
                    keyTask.setUrl(keyUrl);
                    keyTask.setHeaders(task.getHeaders());
                    keyTask.setFileName(key + "/index.key");
                    SimpleMediaDownloader keyTaskDownloader = new SimpleMediaDownloader();
                    keyTaskDownloader.setContext(context);
                    keyTaskDownloader.setStore(this);
                    keyTaskDownloader.setTask(keyTask);
                    synchronized (segmentTasks) {
                        subTasks.add(keyTaskDownloader);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The init section is fetched once into index.map unless a non-empty file is already
        // there, and it is resolved with the same URL rules as segments.
        if (hasMap) {
            //the segments refer to an init section that has to be downloaded too
            File existing = new File(FileStorage.getInstance(context).getTempFilePath(task.getHid(),
                    key + "/index.map", true ^ TextUtils.isEmpty(task.getVault())));
            if (!existing.isFile() || !existing.exists() || existing.length() <= 0) {
                try {
                    String mapUrl = mapInfo.getUri();
                    if (!AppUtils.isBlank(mapUrl)) {
                        if (mapUrl.startsWith("/")) {
                            mapUrl = new URL(new URL(downloadTask.getFileUrl()), mapUrl).toString();
                        } else if (!mapUrl.startsWith("http://") && !mapUrl.startsWith("https://")) {
                            mapUrl = BrowserUtils.getDirectoryUrl(downloadTask.getFileUrl()) + "/" + mapUrl;
                        }
                    }
                    DownloadTask2 mapTask = new DownloadTask2();
                    mapTask.setTaskId(task.getHid());
                    mapTask.setParentKey(task.getVault());
                    mapTask.setId(key);
                    mapTask.setIndex(subTasks.size());
                    mapTask.setStatus(downloadTask.getStatus());
                    mapTask.setDownloaded(0);
                    mapTask.setTotalBytes(-1);
                    mapTask.setLastTime(0);
                    mapTask.setStartTime(-1);
                    mapTask.setUrl(mapUrl);
                    mapTask.setHeaders(task.getHeaders());

                    mapTask.setFileName(key + "/index.map");
                    SimpleMediaDownloader mapTaskDownloader = new SimpleMediaDownloader();
                    mapTaskDownloader.setContext(context);
                    mapTaskDownloader.setStore(this);
                    mapTaskDownloader.setTask(mapTask);
                    synchronized (segmentTasks) {
                        subTasks.add(mapTaskDownloader);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs before this item's counters are seeded below, so totalCounts may still lack the
        // key, and sendProgress then leaves the item out of the total.
        sendProgress(key);

        // Seeds the three counters updateCurrentSegment unboxes. totalCounts includes any key and
        // map entries, so all of them must complete before the item can finish.
        activeCounts.put(key, 0);
        totalCounts.put(key, subTasks.size());
        lastTaskId.put(key, -1);
        // Starts at most one entry here; later entries start through further updateCurrentSegment
        // calls.
        updateCurrentSegment(key);
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void setListener(TransferCallback transferCallback) {
        listener = transferCallback;
    }

    /**
     * Starts every entry of the item with the given index. Unlike updateCurrentSegment, it changes
     * neither activeCounts nor lastTaskId.
     */
    @Override
    public void startSegment(Context context, String key, int index) {
        List<SimpleMediaDownloader> segmentList = segmentTasks.get(key);
        if (segmentList == null) {
            return;
        }
        for (SimpleMediaDownloader child : segmentList) {
            if (child.getTask().getIndex() == index) {
                child.start();
            }
        }
    }

    @Override
    public void updateCurrentSegment(String key) {
        if (hasEnoughSegments(key)) {
            return;
        }
        SimpleMediaDownloader current = null;
        int countCompleted = 0;
        List<SimpleMediaDownloader> segments = segmentTasks.get(key);
        if (segments == null) {
            return;
        }
        for (SimpleMediaDownloader child : segments) {
            if (child.getTask().getStatus() == 0 || child.getTask().getStatus() == 3
                    || child.getTask().getStatus() == 4) {
                current = child;
                break;
            }
        }

        // Every status-2 entry with a missing or empty file is set back to 3. This loop does not
        // break, so the last such entry in the list becomes the one to start.
        if (current == null) {
            for (SimpleMediaDownloader child : segments) {
                if (child.getTask().getStatus() == 2) {
                    String tempFilePath = FileStorage.getInstance(context).getTempFilePath(task.getHid(),
                            child.getTask().getFileName(), true ^ TextUtils.isEmpty(task.getVault()));
                    File file = new File(tempFilePath);
                    if (file.isFile() && file.exists()) {
                        if (file.length() >= 1) {
                            countCompleted++;
                        } else {
                            child.getTask().setStatus(3);
                            current = child;
                        }
                    } else {
                        child.getTask().setStatus(3);
                        current = child;
                    }
                }
            }
            if (current != null) {
                // a finished segment whose file is missing or empty runs again, even if it was the last one started
                lastTaskId.put(key, -1);
            }
        }
        if (current != null) {
            // Comparing the Integer with an int unboxes it, so lastTaskId must hold the key.
            // Example: entry 7 started and still at status 0 is picked again, matches lastTaskId
            // and is not started twice.
            if (lastTaskId.get(key) != current.getTask().getIndex()) {
                //set the current id
                lastTaskId.put(key, current.getTask().getIndex());
                //increase active tasks count
                activeCounts.put(key, activeCounts.get(key) + 1);
                //start current task
                current.start();
            }
        } else {
            //no segment is left to start
            if (totalCounts.get(key) > 0 && countCompleted > 0) {
                if (totalCounts.get(key) == countCompleted) {
                    finishTask(2, key);
                } else if (activeCounts.get(key) == 0) {
                    finishTask(3, key);
                    return;
                }
                return;
            }
            // Nothing complete and nothing running ends the item with 3.
            if (activeCounts.get(key) == 0 && countCompleted <= 0) {
                finishTask(3, key);
            }

        }
    }

    @Override
    public void sendProgress(String key) {
        int countCompleted = 0;
        long countBytes = 0L;
        int totalTasks = 0;
        for (DownloadItem item : task.getItems()) {
            List<SimpleMediaDownloader> subTasks = segmentTasks.get(item.getHid());
            if (totalCounts.get(item.getHid()) != null) {
                totalTasks += totalCounts.get(item.getHid());
            }
            if (subTasks != null) {
                for (SimpleMediaDownloader subTask : subTasks) {
                    if (subTask.getTask().getStatus() == 2) {
                        countCompleted++;
                    }
                    countBytes += subTask.getTask().getDownloaded();
                }
            }
        }

        // throttle progress broadcasts
        long currentTime = System.currentTimeMillis();
        // Broadcasts when everything counted is complete (also true when both counts are 0), when
        // more than 1000 ms have passed, or when more than 307200 bytes (300 × 1024) arrived since
        // the last broadcast.
        if (countCompleted == totalTasks || currentTime - lastProgressTime > 1000
                || countBytes - sumBytes > 300 * 1024) {
            sumBytes = countBytes;
            lastProgressTime = currentTime;
            Intent intent = new Intent("com.security.videovault.download.progress.update");
            intent.setPackage("com.security.videovault");
            intent.putExtra("TaskHid", task.getHid());
            intent.putExtra("TaskPercent", (long) countCompleted);
            intent.putExtra("TaskSize", (long) totalTasks);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void finishTask(int status, String key) {
        boolean allCompleted = true;
        for (DownloadItem child : task.getItems()) {
            if (child.getHid().equals(key)) {
                if (child.getStatus() == 2) {
                    return;
                }
                child.setStatus(status);
            }
            if (child.getStatus() != 2) {
                allCompleted = false;
            }
        }

        // key must not be null. The empty key, used for playlist failures, reports a task-level
        // failure after the loop, which changes no item whose hid is non-empty.
        if (key.equals("")) {
            listener.onDownloadProgress(task.getHid(), 3, errorMessage);
            return;
        }

        if (status != 2) {
            listener.onDownloadProgress(task.getHid(), status, errorMessage);
            if (status == 3) {
                cancelAll();
            }
        }
        if (!allCompleted) {
            return;
        }
        MergeTask mergeTask = new MergeTask();
        AppUtils.executeAsync(mergeTask, new Void[0]);
    }

    @Override
    public void restart(boolean delay) {
        if (task.getDownloadStatus() != 3) {
            task.setDownloadStatus(3);
            MediaDatabase.getInstance(context).updateDownloadGroup(task);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && FileNameUtils.getStoragePermissions(context) != null) {
            Intent intent = new Intent("com.security.videovault.storage.permission.action").setPackage("com.security.videovault");
            context.sendBroadcast(intent);
            return;
        }
        nextIndex = 0;
        sumBytes = 0L;
        lastProgressTime = 0L;
        for (int i = 0; i < task.getContentUrls().size(); i++) {
            final String key = task.getItems().get(i).getHid();
            if (!isPlaylistDownloaded(i)) {
                // Items without a playlist start 2000 ms apart: item 0 at once, item 1 after 2000
                // ms, item 2 after 4000 ms.
                mainHandler.postDelayed(() -> startNext(key), i * 2000L);
            } else {
                List<SimpleMediaDownloader> segmentList = segmentTasks.get(key);
                // An item that already has entries and a loaded playlist resumes where it stopped;
                // otherwise its saved playlist is parsed again from disk.
                if (segmentList != null && segmentList.size() > 0 && playlist != null) {
                    updateCurrentSegment(key);
                } else {
                    parseLocalPlaylist(key);
                }
            }
        }
    }

    /**
     * Zeroes the item's total so sendProgress counts nothing for it until parseMediaPlaylist sets
     * the real total. It then fetches that item's playlist, falling back to index 0 when no hid
     * matches.
     */
    private void startNext(String key) {
        //reset the segment total before the playlist is fetched again
        totalCounts.put(key, 0);
        int index = 0;
        for (int i = 0; i < task.getItems().size(); i++) {
            if (key.equals(task.getItems().get(i).getHid())) {
                index = i;
                break;
            }
        }
        downloadPlaylist(index);
        nextIndex++;
    }

    @Override
    public boolean isSizeKnown() {
        return sizeKnown;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public DownloadTask getTask() {
        return task;
    }

    @Override
    public void pauseAll() {
        if (task.getDownloadStatus() != 2) {
            task.setDownloadStatus(2);
            MediaDatabase.getInstance(context).updateDownloadGroup(task);
        }

        for (DownloadItem item : task.getItems()) {
            String key = item.getHid();
            List<SimpleMediaDownloader> segmentList = segmentTasks.get(key);
            if (segmentList != null) {
                for (SimpleMediaDownloader child : segmentList) {
                    child.stop();
                }
            }
        }
        httpClient.cancelAllRequests(true);
        handler.removeCallbacks(retryRunnable);
    }

    @Override
    public void cancelAll() {
        for (DownloadItem item : task.getItems()) {
            String key = item.getHid();
            List<SimpleMediaDownloader> segmentList = segmentTasks.get(key);
            if (segmentList != null) {
                for (SimpleMediaDownloader child : segmentList) {
                    child.cancel();
                }
                segmentList.clear();
            }
            segmentTasks.remove(key);
        }
        httpClient.cancelAllRequests(true);
        handler.removeCallbacks(retryRunnable);
    }

    void onTick(int ignored) {
    }

    @Override
    public void onSegmentStatus(int state, long size, String key, int index) {

        if (state == 4 || state == 2 || state == 3) {
            activeCounts.put(key, activeCounts.get(key) - 1);
        }
        Integer last = lastTaskId.get(key);
        if ((state == 3 || state == 4) && last != null && last == index) {
            lastTaskId.put(key, -1);
        }

        List<SimpleMediaDownloader> segmentList = segmentTasks.get(key);
        if (segmentList == null) {
            return;
        }
        synchronized (segmentList) {
            for (SimpleMediaDownloader child : segmentList) {
                if (child.getTask().getIndex() != index) {
                    continue;
                }
                // Updates only the first entry with this index. States 2 and 5 also trigger a
                // progress check, and 8 records the reported size without changing the status.
                switch (state) {
                    case 1:
                    case 3:
                    case 4:
                    case 6:
                        child.getTask().setStatus(state);
                        break;
                    case 2:
                    case 5:
                        child.getTask().setStatus(state);
                        sendProgress(key);
                        break;
                    case 8:
                        child.getTask().setTotalBytes(size);
                        break;
                }
                break;
            }
        }
    }

    void deactivate() {
        sizeKnown = false;
    }

    Map<String, List<SimpleMediaDownloader>> getSegmentTasks() {
        return segmentTasks;
    }

    /**
     * Removes this task's items from segmentTasks, rewrites each item's playlist to point at local
     * files, remuxes each item to temp.mp4 with ffmpeg and then joins those files. It runs only
     * after finishTask has seen every item at status 2.
     */
    public class MergeTask extends AsyncTask<Void, Void, Boolean> {
        MergeTask() {
        }

        @Override
        protected Boolean doInBackground(Void[] voidArr) {
            for (DownloadItem item : task.getItems()) {
                segmentTasks.remove(item.getHid());
            }
            // The rewrite runs only if no other key remains in the map once this task's items are
            // removed.
            if (segmentTasks.size() == 0) {
                for (DownloadItem item : task.getItems()) {
                    String path = FileStorage.getInstance(context).getTempFilePath(
                            HlsDownloader.this.task.getHid(), item.getHid() + "/index.m3u8", true ^ TextUtils.isEmpty(HlsDownloader.this.task.getVault()));
                    File file = new File(path);
                    try {

                        Playlist pls = PlaylistFiles.readPlaylist(file);
                        if (pls == null) {
                            // An unreadable playlist stops the rewrite, and the false result sends
                            // onPostExecute down its failure path.
                            listener.onDownloadProgress(task.getHid(), 3, errorMessage);
                            return Boolean.FALSE;
                        }
                        if (pls.isMedia()) {
                            MediaPlaylist playlist = pls.getMedia();
                            if (playlist.isValid()) {
                                List<Segment> segments = playlist.getSegments();
                                List<Segment> list = new ArrayList();
                                for (int i = 0; i < segments.size(); i++) {
                                    Segment segment = segments.get(i);
                                    // Each segment URI becomes the zero-padded file name used when
                                    // it was downloaded. A key with a URI becomes index.key and
                                    // any map becomes index.map, so the playlist names only files
                                    // in its own folder.
                                    Segment seg = segment.toBuilder().withUri(String.format("%04d.ts", new Object[]{Integer.valueOf(i)})).build();
                                    if (segment.hasKey()) {
                                        KeyInfo key = segment.getKey();
                                        if (!key.isUriEmpty()) {
                                            key = key.toBuilder().withUri("index.key").build();
                                        }
                                        seg = seg.toBuilder().withKey(key).build();
                                    }
                                    if (segment.hasMap()) {
                                        seg = seg.toBuilder().withMap(segment.getMap().toBuilder().withUri("index.map").build()).build();
                                    }
                                    list.add(seg);
                                }
                                playlist = playlist.toBuilder().withSegments(list).build();
                            }
                            // A media playlist that is not valid is written back with its segments
                            // unchanged.
                            pls = pls.toBuilder().withMedia(playlist).build();
                            PlaylistFiles.writePlaylist(pls, FileStorage.getInstance
                                    (context).getTempFilePath(HlsDownloader.this.task.getHid(),
                                    item.getHid() + "/index.m3u8", !TextUtils.isEmpty(HlsDownloader.this.task.getVault())));
                        }
                    } catch (java.lang.Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean playlistsReady) {
            // Sets download status 9 and starts one ffmpeg remux per item. -protocol_whitelist and
            // -allowed_extensions ALL let the HLS reader open the local key, map and segment
            // files. aac_adtstoasc converts ADTS AAC for the MP4 container, and -c copy copies the
            // streams without re-encoding.
            if (playlistsReady.booleanValue()) {
                try {
                    task.setDownloadStatus(9);

                    // Goes up once per launched run and down once per callback. The join starts
                    // only when a callback with result 0 brings it to 0.
                    AtomicInteger success = new AtomicInteger();
                    for (DownloadItem item : task.getItems()) {
                        maxConcurrency++;
                        String file = FileStorage.getInstance(context).getTempFilePath(
                                HlsDownloader.this.task.getHid(), item.getHid() + "/index.m3u8", true ^ TextUtils.isEmpty(HlsDownloader.this.task.getVault()));

                        String mp4 = FileStorage.getInstance(context).getTempFilePath(
                                HlsDownloader.this.task.getHid(), item.getHid() + "/temp.mp4", !TextUtils.isEmpty(HlsDownloader.this.task.getVault()));

                        String cmdTop = "-i \"" + file + "\" ";

                        String cmd = "-protocol_whitelist file,tls,tcp,https,crypto -allowed_extensions ALL -y " + cmdTop + "-bsf:a aac_adtstoasc -vcodec copy -c copy -crf 50 \"" + mp4 + "\"";

                        AppUtils.executeFfmpegWithId(maxConcurrency, (s, i) -> onSegmentMerged(success, s, i), cmd);
                        success.incrementAndGet();
                    }
                } catch (Exception e) {
                }

            } else {
                listener.onDownloadProgress(task.getHid(), 3, errorMessage);
                cancelAll();
            }
            super.onPostExecute(playlistsReady);
        }

        /**
         * Builds one ffmpeg command with an -i for each item's temp.mp4 and -c copy into the
         * task-level temp.mp4. The attach broadcast is sent as soon as executeFfmpeg returns, not
         * from its callback.
         */
        private void mergeSegments() {
            String cmdTop = "";
            for (DownloadItem item : task.getItems()) {
                String mp4 = FileStorage.getInstance(context).getTempFilePath(
                        HlsDownloader.this.task.getHid(), item.getHid() + "/temp.mp4", !TextUtils.isEmpty(HlsDownloader.this.task.getVault()));
                cmdTop += "-i \"" + mp4 + "\" ";

            }

            String tempPath = FileStorage.getInstance(context).getTempFilePath(
                    HlsDownloader.this.task.getHid(), "temp.mp4", !TextUtils.isEmpty(HlsDownloader.this.task.getVault()));
            cmdTop = cmdTop + " -c copy \"" + tempPath + "\"";

            AppUtils.executeFfmpeg((s, i) -> updateProgress(tempPath, s, i), cmdTop);
            Intent intent = new Intent("com.security.videovault.download.attach");
            intent.setPackage("com.security.videovault");
            VideoVaultApplication.getInstance().sendBroadcast(intent);

        }

        /**
         * Called after each per-item run. It always decrements, so a failed run lowers the count
         * without starting the join.
         */
        private void onSegmentMerged(AtomicInteger counter, long s, int result) {
            int decrementAndGet = counter.decrementAndGet();
            if (result == 0 && decrementAndGet == 0) {
                mergeSegments();

            }
        }

        /**
         * Result 0 stores the joined file's length as the task size and reports status 2 with the
         * file name; any other result reports status 3.
         */
        private void updateProgress(String path, long size, int status) {
            if (status == 0) {
                task.setContentSize(new File(path).length());
                listener.onDownloadProgress(task.getHid(), 2, "temp.mp4");
            } else {
                listener.onDownloadProgress(task.getHid(), 3, errorMessage);
            }
        }
    }
}
