/*
 * Holds one download group and its items so it can be passed between Android components as a
 * Parcelable and edited through plain accessors. A sender calls writeToParcel(), and the receiver
 * rebuilds the object through CREATOR, which calls the Parcel constructor. That constructor must
 * read the sixteen fields with the same methods and in the same order as they were written. The
 * list accessors hand out or store the caller's own list, so changes made through getItems() or
 * getHeaders() show in this task too.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.apache.http.Header;

/**
 * One download group (row of the downloadinggroup table) with its items. downloadStatus and
 * downloadProgress are the task's state and the bytes or percent done; fileName (the name offered
 * on the save screen) and errorMessage are not stored. writeToParcel() and CREATOR handle the
 * fields in the same order.
 */
public class DownloadTask implements Parcelable {

    private String hid;
    private String title;
    private String createDate;
    private long contentSize;
    private String contentType;
    private float downloadProgress;
    private int downloadStatus;
    private String thumbnailPath;
    private String webUrl;
    private ArrayList<String> contentUrls;
    private int priority;
    private String vault;
    private ArrayList<Header> headers;
    private ArrayList<DownloadItem> items;
    private String fileName;
    private String errorMessage;

    public DownloadTask() {
    }

    /**
     * readArrayList returns a raw list that is assigned to the typed headers field, and the
     * annotation silences that unchecked conversion. The reads mirror writeToParcel one for one,
     * and a list written from null comes back as null, not as an empty list.
     */
    @SuppressWarnings("unchecked")
    protected DownloadTask(Parcel in) {
        hid = in.readString();
        title = in.readString();
        createDate = in.readString();
        contentSize = in.readLong();
        contentType = in.readString();
        downloadProgress = in.readFloat();
        downloadStatus = in.readInt();
        thumbnailPath = in.readString();
        webUrl = in.readString();
        contentUrls = in.createStringArrayList();
        priority = in.readInt();
        vault = in.readString();
        headers = in.readArrayList(Header.class.getClassLoader());
        // Items are rebuilt one by one through DownloadItem.CREATOR to match writeTypedList, so
        // DownloadItem's own write and read order must agree as well.
        items = in.createTypedArrayList(DownloadItem.CREATOR);
        fileName = in.readString();
        errorMessage = in.readString();
    }

    /**
     * To add a field, write it here and read it at the same position in the Parcel constructor.
     * For example, if fileName were written before items while the constructor still read items
     * first, the constructor would take part of the string's data as the item count.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hid);
        dest.writeString(title);
        dest.writeString(createDate);
        // contentSize keeps its long width and downloadProgress its float width. Reading either
        // back with another type would shift every field after it.
        dest.writeLong(contentSize);
        dest.writeString(contentType);
        dest.writeFloat(downloadProgress);
        dest.writeInt(downloadStatus);
        dest.writeString(thumbnailPath);
        dest.writeString(webUrl);
        dest.writeStringList(contentUrls);
        dest.writeInt(priority);
        dest.writeString(vault);
        // BasicHeader is Serializable, so the list is written as a plain list
        dest.writeList(headers);
        dest.writeTypedList(items);
        dest.writeString(fileName);
        dest.writeString(errorMessage);
    }

    @Override
    public int describeContents() {
        // Nothing written here is a file descriptor, so no content flags are reported.
        return 0;
    }

    public static final Creator<DownloadTask> CREATOR = new Creator<DownloadTask>() {
        @Override
        public DownloadTask createFromParcel(Parcel in) {
            return new DownloadTask(in);
        }

        @Override
        public DownloadTask[] newArray(int size) {
            return new DownloadTask[size];
        }
    };

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public float getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(float downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public ArrayList<String> getContentUrls() {
        return contentUrls;
    }

    public void setContentUrls(ArrayList<String> contentUrls) {
        this.contentUrls = contentUrls;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getVault() {
        return vault;
    }

    public void setVault(String vault) {
        this.vault = vault;
    }

    public ArrayList<Header> getHeaders() {
        return headers;
    }

    public void setHeaders(ArrayList<Header> headers) {
        this.headers = headers;
    }

    /**
     * Returns the live list, not a copy. It is null when no list was set or when a null list was
     * parcelled.
     */
    public ArrayList<DownloadItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<DownloadItem> items) {
        this.items = items;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
