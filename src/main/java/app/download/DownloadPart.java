/*
 * A parcelable value holding one downloadable piece: an id, a file URL, a thumbnail URL, a list of
 * URLs and a sequence number. writeToParcel and CREATOR must read and write the fields in the same
 * order: three strings, the list, then the int.
 */
package app.download;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DownloadPart implements Parcelable {

	private String hid;
	private String fileUrl;
	private String thumbUrl;
	private ArrayList<String> urls;
	private int sequence;

	/**
	 * Leaves every field null or zero. hid and thumbUrl have no setters, so only the five-argument
	 * constructor fills them.
	 */
	public DownloadPart() {
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public int getSequence() {
		return sequence;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public String getHid() {
		return hid;
	}

	public ArrayList<String> getUrls() {
		return urls;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}


	public void setFileUrl(String file) {
		this.fileUrl = file;
	}

	public void setUrls(ArrayList<String> urls) {
		this.urls = urls;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(hid);
		dest.writeString(fileUrl);
		dest.writeString(thumbUrl);
		dest.writeList(urls);
		dest.writeInt(sequence);
	}

	public DownloadPart(String hid, String file, String thumb, ArrayList<String> urls, int sequence) {
		this.hid = hid;
		this.fileUrl = file;
		this.thumbUrl = thumb;
		this.urls = urls;
		this.sequence = sequence;
	}

	public static final Creator<DownloadPart> CREATOR = new Creator<DownloadPart>() {
		@Override
		public DownloadPart createFromParcel(Parcel source) {
			String hid = source.readString();
			String file = source.readString();
			String thumb = source.readString();
			ArrayList<String> urls = new ArrayList<String>();
			// The list is created here before reading, so an unparcelled part never has a null
			// urls.
			source.readList(urls, String.class.getClassLoader());
			int sequence = source.readInt();
			return new DownloadPart(hid, file, thumb, urls, sequence);
		}

		@Override
		public DownloadPart[] newArray(int size) {
			return new DownloadPart[size];
		}
	};
}
