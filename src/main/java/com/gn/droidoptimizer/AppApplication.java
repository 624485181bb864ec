/*
 * At application start, writes a fixed set of opaque string values into the shared settings
 * preferences under named keys. The base class must finish its onCreate first, because that is
 * where the settings store is created.
 */
package com.gn.droidoptimizer;

import com.gn.codebase.settings.AppSettings;

public class AppApplication extends BaseApplication {

  @Override
  public void onCreate() {
    // Runs first so that AppSettings.store exists before the writes below.
    super.onCreate();

    // Each launch writes all eleven entries again. The values are stored exactly as given; nothing
    // in this class reads or interprets them.
    AppSettings.store.getPreferences().putString("KEY_APP_MANAGER_B", "UqOZNJvRybratiSj7TV5HMYnK5hRbay2H62A4NDY2VBjanRgj7tHMxeMWtt43LC6");
    AppSettings.store.getPreferences().putString("KEY_APP_MANAGER_I", "UqOZNJvRybratiSj7TV5HNIIyVWRAp5ugpY9NZ3F8/JuT85L4M3ONwfveoFvOXSM");
    AppSettings.store.getPreferences().putString("KEY_DROID_FILES_B", "UqOZNJvRybratiSj7TV5HOWgVYIRPc6Gm8tJ2hw8uenOo8LNpuL7I8A48ttDVznI");
    AppSettings.store.getPreferences().putString("KEY_DROID_FILES_I", "UqOZNJvRybratiSj7TV5HKI8MUg/k4m8/P+EEN9PNv3vCG00TPOBxn0J1Np7McCF");
    AppSettings.store.getPreferences().putString("KEY_ADS_MAIN_BANNER", "UqOZNJvRybratiSj7TV5HN0xFHMpBpaJopVUnzNZWf+rpbXFYM7JKJHr/Umk4mSJ");
    AppSettings.store.getPreferences().putString("KEY_ADS_MAIN_INTERSTITIAL", "UqOZNJvRybratiSj7TV5HCd1uiLP9e9V5ygR4+uTdJyu+2kBcjhe/E5LTMZCIPGE");
    AppSettings.store.getPreferences().putString("KEY_TRASH_CLEANER_1", "UqOZNJvRybratiSj7TV5HB4XrQzPMNsdhVTMEvSNRPTIkiDg8G0va4zWISenWq3k");
    AppSettings.store.getPreferences().putString("KEY_TRASH_CLEANER_2", "UqOZNJvRybratiSj7TV5HJDJ/01NoF0VJ+NaVMzF6yZlAmpzlyoqeBTI2ck862Bh");
    AppSettings.store.getPreferences().putString("KEY_MY_PHONE_B", "UqOZNJvRybratiSj7TV5HKwwaMz62/UWROh4Qlk7fv9JhtgI3aFvW9/cM/lTMy6q");
    AppSettings.store.getPreferences().putString("KEY_ADS_HIBERNATE", "UqOZNJvRybratiSj7TV5HCtAYaQLsqH+79P99yQ5khQvnu07oJ860hyUNaS0Zom9");
    AppSettings.store.getPreferences().putString("KEY_DATA_MONITOR_B", "UqOZNJvRybratiSj7TV5HJD4+zt8RIhEgMEoxZPBa+6pToCTevTPO0TF2BpkyZsU");
  }

}
