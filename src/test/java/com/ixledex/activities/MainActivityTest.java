/*
 * Runs the shortcut panel under Robolectric and checks which icon slots it shows and what taps on
 * them do. open() sets HelperSQL.dockSide before setup() creates the activity, then finds the
 * launcher entry labelled "Shortcut panel" and builds that class from the same intent.
 * visibleSlots() turns the visibility of each SLOTS view into a string of 1s and 0s, one digit per
 * entry.
 */
package com.ixledex.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.ixledex.AppTestSupport;
import com.ixledex.R;
import com.ixledex.iab.BillerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import database.AppDatabase;
import s1.c_2;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    /**
     * Order matters: the first five digits of a visibleSlots() string are the plain layouts and
     * the last five the Right ones, so the expected strings below index into this array.
     */
    private static final int[] SLOTS = {R.id.firstIconLayout, R.id.secondIconLayout,
            R.id.thirdIconLayout, R.id.fourthIconLayout, R.id.fifthIconLayout,
            R.id.firstRightIconLayout, R.id.secondRightIconLayout, R.id.thirdRightIconLayout,
            R.id.fourthRightIconLayout, R.id.fifthRightIconLayout};

    /** Starts the panel from its home-screen entry, as the package manager lists it. */
    private ActivityController<? extends MainActivity> open(String dockSide) throws Exception {
        HelperSQL.dockSide = dockSide;
        PackageManager pm = app.getPackageManager();
        Intent entry = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // get() throws if no launcher entry carries that label, so the test fails here rather than
        // opening some other activity.
        ResolveInfo panel = pm.queryIntentActivities(entry, 0).stream()
                .filter(r -> r.loadLabel(pm).toString().equals("Shortcut panel")).findFirst().get();
        // asSubclass fails unless the resolved class extends MainActivity, and setClassName aims
        // the launcher intent at that class so the activity receives the intent a launcher would
        // send.
        return Robolectric.buildActivity(Class.forName(panel.activityInfo.name).asSubclass(MainActivity.class),
                entry.setClassName(app, panel.activityInfo.name)).setup();
    }

    private String visibleSlots(String dockSide) throws Exception {
        MainActivity a = open(dockSide).get();
        StringBuilder b = new StringBuilder();
        for (int id : SLOTS) b.append(a.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0);
        return b.toString();
    }

    @Test
    public void freeShowsSlotsOneThreeFiveOnDockSideProShowsFive() throws Exception {
        saveApps(5);
        // With saveApps(5) on the free tier, only slots one, three and five show, for example
        // "1010100000" on the right dock.
        assertEquals("1010100000", visibleSlots("right"));
        // "left" shows the Right layouts
        assertEquals("0000010101", visibleSlots("left"));
        // The owned list is static, so it still holds when the panels below are reopened after
        // BillerActivity has run.
        c_2.setOwnedForTest("com.ixledex.pro");
        Robolectric.buildActivity(BillerActivity.class).setup();
        idle(0);
        assertEquals("1111100000", visibleSlots("right"));
        assertEquals("0000011111", visibleSlots("left"));
    }

    @Test
    public void tapLaunchesAppMissingOneToastsOutsideTapClosesAndTellsService() throws Exception {
        saveApps(4);
        AppDatabase.getInstance(app).addApp("Gone", "gone.pkg", 5);
        MainActivity a = open("right").get();
        // The app saved as pkg3 is expected to start, and the panel to close after the launch.
        a.findViewById(R.id.thirdIcon).performClick();
        assertEquals("pkg3", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(a.isFinishing());

        ActivityController<? extends MainActivity> c = open("right");
        // gone.pkg is not installed, so tapping the slot it fills shows a toast instead of
        // launching, and the panel stays open.
        c.get().findViewById(R.id.fifthIcon).performClick();
        assertEquals("App is Uninstalled. Update selection.", ShadowToast.getTextOfLatestToast());
        assertFalse(c.get().isFinishing());
        c.get().findViewById(R.id.rootLayout).performClick();
        assertTrue(c.get().isFinishing());
        c.pause();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "closeHoGya".equals(i.getAction())));
    }
}
