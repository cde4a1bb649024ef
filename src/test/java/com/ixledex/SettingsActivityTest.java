/*
 * Tests for SettingsActivity: each control is stored in SharedPreferences at once and updates its
 * preview view. Low seek bar values are raised to a minimum before they are stored. A free user
 * gets the consent entry and the billing entries, and the boot checkbox is disabled for them.
 */
package com.ixledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.SeekBar;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.ixledex.activities.SettingsActivity;
import com.ixledex.iab.BillerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ads.PrefKeys;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTestSupport {

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private void assertStarted(String cls) {
        assertEquals(cls, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storesVibrationAndClampedBarsWithPreviews() {
        SettingsActivity s = open();
        // The flag is read with true as its default, so the stored false shows the click turned
        // vibration off.
        s.findViewById(R.id.vibrationCheckBox).performClick();
        assertFalse(prefs().getBoolean(PrefKeys.vibrationFlag, true));

        SeekBar vib = s.findViewById(R.id.vibrationDurationSeekBar);
        // Progress 10 is stored as 20 in vibrationProgress, while the raw 10 goes into
        // vibrationProgressValue. Progress 35, being above that floor, is kept as 35.
        vib.setProgress(10);
        assertEquals(20, prefs().getInt(PrefKeys.vibrationProgress, 0));
        assertEquals(10, prefs().getInt(PrefKeys.vibrationProgressValue, 0));
        vib.setProgress(35);
        assertEquals(35, prefs().getInt(PrefKeys.vibrationProgress, 0));

        SeekBar size = s.findViewById(R.id.bubbleSizeSeekBar);
        // Progress 10 stores progress 20 and a size of 30 dp, converted to pixels. Progress 60
        // stores 60 and 60 dp. In both cases the preview width equals the stored pixel size.
        size.setProgress(10);
        int px30 = (int) PrefKeys.dpToPx(30, s);
        assertEquals(px30, prefs().getInt(PrefKeys.bubbleSize, 0));
        assertEquals(20, prefs().getInt(PrefKeys.progress, 0));
        assertEquals(px30, s.findViewById(R.id.bubbleSizeImageView).getLayoutParams().width);
        size.setProgress(60);
        int px60 = (int) PrefKeys.dpToPx(60, s);
        assertEquals(px60, prefs().getInt(PrefKeys.bubbleSize, 0));
        assertEquals(60, prefs().getInt(PrefKeys.progress, 0));
        assertEquals(px60, s.findViewById(R.id.bubbleSizeImageView).getLayoutParams().width);

        SeekBar alpha = s.findViewById(R.id.bubbleTransparencySeekBar);
        // Progress 10 is stored raw, but the alpha becomes .4, applied to both the preference and
        // the preview. Progress 75 gives .75.
        alpha.setProgress(10);
        assertEquals(10, prefs().getInt(PrefKeys.transparency, 0));
        assertEquals(.4f, prefs().getFloat(PrefKeys.transparencyValue, 0), 1e-6);
        assertEquals(.4f, s.findViewById(R.id.bubbleTransparencyImageView).getAlpha(), 1e-6);
        alpha.setProgress(75);
        assertEquals(.75f, prefs().getFloat(PrefKeys.transparencyValue, 0), 1e-6);
        assertEquals(.75f, s.findViewById(R.id.bubbleTransparencyImageView).getAlpha(), 1e-6);
    }

    @Test
    public void freeUserGetsConsentEntryLockedBootAndBillingEntries() {
        SettingsActivity s = open();
        // The boot checkbox is disabled while purchaseFlag is unset.
        assertFalse(s.findViewById(R.id.bootStartUpCheckBox).isEnabled());

        s.findViewById(R.id.adsConsentTV).performClick();
        idle(0);
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(form.isShowing());
        // The positive button of the consent form records PERSONALIZED.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());

        // Restore purchases opens BillerActivity directly, while unlock goes through a popup
        // window whose button opens it.
        s.findViewById(R.id.restorePurchasesBtn).performClick();
        assertStarted(BillerActivity.class.getName());
        s.findViewById(R.id.unlockProBtn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.unlockProPopupBtn).performClick();
        assertStarted(BillerActivity.class.getName());
    }
}
