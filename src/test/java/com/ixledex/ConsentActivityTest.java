package com.ixledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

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
        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.e(app).b());
        assertTrue(prefs().getBoolean(PrefKeys.consentCheck, false));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
    }
}
