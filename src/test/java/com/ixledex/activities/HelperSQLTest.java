/*
 * Tests for HelperSQL, a service that draws a head view in an overlay window. When tapped, the
 * head fans out the saved apps, and when left alone it docks to a screen edge and changes size
 * after a few seconds. The head's position is read from its WindowManager.LayoutParams x and y,
 * raw touch events are sent straight to chatHeadLayout, and idle(ms) moves the clock forward so
 * timed moves and animations finish. The static HelperSQL.running and HelperSQL.dockSide fields
 * are shared between the tests and the service and are set or checked directly.
 */
package com.ixledex.activities;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Notification;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ixledex.AppTestSupport;
import com.ixledex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import app.ads.PrefKeys;
import database.AppDatabase;

@RunWith(RobolectricTestRunner.class)
public class HelperSQLTest extends AppTestSupport {

    private HelperSQL start() {
        // create() followed by startCommand(0, 1) goes through the same lifecycle as a started
        // service, including onStartCommand.
        return Robolectric.buildService(HelperSQL.class, new Intent(app, HelperSQL.class))
                .create().startCommand(0, 1).get();
    }

    private int dp(int v) {
        return (int) PrefKeys.dpToPx(v, app);
    }

    private static WindowManager.LayoutParams head(HelperSQL s) {
        return (WindowManager.LayoutParams) s.chatHeadLayout.getLayoutParams();
    }

    private static ImageView headImage(HelperSQL s) {
        return s.chatHeadLayout.findViewById(R.id.chathead_img);
    }

    private static void touch(HelperSQL s, int action, int x, int y) {
        // Down and event time are both 0, and x and y are pixel coordinates in the head layout.
        s.chatHeadLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static View icon(HelperSQL s, String field) {
        return ((View) getField(s, field)).findViewById(R.id.appIconImageView);
    }

    private static int rightDockX(HelperSQL s) {
        // The head is docked right with half its height past the edge. For example, a 1000-px-wide
        // screen and a 100 by 100 head give x = 1000 + 50 - 100 = 950.
        return s.screenSize.x + s.chatHeadLayout.getHeight() / 2 - s.chatHeadLayout.getWidth();
    }

    @Test
    public void startsInForegroundDocksAndShrinksAfterFourSeconds() {
        // The stored values are a left dock at y 200, alpha 0.7 and a 60 dp bubble size.
        prefs().edit().putString(PrefKeys.lastPosition, "left").putInt(PrefKeys.xAxis, 50)
                .putInt(PrefKeys.yAxis, 200).putFloat(PrefKeys.transparencyValue, 0.7f)
                .putInt(PrefKeys.bubbleSize, dp(60)).apply();
        HelperSQL s = start();
        assertTrue(HelperSQL.running);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Ragdu is running", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("click to gain control...", n.extras.getString(Notification.EXTRA_TEXT));
        idle(600);
        // After 600 ms the head is docked left, with x = -height/2, at the stored y. The image is
        // 45 dp at this point.
        assertEquals(-s.chatHeadLayout.getHeight() / 2, head(s).x);
        assertEquals(200, head(s).y);
        assertEquals(dp(45), headImage(s).getLayoutParams().width);
        // At about 4.1 s the image takes the stored 60 dp size and 0.7 alpha, and x is recomputed
        // from the new size.
        idle(3500);
        assertEquals(dp(60), headImage(s).getLayoutParams().width);
        assertEquals(0.7f, headImage(s).getAlpha(), 0.001f);
        assertEquals(-dp(60) / 2, head(s).x);
    }

    @Test
    public void secondStartCommandReplacesTheOverlayWindow() {
        HelperSQL s = start();
        View first = getField(s, "overlayImage");
        assertTrue(first.isAttachedToWindow());
        // A second start with a null intent must detach the first overlay view instead of stacking
        // another one.
        s.onStartCommand(null, 0, 2);
        idle(0);
        assertFalse(first.isAttachedToWindow());
    }

    @Test
    public void panelCloseBroadcastRestartsHideTimer() {
        HelperSQL s = start();
        idle(3000);
        // The broadcast at 3000 ms restarts the timer: at 5000 ms the image is still 45 dp, and
        // only after 4.1 s from the broadcast does it drop to 40 dp.
        app.sendBroadcast(new Intent("closeHoGya"));
        idle(2000);
        assertEquals(dp(45), headImage(s).getLayoutParams().width);
        idle(2100);
        assertEquals(dp(40), headImage(s).getLayoutParams().width);
    }

    @Test
    public void tapFansOutByDockSideAndScreenBand() {
        // Five saved apps are needed, or a tap shows a toast instead of expanding.
        saveApps(5);
        HelperSQL s = start();
        idle(600);
        int[] ys = {dp(50), dp(200), PrefKeys.getScreenHeight() - dp(60)};
        // Offsets in dp of the first icon from the tap point, for the top, middle and bottom
        // bands. For example, a left dock in the top band places icon0 at (100 + dp(155), dp(50) +
        // dp(25)). The right dock mirrors x.
        int[][] left = {{155, 25}, {35, -82}, {35, -160}}, right = {{-150, 25}, {-35, -82}, {-35, -160}};
        for (String side : new String[] {"left", "right"}) {
            for (int band = 0; band < 3; band++) {
                int[] off = (side.equals("left") ? left : right)[band];
                HelperSQL.dockSide = side;
                s.handleTap(100, ys[band]);
                assertTrue(s.expanded);
                assertEquals(side + band, 100 + dp(off[0]), (int) getField(s, "icon0X"));
                assertEquals(side + band, ys[band] + dp(off[1]), (int) getField(s, "icon0Y"));
                idle(200);
                // A second tap collapses the fan, and the 200 ms idles let each animation finish
                // before the next tap.
                s.handleTap(100, ys[band]);
                idle(200);
                assertFalse(s.expanded);
            }
        }
    }

    @Test
    public void iconTapLaunchesAppUninstalledToastsOutsideTapCollapses() {
        saveApps(4);
        // The fifth row names a package that is not installed, so the last icon's app is missing.
        AppDatabase.getInstance(app).addApp("Gone", "gone.pkg", 5);
        HelperSQL s = start();
        idle(600);
        // A down and up at the head's own position counts as a tap and expands.
        touch(s, ACTION_DOWN, head(s).x, head(s).y);
        touch(s, ACTION_UP, head(s).x, head(s).y);
        assertTrue(s.expanded);
        idle(200);
        icon(s, "appIcon1").performClick();
        // appIcon1 is the second saved app, so it launches pkg2.
        assertEquals("pkg2", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        idle(200);
        s.handleTap(100, 200);
        idle(200);
        icon(s, "appIcon4").performClick();
        // The missing package produces a toast and no launch.
        assertEquals("App is uninstalled. Update selection.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(200);
        s.handleTap(100, 200);
        idle(200);
        View overlay = getField(s, "overlayImage");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // While expanded, the overlay view is visible, and clicking it collapses the fan and hides
        // the overlay.
        overlay.performClick();
        idle(400);
        assertFalse(s.expanded);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void fewerThanFiveAppsToastAndOpenPicker() {
        saveApps(4);
        HelperSQL s = start();
        // With only four apps saved, a tap does not expand. It shows a toast and opens the picker
        // instead.
        s.handleTap(100, 200);
        assertFalse(s.expanded);
        assertEquals("Select 5 apps from the list.", ShadowToast.getTextOfLatestToast());
        assertEquals(AppsListActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dragSnapsToNearerEdgeAndSavesPlace() {
        HelperSQL s = start();
        idle(600);
        // With no stored position, the head starts at the right dock.
        assertEquals(rightDockX(s), head(s).x);
        int y0 = head(s).y;
        // Released at x 60, in the left part of the screen, the head snaps to the left dock and
        // keeps the y it was dropped at. The side and the raw release point are stored.
        touch(s, ACTION_DOWN, 300, y0);
        touch(s, ACTION_MOVE, 60, y0 + 40);
        touch(s, ACTION_UP, 60, y0 + 40);
        idle(600);
        assertEquals(-s.chatHeadLayout.getHeight() / 2, head(s).x);
        assertEquals(y0 + 40, head(s).y);
        assertEquals("left", prefs().getString(PrefKeys.lastPosition, null));
        assertEquals(60, prefs().getInt(PrefKeys.xAxis, 0));
        assertEquals(y0 + 40, prefs().getInt(PrefKeys.yAxis, 0));
    }

    @Test
    public void orientationChangeKeepsHeadOnScreen() {
        prefs().edit().putInt(PrefKeys.yAxis, 400).putString(PrefKeys.lastPosition, "left").apply();
        HelperSQL s = start();
        idle(600);
        // Switching qualifiers to landscape and passing the new configuration in makes the service
        // recompute screenSize.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration c = app.getResources().getConfiguration();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, c.orientation);
        s.onConfigurationChanged(c);
        idle(600);
        assertTrue(s.screenSize.x > s.screenSize.y);
        // The stored y of 400 is pulled in if needed so the head's bottom stays within the screen
        // height. The head is then placed at the right dock position, even though left was stored.
        assertTrue(head(s).y + s.chatHeadLayout.getHeight() <= s.screenSize.y);
        assertEquals(rightDockX(s), head(s).x);
        idle(4000);
        // After the idle time, x is the screen width minus half of a 40 dp head.
        assertEquals(s.screenSize.x - dp(40) / 2, head(s).x);
    }

    @Test
    public void longPressShowsRemoveZoneAndDropStopsService() {
        HelperSQL s = start();
        idle(600);
        // Holding down for 600 ms without moving is treated as a long press and shows the remove
        // zone.
        touch(s, ACTION_DOWN, 300, 200);
        idle(600);
        assertEquals(View.VISIBLE, s.removeZoneLayout.getVisibility());
        // Dropping 5 px above the bottom centre is inside the remove zone, which stops the service
        // and clears running.
        int x = s.screenSize.x / 2, y = s.screenSize.y - 5;
        touch(s, ACTION_MOVE, x, y);
        touch(s, ACTION_UP, x, y);
        assertFalse(HelperSQL.running);
        assertEquals(HelperSQL.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private void boot() {
        // idle(0) lets the broadcast reach its receiver before the started services are checked.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
    }

    @Test
    public void bootStartsServiceOnlyWithBootFlagAndOverlayPermission() {
        // Three boots are tried: without bootFlag nothing starts, with bootFlag but no overlay
        // permission nothing starts, and only with both is HelperSQL started.
        ShadowSettings.setCanDrawOverlays(true);
        boot();
        assertNull(shadowOf(app).getNextStartedService());
        prefs().edit().putBoolean(PrefKeys.bootFlag, true).apply();
        ShadowSettings.setCanDrawOverlays(false);
        boot();
        assertNull(shadowOf(app).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        boot();
        assertEquals(HelperSQL.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
