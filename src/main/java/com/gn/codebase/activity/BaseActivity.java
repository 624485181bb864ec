/*
 * Shared base that asks AdsManager to load an interstitial in every onCreate, with keys from the
 * subclass hooks; the toolbar title and subtitle hooks are not read here.
 */
package com.gn.codebase.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.gn.codebase.util.AdsManager;

/**
 * Base of the app's activities. Subclasses may name a toolbar title and subtitle and the stored
 * keys of an interstitial ad; all are null unless overridden.
 */
public class BaseActivity extends AppCompatActivity {

    protected String getToolbarTitle() {
        return null;
    }

    protected String getSubtitle() {
        return null;
    }

    protected String getInterstitialAdKey() {
        return null;
    }

    protected String getInterstitialTimeKey() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hooks are virtual, so a subclass's keys are used even though this runs from the base
        // onCreate.
        AdsManager.getInstance(this).loadInterstitial(getInterstitialAdKey(), getInterstitialTimeKey());
    }
}
