/*
 * Shows a strip of up to five shortcut icons for apps stored in AppDatabase and launches the one
 * tapped. Each slot exists twice, in a left layout and a matching "Right" layout; initViews binds
 * all of them and picks which are visible from HelperSQL.dockSide and the purchase flag. On every
 * resume populateIcons reloads the stored apps and gives both icons of a slot the same drawable
 * and a package-name tag, or hands over to AppsListActivity when too few apps are stored. onClick
 * reads the tag and launchApp starts that package. The static instance and resumed fields are
 * shared with launchApp, and onPause finishes the activity so it never stays in the background.
 */
package com.ixledex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixledex.R;

import java.util.ArrayList;

import database.AppDatabase;

import app.ads.ItemConfig;
import app.ads.PrefKeys;
import app.ads.PrefsHelper;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Rebuilt from the database on each resume; clearing it first stops rows from piling up across
     * resumes.
     */
    private ArrayList<ItemConfig> appInfoList = new ArrayList<>();

    /**
     * Assigned in initViews; launchApp finishes the activity through it.
     */
    public static MainActivity instance;

    /**
     * Each left icon has a right counterpart below, and populateIcons fills both with the same
     * drawable and tag, so either column launches the same app.
     */
    private ImageView firstIcon;
    private ImageView secondIcon;
    private ImageView thirdIcon;
    private ImageView fourthIcon;
    private ImageView fifthIcon;

    private ImageView firstRightIcon;
    private ImageView secondRightIcon;
    private ImageView thirdRightIcon;
    private ImageView fourthRightIcon;
    private ImageView fifthRightIcon;

    /**
     * Visibility is set on these wrappers, not on the icons, so a hidden slot hides its whole
     * cell.
     */
    private RelativeLayout firstIconLayout;
    private RelativeLayout secondIconLayout;
    private RelativeLayout thirdIconLayout;
    private RelativeLayout fourthIconLayout;
    private RelativeLayout fifthIconLayout;

    private RelativeLayout firstRightIconLayout;
    private RelativeLayout secondRightIconLayout;
    private RelativeLayout thirdRightIconLayout;
    private RelativeLayout fourthRightIconLayout;
    private RelativeLayout fifthRightIconLayout;

    private Vibrator vibrator;

    /**
     * True from onResume until onPause or onDestroy; launchApp only finishes while it is true.
     */
    public static boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initViews();
    }

    private void populateIcons() {

        appInfoList.clear();

        // Columns are read by index: 0 id, 1 label, 2 package name, 3 sort order; list order
        // follows the cursor's order.
        Cursor cursor = AppDatabase.getInstance(this).getAllApps();

        // An empty result goes to the else branch, which closes the cursor and opens
        // AppsListActivity.
        if(cursor.getCount() != 0) {
            cursor.moveToFirst();

            while(cursor.isAfterLast() == false) {

                ItemConfig appInfo = new ItemConfig();

                appInfo.setId(cursor.getInt(0));
                appInfo.setLabel(cursor.getString(1));
                appInfo.setPackageName(cursor.getString(2));
                appInfo.setSortOrder(cursor.getInt(3));

                appInfoList.add(appInfo);

                cursor.moveToNext();
            }

            cursor.close();

            if(appInfoList.size() != 0) {

                final int ICON_SIZE;

                // Three paths by count: exactly three without a purchase fills slots one, three
                // and five; exactly three with a purchase, or fewer than three, opens
                // AppsListActivity; four or more fill slots one to five from the first five
                // entries.
                if(appInfoList.size() == 3) {
                    if(!PrefsHelper.getPrefs(MainActivity.this).getBoolean(PrefKeys.purchaseFlag, false)) {

                        // The same pixel size is applied to every drawable's bounds in this
                        // branch.
                        ICON_SIZE = (int) PrefKeys.dpToPx(50, MainActivity.this);

                        // Three apps fill the first, third and fifth slots
                        try {
                            // Each slot has its own try, so an app that can no longer be found
                            // leaves just that slot without icon or tag, and tapping it then shows
                            // the uninstalled toast.
                            Drawable d = getPackageManager().getApplicationIcon(appInfoList.get(0).getPackageName());
                            d.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
                            firstIcon.setImageDrawable(d);
                            firstRightIcon.setImageDrawable(d);

                            firstIcon.setTag(appInfoList.get(0).getPackageName());
                            firstRightIcon.setTag(appInfoList.get(0).getPackageName());

                        } catch (Exception ignored) {

                        }

                        try {
                            Drawable d = getPackageManager().getApplicationIcon(appInfoList.get(1).getPackageName());
                            d.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
                            thirdIcon.setImageDrawable(d);
                            thirdRightIcon.setImageDrawable(d);

                            thirdIcon.setTag(appInfoList.get(1).getPackageName());
                            thirdRightIcon.setTag(appInfoList.get(1).getPackageName());

                        } catch (Exception ignored) {

                        }

                        try {
                            Drawable d = getPackageManager().getApplicationIcon(appInfoList.get(2).getPackageName());
                            d.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
                            fifthIcon.setImageDrawable(d);
                            fifthRightIcon.setImageDrawable(d);

                            fifthIcon.setTag(appInfoList.get(2).getPackageName());
                            fifthRightIcon.setTag(appInfoList.get(2).getPackageName());

                        }catch (Exception e) {

                        }
                    } else {
                        // With a purchase, three apps are not enough for the strip, so the list
                        // screen opens and this activity closes.
                        startActivity(new Intent(MainActivity.this, AppsListActivity.class));
                        finish();
                    }
                } else if(appInfoList.size() < 3) {
                    startActivity(new Intent(MainActivity.this, AppsListActivity.class));
                    finish();
                } else {

                    // The outer try covers all five slots; slots one to four also have their own
                    // catch, so their failures stay local.
                    try {
                    ICON_SIZE = (int) PrefKeys.dpToPx(50, MainActivity.this);

                    try {
                        Drawable d = getPackageManager().getApplicationIcon(appInfoList.get(0).getPackageName());
                        d.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
                        firstIcon.setImageDrawable(d);
                        firstRightIcon.setImageDrawable(d);

                        firstIcon.setTag(appInfoList.get(0).getPackageName());
                        firstRightIcon.setTag(appInfoList.get(0).getPackageName());

                    } catch (Exception ignored) {

                    }

                    try {
                        Drawable d = getPackageManager().getApplicationIcon(appInfoList.get(1).getPackageName());
                        d.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
                        secondIcon.setImageDrawable(d);
                        secondRightIcon.setImageDrawable(d);

                        secondIcon.setTag(appInfoList.get(1).getPackageName());
                        secondRightIcon.setTag(appInfoList.get(1).getPackageName());

                    } catch (Exception ignored) {

                    }

                    try {
                        Drawable d = getPackageManager().getApplicationIcon(appInfoList.get(2).getPackageName());
                        d.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
                        thirdIcon.setImageDrawable(d);
                        thirdRightIcon.setImageDrawable(d);

                        thirdIcon.setTag(appInfoList.get(2).getPackageName());
                        thirdRightIcon.setTag(appInfoList.get(2).getPackageName());

                    } catch (Exception ignored) {

                    }

                    try {
                        Drawable d = getPackageManager().getApplicationIcon(appInfoList.get(3).getPackageName());
                        d.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
                        fourthIcon.setImageDrawable(d);
                        fourthRightIcon.setImageDrawable(d);

                        fourthIcon.setTag(appInfoList.get(3).getPackageName());
                        fourthRightIcon.setTag(appInfoList.get(3).getPackageName());

                    } catch (Exception ignored) {

                    }

                    // The fifth slot has no inner try, so a failure here ends in the outer catch.
                    // With exactly four apps, get(4) throws IndexOutOfBoundsException and the
                    // fifth slot keeps no icon or tag.
                    Drawable d = getPackageManager().getApplicationIcon(appInfoList.get(4).getPackageName());
                    d.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
                    fifthIcon.setImageDrawable(d);
                    fifthRightIcon.setImageDrawable(d);

                    fifthIcon.setTag(appInfoList.get(4).getPackageName());
                    fifthRightIcon.setTag(appInfoList.get(4).getPackageName());

                } catch (Exception e) {

                }
                }

            }

        } else {
            cursor.close();
            startActivity(new Intent(MainActivity.this, AppsListActivity.class));
            finish();
        }

    }

    private void initViews() {

        // The vibrator service is looked up once and reused.
        if (vibrator == null) {
            vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        }

        // Published before any click can arrive, so launchApp can reach the running instance.
        instance = this;

        firstIcon = findViewById(R.id.firstIcon);
        firstIcon.setOnClickListener(this);

        secondIcon = findViewById(R.id.secondIcon);
        secondIcon.setOnClickListener(this);

        thirdIcon = findViewById(R.id.thirdIcon);
        thirdIcon.setOnClickListener(this);

        fourthIcon = findViewById(R.id.fourthIcon);
        fourthIcon.setOnClickListener(this);

        fifthIcon = findViewById(R.id.fifthIcon);
        fifthIcon.setOnClickListener(this);

        firstRightIcon = findViewById(R.id.firstRightIcon);
        firstRightIcon.setOnClickListener(this);

        secondRightIcon = findViewById(R.id.secondRightIcon);
        secondRightIcon.setOnClickListener(this);

        thirdRightIcon = findViewById(R.id.thirdRightIcon);
        thirdRightIcon.setOnClickListener(this);

        fourthRightIcon = findViewById(R.id.fourthRightIcon);
        fourthRightIcon.setOnClickListener(this);

        fifthRightIcon = findViewById(R.id.fifthRightIcon);
        fifthRightIcon.setOnClickListener(this);

        firstIconLayout = findViewById(R.id.firstIconLayout);
        firstRightIconLayout = findViewById(R.id.firstRightIconLayout);

        secondIconLayout = findViewById(R.id.secondIconLayout);
        secondRightIconLayout = findViewById(R.id.secondRightIconLayout);

        thirdIconLayout = findViewById(R.id.thirdIconLayout);
        thirdRightIconLayout = findViewById(R.id.thirdRightIconLayout);

        fourthIconLayout = findViewById(R.id.fourthIconLayout);
        fourthRightIconLayout = findViewById(R.id.fourthRightIconLayout);

        fifthIconLayout = findViewById(R.id.fifthIconLayout);
        fifthRightIconLayout = findViewById(R.id.fifthRightIconLayout);

        View rootLayout = findViewById(R.id.rootLayout);
        // A tap on the background outside the icons closes the strip.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.finish();
            }
        });

        // The purchase flag picks the layout mode: without it applyLayoutVisibility shows three
        // slots, with it setLayoutSide shows all five in one column; dockSide decides the boolean
        // passed to either.
        if(HelperSQL.dockSide.equals("left")) {

            if(!PrefsHelper.getPrefs(MainActivity.this).getBoolean(PrefKeys.purchaseFlag, false))
                applyLayoutVisibility(false);
            else
                setLayoutSide(false);

        } else {

            if(!PrefsHelper.getPrefs(MainActivity.this).getBoolean(PrefKeys.purchaseFlag, false))
                applyLayoutVisibility(true);
            else
                setLayoutSide(true);

        }

        // Vibration defaults to on; its length comes from vibrationProgress, 20 ms when nothing is
        // stored.
        if(PrefsHelper.getPrefs(MainActivity.this).getBoolean(PrefKeys.vibrationFlag, true))
            vibrator.vibrate(PrefsHelper.getPrefs(MainActivity.this).getInt(PrefKeys.vibrationProgress, 20));
    }

    private void launchApp(String packageName) {

        try {
            // Any exception thrown while resolving or starting the package lands in the catch and
            // shows the toast instead.
            Intent i = getPackageManager().getLaunchIntentForPackage(packageName);
            startActivity(i);

            // Only while resumed is the activity closed after a launch; otherwise onPause already
            // finishes it.
            if (resumed)
                MainActivity.instance.finish();
        } catch (Exception e) {
            Toast.makeText(this, "App launch failed. Update Selection.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * All five slots show in one column and the other column is GONE, so it takes no space.
     */
    private void setLayoutSide(boolean leftSide) {

        if(leftSide) {

            firstIconLayout.setVisibility(View.VISIBLE);
            firstRightIconLayout.setVisibility(View.GONE);

            secondIconLayout.setVisibility(View.VISIBLE);
            secondRightIconLayout.setVisibility(View.GONE);

            thirdIconLayout.setVisibility(View.VISIBLE);
            thirdRightIconLayout.setVisibility(View.GONE);

            fourthIconLayout.setVisibility(View.VISIBLE);
            fourthRightIconLayout.setVisibility(View.GONE);

            fifthIconLayout.setVisibility(View.VISIBLE);
            fifthRightIconLayout.setVisibility(View.GONE);

        } else {

            firstIconLayout.setVisibility(View.GONE);
            firstRightIconLayout.setVisibility(View.VISIBLE);

            secondIconLayout.setVisibility(View.GONE);
            secondRightIconLayout.setVisibility(View.VISIBLE);

            thirdIconLayout.setVisibility(View.GONE);
            thirdRightIconLayout.setVisibility(View.VISIBLE);

            fourthIconLayout.setVisibility(View.GONE);
            fourthRightIconLayout.setVisibility(View.VISIBLE);

            fifthIconLayout.setVisibility(View.GONE);
            fifthRightIconLayout.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Only slots one, three and five show in one column, matching the three-app case in
     * populateIcons; the others are INVISIBLE, keeping their space so the visible icons hold fixed
     * positions.
     */
    private void applyLayoutVisibility(boolean isLeftSide) {

        if(isLeftSide) {

            firstIconLayout.setVisibility(View.VISIBLE);
            firstRightIconLayout.setVisibility(View.INVISIBLE);

            secondIconLayout.setVisibility(View.INVISIBLE);
            secondRightIconLayout.setVisibility(View.INVISIBLE);

            thirdIconLayout.setVisibility(View.VISIBLE);
            thirdRightIconLayout.setVisibility(View.INVISIBLE);

            fourthIconLayout.setVisibility(View.INVISIBLE);
            fourthRightIconLayout.setVisibility(View.INVISIBLE);

            fifthIconLayout.setVisibility(View.VISIBLE);
            fifthRightIconLayout.setVisibility(View.INVISIBLE);

        } else {

            firstIconLayout.setVisibility(View.INVISIBLE);
            firstRightIconLayout.setVisibility(View.VISIBLE);

            secondIconLayout.setVisibility(View.INVISIBLE);
            secondRightIconLayout.setVisibility(View.INVISIBLE);

            thirdIconLayout.setVisibility(View.INVISIBLE);
            thirdRightIconLayout.setVisibility(View.VISIBLE);

            fourthIconLayout.setVisibility(View.INVISIBLE);
            fourthRightIconLayout.setVisibility(View.INVISIBLE);

            fifthIconLayout.setVisibility(View.INVISIBLE);
            fifthRightIconLayout.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onClick(View view) {

        // The tag is null when a slot was never filled or its icon lookup failed, which every case
        // below reports as an uninstalled app.
        Object viewTag = view.getTag();

        // Each case reads the tag again from its own field; that is the same view that was
        // clicked, so it matches viewTag.
        switch (view.getId()) {

            case R.id.firstIcon:
                if(viewTag == null) {
                    Toast.makeText(this, "App is Uninstalled. Update selection.", Toast.LENGTH_SHORT).show();
                } else {
                    launchApp(firstIcon.getTag().toString());
                }
                break;

            case R.id.secondIcon:
                if(viewTag == null) {
                    Toast.makeText(this, "App is Uninstalled. Update selection.", Toast.LENGTH_SHORT).show();
                } else {
                    launchApp(secondIcon.getTag().toString());
                }
                break;

            case R.id.thirdIcon:
                if(viewTag == null) {
                    Toast.makeText(this, "App is Uninstalled. Update selection.", Toast.LENGTH_SHORT).show();
                } else {
                    launchApp(thirdIcon.getTag().toString());
                }
                break;

            case R.id.fourthIcon:
                if(viewTag == null) {
                    Toast.makeText(this, "App is Uninstalled. Update selection.", Toast.LENGTH_SHORT).show();
                } else {
                    launchApp(fourthIcon.getTag().toString());
                }
                break;

            case R.id.fifthIcon:
                if(viewTag == null) {
                    Toast.makeText(this, "App is Uninstalled. Update selection.", Toast.LENGTH_SHORT).show();
                } else {
                    launchApp(fifthIcon.getTag().toString());
                }
                break;

            case R.id.firstRightIcon:
                if(viewTag == null) {
                    Toast.makeText(this, "App is Uninstalled. Update selection.", Toast.LENGTH_SHORT).show();
                } else {
                    launchApp(firstRightIcon.getTag().toString());
                }
                break;

            case R.id.secondRightIcon:
                if(viewTag == null) {
                    Toast.makeText(this, "App is Uninstalled. Update selection.", Toast.LENGTH_SHORT).show();
                } else {
                    launchApp(secondRightIcon.getTag().toString());
                }
                break;

            case R.id.thirdRightIcon:
                if(viewTag == null) {
                    Toast.makeText(this, "App is Uninstalled. Update selection.", Toast.LENGTH_SHORT).show();
                } else {
                    launchApp(thirdRightIcon.getTag().toString());
                }
                break;

            case R.id.fourthRightIcon:
                if(viewTag == null) {
                    Toast.makeText(this, "App is Uninstalled. Update selection.", Toast.LENGTH_SHORT).show();
                } else {
                    launchApp(fourthRightIcon.getTag().toString());
                }
                break;

            case R.id.fifthRightIcon:
                if(viewTag == null) {
                    Toast.makeText(this, "App is Uninstalled. Update selection.", Toast.LENGTH_SHORT).show();
                } else {
                    launchApp(fifthRightIcon.getTag().toString());
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        // Set before super.onResume so launchApp sees the flag as soon as the screen is live.
        resumed = true;
        super.onResume();
        // Runs on each resume and may finish the activity at once by opening AppsListActivity.
        populateIcons();
    }

    @Override
    protected void onPause() {
        // Cleared before anything else so a launch that is still running does not call finish
        // through instance.
        resumed = false;
        super.onPause();
        // The background is made transparent before the activity closes.
        findViewById(R.id.rootLayout).setBackgroundColor(Color.TRANSPARENT);
        // Sends a broadcast with this action string to any receiver registered for it.
        sendBroadcast(new Intent("closeHoGya"));
        // Finishing on every pause means the strip is rebuilt through onCreate the next time it
        // opens.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cleared here as well, in case destruction happens without a matching onPause.
        resumed = false;
        super.onDestroy();
    }

}
