// Stand-in for Google's ads SDK (com.google.android.gms.ads.AdListener), which Maven Central does
// not serve.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
