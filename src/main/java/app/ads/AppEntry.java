package app.ads;

import android.graphics.drawable.Drawable;

/**
 * Strings default to empty and count to 0. icon stays null until assigned.
 */
public class AppEntry {
    public String label = "";
    public String packageName = "";
    public String className = "";
    public Drawable icon;
    public int count = 0;

}
