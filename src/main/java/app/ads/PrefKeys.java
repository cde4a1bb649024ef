/*
 * Holds mutable static string constants, a request code, and a debugMode flag that gates debug
 * logging in the ad classes. prefsName names the SharedPreferences file opened by PrefsHelper.
 * dpToPx scales by densityDpi over the 160 dpi baseline, e.g. 10 dp at 480 dpi gives 30 px.
 */
package app.ads;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public abstract class PrefKeys {

    public static String totalOpened = "total_opened";
    public static String neverShowFlag = "never_show_flag";

    public static String consentCheck = "consent_check";
    public static String prefsName = "purchases_prefs";
    public static String purchaseFlag = "purchase_flag";
    public static String bootFlag = "boot_flag";
    public static String bubbleSize = "bubble_size";
    public static String progress = "progress";
    public static String transparency = "tranparency";
    public static String transparencyValue = "tranparency_value";

    public static String firstTime = "first_time";
    public static String vibrationFlag = "vibration_flag";
    public static String vibrationProgress = "vibration_progress";
    public static String vibrationProgressValue = "vibration_progress_value";
    public static String xAxis = "x_axis";
    public static String yAxis = "y_axis";
    public static String lastPosition = "last_position";

    public static int requestCode = 77;

    public static boolean debugMode;

    public static float dpToPx(float dp, Context context){
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);

    }

    /**
     * Reads the system Resources, so it needs no Context; the height is in pixels.
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

}
