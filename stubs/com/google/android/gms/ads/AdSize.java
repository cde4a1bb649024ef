// Stand-in for the ad service: a banner size in dp; INVALID is the invalid size.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static final AdSize INVALID = new AdSize(0, 0);
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The height is always 50 here, whereas the library derives it from the screen.
        return width > 0 ? new AdSize(width, 50) : INVALID;
    }

    boolean valid() {
        return width > 0 && height > 0;
    }
}
