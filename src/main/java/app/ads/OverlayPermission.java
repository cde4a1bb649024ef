/*
 * Reports whether the app may draw overlay windows. Below API 23 it returns true, from API 27 on
 * it returns Settings.canDrawOverlays, and on APIs 23 to 26 a false answer is checked again by
 * adding and removing a zero-sized, non-focusable, non-touchable overlay view.
 */
package app.ads;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

public abstract class OverlayPermission {

    public static boolean hasOverlayPermission(Context context) {
        int sdk = Build.VERSION.SDK_INT;

        if (sdk < Build.VERSION_CODES.M) {
            return true;
        }

        if (sdk >= Build.VERSION_CODES.O_MR1) {
            return Settings.canDrawOverlays(context);
        }

        if (Settings.canDrawOverlays(context)) return true;

        // canDrawOverlays can be unreliable here, so probe by adding and removing an empty overlay view
        try {

            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (manager == null) return false;


            View view = new View(context);
            WindowManager.LayoutParams params = null;

            // API 26 and later require TYPE_APPLICATION_OVERLAY for overlays; older versions use
            // TYPE_SYSTEM_ALERT.
            if(sdk>=Build.VERSION_CODES.O){
                params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
            }else{
                params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
            }

            view.setLayoutParams(params);
            // If the window is refused, addView throws, the catch block returns false, and
            // reaching removeView means the overlay was allowed.
            manager.addView(view, params);
            manager.removeView(view);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
