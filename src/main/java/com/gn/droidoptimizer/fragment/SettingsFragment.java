/*
 * Shows the settings screen from R.xml.settings and turns preference changes into actions: memory
 * and storage reminders are scheduled or cancelled, the data-monitor service is started or
 * stopped, and the hibernate service is started. A language change closes the screen with
 * RESULT_OK. The change listener is registered in onResume and removed in onPause, so only changes
 * made while the screen is in front are handled here.
 */
package com.gn.droidoptimizer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.preference.DialogPreferenceFix;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import com.gn.clean.codebase.preference.PreferenceFragmentCompatDividers;
import com.gn.clean.codebase.preference.SwitchPreferenceCompat;
import com.gn.codebase.datamonitor.service.DataMonitorService;
import com.gn.codebase.memorybooster.dialog.PermissionDialogs;
import com.gn.codebase.memorybooster.service.HibernateService;
import com.gn.codebase.memorybooster.task.AlarmScheduler;
import com.gn.codebase.trashcleaner.scan.ReminderScheduler;
import com.gn.droidcleaner.R;
import com.gn.droidoptimizer.activity.SettingsShortcutActivity;

public class SettingsFragment extends PreferenceFragmentCompatDividers
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Passes on the root key it receives, so the same XML can show a nested screen.
        setPreferencesFromResource(R.xml.settings, s);

        final ListPreference languagePreference = (ListPreference) findPreference(getString(R.string.pref_key_language));
        languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only a real change of value closes the screen, with RESULT_OK for the caller;
                // returning true in every case lets the new value be saved.
                if (!languagePreference.getValue().equals(newValue)) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().onBackPressed();
                }
                return true;
            }
        });

        Preference preference = findPreference(getString(R.string.pref_key_shortcut));
        // The shortcut entry may not be in the XML, so it gets a click handler only when found.
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(getActivity(),
                            R.anim.slide_right_in, R.anim.slide_left_out);
                    ActivityCompat.startActivity(getActivity(), new Intent(getActivity(), SettingsShortcutActivity.class), options.toBundle());
                    return true;
                }
            });
        }

        DialogPreferenceFix aboutPreference = (DialogPreferenceFix) findPreference(getString(R.string.pref_key_about));
        // Builds the About dialog text from the build-version and developer strings, with a blank
        // line between them.
        aboutPreference.setDialogMessage(getString(R.string.build_version) + "1.2.7" +
                "\n\n" + getString(R.string.developer)
                + "Sample Dev Studio");
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each branch that casts to SwitchPreferenceCompat reads the checked state of the
        // preference found by key rather than the sharedPreferences value; a key without a branch
        // is ignored.
        Preference preference = findPreference(key);
        if (key.equals(getString(R.string.pref_key_high_memory_remind))) {
            boolean enabled = ((SwitchPreferenceCompat) preference).isChecked();
            if (enabled) {
                // Turning the high-memory reminder on or off schedules or cancels the same alarms
                // that onPause and onResume of the main screen manage.
                new AlarmScheduler(getActivity()).scheduleUpdates();
            } else {
                new AlarmScheduler(getActivity()).cancelUpdates();
            }
        } else if (key.equals(getString(R.string.pref_key_trash_clean_remind))) {
            boolean enabled = ((SwitchPreferenceCompat) preference).isChecked();
            if (enabled) {
                new ReminderScheduler(getActivity()).scheduleCleanReminder();
            } else {
                new ReminderScheduler(getActivity()).cancelCleanReminder();
            }

        } else if (key.equals(getString(R.string.pref_key_trash_clean_time_value))) {
            // Any change to the clean-time value resets the reminders.
            new ReminderScheduler(getActivity()).resetReminders();
        } else if (key.equals(getString(R.string.pref_key_insufficient_storage_remind))) {
            boolean enabled = ((SwitchPreferenceCompat) preference).isChecked();
            if (enabled) {
                new ReminderScheduler(getActivity()).scheduleStorageReminder();
            } else {
                new ReminderScheduler(getActivity()).cancelStorageReminder();
            }
        } else if (key.equals(getString(R.string.pref_data_monitor_enabled))) {
            // The service is started or stopped to match the switch, using the same explicit
            // intent for both.
            boolean enabled = ((SwitchPreferenceCompat) preference).isChecked();
            Intent intent = new Intent(getActivity(), DataMonitorService.class);
            if (enabled) {
                getActivity().startService(intent);
            } else {
                getActivity().stopService(intent);
            }
        } else if (key.equals(getString(R.string.pref_key_auto_hibernate))) {
            // Hibernation at screen-off needs the permissions whose dialogs this leads to.
            if (((SwitchPreferenceCompat) preference).isChecked()) {
                // Only turning the switch on acts here; turning it off does nothing in this
                // method.
                PermissionDialogs.checkBoostPermissions(getActivity(), true);
                getActivity().startService(new Intent(getActivity(), HibernateService.class));
            }
        }
    }
}
