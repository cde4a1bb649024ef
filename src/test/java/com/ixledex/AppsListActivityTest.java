/*
 * Robolectric tests drive AppsListActivity through its app list, search box, system-app toggle,
 * selection grid and done button, then read back what was written to AppDatabase. Apps and earlier
 * choices are set up beforehand with installApp and saveApps from AppTestSupport, and the tests
 * expect installApp(n) to appear as label "App n" with package "pkgn". The helpers divide the
 * work: open builds the activity and lets queued work run, pick clicks list rows, labels renders
 * adapter rows, saved flattens database rows, and assertPicks reads three private lists by
 * reflection to check they stay in step.
 */
package com.ixledex;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixledex.activities.AppsListActivity;
import com.ixledex.activities.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.ads.AppEntry;
import database.AppDatabase;

@RunWith(RobolectricTestRunner.class)
public class AppsListActivityTest extends AppTestSupport {

    private AppsListActivity open() {
        // setup() runs create, start and resume. The list is loaded asynchronously (one test holds
        // back AsyncTask runnables to show this), so idle(0) lets pending work finish before any
        // row is read.
        AppsListActivity a = Robolectric.buildActivity(AppsListActivity.class).setup().get();
        idle(0);
        return a;
    }

    /**
     * Positions index the adapter as it is now, so after a search filter they refer to the
     * filtered rows. Repeating a position clicks the same row again, which the duplicate test
     * relies on.
     */
    private static void pick(Activity a, int... positions) {
        ListView list = a.findViewById(R.id.appsListView);
        for (int p : positions) list.performItemClick(null, p, 0);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static List<String> labels(Activity a) {
        ListView list = a.findViewById(R.id.appsListView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row for every index, so
            // labels can be read without the ListView ever being laid out. The result keeps
            // adapter order.
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.commonTextView);
            out.add(row.getText().toString());
        }
        return out;
    }

    /**
     * Columns are read by index: 0 is a row id that must be positive, 1 the label, 2 the package
     * and 3 the stored order. For example, a first pick of pkg5 becomes "App 5/pkg5/1".
     */
    private List<String> saved() {
        Cursor c = AppDatabase.getInstance(app).getAllApps();
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            assertTrue(c.getLong(0) > 0);
            rows.add(c.getString(1) + "/" + c.getString(2) + "/" + c.getInt(3));
        }
        return rows;
    }

    /** The picks, checked in all three parallel lists. */
    private static void assertPicks(AppsListActivity a, String... pkgs) {
        // The reflected list, the tag list and the grid must match in size and in order. Tags take
        // the form "app" plus the package, so the delete icon for pkg3 carries "apppkg3", and the
        // delete test finds it by that tag.
        List<AppEntry> selected = getField(a, "selectedApps");
        List<String> tags = getField(a, "addedAppTags");
        ViewGroup grid = a.findViewById(R.id.dynamicAppsLayout);
        assertEquals(pkgs.length, selected.size());
        assertEquals(pkgs.length, tags.size());
        assertEquals(pkgs.length, grid.getChildCount());
        for (int i = 0; i < pkgs.length; i++) {
            assertEquals(pkgs[i], selected.get(i).packageName);
            assertEquals("app" + pkgs[i], tags.get(i));
            assertEquals("app" + pkgs[i], grid.getChildAt(i).findViewById(R.id.commonDeleteImageView).getTag());
        }
    }

    @Test
    public void menuOpensPickerListedByLabelAndDoneSavesFiveInPickOrder() {
        // Seven rows result: six installed apps plus the app's own package.
        for (int n = 1; n <= 6; n++) installApp(n);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.selectAppsButton.performClick();
        AppsListActivity a = Robolectric.buildActivity(AppsListActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        idle(0);
        // The app's own package "com.ixledex" sorts first by name but last by label.
        assertEquals(asList("App 1", "App 2", "App 3", "App 4", "App 5", "App 6", "App Switcher"), labels(a));
        // In label order, positions 4, 2, 0, 3, 1 are pkg5, pkg3, pkg1, pkg4 and pkg2.
        pick(a, 4, 2, 0, 3, 1);
        click(a, R.id.doneBtn);
        // Rows come back in pick order, and their order numbers 1 to 5 follow the picks, not the
        // positions in the list.
        assertEquals(asList("App 5/pkg5/1", "App 3/pkg3/2", "App 1/pkg1/3", "App 4/pkg4/4", "App 2/pkg2/5"), saved());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void restoreDropsUninstalledAppAndSavingAgainReplacesChoice() {
        // The earlier choice is pkg1 to pkg5. pkg6 is installed but not chosen.
        saveApps(5);
        installApp(6);
        shadowOf(app.getPackageManager()).deletePackage("pkg2");
        shadowOf(app.getPackageManager()).setApplicationIcon("pkg2", null); // gone with its package
        AppsListActivity a = open();
        // The restored choice skips the deleted pkg2 and keeps the rest in their saved order.
        assertPicks(a, "pkg1", "pkg3", "pkg4", "pkg5");
        // With pkg2 gone, the list is App 1, App 3, App 4, App 5, App 6, App Switcher, so position
        // 4 is App 6. It fills the fifth slot, and the saved order numbers are renumbered 1 to 5.
        pick(a, 4);
        click(a, R.id.doneBtn);
        assertEquals(asList("App 1/pkg1/1", "App 3/pkg3/2", "App 4/pkg4/3", "App 5/pkg5/4", "App 6/pkg6/5"), saved());
    }

    @Test
    public void leavingWhileAppsLoadLoadsThemAndTheChoiceOnReturn() {
        saveApps(5);
        List<Runnable> loads = new ArrayList<>();
        // The executor collects AsyncTask work instead of running it, so the load is still pending
        // while the activity is paused, stopped and restarted.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<AppsListActivity> c = Robolectric.buildActivity(AppsListActivity.class).setup();
        c.pause().stop();
        c.restart().start().resume();
        // The held loads run only after the return to the foreground. The checks then require a
        // hidden progress bar, each app listed once and exactly the five restored picks.
        for (Runnable load : loads) load.run();
        idle(0);
        assertEquals(GONE, c.get().findViewById(R.id.progressBar).getVisibility());
        assertEquals(asList("App 1", "App 2", "App 3", "App 4", "App 5", "App Switcher"), labels(c.get()));
        assertPicks(c.get(), "pkg1", "pkg2", "pkg3", "pkg4", "pkg5");
    }

    @Test
    public void duplicateAndSixthRefusedDeleteKeepsListsInStepAndFewerThanFiveNotSaved() {
        for (int n = 1; n <= 6; n++) installApp(n);
        AppsListActivity a = open();
        // The second click on the same row is refused with a toast and adds nothing.
        pick(a, 0, 0);
        assertEquals("App is already added.", getTextOfLatestToast());
        // Positions 1 to 4 fill the selection to five, so position 5 (pkg6) is refused.
        pick(a, 1, 2, 3, 4, 5);
        assertEquals("Maximum 5 are allowed.", getTextOfLatestToast());
        assertPicks(a, "pkg1", "pkg2", "pkg3", "pkg4", "pkg5");
        // Deleting the middle pick removes it from all three lists and keeps the others in order.
        a.findViewById(R.id.dynamicAppsLayout).findViewWithTag("apppkg3").performClick();
        assertPicks(a, "pkg1", "pkg2", "pkg4", "pkg5");
        // With four picks, done shows a toast, writes nothing and leaves the activity open.
        click(a, R.id.doneBtn);
        assertEquals("Select at least 5 apps.", getTextOfLatestToast());
        assertEquals(asList(), saved());
        assertFalse(a.isFinishing());
    }

    @Test
    public void searchMatchesLabelsIgnoringCaseShowsNothingFoundAndClears() {
        for (int n = 1; n <= 3; n++) installApp(n);
        AppsListActivity a = open();
        TextView search = a.findViewById(R.id.searchInput);
        // Matching ignores case, so "aPP 2" keeps only "App 2", and the clear icon appears once
        // there is text.
        search.setText("aPP 2");
        assertEquals(asList("App 2"), labels(a));
        assertEquals(VISIBLE, a.findViewById(R.id.closeIcon).getVisibility());
        // Position 0 now means the filtered row, so the pick is pkg2 rather than pkg1.
        pick(a, 0);
        assertPicks(a, "pkg2");
        // A query with no match hides the list and shows the nothing-found text instead.
        search.setText("zzz");
        assertEquals(VISIBLE, a.findViewById(R.id.nothingFoundTextView).getVisibility());
        assertEquals(GONE, a.findViewById(R.id.appsListView).getVisibility());
        // Clearing restores the full list, including the app's own entry, and hides both the
        // message and the clear icon.
        click(a, R.id.closeIcon);
        assertEquals("", search.getText().toString());
        assertEquals(asList("App 1", "App 2", "App 3", "App Switcher"), labels(a));
        assertEquals(GONE, a.findViewById(R.id.nothingFoundTextView).getVisibility());
        assertEquals(GONE, a.findViewById(R.id.closeIcon).getVisibility());
    }

    @Test
    public void systemToggleShowsThenHidesSystemAppsKeepingPicks() {
        installApp(1);
        // The package is flagged FLAG_SYSTEM and has its own label, so the default list, which
        // leaves out system apps, can be checked for its absence.
        PackageInfo sys = new PackageInfo();
        sys.packageName = "sys";
        sys.applicationInfo = new ApplicationInfo();
        sys.applicationInfo.packageName = "sys";
        sys.applicationInfo.nonLocalizedLabel = "Sys";
        sys.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(sys);
        AppsListActivity a = open();
        TextView toggle = a.findViewById(R.id.switchAppsTextView);
        assertFalse(labels(a).contains("Sys"));
        pick(a, 0);
        // The toggle reloads the list, which is why idle(0) follows. The earlier pick of pkg1 must
        // survive the reload.
        toggle.performClick();
        idle(0);
        assertEquals("Hide System", toggle.getText().toString());
        assertTrue(labels(a).contains("Sys"));
        assertPicks(a, "pkg1");
        toggle.performClick();
        idle(0);
        assertEquals("Show System", toggle.getText().toString());
        assertFalse(labels(a).contains("Sys"));
    }
}
