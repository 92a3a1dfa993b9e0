package model;

/**
 * A row of a settings list: its id (negative ids are section headers), title, whether it can be
 * tapped (enabled 1), the detail text, how the row ends (displayType: 0 nothing, 1 disclosure
 * arrow), the switch state (0 none, 1 off, 2 on), icon, detail text colour, badge and link.
 */
public class SettingItem {

    private final int id;
    private final String title;
    private final int enabled;
    private final String content;
    private final int displayType;
    private int switchState;
    private final int icon;
    private int contentColor;
    private int badge;
    private String url;

    public SettingItem(int id, String title, int enabled, String content, int displayType, int switchState) {
        this(id, title, enabled, content, displayType, switchState, 0);
    }

    public SettingItem(int id, String title, int enabled, String content, int displayType, int switchState, int icon) {
        this.id = id;
        this.title = title;
        this.enabled = enabled;
        this.content = content;
        this.displayType = displayType;
        this.switchState = switchState;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getEnabled() {
        return enabled;
    }

    public String getContent() {
        return content;
    }

    public int getDisplayType() {
        return displayType;
    }

    public int getSwitchState() {
        return switchState;
    }

    public void setSwitchState(int switchState) {
        this.switchState = switchState;
    }

    public int getIcon() {
        return icon;
    }

    public int getContentColor() {
        return contentColor;
    }

    public void setContentColor(int contentColor) {
        this.contentColor = contentColor;
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
