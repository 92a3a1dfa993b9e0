package model;

/**
 * A row of the theme colour screen: the colour it sets, its texts and the current colour as a
 * "#aarrggbb" string (empty for the reset row).
 */
public class ColorSettingItem {

    private final int id;
    private final String title;
    private final String description;
    private final String color;

    public ColorSettingItem(int id, String title, String description, String color) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getColor() {
        return color;
    }
}
