package model;

/**
 * One row of the history or streamurl table (type 0 bookmark, 1 history; the search suggestions
 * use 2). faviconPath holds the cached favicon file; list headers carry their category id there.
 */
public class Bookmark {

    private String hid;
    private String faviconPath;
    private String siteName;
    private String url;
    private int type;
    private String title;
    private int visitCount;
    private String visitDate;

    public Bookmark() {
    }

    public Bookmark(String faviconPath) {
        this.faviconPath = faviconPath;
    }

    public Bookmark(String hid, String faviconPath, String siteName, String url, int type, String title,
                    int visitCount, String visitDate) {
        this.hid = hid;
        this.faviconPath = faviconPath;
        this.siteName = siteName;
        this.url = url;
        this.type = type;
        this.title = title;
        this.visitCount = visitCount;
        this.visitDate = visitDate;
    }

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public String getFaviconPath() {
        return faviconPath;
    }

    public void setFaviconPath(String faviconPath) {
        this.faviconPath = faviconPath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
