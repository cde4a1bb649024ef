/*
 * Tests for ConsentActivity: without a stored consent or purchase it shows the consent form as a
 * dialog, and every way out of the form leads to MainMenu. A stored consent or pro flag skips the
 * form and opens the menu after a short delay. assertMainMenuOpened takes the next started intent
 * from the queue, so each call consumes exactly one launch.
 */
package com.ixledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.AlertDialog;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.ixledex.activities.ConsentActivity;
import com.ixledex.activities.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ads.PrefKeys;

@RunWith(RobolectricTestRunner.class)
public class ConsentActivityTest extends AppTestSupport {

    @Test
    public void formChoiceIsRecordedAndOpensMainMenu() {
        Robolectric.buildActivity(ConsentActivity.class).setup();
        idle(0);
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button is expected to record NON_PERSONALIZED both in ConsentInformation
        // and as the consentCheck flag.
        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertTrue(prefs().getBoolean(PrefKeys.consentCheck, false));
        assertMainMenuOpened();
    }

    @Test
    public void recordedConsentOrProSkipsRequestAndOpensMainMenuAfterHalfSecond() {
        for (String key : new String[]{PrefKeys.consentCheck, PrefKeys.purchaseFlag}) {
            // Clearing before each pass leaves only one of the two flags set, so each flag is
            // shown to skip the form on its own.
            prefs().edit().clear().putBoolean(key, true).commit();
            Robolectric.buildActivity(ConsentActivity.class).setup();
            // After 450 ms there is no dialog and no launch yet. After 50 ms more the menu starts,
            // which places the delay between 450 and 500 ms.
            idle(450);
            assertNull(ShadowAlertDialog.getLatestDialog());
            assertNull(shadowOf(app).getNextStartedActivity());
            idle(50);
            assertMainMenuOpened();
        }
    }

    @Test
    public void adFreeChoiceRecordsNothingAndFormErrorStillOpensMainMenu() {
        ConsentActivity activity = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        idle(0);
        // The form listener is reached through the private fields consentForm, builder and
        // listener, so the callbacks can be invoked directly.
        ConsentFormListener listener = getField(getField(getField(activity, "consentForm"), "builder"), "listener");
        // When the ad-free option is chosen, nothing is recorded: the status stays UNKNOWN and
        // consentCheck stays false, yet the menu still opens.
        listener.onConsentFormClosed(ConsentStatus.PERSONALIZED, true);
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).getConsentStatus());
        assertFalse(prefs().getBoolean(PrefKeys.consentCheck, false));
        assertMainMenuOpened();
        listener.onConsentFormError("form failed");
        // A second launch must follow the form error, separate from the one consumed above.
        assertMainMenuOpened();
    }

    private void assertMainMenuOpened() {
        assertEquals(MainMenu.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
