/*
 * Robolectric tests of the ad behaviour: the banner in the menu and the picker, interstitials when
 * the picker opens, the first-time and per-session limits, pro hiding everything, failure
 * handling, and the non-personalized flag under that consent. Helpers build activities and run the
 * main looper. The app's ad state is read by reflection from statics of BannerAdController and
 * InterstitialAdManager.
 */
package com.ixledex;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ixledex.activities.AppsListActivity;
import com.ixledex.activities.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;

import app.ads.BannerAdController;
import app.ads.InterstitialAdManager;
import app.ads.PrefKeys;
import s1.c_2;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTestSupport {

    /** Keeps the interstitial request the app makes (and loads nothing). */
    @Implements(InterstitialAd.class)
    public static class InterstitialRequest {
        /**
         * Set by the shadow below on each load and read by the consent test to check the request's
         * extras.
         */
        static AdRequest last;

        @Implementation
        protected static void load(Context c, String id, AdRequest r, InterstitialAdLoadCallback cb) {
            last = r;
        }
    }

    private MainMenu menu(Intent intent) {
        MainMenu m = Robolectric.buildActivity(MainMenu.class, intent).setup().get();
        // Running the looper with no delay lets work posted during setup finish before the test
        // looks.
        idle(0);
        return m;
    }

    private AppsListActivity picker(Intent intent) {
        AppsListActivity a = Robolectric.buildActivity(AppsListActivity.class, intent).setup().get();
        idle(0);
        return a;
    }

    private AppsListActivity pickerFrom(MainMenu m) {
        m.selectAppsButton.performClick();
        return picker(shadowOf(app).getNextStartedActivity());
    }

    private static ViewGroup ads(Activity a) {
        return a.findViewById(R.id.adsLayout);
    }

    private static void assertBanner(Activity a) {
        assertEquals(VISIBLE, ads(a).getVisibility());
        assertEquals("Ad", ((AdView) ads(a).getChildAt(0)).getText().toString());
    }

    private static Object interstitial() {
        return getStaticField(InterstitialAdManager.class, "interstitialAd");
    }

    private static String npa(AdRequest request) {
        // The request's private extras map holds one Bundle per adapter class; npa is read from
        // the AdMobAdapter bundle, and null means that bundle was never added.
        Map<Class<?>, Bundle> extras = getField(request, "extras");
        Bundle b = extras.get(AdMobAdapter.class);
        return b == null ? null : b.getString("npa");
    }

    @Test
    public void bannerInMenuAndPickerAndInterstitialWhenPickerOpens() {
        saveApps(5);
        MainMenu m = menu(null);
        assertBanner(m);
        assertNull(npa(getStaticField(BannerAdController.class, "adRequest")));
        AppsListActivity a = pickerFrom(m);
        assertBanner(a);
        assertEquals(1, InterstitialAdManager.shownCount);
    }

    @Test
    public void noInterstitialOnFirstTimeAndAtMostTwoASession() {
        saveApps(5);
        MainMenu m = menu(null);
        // A picker started with firstTime set shows no interstitial and adds nothing toward the
        // limit.
        picker(new Intent(app, AppsListActivity.class).putExtra(PrefKeys.firstTime, true));
        assertEquals(0, InterstitialAdManager.shownCount);
        // Three more openings from the menu count 1, then 2, then stay at 2, the per-session cap.
        for (int expected : new int[] {1, 2, 2}) {
            pickerFrom(m);
            assertEquals(expected, InterstitialAdManager.shownCount);
        }
    }

    @Test
    public void interstitialLoadsOnlyWithSavedRows() {
        // With no saved rows the menu loads no interstitial; after five are saved, a new menu
        // loads one.
        menu(null);
        assertNull(interstitial());
        saveApps(5);
        menu(null);
        assertNotNull(interstitial());
    }

    @Test
    public void proHidesBannersAndLoadsNoInterstitial() {
        // The pro id goes to setOwnedForTest before the unlock tap. The intent that tap starts
        // then builds a second menu, which must show no banner, load no interstitial and keep the
        // banner hidden in its picker.
        c_2.setOwnedForTest("com.ixledex.pro");
        MainMenu first = menu(null);
        first.unlockProButton.performClick();
        idle(0);
        saveApps(5);
        MainMenu pro = menu(shadowOf(app).getNextStartedActivity());
        assertEquals(GONE, ads(pro).getVisibility());
        assertNull(interstitial());
        assertEquals(GONE, ads(pickerFrom(pro)).getVisibility());
    }

    @Test
    public void failedBannerLoadHidesItsContainer() {
        MainMenu m = menu(null);
        // No failing input is reachable through the app, so the service's failure answer is given.
        AdListener listener = getField(ads(m).getChildAt(0), "adListener");
        // A failed load must hide the whole adsLayout container, not just the ad view.
        listener.onAdFailedToLoad(new LoadAdError());
        assertEquals(GONE, ads(m).getVisibility());
    }

    @Test
    public void bannerHiddenBeforeItsFirstAttachStillShowsInTheMenu() {
        // Hiding before any menu has attached the banner must not stop the first menu from showing
        // it.
        BannerAdController.init(app);
        BannerAdController.hide();
        assertBanner(menu(null));
    }

    @Test
    public void interstitialThatFailsToShowIsDroppedAndAnotherLoaded() {
        saveApps(5);
        menu(null);
        Object failed = interstitial();
        // The stand-in always shows, so the service's failure answer is given.
        FullScreenContentCallback callback = getField(failed, "callback");
        callback.onAdFailedToShowFullScreenContent(new AdError());
        idle(0);
        assertNotNull(interstitial());
        assertNotSame(failed, interstitial());
    }

    /**
     * The Config line has the shadow replace the static load and instruments that package, which
     * the shadow needs to apply there.
     */
    @Test
    @Config(shadows = InterstitialRequest.class, instrumentedPackages = "com.google.android.gms.ads.interstitial")
    public void nonPersonalizedConsentAsksForNonPersonalizedAds() {
        // Non-personalized consent must make both the banner request and the interstitial request
        // carry npa set to "1".
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        saveApps(5);
        menu(null);
        assertEquals("1", npa(getStaticField(BannerAdController.class, "adRequest")));
        assertEquals("1", npa(InterstitialRequest.last));
    }
}
