// Stand-in for Google's ads SDK (com.google.android.gms.ads.AdSize), which Maven Central does not
// serve.
package com.google.android.gms.ads;

/**
 * Holds no dimensions.
 */
public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
