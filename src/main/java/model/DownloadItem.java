/*
 * Holds one download file's data and passes it between Android components as a Parcelable. The
 * Parcel constructor reads, and writeToParcel writes, all twenty-one fields; a Parcel stores no
 * field names, so both lists must keep the same types in the same order, or every later value is
 * read from the wrong bytes. CREATOR is the entry Android uses to rebuild items and arrays. The
 * remaining members are plain accessors; speed, errorMessage, referer, cookie and segmentCount
 * have setters but no getters.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One file of a download group (row of the downloadingitem table); hid is the key the download
 * engine files its segments under. speed, errorMessage, referer, cookie and segmentCount are not
 * stored. writeToParcel() and CREATOR handle the fields in the same order.
 */
public class DownloadItem implements Parcelable {

    private String hid;
    private String groupHid;
    private String title;
    private String extension;
    private long contentSize;
    private String fileUrl;
    /**
     * May be null; a null list is written to the Parcel and read back as null.
     */
    private ArrayList<String> subSequentInfo;
    private String thumbUrl;
    private String destFilePath;
    private String destThumbPath;
    private String tmpDownloadPath;
    private String contentType;
    private float duration;
    private int sequence;
    private int status;
    private float downloadProgress;
    private float speed;
    private String errorMessage;
    private String referer;
    private String cookie;
    private int segmentCount;

    /**
     * Leaves every field at null or zero, to be filled through the setters.
     */
    public DownloadItem() {
    }

    /**
     * Reached through CREATOR; each read must match the type and position of its write in
     * writeToParcel.
     */
    protected DownloadItem(Parcel in) {
        hid = in.readString();
        groupHid = in.readString();
        title = in.readString();
        extension = in.readString();
        // A long must be read back as a long; reading an int here would misalign every field after
        // it.
        contentSize = in.readLong();
        fileUrl = in.readString();
        // Pairs with writeStringList in writeToParcel.
        subSequentInfo = in.createStringArrayList();
        thumbUrl = in.readString();
        destFilePath = in.readString();
        destThumbPath = in.readString();
        tmpDownloadPath = in.readString();
        contentType = in.readString();
        duration = in.readFloat();
        sequence = in.readInt();
        status = in.readInt();
        downloadProgress = in.readFloat();
        // Speed and the four fields after it travel in the Parcel even though they are not stored.
        speed = in.readFloat();
        errorMessage = in.readString();
        referer = in.readString();
        cookie = in.readString();
        segmentCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hid);
        dest.writeString(groupHid);
        dest.writeString(title);
        dest.writeString(extension);
        dest.writeLong(contentSize);
        dest.writeString(fileUrl);
        dest.writeStringList(subSequentInfo);
        dest.writeString(thumbUrl);
        dest.writeString(destFilePath);
        dest.writeString(destThumbPath);
        dest.writeString(tmpDownloadPath);
        dest.writeString(contentType);
        dest.writeFloat(duration);
        dest.writeInt(sequence);
        dest.writeInt(status);
        dest.writeFloat(downloadProgress);
        dest.writeFloat(speed);
        dest.writeString(errorMessage);
        dest.writeString(referer);
        dest.writeString(cookie);
        dest.writeInt(segmentCount);
    }

    @Override
    public int describeContents() {
        // 0 because the contents hold no file descriptors.
        return 0;
    }

    /**
     * Android looks up a public static field named CREATOR to rebuild the object, so the name and
     * modifiers must stay as they are.
     */
    public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {
        @Override
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        @Override
        public DownloadItem[] newArray(int size) {
            // Returns an array of nulls of the requested size, which Android fills itself.
            return new DownloadItem[size];
        }
    };

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public String getGroupHid() {
        return groupHid;
    }

    public void setGroupHid(String groupHid) {
        this.groupHid = groupHid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * A long so that sizes above 2 GB fit; an int stops at 2,147,483,647 bytes.
     */
    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public ArrayList<String> getSubSequentInfo() {
        return subSequentInfo;
    }

    public void setSubSequentInfo(ArrayList<String> subSequentInfo) {
        this.subSequentInfo = subSequentInfo;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getDestFilePath() {
        return destFilePath;
    }

    public void setDestFilePath(String destFilePath) {
        this.destFilePath = destFilePath;
    }

    public String getDestThumbPath() {
        return destThumbPath;
    }

    public void setDestThumbPath(String destThumbPath) {
        this.destThumbPath = destThumbPath;
    }

    public String getTmpDownloadPath() {
        return tmpDownloadPath;
    }

    public void setTmpDownloadPath(String tmpDownloadPath) {
        this.tmpDownloadPath = tmpDownloadPath;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public float getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(float downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    /**
     * These five values have no getters here; they leave the object only through the Parcel.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }
}
