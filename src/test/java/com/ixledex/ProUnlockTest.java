/*
 * Tests for the pro unlock: BillerActivity sets purchaseFlag only after c_2.setOwnedForTest has
 * been called with "com.ixledex.pro", and MainMenu's unlock button leads to the same result. A set
 * flag hides the unlock and ad views, enables the boot checkbox and shows all five icon slots.
 * pro() reads the flag with false as its default, so an unset flag counts as not bought.
 */
package com.ixledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.ixledex.activities.MainActivity;
import com.ixledex.activities.MainMenu;
import com.ixledex.activities.SettingsActivity;
import com.ixledex.iab.BillerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.ads.PrefKeys;
import s1.c_2;

@RunWith(RobolectricTestRunner.class)
public class ProUnlockTest extends AppTestSupport {

    private <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private boolean pro() {
        return prefs().getBoolean(PrefKeys.purchaseFlag, false);
    }

    private static void assertGone(Activity a, int... ids) {
        for (int id : ids) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
    }

    @Test
    public void billingScreenRefusesUnpaidAndRecordsOwned() {
        // Without that call, the billing screen leaves the flag unset, shows billing_error and
        // finishes.
        Activity biller = open(BillerActivity.class);
        idle(0);
        assertFalse(pro());
        assertEquals(app.getString(R.string.billing_error), ShadowToast.getTextOfLatestToast());
        assertTrue(biller.isFinishing());

        // The same product id is passed again after the purchase.
        c_2.setOwnedForTest("com.ixledex.pro");
        biller = open(BillerActivity.class);
        idle(0);
        assertTrue(pro());
        assertEquals(app.getString(R.string.thank_you_for_purchase), ShadowToast.getTextOfLatestToast());
        assertTrue(biller.isFinishing());
    }

    @Test
    public void mainMenuUnlockRestartsMenuWhenOwned() {
        c_2.setOwnedForTest("com.ixledex.pro");
        MainMenu menu = open(MainMenu.class);
        // idle(0) follows the click because the purchase check completes on queued work.
        menu.findViewById(R.id.unlockMainProBtn).performClick();
        idle(0);
        assertTrue(pro());
        // The unlock restarts the menu: a new MainMenu is started and the current one finishes.
        assertEquals(MainMenu.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void proHidesUnlockAndAdsEnablesBootAndShowsFiveSlots() {
        // apply() is enough here, because these activities are opened afterwards in the same
        // process.
        prefs().edit().putBoolean(PrefKeys.purchaseFlag, true).apply();
        // Five saved apps give MainActivity something to show in all five slots.
        saveApps(5);
        assertGone(open(MainMenu.class), R.id.unlockMainProCV, R.id.adsLayout);
        SettingsActivity settings = open(SettingsActivity.class);
        assertTrue(settings.findViewById(R.id.bootStartUpCheckBox).isEnabled());
        assertGone(settings, R.id.unlockProBtn, R.id.restorePurchasesBtn, R.id.adsConsentTV);
        MainActivity panel = open(MainActivity.class);
        for (int id : new int[] {R.id.firstIconLayout, R.id.secondIconLayout, R.id.thirdIconLayout,
                R.id.fourthIconLayout, R.id.fifthIconLayout}) {
            assertEquals(View.VISIBLE, panel.findViewById(id).getVisibility());
        }
    }
}
