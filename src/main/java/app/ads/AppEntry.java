package app.ads;

import android.graphics.drawable.Drawable;

/**
 * Strings default to empty and versionCode to 0. icon stays null until assigned.
 */
public class AppEntry {
    public String label = "";
    public String packageName = "";
    public String versionName = "";
    public Drawable icon;
    public int versionCode = 0;

}
