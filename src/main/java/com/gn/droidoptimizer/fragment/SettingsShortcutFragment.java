/*
 * Shows the desktop-shortcut settings screen and turns each checkbox toggle into a launcher
 * shortcut broadcast. onResume registers the fragment as a shared-preference listener and onPause
 * removes it, so toggles are acted on only while the screen is visible. onSharedPreferenceChanged
 * maps the changed key to an app id from "1" to "6". getShortcutInfo maps that id to a title, an
 * activity class and an icon, and createShortcutIntent wraps them into a shortcut intent.
 * sendShortcutBroadcast then sets the install or uninstall action and sends it.
 */
package com.gn.droidoptimizer.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.widget.Toast;

import com.gn.clean.codebase.preference.PreferenceFragmentCompatDividers;
import com.gn.codebase.memorybooster.activity.MemoryDetailActivity;
import com.gn.codebase.trashcleaner.activity.TrashDetailActivity;
import com.gn.droidcleaner.R;
import com.gn.droidoptimizer.activity.tool.AboutMyPhoneActivity;
import com.gn.droidoptimizer.activity.tool.AppManagerActivity;
import com.gn.droidoptimizer.activity.tool.DataMonitorActivity;
import com.gn.droidoptimizer.activity.tool.DroidFilesActivity;

import java.util.HashMap;

/**
 * 设置-桌面快捷方式设置
 */
public class SettingsShortcutFragment extends PreferenceFragmentCompatDividers implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Builds the shortcut payload: an inner launch intent for the target activity is nested under
     * EXTRA_SHORTCUT_INTENT, with name and icon extras beside it. No action is set here, because
     * the caller decides between install and uninstall. For an unknown id it returns null, which
     * sendShortcutBroadcast ignores.
     */
    private Intent createShortcutIntent(String appId){
        HashMap<String,Object> info = getShortcutInfo(appId);
        if (info == null) return null;

        Intent actionIntent = new Intent(getActivity().getApplicationContext(), (Class<?>) info.get("class"));
        actionIntent.setAction(Intent.ACTION_MAIN);
        actionIntent.putExtra("shortcut",true);
        // NEW_TASK is needed because the launcher starts this intent from outside the app's task.
        // CLEAR_TOP removes activities above an existing instance of the target instead of
        // stacking another copy.
        actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent shortcutIntent = new Intent();
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, actionIntent);

        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, (String) info.get("title"));

        // The icon is passed as a resource reference in this app's package, so the launcher loads
        // the drawable itself. The Integer cast relies on getShortcutInfo storing an int under
        // "icon" for every id it accepts.
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(getActivity(), (Integer) info.get("icon")));

        return shortcutIntent;
    }

    /**
     * The action string chooses between adding and removing the shortcut. A null intent, which
     * comes from an unknown id, sends nothing.
     */
    private void sendShortcutBroadcast(Intent shortcutIntent, boolean isAdd){
        if (shortcutIntent == null){
            return;
        }
        shortcutIntent.setAction(isAdd ? "com.android.launcher.action.INSTALL_SHORTCUT" : "com.android.launcher.action.UNINSTALL_SHORTCUT");
        getActivity().getApplicationContext().sendBroadcast(shortcutIntent);
    }

    /**
     * Returns a map with the keys "title", "class" and "icon" for the ids "1" to "6", and null for
     * any other id. For example, "3" gives the app manager title, AppManagerActivity and its icon.
     * Because equals is called on appId, a null id throws.
     */
    private HashMap<String,Object> getShortcutInfo(String appId){
        HashMap<String,Object> shortcutInfo = new HashMap<>();
        int iconId;

        if (appId.equals("1")){
            shortcutInfo.put("title", getString(R.string.app_name_memory_booster));
            shortcutInfo.put("class", MemoryDetailActivity.class);
            iconId = R.drawable.ic_app_memory_booster;
        }
        else if (appId.equals("2")){
            shortcutInfo.put("title", getString(R.string.app_name_trash_cleaner));
            shortcutInfo.put("class", TrashDetailActivity.class);
            iconId = R.drawable.ic_app_trash_cleaner;
        }
        else if (appId.equals("3")){
            shortcutInfo.put("title", getString(R.string.app_name_app_manager));
            shortcutInfo.put("class", AppManagerActivity.class);
            iconId = R.drawable.ic_app_app_manager;
        }
        else if (appId.equals("4")){
            shortcutInfo.put("title", getString(R.string.app_name_data_monitor));
            shortcutInfo.put("class", DataMonitorActivity.class);
            iconId = R.drawable.ic_app_data_monitor;
        }
        else if (appId.equals("5")){
            shortcutInfo.put("title", getString(R.string.app_name_droid_files));
            shortcutInfo.put("class", DroidFilesActivity.class);
            iconId = R.drawable.ic_app_droid_files;
        }
        else if (appId.equals("6")){
            shortcutInfo.put("title", getString(R.string.app_name_about_my_droid));
            shortcutInfo.put("class", AboutMyPhoneActivity.class);
            iconId = R.drawable.ic_app_about_my_droid;
        }
        else{
            return null;
        }

        // iconId is assigned in every branch that reaches this line; the else branch returns
        // before iconId is read.
        shortcutInfo.put("icon", iconId);

        return shortcutInfo;
    }

    public static SettingsShortcutFragment newInstance() {
        return new SettingsShortcutFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_shortcut, rootKey);
    }

    @Override
    public void onPause() {
        // Registration in onResume and removal here form a pair, so there is never a second
        // listener. A preference change made while the screen is paused produces no broadcast.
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
        // findPreference ignores keys that are not on this screen, and the instanceof check skips
        // any preference that is not a checkbox.
        Preference pref = findPreference(key);

        if (pref instanceof CheckBoxPreference){

            String appId;
            // The changed key is compared with each shortcut key resource in turn; for example,
            // the trash-clean shortcut key yields "2". A checkbox key that matches none of them
            // returns without doing anything.
            if (key.equals(getString(R.string.pref_key_memory_boost_shortcut))){
                appId = "1";
            }
            else if (key.equals(getString(R.string.pref_key_trash_clean_shortcut))){
                appId = "2";
            }
            else if (key.equals(getString(R.string.pref_key_app_manager_shortcut))){
                appId = "3";
            }
            else if (key.equals(getString(R.string.pref_key_data_monitor_shortcut))){
                appId = "4";
            }
            else if (key.equals(getString(R.string.pref_key_file_manager_shortcut))){
                appId = "5";
            }
            else if (key.equals(getString(R.string.pref_key_about_droid_shortcut))){
                appId = "6";
            }
            else{
                return;
            }

            CheckBoxPreference cbPref = (CheckBoxPreference) pref;
            // The checkbox state is read after the change has been applied, so checking the box
            // installs the shortcut and unchecking it removes the shortcut.
            if (cbPref.isChecked()){
                Intent shortcutIntent = createShortcutIntent(appId);
                sendShortcutBroadcast(shortcutIntent,true);
            }
            // 取消桌面快捷方式在API23上无效
            else{
                // From M onwards only a toast is shown: the box stays unchecked even though the
                // shortcut stays on the desktop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    Toast.makeText(getContext(), R.string.shortcut_not_removed_in_M, Toast.LENGTH_SHORT).show();
                }
                else{
                    Intent shortcutIntent = createShortcutIntent(appId);
                    sendShortcutBroadcast(shortcutIntent,false);
                }
            }
        }
    }
}
