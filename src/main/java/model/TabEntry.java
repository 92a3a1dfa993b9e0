/*
 * Pairs a browser tab's fixed number, title and URL with the controller that drives its page. Only
 * the controller can be replaced after construction.
 */
package model;

import browser.BrowserController;

/**
 * A browser tab: its number, title, start URL and the controller of its page.
 */
public class TabEntry {

    private final int id;
    private final String title;
    private final String url;
    /**
     * The field is not final, so setController can swap the controller while the tab keeps the
     * same id.
     */
    private BrowserController controller;

    public TabEntry(int id, String title, String url, BrowserController controller) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.controller = controller;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public BrowserController getController() {
        return controller;
    }

    public void setController(BrowserController controller) {
        this.controller = controller;
    }
}
