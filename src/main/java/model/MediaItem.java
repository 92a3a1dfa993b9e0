/*
 * Carries one library or vault entry between screens as a Parcelable, and serves as the value
 * object that the database code fills and reads. writeToParcel() writes all twenty fields,
 * including unstored ones such as state and type, so a selection mark or detected media type
 * survives being passed to another component. The Parcel constructor must read them back with
 * matching methods in the same order. Accessors store and return references directly, so lists
 * taken from getVideoSize() or getSubFilePaths() are shared with this item.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One row of the content table (a file or folder in the library or a vault). The stored fields
 * follow the columns of MediaDatabase; entryId, state, type, owner and importFrom are not stored.
 * writeToParcel() and CREATOR handle the fields in the same order.
 */
public class MediaItem implements Parcelable {

    private String hid;
    private String entryId;
    private String title;
    /**
     * fileSize, duration and playbackTime are floats and go through writeFloat/readFloat. Changing
     * the type of one means changing both the write and the read together.
     */
    private float fileSize;
    private float duration;
    private ArrayList<Integer> videoSize;
    private String mediaUri;
    private ArrayList<String> subFilePaths;
    private String createDate;
    private String thumbPath;
    private float playbackTime;
    private int isNew;
    private String webUrl;
    // "" outside any vault, as queryContents lists it
    private String vault = "";
    private int isFolder;
    private String parentFolder;
    // selection mark in lists; addContentsToPlaylist keeps only items whose state is not 0
    private int state;
    // media type ("video", "audio", "image" or a MIME type) found on import
    private String type;
    /**
     * owner is assigned only by the Parcel constructor, so on an item made with new MediaItem(),
     * getOwner() returns null until the value arrives through a parcel.
     */
    private String owner;
    private String importFrom;

    /**
     * Leaves every field at its Java default except vault, which starts as "".
     */
    public MediaItem() {
    }

    protected MediaItem(Parcel in) {
        hid = in.readString();
        entryId = in.readString();
        title = in.readString();
        fileSize = in.readFloat();
        duration = in.readFloat();
        // writeList stores each Integer with a type tag, and readArrayList is given Integer's
        // class loader to resolve those values. The raw list it returns is assigned to the typed
        // field.
        videoSize = in.readArrayList(Integer.class.getClassLoader());
        mediaUri = in.readString();
        // A null subFilePaths list is written as a marker and comes back as null from
        // createStringArrayList, not as an empty list.
        subFilePaths = in.createStringArrayList();
        createDate = in.readString();
        thumbPath = in.readString();
        playbackTime = in.readFloat();
        isNew = in.readInt();
        webUrl = in.readString();
        // The "" default from the field initialiser is replaced here by whatever was written. A
        // vault set to null before parcelling therefore comes back as null, not as "".
        vault = in.readString();
        isFolder = in.readInt();
        parentFolder = in.readString();
        state = in.readInt();
        type = in.readString();
        owner = in.readString();
        importFrom = in.readString();
    }

    /**
     * The write order here is the contract with the Parcel constructor. Twenty strings, floats,
     * ints and lists must line up position by position, or every later field is read from the
     * wrong bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hid);
        dest.writeString(entryId);
        dest.writeString(title);
        dest.writeFloat(fileSize);
        dest.writeFloat(duration);
        dest.writeList(videoSize);
        dest.writeString(mediaUri);
        dest.writeStringList(subFilePaths);
        dest.writeString(createDate);
        dest.writeString(thumbPath);
        dest.writeFloat(playbackTime);
        dest.writeInt(isNew);
        dest.writeString(webUrl);
        dest.writeString(vault);
        dest.writeInt(isFolder);
        dest.writeString(parentFolder);
        dest.writeInt(state);
        dest.writeString(type);
        dest.writeString(owner);
        dest.writeString(importFrom);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getFileSize() {
        return fileSize;
    }

    public void setFileSize(float fileSize) {
        this.fileSize = fileSize;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public ArrayList<Integer> getVideoSize() {
        return videoSize;
    }

    public void setVideoSize(ArrayList<Integer> videoSize) {
        this.videoSize = videoSize;
    }

    public String getMediaUri() {
        return mediaUri;
    }

    public void setMediaUri(String mediaUri) {
        this.mediaUri = mediaUri;
    }

    public ArrayList<String> getSubFilePaths() {
        return subFilePaths;
    }

    public void setSubFilePaths(ArrayList<String> subFilePaths) {
        this.subFilePaths = subFilePaths;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public float getPlaybackTime() {
        return playbackTime;
    }

    public void setPlaybackTime(float playbackTime) {
        this.playbackTime = playbackTime;
    }

    public int getIsNew() {
        return isNew;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getVault() {
        return vault;
    }

    public void setVault(String vault) {
        this.vault = vault;
    }

    public int getIsFolder() {
        return isFolder;
    }

    public void setIsFolder(int isFolder) {
        this.isFolder = isFolder;
    }

    public String getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(String parentFolder) {
        this.parentFolder = parentFolder;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOwner() {
        return owner;
    }

    public void setImportFrom(String importFrom) {
        this.importFrom = importFrom;
    }
}
