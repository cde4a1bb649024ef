/*
 * Drives the app under Robolectric instead of checking it. start takes the launcher activities the
 * package manager reports for this package and hands each one to showFrom. showFrom builds the
 * activity, runs the looper, prints the screen's texts and any newly shown dialog, then follows
 * the next started intent. printTexts walks the view tree depth first. shownDialog is shared
 * across all launcher entries.
 */
package com.ixledex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The start, not a test: does the host's part under Robolectric. It finds the launcher entries
 * through the package manager and, one after the other, starts each, lets the main looper run,
 * starts what the app starts in turn, and prints each screen that shows with the texts of its
 * visible views. It asserts nothing.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent entry = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo launcher : app.getPackageManager().queryIntentActivities(entry, 0)) {
            System.out.println("Launcher entry: " + launcher.loadLabel(app.getPackageManager()));
            // Drops intents left over from an earlier entry, so this entry's chain starts from its
            // own launch.
            shadowOf(app).clearNextStartedActivities();
            showFrom(app, new Intent(entry).setClassName(app, launcher.activityInfo.name));
        }
    }

    /** The dialog printed last, so that one still up behind a later screen prints once. */
    private static Dialog shownDialog;

    private static void showFrom(Application app, Intent intent) throws Exception {
        // At most five screens per entry, which also stops two screens that start each other from
        // looping forever.
        for (int screens = 0; intent != null && screens < 5; screens++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // One second of main looper time lets posted and briefly delayed work run, including
            // any activity start it makes, before the texts are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("Showing: " + type.getName());
            printTexts(activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog != shownDialog) {
                shownDialog = dialog;
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
            // Null when the screen started nothing, which ends the chain for this entry.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void printTexts(View view) {
        // A hidden group hides its children as well, so the whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
