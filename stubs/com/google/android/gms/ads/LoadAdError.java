// Stand-in for the ad service: the error an ad load reports.
package com.google.android.gms.ads;

/**
 * This does not extend AdError and carries no code or message, unlike the library's LoadAdError.
 */
public class LoadAdError {
}
