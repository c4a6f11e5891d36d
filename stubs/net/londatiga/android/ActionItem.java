/*
 * Stand-in for the QuickAction library's action item (the library can't be had here): a title and
 * an icon that QuickAction shows as one entry of its popup.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * Has no action id, unlike the library's ActionItem.
 */
public class ActionItem {

    private String title;
    private Drawable icon;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }
}
