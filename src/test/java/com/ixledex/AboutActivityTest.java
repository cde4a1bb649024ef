/*
 * Robolectric tests of the About screen and the licence screen. tap builds AboutActivity once per
 * test, clicks a view and returns the next intent the app started, so each check is on what an
 * entry handed off and not on a screen that would open. The second test makes intents that nothing
 * resolves fail to start, so each entry's fallback shows.
 */
package com.ixledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.ixledex.activities.AboutActivity;
import com.ixledex.activities.LicenseWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest extends AppTestSupport {

    private static final String WEB = "https://play.google.com/store/apps/details?id=com.ixledex";

    private AboutActivity about;

    private Intent tap(int id) {
        if (about == null) {
            about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        }
        about.findViewById(id).performClick();
        // Returns null when the click started nothing, as when an entry only showed a toast.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachEntryHandsOffItsIntent() {
        // Each tap takes one started intent off the queue, so the taps must come in the same order
        // as the checks.
        assertEquals("market://details?id=com.ixledex", tap(R.id.rateAppBtn).getDataString());
        Intent share = tap(R.id.shareAppBtn);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(WEB));
        Intent mail = tap(R.id.feedBackAndSuggestionsBtn);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(LicenseWebViewActivity.class.getName(),
                tap(R.id.licensesTV).getComponent().getClassName());
        assertEquals("http://policy.example/privacy_policy.html",
                tap(R.id.privacyPolicyTV).getDataString());
    }

    @Test
    public void rateFallsBackToWebAndOthersToastWithoutApps() {
        // With this on, starting an intent that no activity resolves throws
        // ActivityNotFoundException instead of being recorded.
        shadowOf(app).checkActivities(true);
        // Only the store's web page resolves, so rating falls back to it, while share, email and
        // the privacy link have nothing to open and must toast.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), new ResolveInfo());
        assertEquals(WEB, tap(R.id.rateAppBtn).getDataString());
        tap(R.id.shareAppBtn);
        assertEquals("No app found to share", ShadowToast.getTextOfLatestToast());
        tap(R.id.feedBackAndSuggestionsBtn);
        assertEquals("No app found for email", ShadowToast.getTextOfLatestToast());
        tap(R.id.privacyPolicyTV);
        assertEquals("Couldn't find any app that can open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licenceScreenShowsTitleUpAndBundledPage() {
        LicenseWebViewActivity licence =
                Robolectric.buildActivity(LicenseWebViewActivity.class).setup().get();
        ActionBar bar = licence.getSupportActionBar();
        assertEquals("Licenses", bar.getTitle());
        // The home-as-up bit must be set in the display options, whatever other bits are set.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        WebView web = licence.findViewById(R.id.licenseWebView);
        assertEquals("file:///android_asset/license.html", shadowOf(web).getLastLoadedUrl());
    }
}
