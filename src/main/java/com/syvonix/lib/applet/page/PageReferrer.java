/*
 * Holds a referring page's path and title as a plain mutable bean. getUrl returns the same field
 * as getPath, so the url always equals the path and setting the path changes both.
 */
package com.syvonix.lib.applet.page;

/**
 * The page a page was opened from (its path and navigation bar title), as the page-show report
 * gives it.
 */
public class PageReferrer {

    private String path;
    private String title;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The referring page's url: its path. */
    public String getUrl() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
