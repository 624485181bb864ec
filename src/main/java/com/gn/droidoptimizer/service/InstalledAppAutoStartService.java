/*
 * Checks whether a newly added package has auto-start behaviour and, if it does, posts a
 * notification that opens that app's detail screen. onStartCommand reads the package name from the
 * "PACKAGE_NAME" extra, confirms the package is installed, and runs AutoStartCheckTask off the
 * main thread. The task loads the app label and asks AutoStartChecker for a result. onPostExecute
 * posts the notification when the result is true and stops the service. appLabel and packageName
 * are fields written by onStartCommand and by the task, and read by showAutoStartNotification.
 */
package com.gn.droidoptimizer.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.gn.clean.codebase.autostart.AutoStartChecker;
import com.gn.codebase.appmanager.activity.AppDetailActivity;
import com.gn.droidcleaner.R;

public class InstalledAppAutoStartService extends Service {

    private String appLabel;
    private String packageName;

    /**
     * The title is the app label followed by the detected-text string, and auto-cancel removes the
     * notification when it is tapped. Because the id 1003 is fixed, a newer notification replaces
     * an earlier one instead of being added alongside it.
     */
    private void showAutoStartNotification(){
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification_auto_start)
                        .setContentTitle(appLabel + getString(R.string.auto_start_detected))
                        .setContentText(getString(R.string.auto_start_touch))
                        .setOngoing(false).setAutoCancel(true);

        Intent detailsIntent = new Intent(this, AppDetailActivity.class);
        detailsIntent.putExtra("EXTRA_KEY_PACKAGE_ID",packageName);
        detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        detailsIntent.setAction(Intent.ACTION_MAIN);
        detailsIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // addNextIntentWithParentStack puts the declared parent activities of AppDetailActivity
        // under it, so Back from the detail screen goes to the parent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(detailsIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap opens the package that was notified most recently.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(1003, builder.build());
    }

    private class AutoStartCheckTask extends AsyncTask<String,Integer,Boolean>{
        @Override
        protected Boolean doInBackground(String... params) {
            // The result stays null when the package is not found, and onPostExecute treats null
            // the same as false.
            Boolean result = null;

            PackageManager pm = getApplicationContext().getPackageManager();

            try {
                // Throws NameNotFoundException if the package was uninstalled after onStartCommand
                // checked it. The empty catch then leaves result as null, so no notification is
                // posted.
                ApplicationInfo ai = pm.getApplicationInfo(params[0], 0);
                appLabel = ai.loadLabel(pm).toString();

                AutoStartChecker checker = new AutoStartChecker(InstalledAppAutoStartService.this);
                result = checker.hasAutoStart(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // 不检查已经卸载的应用
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean hasAutoStart) {
            // The null check has to come before unboxing; only an explicit true posts the
            // notification.
            if (hasAutoStart != null && hasAutoStart){
                showAutoStartNotification();
            }
            // The service is stopped after every check, whatever the result.
            stopSelf();
        }
    }

    @CallSuper
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // the process is killed.
        packageName = intent.getStringExtra("PACKAGE_NAME");
        if (packageName == null) stopSelf();

        try {
            // getPackageInfo throws for a package that is not installed; the service then stops
            // without starting the task.
            getPackageManager().getPackageInfo(packageName, 0);
            new AutoStartCheckTask().execute(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
