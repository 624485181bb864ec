/*
 * Gives DialogPreference a dialog fragment of its own, built from just the preference key in its
 * arguments; the base dialog fragment uses that key to find the preference and show its title,
 * message and buttons.
 */
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

/**
 * A message dialog preference: a click shows its dialog title and message with the preference's
 * buttons, and closing it changes nothing.
 * com.gn.clean.codebase.preference.PreferenceFragmentCompatDividers shows it through
 * {@link DialogFragment}.
 */
public class DialogPreferenceFix extends DialogPreference {

    public DialogPreferenceFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class DialogFragment extends PreferenceDialogFragmentCompat {

        /**
         * The target fragment must be set before show, since the base class looks the key up
         * through that fragment.
         */
        public static DialogFragment newInstance(String key) {
            DialogFragment fragment = new DialogFragment();
            Bundle args = new Bundle(1);
            args.putString(ARG_KEY, key);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
        }
    }
}
