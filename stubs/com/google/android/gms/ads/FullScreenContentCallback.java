// Stand-in for the ad service: full-screen ad callbacks; callers call super.
package com.google.android.gms.ads;

/**
 * This lacks onAdClicked, which the library's callback has.
 */
public class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
