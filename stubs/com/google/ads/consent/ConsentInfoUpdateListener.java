// Stand-in for the consent library: answer to a consent info update.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void b(ConsentStatus status);

    void a(String errorDescription);
}
