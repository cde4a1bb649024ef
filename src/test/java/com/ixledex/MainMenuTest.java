/*
 * Tests for MainMenu: the start button leads through the app picker and the overlay permission to
 * starting HelperSQL. The button label follows the static HelperSQL.running flag, a rating dialog
 * appears by opening count, and notification permission is requested. nextOverlayRequest and
 * assertServiceStarted each consume the next queued intent or service, so their calls must line up
 * one-to-one with what the menu starts.
 */
package com.ixledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.ixledex.activities.AppsListActivity;
import com.ixledex.activities.HelperSQL;
import com.ixledex.activities.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import app.ads.PrefKeys;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends AppTestSupport {

    @Test
    public void startPicksAppsThenAsksOverlayAndExplainsRefusal() {
        MainMenu menu = open();
        // No apps are saved in this test, so start first opens AppsListActivity for a result under
        // appsListRequestCode.
        menu.startStopButton.performClick();
        IntentForResult picker = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(AppsListActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(MainMenu.appsListRequestCode, picker.requestCode);
        // A RESULT_OK from the picker moves on to the overlay settings request, because drawing
        // overlays is not yet allowed.
        shadowOf(menu).receiveResult(picker.intent, Activity.RESULT_OK, null);
        Intent overlay = nextOverlayRequest(menu);
        // Refusing the overlay shows an explanation dialog, and its positive button asks again
        // with the same request code.
        shadowOf(menu).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(explain.isShowing());
        explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        overlay = nextOverlayRequest(menu);
        // Permission is granted before the second result is delivered, so this time the service
        // starts and the menu finishes.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(menu).receiveResult(overlay, Activity.RESULT_OK, null);
        assertServiceStarted(menu);
    }

    @Test
    public void buttonFollowsServiceStateAndStopsOrStartsIt() {
        saveApps(1);
        ShadowSettings.setCanDrawOverlays(true);
        // The static flag is set before the menu is built, because the label is read from it when
        // the menu opens.
        HelperSQL.running = true;
        MainMenu menu = open();
        assertEquals("Stop", menu.startStopButton.getText().toString());
        menu.startStopButton.performClick();
        assertEquals(HelperSQL.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Start", menu.startStopButton.getText().toString());
        // With one saved app and overlay permission already granted, start goes straight to the
        // service without the picker.
        menu.startStopButton.performClick();
        assertServiceStarted(menu);
    }

    @Test
    public void ratingShownFromFourthOpeningAndLaterResetsCount() {
        // The first three openings count up without showing the rating dialog. The fourth one
        // shows it.
        for (int i = 0; i < 3; i++) {
            open();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        open();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rating.isShowing());
        // The neutral button resets totalOpened to 0, so the count starts over.
        rating.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertEquals(0, prefs().getInt(PrefKeys.totalOpened, -1));
    }

    @Test
    public void fiveStarsOpensStoreListingAndNeverAsksAgain() {
        // Presetting the count to 3 makes the next opening the fourth, so the dialog shows at
        // once.
        prefs().edit().putInt(PrefKeys.totalOpened, 3).commit();
        open();
        // The positive button sets neverShowFlag and opens the market listing for the app's own
        // package.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(prefs().getBoolean(PrefKeys.neverShowFlag, false));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        open();
        // The latest dialog is not showing after this opening, so neverShowFlag suppressed a new
        // rating prompt.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void asksForNotificationPermission() {
        // Only the first entry of the last permission request is checked.
        String[] asked = shadowOf(open()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
    }

    private MainMenu open() {
        return Robolectric.buildActivity(MainMenu.class).setup().get();
    }

    private Intent nextOverlayRequest(MainMenu menu) {
        IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(MainMenu.overlayRequestCode, request.requestCode);
        return request.intent;
    }

    private void assertServiceStarted(MainMenu menu) {
        assertEquals(HelperSQL.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }
}
