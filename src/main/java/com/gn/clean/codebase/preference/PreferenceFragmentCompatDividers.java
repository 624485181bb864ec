/*
 * Settings fragment base that routes dialog requests: a DialogPreferenceFix gets its own dialog
 * fragment, keyed by the preference key and targeted at this fragment, and every other preference
 * goes to the base class. The tag is the same string the base class uses, so a dialog open from
 * either path blocks a second one.
 */
package com.gn.clean.codebase.preference;

import android.support.v7.preference.DialogPreferenceFix;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Base of the settings screens. Besides the base class's own dialogs it shows the message dialog
 * of a DialogPreferenceFix, for which the base class has no dialog.
 */
public abstract class PreferenceFragmentCompatDividers extends PreferenceFragmentCompat {
    private static final String DIALOG_FRAGMENT_TAG = "android.support.v7.preference.PreferenceFragment.DIALOG";

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (!(preference instanceof DialogPreferenceFix)) {
            super.onDisplayPreferenceDialog(preference);
            return;
        }
        // One dialog at a time, as in the base class.
        if (getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
            return;
        }
        DialogPreferenceFix.DialogFragment dialog = DialogPreferenceFix.DialogFragment.newInstance(preference.getKey());
        // The dialog reaches back here through the target fragment to find the preference by its
        // key.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
    }
}
