/*
 * Two stateless checks: one parses the secure setting that lists the enabled accessibility
 * services, the other asks the keyguard whether a secure lock is set.
 */
package com.gn.clean.codebase.util;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Checks of system settings that the boost and hibernate features depend on.
 */
public class SystemUtils {

    /**
     * True when accessibility is on and the given service of this app is among the enabled
     * accessibility services.
     */
    public static boolean isServiceEnabled(Context context, Class<?> serviceClass) {
        // Defaults to 0 when the setting is absent, so an unset switch counts as off.
        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) {
            return false;
        }
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (services == null) {
            return false;
        }
        ComponentName wanted = new ComponentName(context, serviceClass);
        // The setting holds flattened component names separated by colons; each is parsed back and
        // compared as a ComponentName, so both the short and the full class forms match.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(services);
        for (String service : splitter) {
            // An entry that does not parse gives null, which never equals the wanted component.
            if (wanted.equals(ComponentName.unflattenFromString(service))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the keyguard is not secured by a PIN, pattern or password.
     */
    public static boolean isScreenLockInsecure(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return !keyguardManager.isKeyguardSecure();
    }
}
