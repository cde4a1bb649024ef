/*
 * Pro-unlock screen. onCreate stops early when c_2.I(this) is false; otherwise it builds a c_2
 * from the license key and a callback whose four methods lead to unlockPro, recordPurchase or an
 * error toast. unlockPro either records the purchase or starts one, and recordPurchase writes the
 * flag, thanks the user and closes. Activity results go to billingHelper first, and billingHelper
 * is released in onDestroy.
 */
package com.ixledex.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ixledex.R;

import app.ads.PrefKeys;
import app.ads.PrefsHelper;
import s1.c_2;
import s1.h_2;

/**
 * Billing screen for the pro unlock, opened from settings' "restore purchases" and the pro popup.
 * Once billing is ready an owned product is restored, otherwise it asks to buy it. A purchase or a
 * restore records the purchase flag; an error or an unavailable service says so. Either way it
 * closes.
 */
public class BillerActivity extends Activity {

    /**
     * The only product this screen checks for and buys.
     */
    private static final String PRODUCT_ID = "com.ixledex.pro";

    private c_2 billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On this path billingHelper is never set, so it stays null; onActivityResult and
        // onDestroy check for that.
        if (!c_2.I(this)) {
            showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
            finish();
            return;
        }
        billingHelper = new c_2(this, getString(R.string.license_key), null, new c_2.l_2() {
            @Override
            public void b() {
                unlockPro();
            }

            @Override
            public void c(int i, Throwable error) {
                showToast(getString(R.string.billing_error));
                finish();
            }

            @Override
            public void a(String id, h_2 details) {
                recordPurchase();
            }

            @Override
            public void d() {
                unlockPro();
            }
        });
    }

    private void unlockPro() {
        // An id already in the collection that N returns leads straight to recordPurchase, so no
        // second purchase is started; otherwise Q is called with this activity and the id.
        if (billingHelper.N().contains(PRODUCT_ID)) {
            recordPurchase();
        } else {
            billingHelper.Q(this, PRODUCT_ID);
        }
    }

    private void recordPurchase() {
        PrefsHelper.getPrefs(this).edit().putBoolean(PrefKeys.purchaseFlag, true).apply();
        showToast(getString(R.string.thank_you_for_purchase));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // billingHelper gets the result first; the default handling runs only when it is null or D
        // returns false.
        if (billingHelper == null || !billingHelper.D(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (billingHelper != null) {
            billingHelper.T();
        }
        super.onDestroy();
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
