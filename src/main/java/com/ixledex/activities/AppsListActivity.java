/*
 * Lets the user build a tray of installed apps and save it, in tray order, to the app database. A
 * background task loads installed packages, optionally including system ones, with cached 70px
 * icons and sorted by label, and shows them in a list that a search box can filter. Tapping a row
 * adds a chip to a tray of at most five. Done saves only when at least five are selected, then
 * returns RESULT_OK. selectedApps, addedAppTags and the tray's child views are kept in step by
 * index. The first load also restores the saved selection into the tray. Ad views are hidden when
 * the purchase flag is set.
 */
package com.ixledex.activities;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.ads.AppEntry;
import app.ads.BannerAdController;
import app.ads.CacheHolder;
import app.ads.InterstitialAdManager;
import app.ads.PrefKeys;
import app.ads.PrefsHelper;

import com.ixledex.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import database.AppDatabase;

public class AppsListActivity extends AppCompatActivity implements View.OnClickListener {

    /*
    @ids
    R.id.appsListView
    R.id.progressBar
    R.id.switchAppsTextView
    R.id.searchInput
    R.id.closeIcon
    R.id.nothingFoundTextView
    R.id.dynamicAppsLayout
     */
    private ListView appsListView;
    /**
     * Replaced with a new adapter whenever the displayed list changes.
     */
    private AppAdapter appAdapter;
    /**
     * Full label-sorted list from the latest load. doInBackground replaces it with a new list
     * rather than filling it.
     */
    private ArrayList<AppEntry> allApps = new ArrayList<AppEntry>();
    /**
     * Label matches for the current search text. While searching, click positions index into this
     * list.
     */
    private ArrayList<AppEntry> filteredApps = new ArrayList<AppEntry>();
    private ProgressBar progressBar;
    /**
     * Decides which list an item-click position maps into, so it must agree with the list the
     * current adapter was built from.
     */
    private boolean searching;
    private TextView switchAppsTextView;
    private EditText searchInput;
    private ImageView closeIcon;
    private TextView nothingFoundTextView;
    private LinearLayout dynamicAppsLayout;
    /**
     * Holds "app" + packageName for each chip, at the same index as selectedApps and the tray
     * child. It is used to reject duplicates and to find which chip a delete tap belongs to.
     */
    private ArrayList<String> addedAppTags = new ArrayList<String>();
    private ArrayList<AppEntry> selectedApps = new ArrayList<AppEntry>();
    private LinearLayout adsLayout;

    /**
     * True between onResume and onPause.
     */
    private boolean resumed = false;
    /**
     * Passed to loadInstalledApps on each load to decide whether system packages are listed.
     */
    private boolean showSystemApps = false;
    /**
     * Once the user toggles system apps, later loads skip restoreSelectedApps, so edits made in
     * the tray survive the reload.
     */
    private boolean systemToggled = false;
    /**
     * The most recent load. onStop cancels it and onRestart replaces it if it was cancelled.
     */
    private LoadAppsTask loadTask = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.apps_list_layout);

        setupViews();
    }

    /**
     * Binds views and listeners, starts the first load and sets up ad visibility. It runs once,
     * from onCreate.
     */
    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbarAppsList);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        toolbar.findViewById(R.id.appsListBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        appsListView = findViewById(R.id.appsListView);
        progressBar = findViewById(R.id.progressBar);
        switchAppsTextView = findViewById(R.id.switchAppsTextView);
        searchInput = findViewById(R.id.searchInput);
        closeIcon = findViewById(R.id.closeIcon);
        adsLayout = findViewById(R.id.adsLayout);
        // Each tap flips between listing and hiding system apps and reloads the list.
        switchAppsTextView.setOnClickListener(v->toggleSystemApps(v));
        nothingFoundTextView = findViewById(R.id.nothingFoundTextView);
        dynamicAppsLayout = findViewById(R.id.dynamicAppsLayout);
        appsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position is resolved against filteredApps while searching and against
                // allApps otherwise, because those are the lists the adapter is built from.
                if (searching) {
                    // The tray holds at most five chips. With five already present, a sixth tap
                    // only shows the toast.
                    if (dynamicAppsLayout.getChildCount() < 5) {
                        if (!addedAppTags.contains("app" + filteredApps.get(position).packageName)) {
                            final View customView = View.inflate(AppsListActivity.this, R.layout.custom_app_grid, null);
                            ImageView mainIcon = customView.findViewById(R.id.commonImageView);
                            ImageView delete = customView.findViewById(R.id.commonDeleteImageView);
                            delete.setTag("app" + filteredApps.get(position).packageName);
                            delete.setOnClickListener(AppsListActivity.this);

                            Drawable appMainIcon = filteredApps.get(position).icon;

                            // Sets the drawable's bounds to 80x80 before it is shown in the chip.
                            appMainIcon.setBounds(0, 0, 80, 80);

                            mainIcon.setImageDrawable(appMainIcon);
                            // The tag, the chip view and the entry are appended together so that
                            // onClick can remove all three at one shared index.
                            addedAppTags.add("app" + filteredApps.get(position).packageName);
                            dynamicAppsLayout.addView(customView);

                            selectedApps.add(filteredApps.get(position));
                        } else {
                            Toast.makeText(AppsListActivity.this, "App is already added.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(AppsListActivity.this, "Maximum 5 are allowed.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (dynamicAppsLayout.getChildCount() < 5) {
                        if (!addedAppTags.contains("app" + allApps.get(position).packageName)) {
                            final View customView = View.inflate(AppsListActivity.this, R.layout.custom_app_grid, null);

                            ImageView mainIcon = customView.findViewById(R.id.commonImageView);
                            ImageView delete = customView.findViewById(R.id.commonDeleteImageView);
                            delete.setTag("app" + allApps.get(position).packageName);

                            delete.setOnClickListener(AppsListActivity.this);

                            Drawable appMainIcon = allApps.get(position).icon;

                            appMainIcon.setBounds(0, 0, 80, 80);

                            mainIcon.setImageDrawable(appMainIcon);
                            addedAppTags.add("app" + allApps.get(position).packageName);
                            dynamicAppsLayout.addView(customView);

                            selectedApps.add(allApps.get(position));
                        } else {
                            Toast.makeText(AppsListActivity.this, "App is already added.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(AppsListActivity.this, "Maximum 5 are allowed.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        findViewById(R.id.doneBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With fewer than five selected, only a toast is shown and nothing is written.
                if (selectedApps.size() < 5) {
                    Toast.makeText(AppsListActivity.this, "Select at least 5 apps.", Toast.LENGTH_SHORT).show();
                } else {
                    AppDatabase db = AppDatabase.getInstance(AppsListActivity.this);
                    // The stored rows are wiped first, so the saved set is exactly the tray.
                    // Positions are 1-based in tray order: the third selected app is stored with
                    // position 3.
                    db.deleteAll();
                    for (int i = 0; i < selectedApps.size(); i++) {
                        db.addApp(
                                selectedApps.get(i).label,
                                selectedApps.get(i).packageName,
                                (i + 1));
                    }
                    Toast.makeText(AppsListActivity.this, "Saved", Toast.LENGTH_SHORT).show();
                    // RESULT_OK tells the caller that a new selection was saved.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        // The load starts after the views are bound, because onPreExecute and onPostExecute touch
        // them.
        loadTask = new LoadAppsTask();
        loadTask.execute();


        // The && chain short-circuits: show() is only attempted when the user has not purchased,
        // this is not a first-time launch and fewer than two interstitials have been shown.
        // loadInterstitial also needs show() to return false.
        if (!PrefsHelper.getPrefs(this).getBoolean(PrefKeys.purchaseFlag, false) &&
                !getIntent().getBooleanExtra(PrefKeys.firstTime, false) &&
                InterstitialAdManager.shownCount < 2 &&
                !InterstitialAdManager.show(this)) {
            InterstitialAdManager.loadInterstitial(this);
        }

        // Purchased users also lose the bottom split view.
        if (PrefsHelper.getPrefs(this).getBoolean(PrefKeys.purchaseFlag, false)) {
            findViewById(R.id.splitViewBottom).setVisibility(View.GONE);
        }

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // With empty text, the full list comes back and the close icon is hidden. The
                // nothing-found view shows only if no apps were loaded.
                if (TextUtils.isEmpty(charSequence.toString())) {
                    searching = false;
                    appAdapter = new AppAdapter(allApps);
                    appsListView.setAdapter(appAdapter);

                    closeIcon.setVisibility(View.GONE);

                    if (allApps.size() > 0) {
                        nothingFoundTextView.setVisibility(View.GONE);
                        appsListView.setVisibility(View.VISIBLE);
                    } else {
                        nothingFoundTextView.setVisibility(View.VISIBLE);
                        appsListView.setVisibility(View.GONE);
                    }
                } else {
                    searching = true;

                    if (closeIcon.getVisibility() == View.GONE) {
                        closeIcon.setVisibility(View.VISIBLE);
                    }
                    filteredApps.clear();
                    // The match is a case-insensitive substring test on the label: "ma" matches
                    // both "Maps" and "Gmail".
                    for (int j = 0; j < allApps.size(); ++j) {
                        if (allApps.get(j).label.toLowerCase().contains(
                                charSequence.toString().toLowerCase())) {
                            filteredApps.add(allApps.get(j));
                        }
                    }

                    if (filteredApps.size() > 0) {
                        // filteredApps is changed in place by the iterator removal, so the adapter
                        // and click positions see the deduplicated list.
                        removeDuplicatePackages(filteredApps);
                        appAdapter = new AppAdapter(filteredApps);
                        appsListView.setAdapter(appAdapter);
                        nothingFoundTextView.setVisibility(View.GONE);
                        appsListView.setVisibility(View.VISIBLE);
                    } else {
                        // An empty adapter is still set so that the adapter keeps matching
                        // filteredApps.
                        appAdapter = new AppAdapter(filteredApps);
                        appsListView.setAdapter(appAdapter);

                        nothingFoundTextView.setVisibility(View.VISIBLE);
                        appsListView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the text to empty triggers onTextChanged's empty branch, which also
                // restores the full list and hides this icon.
                searching = false;
                searchInput.setText("");
            }
        });

        if (PrefsHelper.getPrefs(this).getBoolean(PrefKeys.purchaseFlag, false)) {
            adsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the first entry for each packageName and removes later ones from the passed list
     * itself through the iterator. It also returns the kept entries as a new list. Example:
     * [A(p1), B(p2), C(p1)] leaves the input as [A, B] and returns [A, B]. The elements must be
     * AppEntry, or the cast in the loop fails. The contains check is linear, so the whole pass is
     * quadratic.
     */
    public ArrayList removeDuplicatePackages(List list) {
        ArrayList<String> existingPackages = new ArrayList<>();
        ArrayList<AppEntry> appsWithoutDuplicates = new ArrayList<AppEntry>();
        Iterator<AppEntry> it = list.iterator();
        while (it.hasNext()) {
            AppEntry appEntry = it.next();
            String key = appEntry.packageName;
            if (existingPackages.contains(key)) {
                it.remove();
            } else {
                existingPackages.add(key);
                appsWithoutDuplicates.add(appEntry);
            }
        }
        return appsWithoutDuplicates;
    }


    @Override
    public void onClick(View view) {
        // Finds the tapped delete icon's tag among addedAppTags and removes that index from all
        // three parallel structures. The index stays 0 when no tag matches.
        int positionToDelete = 0;
        for (int i = 0; i < addedAppTags.size(); ++i) {
            if (view.getTag().toString().equals(addedAppTags.get(i))) {
                positionToDelete = i;
                break;
            }
        }
        selectedApps.remove(positionToDelete);
        addedAppTags.remove(positionToDelete);
        dynamicAppsLayout.removeViewAt(positionToDelete);
        // Redraws the tray after the chip is removed.
        dynamicAppsLayout.invalidate();
    }

    /**
     * Renders rows straight from the list it was given. getItem and getItemId carry nothing, so
     * item clicks resolve positions against the activity's lists instead.
     */
    private class AppAdapter extends BaseAdapter {
        ArrayList<AppEntry> rows;

        public AppAdapter(ArrayList<AppEntry> rows) {
            this.rows = rows;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call, and the recycled view argument is not reused.
            View lview = View.inflate(AppsListActivity.this, R.layout.custom_app_row, null);

            ImageView imageView = lview.findViewById(R.id.commonIconImageView);
            TextView textView = lview.findViewById(R.id.commonTextView);

            Drawable appMainIcon = rows.get(i).icon;
            // Sets the row icon's bounds to 70x70 before it is shown.
            appMainIcon.setBounds(0, 0, 70, 70);

            imageView.setImageDrawable(appMainIcon);
            textView.setText(rows.get(i).label);

            return lview;
        }
    }

    @Override
    protected void onPause() {
        // While paused, the banner is hidden, and onResume attaches it to adsLayout again. Both
        // steps happen only when not purchased.
        resumed = false;
        super.onPause();
        if (!PrefsHelper.getPrefs(this).getBoolean(PrefKeys.purchaseFlag, false)) {
            BannerAdController.hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (!PrefsHelper.getPrefs(this).getBoolean(PrefKeys.purchaseFlag, false)) {
            BannerAdController.attach(adsLayout);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // A cancelled AsyncTask skips onPostExecute, so the list and the done button are not
            // updated by that run. onRestart starts the load again.
            loadTask.cancel(true);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a cancelled load is restarted. One that had already finished before onStop is left
        // as is.
        if (loadTask != null && loadTask.isCancelled()) {
            loadTask = new LoadAppsTask();
            loadTask.execute();
        }
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread and clears both lists behind an empty adapter, so no stale
            // rows remain while the background work runs.
            appsListView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            allApps.clear();
            filteredApps.clear();
            appAdapter = new AppAdapter(allApps);
            appsListView.setAdapter(appAdapter);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // showSystemApps is read when the task runs, so a toggle made just before execute()
            // takes effect.
            ArrayList<AppEntry> apps = loadInstalledApps(showSystemApps);

            Collections.sort(apps, new Comparator<AppEntry>() {
                public int compare(AppEntry o1, AppEntry o2) {
                    // String.compareTo is case-sensitive, so an uppercase label such as "Zoom"
                    // sorts before a lowercase "alarm".
                    return o1.label.compareTo(o2.label);
                }
            });
            // Assigned once sorted, so the UI thread never sees the list while it is sorted.
            allApps = apps;
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            progressBar.setVisibility(View.GONE);

            if (allApps.size() == 0) {
                appsListView.setVisibility(View.GONE);
                nothingFoundTextView.setVisibility(View.VISIBLE);
            } else {
                appsListView.setVisibility(View.VISIBLE);
                appAdapter = new AppAdapter(allApps);
                appsListView.setAdapter(appAdapter);
            }

            // Only loads that were not started by the system-apps toggle overwrite the tray with
            // the saved selection.
            if (!systemToggled) {
                restoreSelectedApps();
            }
            // Done is enabled here, once a load completes.
            findViewById(R.id.doneBtn).setEnabled(true);
        }
    }

    private void toggleSystemApps(View v) {
        // Ignored while allApps is empty, which includes the time after onPreExecute has cleared
        // it during a load.
        if (allApps.size() != 0) {
            systemToggled = true;

            if (!showSystemApps) {
                switchAppsTextView.setText("Hide System");
                showSystemApps = true;
            } else {
                switchAppsTextView.setText("Show System");
                showSystemApps = false;
            }
            // Clearing the search first resets searching, so clicks map into allApps after the
            // reload.
            searchInput.setText("");
            loadTask = new LoadAppsTask();
            loadTask.execute();
        }
    }

    private ArrayList<AppEntry> loadInstalledApps(boolean includeSysApps) {
        ArrayList<AppEntry> apps = new ArrayList<>();
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            // Non-system packages are always kept, and system packages are kept only when
            // includeSysApps is true.
            if (!isSystemApp(p) || includeSysApps) {
                AppEntry newInfo = new AppEntry();
                newInfo.label = p.applicationInfo.loadLabel(getPackageManager()).toString();
                newInfo.packageName = p.packageName;
                newInfo.versionName = p.versionName;
                newInfo.versionCode = p.versionCode;

                // Icons are cached by package name across loads and reused on later loads. A cache
                // hit skips decoding and scaling.
                Object object = CacheHolder.getInstance().getCache().get(p.packageName);

                if (object == null) {
                    Drawable icon = p.applicationInfo.loadIcon(getPackageManager());
                    try {
                        Bitmap bmp = drawableToBitmap(icon);
                        // The icon is scaled to 70x70. Any failure, for example createBitmap
                        // throwing for a drawable with no intrinsic size, falls back to the
                        // launcher icon, and that fallback is cached as well.
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmp, 70, 70, true);
                        newInfo.icon = new BitmapDrawable(getResources(), resizedBitmap);
                    } catch (Exception e) {
                        newInfo.icon = ContextCompat.getDrawable(this, R.mipmap.ic_launcher);
                    }
                    CacheHolder.getInstance().getCache().put(p.packageName, newInfo.icon);
                } else {
                    newInfo.icon = (Drawable) object;
                }
                apps.add(newInfo);
            }
        }
        return apps;
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        // The bitmap takes the drawable's intrinsic size, and the drawable is redrawn to fill it.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private boolean isSystemApp(PackageInfo pkgInfo) {
        // A package counts as system when the FLAG_SYSTEM bit is set in its application flags.
        return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Rebuilds selectedApps, addedAppTags and the tray chips from the saved rows. Column 1 is read
     * as the label and column 2 as the package. An entry whose icon lookup throws, such as an
     * uninstalled package, gets no tag and no chip, and is dropped from selectedApps.
     */
    private void restoreSelectedApps() {
        selectedApps.clear();
        addedAppTags.clear();

        AppDatabase db = AppDatabase.getInstance(AppsListActivity.this);
        Cursor restoredApps = db.getAllApps();

        // The getCount check keeps the loop from running on an empty cursor.
        if (restoredApps.getCount() != 0) {
            restoredApps.moveToFirst();
            while (!restoredApps.isAfterLast()) {
                AppEntry a = new AppEntry();
                a.label = restoredApps.getString(1);
                a.packageName = restoredApps.getString(2);
                selectedApps.add(a);
                restoredApps.moveToNext();
            }
        }
        // The cursor is closed right after reading, before any views are built.
        restoredApps.close();

        if (selectedApps.size() != 0) {
            ArrayList<Integer> toBeDel = new ArrayList<Integer>();
            for (int i = 0; i < selectedApps.size(); ++i) {
                final View customView = View.inflate(AppsListActivity.this, R.layout.custom_app_grid, null);
                ImageView mainIcon = customView.findViewById(R.id.commonImageView);
                ImageView delete = customView.findViewById(R.id.commonDeleteImageView);
                delete.setTag("app" + selectedApps.get(i).packageName);

                delete.setOnClickListener(AppsListActivity.this);

                try {
                    Drawable appMainIcon = AppsListActivity.this.getPackageManager().getApplicationIcon(selectedApps.get(i).packageName);

                    appMainIcon.setBounds(0, 0, 80, 80);

                    mainIcon.setImageDrawable(appMainIcon);
                    addedAppTags.add("app" + selectedApps.get(i).packageName);
                    dynamicAppsLayout.addView(customView);
                } catch (Exception e) {
                    toBeDel.add(i);
                }
            }
            // Remove from the end so earlier indices stay valid
            for (int j = toBeDel.size() - 1; j >= 0; --j) {
                int index = toBeDel.get(j);
                // Because index is a primitive int, remove(int) deletes by position and not by
                // matching an object.
                selectedApps.remove(index);
            }
            toBeDel.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu items go to default handling. Back is handled by the toolbar button instead.
        return super.onOptionsItemSelected(item);
    }

}
