/*
 * Maps the stored theme color to a style resource for each kind of screen. The color is read from
 * the shared preferences, and applyTheme also saves the matching normal and dialog styles. Each
 * getter compares the stored color against six color resources in the same order, falling back to
 * the cyan variant.
 */
package com.gn.droidoptimizer.theme;

import android.content.Context;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;

import com.gn.codebase.settings.AppSettings;
import com.gn.droidcleaner.R;

public class ThemeUtils {

  /**
   * Until a theme has been saved, the result is the trash cleaner primary color, which the style
   * getters map to cyan.
   */
  public static int getThemeColor(Context context) {
    return AppSettings.store.getPreferences().getInt("KEY_THEME", ContextCompat.getColor(context, R.color.theme_trash_cleaner_primary));
  }

  /**
   * Returns false and writes nothing when the color is already current. The color must be stored
   * first, because both style lookups below read it back through getThemeColor.
   */
  public static boolean applyTheme(Context context, int color) {
    if (getThemeColor(context) == color)
      return false;
    AppSettings.store.getPreferences().putInt("KEY_THEME", color);
    // Apply main theme
    AppSettings.store.getPreferences().putInt("KEY_MAIN_THEME", getNormalThemeStyle(context));
    // Apply dialog theme
    AppSettings.store.getPreferences().putInt("KEY_DIALOG_THEME", getDialogThemeStyle(context));
    // These two saved styles are updated only here; writing KEY_THEME any other way leaves them
    // describing the old color.
    return true;
  }

  @StyleRes
  public static int getMainThemeStyle(Context context) {
    // Colors are compared as resolved ARGB ints. If two resources resolve to the same value, the
    // earlier branch wins.
    int themeColor = getThemeColor(context);
    if (themeColor == ContextCompat.getColor(context, R.color.theme_trash_cleaner_primary)) {
      return R.style.DroidOptimizerAppMainThemeCyon;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_app_manager_primary)) {
      return R.style.DroidOptimizerAppMainThemeGreen;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_data_monitor_primary)) {
      return R.style.DroidOptimizerAppMainThemeRed;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_droid_files_primary)) {
      return R.style.DroidOptimizerAppMainThemeOrange;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_my_droid_primary)) {
      return R.style.DroidOptimizerAppMainThemeGrass;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_memory_booster_primary)) {
      return R.style.DroidOptimizerAppMainThemeBlue;
    } else {
      // Any color that is not one of the six resources, for example one saved by an older palette,
      // falls back to cyan.
      return R.style.DroidOptimizerAppMainThemeCyon;
    }
  }

  @StyleRes
  public static int getSettingsThemeStyle(Context context) {
    // Uses the same six-color order and cyan fallback as getMainThemeStyle, but returns the
    // settings screen styles.
    int themeColor = getThemeColor(context);
    if (themeColor == ContextCompat.getColor(context, R.color.theme_trash_cleaner_primary)) {
      return R.style.DroidOptimizerAppSettingsThemeCyon;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_app_manager_primary)) {
      return R.style.DroidOptimizerAppSettingsThemeGreen;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_data_monitor_primary)) {
      return R.style.DroidOptimizerAppSettingsThemeRed;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_droid_files_primary)) {
      return R.style.DroidOptimizerAppSettingsThemeOrange;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_my_droid_primary)) {
      return R.style.DroidOptimizerAppSettingsThemeGrass;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_memory_booster_primary)) {
      return R.style.DroidOptimizerAppSettingsThemeBlue;
    } else {
      return R.style.DroidOptimizerAppSettingsThemeCyon;
    }
  }

  @StyleRes
  public static int getNormalThemeStyle(Context context) {
    // This style is the one applyTheme saves under KEY_MAIN_THEME.
    int themeColor = getThemeColor(context);
    if (themeColor == ContextCompat.getColor(context, R.color.theme_trash_cleaner_primary)) {
      return R.style.DroidOptimizerAppNormalThemeCyon;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_app_manager_primary)) {
      return R.style.DroidOptimizerAppNormalThemeGreen;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_data_monitor_primary)) {
      return R.style.DroidOptimizerAppNormalThemeRed;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_droid_files_primary)) {
      return R.style.DroidOptimizerAppNormalThemeOrange;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_my_droid_primary)) {
      return R.style.DroidOptimizerAppNormalThemeGrass;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_memory_booster_primary)) {
      return R.style.DroidOptimizerAppNormalThemeBlue;
    } else {
      return R.style.DroidOptimizerAppNormalThemeCyon;
    }
  }

  @StyleRes
  public static int getDialogThemeStyle(Context context) {
    // Returns AppCompat alert dialog styles; applyTheme saves the result under KEY_DIALOG_THEME.
    int themeColor = getThemeColor(context);
    if (themeColor == ContextCompat.getColor(context, R.color.theme_trash_cleaner_primary)) {
      return R.style.AppCompatAlertDialogStyleCyon;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_app_manager_primary)) {
      return R.style.AppCompatAlertDialogStyleGreen;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_data_monitor_primary)) {
      return R.style.AppCompatAlertDialogStyleRed;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_droid_files_primary)) {
      return R.style.AppCompatAlertDialogStyleOrange;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_my_droid_primary)) {
      return R.style.AppCompatAlertDialogStyleGrass;
    } else if (themeColor == ContextCompat.getColor(context, R.color.theme_memory_booster_primary)) {
      return R.style.AppCompatAlertDialogStyleBlue;
    } else {
      // As with the other getters, an unknown color gets the cyan dialog style.
      return R.style.AppCompatAlertDialogStyleCyon;
    }
  }

}
