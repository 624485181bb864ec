/*
 * Creates banner and interstitial ads with unit ids read from the preferences and decrypted by
 * CryptoUtils. One instance per process holds the application context for interstitials, while
 * banners use the context of the view they join. Both kinds start loading as soon as they are
 * created.
 */
package com.gn.codebase.util;

import android.content.Context;
import android.view.ViewGroup;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.storage.CryptoUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Places ads. Ad unit ids are stored encrypted in the preferences under the keys callers pass.
 */
public class AdsManager {
    private static AdsManager instance;
    private Context context;

    public static synchronized AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager();
            // Only the application context is kept, so the singleton holds no activity.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * Adds a banner at the end of parent and starts loading it. An unreadable unit id leaves the
     * id empty; the banner is still added and returned.
     */
    public AdView addBannerAd(ViewGroup parent, String unitIdKey) {
        AdView adView = new AdView(parent.getContext());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(unitId(unitIdKey));
        parent.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    /**
     * A missing key reads as the empty string. Any exception while reading or decrypting,
     * including a store not yet initialized, gives the empty id.
     */
    private static String unitId(String unitIdKey) {
        try {
            return CryptoUtils.decrypt(AppSettings.store.getPreferences().getString(unitIdKey, ""));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * An activity's interstitial: adKey names the stored unit id and timeKey the stored time of
     * the last one shown (null when the activity shows none). Once loaded it is shown and the
     * time stored.
     */
    public void loadInterstitial(String adKey, final String timeKey) {
        // A null key means the caller shows no interstitial, so nothing is created.
        if (adKey == null || timeKey == null) {
            return;
        }
        final InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(unitId(adKey));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Shown as soon as loading ends. The stored time marks the moment of showing, and
                // nothing here reads it back.
                interstitialAd.show();
                AppSettings.store.getPreferences().putLong(timeKey, System.currentTimeMillis());
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
