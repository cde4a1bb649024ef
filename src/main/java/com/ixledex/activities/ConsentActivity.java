/*
 * Decides at launch whether to ask for ad consent, then moves on to MainMenu. onCreate skips the
 * consent request when the purchase flag or the stored consentCheck flag is set, and schedules a
 * 500 ms delayed start instead. Otherwise requestConsentInfo asks the consent SDK for the status
 * and, for an EEA or unknown-location user with UNKNOWN status, builds, loads and shows a consent
 * form. Each outcome records a ConsentStatus before calling openMainMenu, and consentCheck is
 * stored only when a personalized or non-personalized status is recorded. onStop and onRestart
 * share handler and pendingRunnable to cancel and re-arm the delayed start.
 */
package com.ixledex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.ixledex.R;

import java.net.MalformedURLException;
import java.net.URL;

import app.ads.PrefKeys;
import app.ads.PrefsHelper;
import androidx.appcompat.app.AppCompatActivity;

public class ConsentActivity extends AppCompatActivity {

    /**
     * Built and loaded only in showConsentForm; dismissConsentForm shows it once the loaded
     * callback fires.
     */
    private ConsentForm consentForm;
    /**
     * Set by scheduleMainMenu and cleared by onStop; null means no delayed start is pending.
     */
    private Handler handler;
    /**
     * Kept after onStop so onRestart can tell that a delayed start had been scheduled.
     */
    private Runnable pendingRunnable;

    private void requestConsentInfo() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        // The reply arrives asynchronously through the listener; every branch except the EEA-form
        // case ends in openMainMenu.
        consentInformation.requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, new ConsentInfoUpdateListener() {
            @Override public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                switch (consentStatus) {
                    case UNKNOWN:
                        // Only users in the EEA (or of unknown location) are shown the form
                        if (ConsentInformation.getInstance(ConsentActivity.this.getBaseContext()).isRequestLocationInEeaOrUnknown()) {
                            showConsentForm();
                        } else {
                            // Outside the EEA, personalized consent is assumed and consentCheck
                            // stored, so the next launch skips the request and takes the delayed
                            // path.
                            PrefsHelper.getPrefs(ConsentActivity.this).edit().putBoolean(PrefKeys.consentCheck, true).apply();
                            setPersonalizedConsent();
                            openMainMenu();
                        }
                        break;
                    case NON_PERSONALIZED:
                        PrefsHelper.getPrefs(ConsentActivity.this).edit().putBoolean(PrefKeys.consentCheck, true).apply();
                        setNonPersonalizedConsent();
                        openMainMenu();
                        break;
                    case PERSONALIZED:
                        PrefsHelper.getPrefs(ConsentActivity.this).edit().putBoolean(PrefKeys.consentCheck, true).apply();
                        setPersonalizedConsent();
                        openMainMenu();
                        break;
                    // Any other status is recorded as UNKNOWN without storing consentCheck, so the
                    // request repeats on the next launch.
                    default:
                        setUnknownConsent();
                        openMainMenu();
                }
            }

            // On a failed update the flag is not stored either, so the next launch asks again.
            @Override public void onFailedToUpdateConsentInfo(String errorDescription) {
                setUnknownConsent();
                openMainMenu();
            }
        });
    }

    private void openMainMenu() {
        // Consent status is set on every path before this call, so the ads SDK starts after the
        // choice is recorded.
        MobileAds.initialize(this);
        startActivity(new Intent(this, MainMenu.class));
        // Finishing removes the consent screen from the back stack, so Back from MainMenu does not
        // return here.
        finish();
    }

    private void scheduleMainMenu() {
        // The no-argument Handler binds to the calling thread's looper, here the main thread; each
        // call replaces both fields.
        handler = new Handler();
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                openMainMenu();
            }
        };
        // The start waits 500 ms; onStop removes it if the activity stops first.
        handler.postDelayed(pendingRunnable, 500);
    }

    private void showConsentForm() {
        // Stays null if the URL constructor throws, and is then passed to the builder as null.
        URL privacyUrl = null;

        try {
            privacyUrl = new URL("http://app.example/privacy_policy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override public void onConsentFormOpened() {
                    }

                    // Navigation follows on every close; only the recorded status and flag depend
                    // on the choice.
                    @Override public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // When the user prefers ad-free, no status is recorded and consentCheck
                        // stays unset.
                        if (!userPrefersAdFree) {
                            switch (consentStatus) {
                                // A form closed with UNKNOWN leaves consentCheck unset, so the
                                // form is requested again next launch.
                                case UNKNOWN:
                                    setUnknownConsent();
                                    break;
                                case NON_PERSONALIZED:
                                    setNonPersonalizedConsent();
                                    PrefsHelper.getPrefs(ConsentActivity.this).edit().putBoolean(PrefKeys.consentCheck, true).apply();
                                    break;
                                case PERSONALIZED:
                                    setPersonalizedConsent();
                                    PrefsHelper.getPrefs(ConsentActivity.this).edit().putBoolean(PrefKeys.consentCheck, true).apply();
                                    break;
                            }
                        }
                        openMainMenu();
                    }

                    // A form error falls back to UNKNOWN and continues to the main menu.
                    @Override public void onConsentFormError(String errorDescription) {
                        setUnknownConsent();
                        openMainMenu();
                    }

                    @Override
                    public void onConsentFormLoaded() {
                        // consentForm is assigned before load() runs, so the fallback navigation here
                        // only happens when no form is held.
                        if(!dismissConsentForm()) {
                            setUnknownConsent();
                            openMainMenu();
                        }
                    }

                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        // Loading is asynchronous; onConsentFormLoaded is where the form is shown.
        consentForm.load();
    }

    /**
     * The return value reports whether a form was held, not whether show() ran. show() is skipped once
     * the activity is finishing.
     */
    private boolean dismissConsentForm() {
        if(consentForm != null) {
            if (!isFinishing()) {
                consentForm.show();
            }
            return true;
        }
        return false;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consent_screen);
        // A stored purchase flag skips consent handling entirely.
        if(!PrefsHelper.getPrefs(this).getBoolean(PrefKeys.purchaseFlag, false)) {
            if (!PrefsHelper.getPrefs(this).getBoolean(PrefKeys.consentCheck, false)) {
                requestConsentInfo();
            } else {
                scheduleMainMenu();
            }
        } else {
            scheduleMainMenu();
        }

    }

    /**
     * Nulling the handler makes a later onStop a no-op, and the check also covers the paths where
     * nothing was scheduled. The kept runnable tells onRestart to schedule the start again.
     */
    @Override protected void onStop() {
        super.onStop();
        if(handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
        }
    }

    @Override protected void onRestart() {
        super.onRestart();
        // Both conditions together mean a start was scheduled and then cancelled by onStop;
        // rescheduling waits the full 500 ms again.
        if(handler == null && pendingRunnable != null) {
            scheduleMainMenu();
        }
    }

    /**
     * The three setters write straight to the consent SDK singleton; none of them touches the
     * stored consentCheck flag.
     */
    private void setUnknownConsent() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.UNKNOWN);
    }

    private void setNonPersonalizedConsent() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
    }

    private void setPersonalizedConsent() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED);
    }

}
