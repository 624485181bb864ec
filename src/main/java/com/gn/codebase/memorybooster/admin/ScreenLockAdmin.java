/*
 * Lets the rest of the app check whether this receiver is an active device admin and, when it is,
 * lock the screen at once. Both static helpers build the same component name for this class and
 * ask the device policy service about it. onDisableRequested supplies the warning text the system
 * shows before the user removes the admin.
 */
package com.gn.codebase.memorybooster.admin;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.gn.codebase.memorybooster.R;

/**
 * Device admin receiver used here only to lock the screen. Callers check isAdminActive first,
 * because lockNow needs this admin to be active.
 */
public class ScreenLockAdmin
extends DeviceAdminReceiver
{
    @Override
    public void onDisabled(Context context, Intent intent)
    {
    }

    @Override
    public void onEnabled(Context context, Intent intent)
    {
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent)
    {
        return context.getString(R.string.hibernate_automation_admin_disable);
    }

    public static void lockScreen(Context context)
    {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        // The check comes first so that lockNow is only reached with admin rights. Any failure
        // thrown by lockNow is swallowed, so the call then does nothing.
        if (dpm.isAdminActive(new ComponentName(context, ScreenLockAdmin.class)))
        {
            try
            {
                dpm.lockNow();
            }
            catch (Throwable t) {}
        }
    }

    public static boolean isAdminActive(Context context)
    {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        return dpm.isAdminActive(new ComponentName(context, ScreenLockAdmin.class));
    }

    private static DevicePolicyManager getDevicePolicyManager(Context context)
    {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
}
