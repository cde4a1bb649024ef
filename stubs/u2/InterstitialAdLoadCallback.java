// Stand-in for the ad service: interstitial load callbacks; callers override them and call super.
package u2;

import j2.LoadAdError;

public class InterstitialAdLoadCallback {
    public void a(LoadAdError error) {
    }

    public void b(InterstitialAd ad) {
    }
}
