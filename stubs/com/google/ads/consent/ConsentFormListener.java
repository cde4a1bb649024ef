// Stand-in for the consent library: consent form events (a chosen, b failed, c loaded, d opened).
package com.google.ads.consent;

public interface ConsentFormListener {
    void a(ConsentStatus status, Boolean userPrefersAdFree);

    void b(String errorDescription);

    void c();

    void d();
}
