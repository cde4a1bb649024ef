// Stand-in for the ad service: banner load callbacks; callers override them and call super.
package com.google.android.gms.ads;

/**
 * Only the load callbacks are here, whereas the library's AdListener also has click, open, close
 * and impression callbacks.
 */
public class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }
}
