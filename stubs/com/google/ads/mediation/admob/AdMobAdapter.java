// Stand-in for the ad service: the class that ad request extras are keyed by.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
