// Stand-in for the billing service. There is no store here, so nothing is paid: N() is empty and a
// purchase reports an error, unless a test's own call to setOwnedForTest marked the product owned.
// The licence key is not checked. Answers come later on the main thread; T() drops pending ones.
package s1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class c_2 {
    private static final List<String> owned = new ArrayList<>();

    private l_2 handler;

    public interface l_2 {
        void a(String productId, h_2 details);

        void b();

        void c(int code, Throwable error);

        void d();
    }

    /** Test-only: the products that count as owned, replacing any earlier ones (none clears). */
    public static void setOwnedForTest(String... productIds) {
        owned.clear();
        owned.addAll(Arrays.asList(productIds));
    }

    public static boolean I(Context context) {
        return true;
    }

    public c_2(Context context, String licenseKey, String merchantId, l_2 handler) {
        this.handler = handler;
        post(l_2::b);
    }

    public List<String> N() {
        return new ArrayList<>(owned);
    }

    public void Q(Activity activity, String productId) {
        if (owned.contains(productId)) {
            post(h -> h.a(productId, new h_2(productId)));
        } else {
            post(h -> h.c(1, new IllegalStateException(productId + " is not paid")));
        }
    }

    public boolean D(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void T() {
        handler = null;
    }

    private void post(Consumer<l_2> answer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (handler != null) {
                answer.accept(handler);
            }
        });
    }
}
