// Stand-in for Google's ads SDK (com.google.android.gms.ads.InterstitialAd), which Maven Central
// does not serve: a full-screen ad that never loads.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Unit id and listener are ignored, and show displays nothing.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    /** Never loads: the listener is not called. */
    public void loadAd(AdRequest adRequest) {
    }

    public void show() {
    }
}
