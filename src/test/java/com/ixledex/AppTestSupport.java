/*
 * Base class for the app's Robolectric tests. resetAppState runs before each test: it nulls or
 * resets the statics kept by the database, the ad controllers, HelperSQL and the c_2 test hook,
 * and makes the picker's AsyncTask run inline. installApp registers launchable packages with
 * Robolectric's package manager. saveApps installs them and also stores them as the saved choice,
 * so activities that read the database find matching installed apps.
 */
package com.ixledex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.ads.BannerAdController;
import app.ads.InterstitialAdManager;
import app.ads.PrefsHelper;
import com.ixledex.activities.HelperSQL;
import database.AppDatabase;
import s1.c_2;

/**
 * What the app tests share: the app's static state put back as a fresh start has it (Robolectric
 * keeps statics across tests), installed apps to pick, and the main looper run on.
 */
public abstract class AppTestSupport {

    protected Application app;

    @Before
    public void resetAppState() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the instance makes the next getInstance open the database again under this
        // test's application.
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
        BannerAdController.destroy();
        ReflectionHelpers.setStaticField(BannerAdController.class, "loading", false);
        ReflectionHelpers.setStaticField(BannerAdController.class, "bannerState", 0);
        // release and the zeroed shownCount start each test with no loaded interstitial and an
        // empty session count, which the limit tests rely on.
        InterstitialAdManager.release();
        ReflectionHelpers.setStaticField(InterstitialAdManager.class, "loading", false);
        InterstitialAdManager.shownCount = 0;
        InterstitialAdManager.enabled = true;
        HelperSQL.running = false;
        HelperSQL.dockSide = "right";
        c_2.setOwnedForTest();
        // The picker's AsyncTask runs its background part at once; onPostExecute still posts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected SharedPreferences prefs() {
        return PrefsHelper.getPrefs(app);
    }

    protected static void idle(long millis) {
        // Runs all main looper work due within the given time; idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Installs a launchable, non-system app "pkgN" labelled "App N", with an icon. */
    protected void installApp(int n) {
        String pkg = "pkg" + n;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = "App " + n;
        // The package, its icon, its main activity and a launcher filter are all registered, so
        // the app counts as both installed and launchable.
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Installs apps 1..count and saves them as the choice, in that order. */
    protected void saveApps(int count) {
        AppDatabase db = AppDatabase.getInstance(app);
        for (int n = 1; n <= count; n++) {
            installApp(n);
            // The position equals n, so getAllApps returns the apps in install order, with App 1
            // first.
            db.addApp("App " + n, "pkg" + n, n);
        }
    }
}
