/*
 * Opens the private SharedPreferences file named by PrefKeys.prefsName for a context.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefsHelper {

    public static SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences(PrefKeys.prefsName,Context.MODE_PRIVATE);
    }

}
