/*
 * Checks what a memory boost needs and, when asked, shows a dialog that sends the user to the
 * first missing setting. checkBoostPermissions tests in a fixed order: the accessibility service,
 * then the device admin, then the screen lock. It shows a dialog only for the first check that
 * fails and returns true only when all three pass. The three dialogs share a theme read from the
 * app preferences. getRunningServicePackages is a separate helper that collects the packages with
 * foreground or persistent running services.
 */
package com.gn.codebase.memorybooster.dialog;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.gn.clean.codebase.service.CacheCleanService;
import com.gn.clean.codebase.util.SystemUtils;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.admin.ScreenLockAdmin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionDialogs
{
    /**
     * Returns a new set on each call. getRunningServices gets Integer.MAX_VALUE so that the limit
     * never cuts the list short. A package with several qualifying services appears once, because
     * the set drops duplicates.
     */
    public static Set<String> getRunningServicePackages(Context context)
    {
        Set<String> packages = new HashSet<>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo serviceInfo : services)
        {
            String packageName = serviceInfo.service.getPackageName();

            // keep only foreground or persistent services
            if (!serviceInfo.foreground && (serviceInfo.flags & ActivityManager.RunningServiceInfo.FLAG_PERSISTENT_PROCESS) == 0) continue;
            packages.add(packageName);
        }

        // This package is added whether or not it has a running service, so it is in the result
        // even when the service list is empty.
        packages.add("com.google.android.wearable.app");

        return packages;
    }

    /**
     * Example: with the service enabled and the admin active but an insecure screen lock, the
     * insecure-lock dialog is shown if showDialog is true, and false is returned. With showDialog
     * false, nothing is shown and only the result is reported.
     */
    public static boolean checkBoostPermissions(final Context context, boolean showDialog)
    {
        if (SystemUtils.isServiceEnabled(context, CacheCleanService.class))
        {
            if (ScreenLockAdmin.isAdminActive(context))
            {
                if (!SystemUtils.isScreenLockInsecure(context))
                {
                    return true;
                }
                else if (showDialog)
                {
                    showInsecureScreenLockDialog(context);
                }
            }
            else if (showDialog)
            {
                showDeviceAdminDialog(context);
            }
        }
        else if (showDialog)
        {
            showAccessibilityDialog(context);
        }
        return false;
    }

    private static void showAccessibilityDialog(final Context context)
    {
        // The theme id comes from the KEY_DIALOG_THEME preference and falls back to the memory
        // booster dialog style when that key is unset.
        AlertDialog.Builder alert = new AlertDialog.Builder(context,
                                                            AppSettings.store.getPreferences().getInt(
                                                                    "KEY_DIALOG_THEME",
                                                                    R.style.AppCompatAlertDialogMemoryBoosterStyle));
        // The message format string receives the app's label as its single argument.
        alert.setTitle(R.string.permission_required)
                .setMessage(String.format(context.getString(
                        R.string.permission_explanation_memory_booster_accessibility),
                                          context
                                                  .getApplicationInfo()
                                                  .loadLabel(context.getPackageManager())))
                .setPositiveButton(R.string.dialog_accessibility_button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface di, int i)
                    {
                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        // If no activity handles the accessibility settings intent, startActivity
                        // throws. The exception is ignored, so the click just dismisses the
                        // dialog.
                        try
                        {
                            context.startActivity(intent);
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    private static void showDeviceAdminDialog(final Context context)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(context,
                                                            AppSettings.store.getPreferences().getInt(
                                                                    "KEY_DIALOG_THEME",
                                                                    R.style.AppCompatAlertDialogMemoryBoosterStyle));
        alert.setTitle(R.string.permission_title_device_admin).setMessage(
                R.string.permission_explanation_device_admin).setPositiveButton(
                R.string.dialog_device_admin_button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Opens the system screen that asks the user to activate ScreenLockAdmin,
                        // with the explanation text shown on that screen.
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                                        new ComponentName(context, ScreenLockAdmin.class));
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context
                                .getString(R.string.hibernate_automation_admin_message));
                        try
                        {
                            context.startActivity(intent);
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    private static void showInsecureScreenLockDialog(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                                                              AppSettings.store.getPreferences().getInt(
                                                                      "KEY_DIALOG_THEME",
                                                                      R.style.AppCompatAlertDialogMemoryBoosterStyle));
        // This dialog has only an OK button with no listener, so unlike the other two it opens no
        // settings screen.
        builder.setTitle(R.string.permission_title_memory_booster_insecure_screen_lock)
                .setMessage(String.format(context.getString(R.string.permission_explanation_memory_booster_insecure_screen_lock),
                                          context.getApplicationInfo().loadLabel(
                                                  context.getPackageManager())))
                .setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }
}
