/*
 * A parcelable download request that groups an id, title, status, DownloadPart list, destination
 * path and HTTP headers. writeToParcel and CREATOR share one field order, and the parts list is
 * read back with DownloadPart's class loader so its CREATOR is found.
 */
package app.download;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.apache.http.Header;

public class Request implements Parcelable {

	private String hid;
	private String title;
	private int status;
	private ArrayList<DownloadPart> parts;
	private String destPath;
	private ArrayList<Header> headers;

	/**
	 * title has no setter, so it is filled only through the private constructor used when
	 * unparcelling.
	 */
	public Request() {
	}

	public ArrayList<Header> getHeaders() {
		return headers;
	}

    public ArrayList<DownloadPart> getParts() {
        return parts;
    }

    public String getDestPath() {
        return destPath;
    }

	public String getTitle() {
		return title;
	}

	public int getStatus() {
		return status;
	}

	public String getHid() {
		return hid;
	}

	public void setHeaders(ArrayList<Header> headers) {
		this.headers = headers;
	}

	public void setParts(ArrayList<DownloadPart> parts) {
		this.parts = parts;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setHid(String hid) {
		this.hid = hid;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(hid);
		dest.writeString(title);
		// The order string, string, int, list, string, list must match createFromParcel exactly,
		// or the fields read back shifted.
		dest.writeInt(status);
		dest.writeList(parts);
		dest.writeString(destPath);
		dest.writeList(headers);
	}

	private Request(String hid, String title, int status, ArrayList<DownloadPart> parts, String destPath, ArrayList<Header> headers) {
		this.hid = hid;
		this.title = title;
		this.status = status;
		this.parts = parts;
		this.destPath = destPath;
		this.headers = headers;
	}

	public static final Creator<Request> CREATOR = new Creator<Request>() {
		@Override
		public Request createFromParcel(Parcel source) {
			String hid = source.readString();
			String title = source.readString();
			int status = source.readInt();
			// Fresh lists are passed to readList, so an unparcelled request has non-null parts and
			// headers.
			ArrayList<DownloadPart> parts = new ArrayList<DownloadPart>();
			source.readList(parts, DownloadPart.class.getClassLoader());
			String destPath = source.readString();
			ArrayList<Header> headers = new ArrayList<Header>();
			source.readList(headers, Header.class.getClassLoader());
			return new Request(hid, title, status, parts, destPath, headers);
		}
		@Override
		public Request[] newArray(int size) {
			return new Request[size];
		}
	};

}
