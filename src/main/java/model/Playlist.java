/*
 * Carries one playlist between screens as a Parcelable, and is the object that the playlist table
 * code fills. writeToParcel() also writes selectState, so a selection mark survives being passed
 * along, and the Parcel constructor reads the nine fields back in the same order. Nothing here
 * keeps contentCount equal to the size of contentHids, so code that changes one must update the
 * other.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One row of the playlist table. contentHids holds content hids in play order; selectState is the
 * selection mark in lists and is not stored. writeToParcel() and CREATOR handle the fields in the
 * same order.
 */
public class Playlist implements Parcelable {

    private String hid;
    private int orderNo;
    /**
     * editDisable is an int carried as given. This class never checks it, so setters such as
     * setName still change the name when it is set.
     */
    private int editDisable;
    private String name;
    private String createDate;
    private int contentCount;
    private ArrayList<String> contentHids;
    private String vault;
    private int selectState;

    public Playlist() {
    }

    /**
     * Sets all nine fields exactly as given, with no checks. contentHids is kept by reference and
     * contentCount is not derived from it, so passing 3 with a list of two hids yields a playlist
     * that reports three contents.
     */
    public Playlist(String hid, int orderNo, int editDisable, String name, String createDate, int contentCount,
                    ArrayList<String> contentHids, String vault, int selectState) {
        this.hid = hid;
        this.orderNo = orderNo;
        this.editDisable = editDisable;
        this.name = name;
        this.createDate = createDate;
        this.contentCount = contentCount;
        this.contentHids = contentHids;
        this.vault = vault;
        this.selectState = selectState;
    }

    protected Playlist(Parcel in) {
        hid = in.readString();
        orderNo = in.readInt();
        editDisable = in.readInt();
        name = in.readString();
        createDate = in.readString();
        contentCount = in.readInt();
        // A list written from null comes back as null here rather than empty, so callers of
        // getContentHids() must allow for null.
        contentHids = in.createStringArrayList();
        vault = in.readString();
        selectState = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hid);
        dest.writeInt(orderNo);
        dest.writeInt(editDisable);
        dest.writeString(name);
        dest.writeString(createDate);
        dest.writeInt(contentCount);
        dest.writeStringList(contentHids);
        dest.writeString(vault);
        dest.writeInt(selectState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public int getEditDisable() {
        return editDisable;
    }

    public void setEditDisable(int editDisable) {
        this.editDisable = editDisable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public int getContentCount() {
        return contentCount;
    }

    public void setContentCount(int contentCount) {
        this.contentCount = contentCount;
    }

    /**
     * Returns the stored list itself, so reordering it changes the play order of this object
     * directly.
     */
    public ArrayList<String> getContentHids() {
        return contentHids;
    }

    public void setContentHids(ArrayList<String> contentHids) {
        this.contentHids = contentHids;
    }

    public String getVault() {
        return vault;
    }

    public void setVault(String vault) {
        this.vault = vault;
    }

    public int getSelectState() {
        return selectState;
    }

    public void setSelectState(int selectState) {
        this.selectState = selectState;
    }
}
