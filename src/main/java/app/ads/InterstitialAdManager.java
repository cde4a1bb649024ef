/*
 * Keeps at most one loaded interstitial ad in a static field and chains loads so that a new ad is
 * requested once the current one is used. loadInterstitial sends a request only when the app
 * database holds at least one saved app and no load is in flight; the request is non-personalized
 * when consent says so. The load callback stores the ad and attaches a full-screen callback that
 * counts shows and, on dismissal or a failed show, drops the ad and loads the next. show displays
 * the stored ad if there is one and showing is enabled. release drops the ad without requesting
 * another.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ixledex.R;

import database.AppDatabase;

public abstract class InterstitialAdManager {
    /**
     * The ready-to-show ad; null before the first successful load and again after it is dismissed,
     * fails to show or is released.
     */
    private static InterstitialAd interstitialAd;
    /**
     * Guards against overlapping requests; set before InterstitialAd.load and cleared by both load
     * callbacks.
     */
    private static boolean loading;

    /**
     * Incremented in the onAdShowedFullScreenContent() callback of each loaded ad and never reset here.
     */
    public static int shownCount;

    /**
     * Only gates show; loading still goes on while it is false.
     */
    public static boolean enabled = true;

    /**
     * Extras bundle that marks a request as non-personalized; BannerAdController uses it too.
     */
    public static Bundle nonPersonalizedExtras() {
        Bundle extra = new Bundle();
        extra.putString("npa", "1");
        return extra;
    }

    public static void loadInterstitial(final Context context) {
        AdRequest adRequest = null;

        // Only the row count is needed, so the cursor is closed right away. With zero saved apps
        // no request is sent and nothing is chained.
        Cursor savedApps = AppDatabase.getInstance(context).getAllApps();
        int savedCount = savedApps.getCount();
        savedApps.close();
        if (savedCount > 0 && !loading) {
            if (PrefKeys.debugMode)
                log("Loading Interstitial Ads.");

            loading = true;

            ConsentInformation consentInformation = ConsentInformation.getInstance(context);
            if (consentInformation.getConsentStatus() == ConsentStatus.NON_PERSONALIZED)
                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, nonPersonalizedExtras()).build();
            else
                adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(context,
                    context.getString(R.string.admob_interstitial_id),
                    adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            if (PrefKeys.debugMode)
                                logMessage("Interstitial Ads failed to load.");
                            // A failed load is not retried here; the next call to loadInterstitial
                            // tries again.
                            loading = false;
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            super.onAdLoaded(interstitialAd);
                            // Stores the new ad in the static slot, where it replaces any earlier
                            // one.
                            InterstitialAdManager.interstitialAd = interstitialAd;

                            loading = false;

                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent();
                                    // Clears the callback before the ad is dropped, then reloads
                                    // with the context captured by the first loadInterstitial
                                    // call.
                                    InterstitialAdManager.interstitialAd.setFullScreenContentCallback(null);
                                    InterstitialAdManager.interstitialAd = null;

                                    //load next ad
                                    InterstitialAdManager.loadInterstitial(context);
                                }

                                // A failed show spends the ad too: it is dropped and the next one
                                // requested, as on dismissal.
                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    super.onAdFailedToShowFullScreenContent(adError);
                                    onAdDismissedFullScreenContent();
                                }

                                @Override
                                public void onAdImpression() {
                                    super.onAdImpression();
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    super.onAdShowedFullScreenContent();
                                    shownCount++;
                                }
                            });
                            if (PrefKeys.debugMode)
                                logMessage("Interstitial Ads loaded.");
                        }
                    });
        }

    }





    /**
     * Package-level pass-through to log, used by the load callbacks.
     */
    static void logMessage(String message) {
        log(message);
    }

    private static void log(String message) {
        Log.d("IxledexRev -->>", message);
    }


    /**
     * With the callback cleared, an ad that is still on screen no longer triggers a reload when it
     * closes.
     */
    public static void release() {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(null);
            interstitialAd = null;
        }
    }

    /**
     * Returns true when a show was requested, not when the ad has appeared; the ad stays stored
     * until its callback drops it.
     */
    public static boolean show(Activity activity) {
        if (interstitialAd != null && enabled) {
            interstitialAd.show(activity);
            if (PrefKeys.debugMode) {
                log("Interstitial Ads Shown.");
            }
            return true;
        }
        return false;
    }
}
