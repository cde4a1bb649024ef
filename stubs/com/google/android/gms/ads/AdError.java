// Stand-in for the ad service: the error showing a full-screen ad reports.
package com.google.android.gms.ads;

/**
 * This carries no code, message or domain, unlike the library's AdError.
 */
public class AdError {
}
