package model;

/**
 * A row of the sort screen: its label and the sort order it selects (0-7; negative values are
 * section headers).
 */
public class SortItem {

    private final String title;
    private final int value;

    public SortItem(String title, int value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public int getValue() {
        return value;
    }
}
