/*
 * Handles package broadcasts after the parent PackageChangeReceiver has run, and skips events for
 * this app's own package. A removal that is not part of a replace asks DataMonitorService to
 * handle the uninstall of that package, provided data monitoring is enabled. An addition starts
 * the adware scan service and then the auto-start check service; each is guarded by its own
 * reminder setting, and both receive the package name under "PACKAGE_NAME".
 */
package com.gn.droidoptimizer.receiver;

import android.content.Context;
import android.content.Intent;

import com.gn.codebase.appmanager.receiver.PackageChangeReceiver;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.datamonitor.service.DataMonitorService;
import com.gn.codebase.trashcleaner.service.InstalledAppAdsService;
import com.gn.droidcleaner.R;
import com.gn.droidoptimizer.service.InstalledAppAutoStartService;

/**
 * 应用卸载安装监听器
 */
public class AppChangeReceiver extends PackageChangeReceiver{

    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);
        // Uses the inherited packageName field after super.onReceive has run.
        if (packageName.equals(context.getPackageName())) return;

        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {

            if (!AppSettings.store.getPreferences().getBoolean(context.getString(R.string.pref_data_monitor_enabled), true)) {
                return;
            }

            // 检测替换操作
            boolean isUpdating = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // An update also sends a removal, with EXTRA_REPLACING set to true. Those removals are
            // ignored, so only real uninstalls reach the service.
            if (isUpdating) return;

            // 获取包名
            String packageName = intent.getDataString().substring("package:".length(), intent.getDataString().length());
            if (packageName == null) return;

            // The local packageName comes from the data URI with its "package:" prefix removed;
            // for example, "package:com.example.app" gives "com.example.app". It is sent together
            // with the uninstall action in the com.gn.datamonitor.extra.package extra.
            Intent serviceIntent = new Intent(context, DataMonitorService.class);
            serviceIntent.setAction("com.gn.datamonitor.uninstall");
            serviceIntent.putExtra("com.gn.datamonitor.extra.package", packageName);
            context.startService(serviceIntent);
        }

        else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {

            // 检测广告版应用
            if (AppSettings.store.getPreferences().getBoolean(context.getString(R.string.pref_key_adware_remind), true)) {
                // In this branch packageName is the inherited field, not the local variable from
                // the removal branch.
                Intent intentScanService = new Intent(context, InstalledAppAdsService.class);
                intentScanService.putExtra("PACKAGE_NAME", packageName);
                context.startService(intentScanService);
            }

            // 检测自启应用
            if (!AppSettings.store.getPreferences().getBoolean(context.getString(R.string.pref_key_auto_start_remind), true)) {
                return;
            }
            // This line is reached only when the auto-start reminder is on, which is the default.
            // The adware scan above has already been started, whatever this setting is.
            Intent autoStartService = new Intent(context, InstalledAppAutoStartService.class);
            autoStartService.putExtra("PACKAGE_NAME", packageName);
            context.startService(autoStartService);
        }
    }
}
