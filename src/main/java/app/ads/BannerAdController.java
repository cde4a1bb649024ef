/*
 * Manages one app-wide adaptive banner whose AdView lives in a static controller instance. init
 * builds the controller: it sizes the banner to the screen width, builds the ad request
 * (non-personalized when consent says so) and starts the first load. The ad listener updates the
 * shared loading and bannerState flags and shows or hides the AdView's parent container. attach
 * moves the AdView into a given container, resumes it and reloads when nothing is loading and no
 * load has succeeded. hide pauses it and hides its container, and destroy releases it. adRequest,
 * loading and bannerState are static, so they outlive a released instance.
 */
package app.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.ixledex.R;

public class BannerAdController {

    private static String TAG = "AdController -->>";

    private static BannerAdController instance;

    /**
     * Built once in each constructor and reused by attach for every reload, so consent is read
     * only when a controller is built.
     */
    private static AdRequest adRequest;

    /**
     * True while a request is in flight: set before each loadAd call and cleared by either
     * listener callback. attach uses it to avoid stacking requests.
     */
    private static boolean loading;

    /**
     * 0 until the first callback, then 1 after a successful load and 2 after a failure; attach
     * reloads unless it is 1.
     */
    private static int bannerState;

    /**
     * Set false by hide and true by attach; the listener changes the container's visibility only
     * while it is true, so a load that ends after hide does not show the container again.
     */
    private boolean visible = true;

    private AdView adView;

    private static void logDebug(String message) {
        Log.d(TAG, message);
    }

    private AdSize getAdSize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Converts the pixel width to dp for the adaptive size, e.g. 1080 px at density 3.0 gives
        // 360.
        int adWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    private BannerAdController(Context context) {
        adView = new AdView(context);
        adView.setAdUnitId(context.getString(R.string.admob_banner_id));

        AdSize adSize = getAdSize(context);

        // If no adaptive size can be computed, the fixed standard BANNER size is used instead.
        if (adSize == AdSize.INVALID) {
            adView.setAdSize(AdSize.BANNER);
        } else {
            adView.setAdSize(adSize);
        }

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        if (consentInformation.getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, InterstitialAdManager.nonPersonalizedExtras());
        }

        adRequest = adRequestBuilder.build();

        loading = true;

        adView.loadAd(adRequest);

        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                if (PrefKeys.debugMode) {
                    logDebug("Banner Ads failed to load.");
                }
                loading = false;
                bannerState = 2;

                // On failure the whole parent container is hidden, not just the AdView, so no
                // empty slot stays on screen.
                if (adView != null && adView.getParent() != null && visible) {
                    ((ViewGroup) adView.getParent()).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                if (PrefKeys.debugMode) {
                    logDebug("Banner Ads loaded.");
                }

                loading = false;
                bannerState = 1;

                if (adView != null && adView.getParent() != null && visible) {
                    ((ViewGroup) adView.getParent()).setVisibility(View.VISIBLE);
                }
            }
        };

        adView.setAdListener(adListener);
    }

    /**
     * The listener is detached before the view is taken from its container, destroyed and dropped,
     * so late callbacks never reach a released view. adRequest, loading and bannerState are kept.
     */
    private static void release() {
        if (instance != null) {
            if (instance.adView != null) {
                instance.adView.setAdListener(null);
                if (instance.adView.getParent() != null) {
                    ((ViewGroup) instance.adView.getParent()).removeView(instance.adView);
                }
                instance.adView.destroy();
            }
            instance.adView = null;
            instance=null;
        }
    }


    public static void init(Context context) {

        if (instance != null) {
            //Now check for adView
            if (instance.adView == null) {
                release();
                instance = new BannerAdController(context);

            } else {
                if (PrefKeys.debugMode)
                    logDebug("init() : Instance is not null and having banner ready.");
            }
        } else {
            if (PrefKeys.debugMode)
                logDebug("init() : Instance is null.");
            instance = new BannerAdController(context);
        }
    }

    public static void hide() {
        if (instance != null) {
            if (instance.adView != null) {
                instance.visible = false;
                instance.adView.pause();
                if (instance.adView.getParent() != null) {
                    ((ViewGroup) instance.adView.getParent()).setVisibility(View.GONE);
                }
            }
        }
    }

    public static void attach(ViewGroup root) {

        if (instance == null) {
            // Creates the controller from the container's context if init was not called first.
            init(root.getContext());
        }
        instance.visible = true;
        // A View can have only one parent, so it is detached from its old container before it is
        // added to the new one.
        if (instance.adView.getParent() != null) {
            ((ViewGroup) instance.adView.getParent()).removeView(instance.adView);
            root.addView(instance.adView);
        } else {
            root.addView(instance.adView);
        }
        // The container is shown straight away; if the load then fails, the listener hides it
        // again.
        root.setVisibility(View.VISIBLE);

        instance.adView.resume();
        // For example, after a failed load (loading false, bannerState 2) a new request is sent;
        // after a successful one (bannerState 1) the loaded banner is just resumed.
        if (!loading && bannerState != 1) {
            if (PrefKeys.debugMode)
                logDebug("onResume() : Loading banner ads again.");
            loading = true;
            instance.adView.loadAd(adRequest);
        }
    }

    public static void destroy() {
        release();
    }
}
