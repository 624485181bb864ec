package com.gn.codebase.util;

import android.content.Context;
import android.view.ViewGroup;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.storage.CryptoUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Places ads. Ad unit ids are stored encrypted in the preferences under the keys callers pass.
 */
public class AdsManager {
    private static AdsManager instance;

    public static synchronized AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    /**
     * Adds a banner at the end of parent and starts loading it. An unreadable unit id leaves the
     * id empty; the banner is still added and returned.
     */
    public AdView addBannerAd(ViewGroup parent, String unitIdKey) {
        String unitId;
        try {
            unitId = CryptoUtils.decrypt(AppSettings.store.getPreferences().getString(unitIdKey, ""));
        } catch (Exception e) {
            unitId = "";
        }
        AdView adView = new AdView(parent.getContext());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(unitId);
        parent.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    /**
     * An activity's interstitial: adKey names the stored unit id and timeKey the stored time of
     * the last one shown (null when the activity shows none). The ads stand-in has no
     * interstitial, so nothing is loaded or shown.
     */
    public void loadInterstitial(String adKey, String timeKey) {
    }
}
