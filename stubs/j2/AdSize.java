// Stand-in for the ad service: a banner size in dp; q is the invalid size.
package j2;

import android.content.Context;

public class AdSize {
    public static final AdSize q = new AdSize(0, 0);
    public static final AdSize o = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize a(Context context, int width) {
        return width > 0 ? new AdSize(width, 50) : q;
    }

    boolean valid() {
        return width > 0 && height > 0;
    }
}
