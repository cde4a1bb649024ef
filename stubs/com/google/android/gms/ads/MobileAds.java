// Stand-in for the ad service's start-up: the stand-in ads need nothing started.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
