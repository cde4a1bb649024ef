/*
 * Runs the main screen. Five buttons share one onClick that opens the app picker, the settings or
 * about screens, the billing flow, or turns the HelperSQL service on and off. Start/stop needs a
 * non-empty saved app list and overlay permission; when either is missing it detours through
 * startActivityForResult, and onActivityResult carries the toggle on once the result returns. The
 * button's own text, "Start" or "Stop", is the state the toggle reads, and onResume sets it from
 * HelperSQL.running unless an overlay result is pending. The purchase flag in shared preferences
 * gates ads, the rating prompt and the pro controls, and restartAfterPurchase sets it and
 * relaunches the screen.
 */
package com.ixledex.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixledex.R;

import s1.c_2;
import s1.h_2;

import database.AppDatabase;

import app.ads.BannerAdController;
import app.ads.InterstitialAdManager;
import app.ads.OverlayPermission;
import app.ads.PrefKeys;
import app.ads.PrefsHelper;

public class MainMenu extends AppCompatActivity implements View.OnClickListener{

    /**
     * Request codes matched in onActivityResult: overlayRequestCode for the system overlay
     * settings screen, appsListRequestCode for the first-time app picker opened from start/stop.
     */
    public static int overlayRequestCode = 1234, appsListRequestCode = 7;
    public Button startStopButton;
    public Button selectAppsButton;
    public Button settingsButton;
    public Button unlockProButton;
    public Button aboutButton;
    private final int startupState = 1;
    private LinearLayout adsLayout;
    /**
     * Built on the first pro button tap through initBilling and null until then, which
     * onActivityResult, onClick and onDestroy check for.
     */
    private c_2 billingHelper;
    /**
     * Set when an overlay settings result arrives and cleared in onPause, so the onResume after
     * that result does not overwrite the Start/Stop text the toggle has just chosen.
     */
    private boolean awaitingOverlayResult = false;
    private final String logTag = "MainMenu----->>";

    /**
     * Asks only on Android 13 (TIRAMISU) and up, and only while the permission is not granted; the
     * answer comes back to onRequestPermissionsResult under code 1.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }
    /**
     * Binds the toolbar and buttons, then applies the preference-driven startup steps: ads for
     * unpaid users, the rating prompt counter and the notification request.
     */
    private void initViews(){
        Toolbar toolbar = findViewById(R.id.toolbarMainMenu);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        startStopButton = findViewById(R.id.startStopBtn);
        selectAppsButton = findViewById(R.id.selectAppsBtn);
        settingsButton = findViewById(R.id.settingBtn);
        unlockProButton = findViewById(R.id.unlockMainProBtn);
        aboutButton = findViewById(R.id.aboutBtn);

        startStopButton.setOnClickListener(this);
        selectAppsButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        unlockProButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);

        adsLayout = findViewById(R.id.adsLayout);

        final SharedPreferences prefs = PrefsHelper.getPrefs(this);

        // For unpaid users the interstitial counters reset and an ad is preloaded each time this
        // screen is created.
        if (!prefs.getBoolean(PrefKeys.purchaseFlag, false)){
            InterstitialAdManager.shownCount = 0;
            InterstitialAdManager.enabled = true;
            InterstitialAdManager.loadInterstitial(this);
        }

        // The counter grows until it reaches 3, then stays there and the rating dialog shows on
        // every later open until it is rated. Example: stored 0, 1 and 2 become 1, 2 and 3 with no
        // dialog; at 3 the dialog appears. "Later" resets it to 0, which gives three more quiet
        // opens.
        int timesOfOpening = prefs.getInt(PrefKeys.totalOpened, 0);

        if (timesOfOpening > 2){
            if (!prefs.getBoolean(PrefKeys.neverShowFlag, false)){
                showRatingDialog();
            }
        }else{
            prefs.edit().putInt(PrefKeys.totalOpened, timesOfOpening + 1).apply();
        }

        if (prefs.getBoolean(PrefKeys.purchaseFlag, false)){
            adsLayout.setVisibility(View.GONE);
        }
        requestNotificationPermission();
    }

    /**
     * Shown when overlay settings return without the permission. OK reopens the settings with the
     * same request code, so the loop repeats until the permission is granted or Cancel is pressed;
     * it cannot be dismissed with back.
     */
    private void showOverlayPermissionDialog(final int requestCode){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.app_name) + " needs this permission in order to create OVERLAY on other apps.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestOverlayPermission(requestCode);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Records the purchase, stops the overlay service if it is running, and relaunches this screen
     * on a cleared task so ads and pro controls are rebuilt from the new flag.
     */
    private void restartAfterPurchase(){
        showToast(getString(R.string.thank_you_for_purchase));
        PrefsHelper.getPrefs(this).edit().putBoolean(PrefKeys.purchaseFlag, true).apply();
        if (HelperSQL.running){
            stopService(new Intent(MainMenu.this, HelperSQL.class));
        }
        startActivity(new Intent(MainMenu.this, MainMenu.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /**
     * When N() already has entries the unlock is applied at once; otherwise Q is called with the
     * pro product id.
     */
    private void unlockPro(){
        if (billingHelper.N().size() > 0){
            restartAfterPurchase();
        }else{
            billingHelper.Q(this, "com.ixledex.pro");
        }
    }

    /**
     * Tries the store app's market URI first and falls back to the web listing when no activity
     * handles it.
     */
    private void openPlayStoreListing(){
        String pkg = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    /**
     * Opens the system overlay permission screen for this package; the return lands in
     * onActivityResult under requestCode.
     */
    private void requestOverlayPermission(final int requestCode){
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, requestCode);
    }

    /**
     * The rating bar and the 5 Stars button both set neverShowFlag, which stops future prompts,
     * and open the listing; Later resets the open counter instead.
     */
    private void showRatingDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        View view = View.inflate(this, R.layout.rate_view, null);
        builder.setTitle("Rate " + getString(R.string.app_name));
        builder.setView(view);
        ((TextView )view.findViewById(R.id.rateTextView)).setText("Please rate us" +
                " on Google Play if you liked Ragdu. Your" +
                " little support will make us much motivated to keep Ragdu running well.");
        // Returning true consumes the touch, so the stars never change. Any touch counts as
        // rating, once, when the finger lifts.
        view.findViewById(R.id.ratingBar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    PrefsHelper.getPrefs(MainMenu.this).edit().putBoolean(PrefKeys.neverShowFlag, true).apply();
                    openPlayStoreListing();
                }
                return true;
            }
        });
        builder.setPositiveButton("5 Stars", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefsHelper.getPrefs(MainMenu.this).edit().putBoolean(PrefKeys.neverShowFlag, true).apply();
                openPlayStoreListing();
            }
        });
        builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefsHelper.getPrefs(MainMenu.this).edit().putInt(PrefKeys.totalOpened, 0).apply();
            }
        });
        builder.show();
    }

    private void initBilling(){
        // When c_2.I(this) is false a toast shows and the screen finishes. Otherwise the helper
        // gets the license key and its callbacks route as follows: a, and b when N() has entries,
        // restart after purchase; c shows an error and finishes; d calls unlockPro.
        if (!c_2.I(this)) {
            showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
            finish();
        } else{
            this.billingHelper = new c_2(this, getString(R.string.license_key), null, new c_2.l_2() {
                @Override
                public void b() {
                    if (billingHelper.N().size() > 0){
                        restartAfterPurchase();
                    }
                }

                @Override
                public void c(int i, Throwable error) {
                    showToast(getString(R.string.billing_error));
                    finish();
                }

                @Override
                public void a(String id, h_2 details) {
                    restartAfterPurchase();
                }

                @Override
                public void d() {
                    unlockPro();
                }
            });
        }
    }

    private void startOverlayService(){
        // Android 8 (O) and up need startForegroundService for this start. The screen then
        // finishes and frees both ad objects, so the Stop label matters only until it closes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, HelperSQL.class));
        } else {
            startService(new Intent(this, HelperSQL.class));
        }
        startStopButton.setText("Stop");
        finish();
        InterstitialAdManager.release();
        BannerAdController.destroy();
    }

    private void stopOverlayService(){
        // Stopping keeps the screen open and only flips the label back.
        stopService(new Intent(this, HelperSQL.class));
        startStopButton.setText("Start");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper sees every result first; the superclass gets it only when the helper
        // is null or D returns false. The request-code checks below run in both cases.
        if (billingHelper != null) {
            if (!billingHelper.D(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // Back from overlay settings: without the permission the explain dialog shows, otherwise
        // the toggle goes on as if start/stop had been tapped.
        if (requestCode == overlayRequestCode) {
            awaitingOverlayResult = true;
            if (! OverlayPermission.hasOverlayPermission(this)) {
                showOverlayPermissionDialog(requestCode);
            } else {
                if (startStopButton.getText().toString().equals("Stop")){
                    stopOverlayService();
                }else {
                    startOverlayService();
                }
            }
        } else if (requestCode == appsListRequestCode && resultCode == RESULT_OK) {
            // Reached after the first-time picker returns RESULT_OK; any other result code does
            // nothing here. The toggle runs now, or overlay settings open first when the
            // permission is missing.
            if (OverlayPermission.hasOverlayPermission(this)) {
                if (startStopButton.getText().toString().equals("Stop")) {
                    stopOverlayService();
                } else {
                    startOverlayService();
                }
            } else {
                requestOverlayPermission(overlayRequestCode);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ad objects are released after the default back handling.
        InterstitialAdManager.release();
        BannerAdController.destroy();
    }

    /** Rows in the saved choice; the cursor is closed once counted. */
    private int savedAppCount() {
        Cursor apps = AppDatabase.getInstance(this).getAllApps();
        int count = apps.getCount();
        apps.close();
        return count;
    }

    @Override
    public void onClick(View view){

        if (view.getId() == R.id.startStopBtn) {
            // With no saved apps, start/stop opens the picker in first-time mode and continues in
            // onActivityResult; with apps but no overlay permission it opens overlay settings
            // instead.
            if (savedAppCount() == 0) {
                startActivityForResult(new Intent(this, AppsListActivity.class)
                        .putExtra(PrefKeys.firstTime, true), appsListRequestCode);
            } else if (OverlayPermission.hasOverlayPermission(this)) {
                if (startStopButton.getText().toString().equals("Stop")) {
                    stopOverlayService();
                } else {
                    startOverlayService();
                }
            } else {
                requestOverlayPermission(overlayRequestCode);
            }
        }else if (view.getId() == R.id.selectAppsBtn){
            if (savedAppCount() == 0) {
                startActivity(new Intent(this, AppsListActivity.class)
                        .putExtra(PrefKeys.firstTime, true));
            }else{
                startActivity(new Intent(this, AppsListActivity.class));
            }
        }else if (view.getId() == R.id.settingBtn){
            startActivity(new Intent(this, SettingsActivity.class));
        }else if(view.getId() == R.id.unlockMainProBtn){
            // This branch only builds the helper and starts no purchase itself; unlockPro runs
            // from the helper's d callback.
            if (billingHelper == null) {
                if (PrefKeys.debugMode) {
                    Log.d(logTag, "BP is null.");
                }
                initBilling();
            }else{
                if (PrefKeys.debugMode) {
                    Log.d(logTag, "BP is not null.");
                }
                // The same N() check as inside unlockPro, so a purchase already on record skips a
                // second purchase request.
                if (billingHelper.N().size() > 0){
                    restartAfterPurchase();
                }else{
                    unlockPro();
                }
            }
        }else{
            startActivity(new Intent(this, AboutActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu);
        initViews();
        // Runs after initViews has bound adsLayout, which onResume later passes to attach.
        BannerAdController.init(this);
    }
    @Override
    public void onDestroy(){
        // T is called only if billing was started during this screen's life.
        if (billingHelper != null){
            billingHelper.T();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Clearing the flag lets the next ordinary resume refresh the Start/Stop label from
        // HelperSQL.running.
        awaitingOverlayResult = false;
        if (!PrefsHelper.getPrefs(this).getBoolean(PrefKeys.purchaseFlag, false)) {
            BannerAdController.hide();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the request made in requestNotificationPermission.
            case 1:{
                for (int i : grantResults){
                    if (i == PackageManager.PERMISSION_GRANTED){
                    }else {
                        break;
                    }
                }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the pro card and button vanish when returning after a
        // purchase.
        if (PrefsHelper.getPrefs(this).getBoolean(PrefKeys.purchaseFlag, false)) {
            findViewById(R.id.unlockMainProCV).setVisibility(View.GONE);
            unlockProButton.setVisibility(View.GONE);
        }

        // The label mirrors HelperSQL.running, except right after an overlay result has set it.
        if(!awaitingOverlayResult){
            if (HelperSQL.running){
                startStopButton.setText("Stop");
            }else{
                startStopButton.setText("Start");
            }
        }

        // For unpaid users the banner attaches to adsLayout on every resume and is hidden again in
        // onPause.
        if (!PrefsHelper.getPrefs(this).getBoolean(PrefKeys.purchaseFlag, false)) {
            BannerAdController.attach(adsLayout);
        }
    }

    private void showToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
