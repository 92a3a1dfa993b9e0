package model;

/**
 * A choice of the concurrent-download setting: a number of downloads and its label.
 */
public class ConcurrentDownloadItem {

    private final int value;
    private final String label;

    public ConcurrentDownloadItem(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public int getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
