// Stand-in for Google's ads SDK (com.google.android.gms.ads.AdRequest), which Maven Central does
// not serve.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
