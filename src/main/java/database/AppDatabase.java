/*
 * SQLite store for the chosen apps, reached through one instance per process. addApp inserts one
 * row with its position, getAllApps returns every row sorted by position, and deleteAll empties
 * the table.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved choice of apps, one row per app. Rows come back with the columns in the order the
 * callers read them: 0 id, 1 app name, 2 package name, 3 position.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private static AppDatabase instance;

    private AppDatabase(Context context) {
        super(context, "apps.db", null, 1);
    }

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so the long-lived instance
            // holds no activity.
            instance = new AppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE apps (id INTEGER PRIMARY KEY AUTOINCREMENT, app_name TEXT, package_name TEXT, position INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor getAllApps() {
        // Rows with equal positions come back in no fixed order, and the caller must close the
        // returned cursor.
        return getReadableDatabase().rawQuery("SELECT id, app_name, package_name, position FROM apps ORDER BY position", null);
    }

    public void addApp(String appName, String packageName, int position) {
        ContentValues values = new ContentValues();
        values.put("app_name", appName);
        values.put("package_name", packageName);
        values.put("position", position);
        getWritableDatabase().insert("apps", null, values);
    }

    public void deleteAll() {
        getWritableDatabase().delete("apps", null, null);
    }
}
