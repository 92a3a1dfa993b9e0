/*
 * Carries one vault between components as a Parcelable, and writeToParcel() and the Parcel
 * constructor move its four fields in matching order and type. contentCount is stored apart from
 * contentHids and nothing here keeps them equal, so code that moves contents in or out must update
 * both.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One row of the vault table: its name and the hids of the contents moved into it.
 * writeToParcel() and CREATOR handle the fields in the same order.
 */
public class Vault implements Parcelable {

    private String hid;
    private String name;
    private int contentCount;
    private ArrayList<String> contentHids;

    /**
     * Leaves every field null or zero until the setters or the Parcel constructor fill them.
     */
    public Vault() {
    }

    protected Vault(Parcel in) {
        hid = in.readString();
        name = in.readString();
        contentCount = in.readInt();
        // A list written from null is read back as null rather than empty, and getContentHids()
        // returns this same list object, not a copy.
        contentHids = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hid);
        dest.writeString(name);
        dest.writeInt(contentCount);
        dest.writeStringList(contentHids);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Vault> CREATOR = new Creator<Vault>() {
        @Override
        public Vault createFromParcel(Parcel in) {
            return new Vault(in);
        }

        @Override
        public Vault[] newArray(int size) {
            return new Vault[size];
        }
    };

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getContentCount() {
        return contentCount;
    }

    public void setContentCount(int contentCount) {
        this.contentCount = contentCount;
    }

    public ArrayList<String> getContentHids() {
        return contentHids;
    }

    public void setContentHids(ArrayList<String> contentHids) {
        this.contentHids = contentHids;
    }
}
