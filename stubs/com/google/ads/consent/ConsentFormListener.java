// Stand-in for the consent library: consent form events.
package com.google.ads.consent;

public interface ConsentFormListener {
    void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree);

    void onConsentFormError(String errorDescription);

    void onConsentFormLoaded();

    void onConsentFormOpened();
}
