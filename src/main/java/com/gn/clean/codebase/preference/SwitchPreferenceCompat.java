/*
 * Subclass in this package with only the two-argument constructor, the one layout inflation calls,
 * passing everything to the support library switch.
 */
package com.gn.clean.codebase.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The switch preference the settings XML names; it behaves as the support library's.
 */
public class SwitchPreferenceCompat extends android.support.v7.preference.SwitchPreferenceCompat {

    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
