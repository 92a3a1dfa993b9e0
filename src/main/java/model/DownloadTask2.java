/*
 * Carries the state of one segment as a plain holder with no logic of its own, and it is not
 * Parcelable. Setters store exactly what they are given, and the getters return the stored
 * objects. A headers list handed to several segments is therefore one shared list.
 */
package model;

import java.util.ArrayList;

import org.apache.http.Header;

/**
 * One segment of a download item: a byte range (rangeEnd -1 when the size is unknown) or one HLS
 * file, saved under fileName in the task's temp folder. taskId is the group hid, id the item key,
 * parentKey the vault (non-empty puts the temp files in the private folder), mode 1 when the item
 * is split into several ranges.
 */
public class DownloadTask2 {

    private String taskId;
    private String id;
    private int index;
    private int status;
    private long rangeStart;
    /**
     * Holds -1 when the size is unknown, so check it before taking a length as rangeEnd -
     * rangeStart: with rangeStart 0 and rangeEnd -1 that gives -1.
     */
    private long rangeEnd;
    private long downloaded;
    private long maxLength;
    private int mode;
    private String parentKey;
    private String fileName;
    private String url;
    private String referer;
    /**
     * setHeaders keeps the reference it is passed, so giving each segment the task's own header
     * list makes them all share one list object.
     */
    private ArrayList<Header> headers;
    private long totalBytes;
    private long lastTime;
    private long startTime;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getRangeStart() {
        return rangeStart;
    }

    public void setRangeStart(long rangeStart) {
        this.rangeStart = rangeStart;
    }

    public long getRangeEnd() {
        return rangeEnd;
    }

    public void setRangeEnd(long rangeEnd) {
        this.rangeEnd = rangeEnd;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public long getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(long maxLength) {
        this.maxLength = maxLength;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public ArrayList<Header> getHeaders() {
        return headers;
    }

    public void setHeaders(ArrayList<Header> headers) {
        this.headers = headers;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
