// Stand-in for the ad service's interstitial. Its load and its show answer later on the main
// thread; showing reports e() (shown) and then b() (dismissed).
package u2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import j2.AdRequest;
import j2.FullScreenContentCallback;
import j2.LoadAdError;

public class InterstitialAd {
    private FullScreenContentCallback callback;

    public static void b(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                loadCallback.a(new LoadAdError());
            } else {
                loadCallback.b(new InterstitialAd());
            }
        });
    }

    public void c(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void e(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.e();
            }
            if (callback != null) {
                callback.b();
            }
        });
    }
}
