/*
 * Works through the packages on the hibernate list by opening each one's system app-details screen
 * behind a full-screen overlay, reporting progress by local broadcasts. In the automatic path,
 * screen-off posts hibernateTask after three minutes and also sets an alarm that restarts this
 * service with action "com.gn.Hibernate". Whichever fires first reaches runHibernation, which
 * cancels both and starts HibernateAutoBlackActivity if eligible packages remain. A bound client
 * calls startHibernate with an activity, which fills pendingPackages, registers ResultReceiver,
 * adds the overlay and opens the first screen. Each ACTION_CLEANED_FINISHED opens the next one
 * until the queue is empty, and dismissOverlay then clears hostActivity, resultReceiver and
 * overlayView.
 */
package com.gn.codebase.memorybooster.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

import com.gn.clean.codebase.util.ForegroundAppDetector;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.activity.HibernateAutoBlackActivity;
import com.gn.codebase.memorybooster.dialog.PermissionDialogs;
import com.gn.codebase.memorybooster.hibernate2.HibernateProgressView;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.storage.DisplayUtils;

import java.util.ArrayList;
import java.util.Set;

public class HibernateService extends Service implements HibernateProgressView.HibernateCallbacks {
    private AlarmManager alarmManager;
    /**
     * Built in onCreate as a service PendingIntent carrying action "com.gn.Hibernate", so the
     * alarm arrives in onStartCommand, which calls runHibernation.
     */
    private PendingIntent alarmIntent;
    /**
     * Non-null only from startHibernate until dismissOverlay; onDestroy uses it to detect a run
     * still in progress.
     */
    private BroadcastReceiver resultReceiver;

    private View overlayView;
    /**
     * A queue consumed from index 0 by launchNextSettings; its emptiness after each removal sets
     * EXTRA_IS_LAST_ONE.
     */
    private ArrayList<String> pendingPackages;
    /**
     * Launches the settings screens with request code 7; dismissOverlay finishes that request code
     * and clears the field.
     */
    private Activity hostActivity;
    /**
     * Set by startWaiting after the user cancels, so the next ACTION_CLEANED_FINISHED ends the run
     * instead of opening another package.
     */
    private boolean awaitingResult;
    private CancelListener cancelListener;
    /**
     * Set by the last runHibernation, and null when the run had no permission or foreground
     * detection is off; startHibernate reads it only for type 2.
     */
    private String foregroundPackage;

    /**
     * Cleared when a black-overlay run finishes its queue. It is set again in onCreate and on
     * screen-on while the preference is enabled; screen-off schedules a run only while it is true.
     */
    public static boolean autoHibernate = true;
    /**
     * Static, so onDestroy's removeCallbacksAndMessages(null) and the one in ResultReceiver drop
     * every task posted here, including hibernateTask and timeoutTask.
     */
    private static final Handler handler = new Handler();

    private final IBinder binder = new LocalBinder();

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen on cancels a pending automatic run, both the handler task and the alarm. A
            // pending overlay removal or cancel timeout stays.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                handler.removeCallbacks(hibernateTask);
                alarmManager.cancel(alarmIntent);

                // Re-arms automatic runs after a completed black-overlay run, but only while the
                // auto-hibernate preference is on.
                if (AppSettings.store.getPreferences().getBoolean(getString(R.string.pref_key_auto_hibernate), false)) {
                    autoHibernate = true;
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Turning the screen off while an overlay is up ends that run.
                if (overlayView != null) {
                    dismissOverlay();
                }

                if (AppSettings.store.getPreferences().getBoolean(getString(R.string.pref_key_auto_hibernate), false) && autoHibernate) {
                    // 3 * 60 * 1000 = 180,000 ms; the alarm set next fires 18 s later, so either
                    // trigger can start the run.
                    handler.postDelayed(hibernateTask, 3 * 60 * 1000);
                    scheduleAlarm();
                }
            }
        }
    };

    private Runnable hibernateTask = new Runnable() {
        @Override
        public void run() {
            runHibernation();
        }
    };

    /**
     * Posted by startWaiting, so a cancelled run ends after 3 s even if no finished broadcast
     * arrives.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            dismissOverlay();
        }
    };

    /**
     * Returns the hibernate-list packages that are installed, not already stopped and not running
     * a service. Example: list {a, b, c}, where b is stopped and c has a running service, gives
     * [a]. A null or empty cursor gives an empty list. A package that is no longer installed is
     * removed from the provider by package name.
     */
    private ArrayList<String> getHibernatePackages(Context context) {
        ArrayList<String> result = new ArrayList<String>();

        String[] projection = {
                "_id",
                "package"
        };

        Cursor cursor = context.getContentResolver().query(
                Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_HIBERNATE_LIST")),
                projection,
                null, null, null
        );

        if (null != cursor) {
            if (cursor.getCount() == 0) {
                cursor.close();
                return result;
            }

            cursor.moveToFirst();

            // Fetched once per call and checked for each row.
            Set<String> runningServicePackages = PermissionDialogs.getRunningServicePackages(context);

            while (!cursor.isAfterLast()) {
                String app = cursor.getString(cursor.getColumnIndex("package"));

                try {
                    ApplicationInfo info = context.getPackageManager().getPackageInfo(
                            app,
                            0
                    ).applicationInfo;

                    // apps that are already stopped are skipped
                    if ((info.flags & ApplicationInfo.FLAG_STOPPED) != ApplicationInfo.FLAG_STOPPED) {
                        // apps that are running a service are skipped
                        if (runningServicePackages.size() == 0 || !runningServicePackages.contains(info.packageName)) {
                            result.add(info.packageName);
                        }
                    }
                } catch (PackageManager.NameNotFoundException ex) {
                    // package has been removed from the system
                    context.getContentResolver().delete(
                            Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_HIBERNATE_LIST")),
                            "package=?",
                            new String[]{app}
                    );
                }

                cursor.moveToNext();
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Fires at now + 198,000 ms (3 min + 18 s). From KitKat on, set() may be delivered late, so
     * setExact is used there.
     */
    private void scheduleAlarm() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 3 * 60 * 1000 + 18 * 1000,
                    alarmIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 3 * 60 * 1000 + 18 * 1000,
                    alarmIntent);
        }
    }

    /**
     * Both triggers are cancelled first, so whichever fires first stops the other. Nothing runs
     * while the screen is on.
     */
    private void runHibernation() {
        handler.removeCallbacks(hibernateTask);
        alarmManager.cancel(alarmIntent);

        if (DisplayUtils.isScreenOn(this)) {
            return;
        }

        // Reset before the permission check, so a run without permission leaves it null for
        // startHibernate.
        foregroundPackage = null;

        if (PermissionDialogs.checkBoostPermissions(this, false)) {
            ArrayList<String> packages = getHibernatePackages(this);

            foregroundPackage = getForegroundPackage();

            if (null != foregroundPackage) {
                // ignore currently foreground application
                packages.remove(foregroundPackage);
            }

            if (packages.size() > 0) {
                // A Service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                Intent emptyIntent = new Intent(getApplicationContext(), HibernateAutoBlackActivity.class);
                emptyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(emptyIntent);
            }

        }
    }

    /**
     * Pops the head of the queue and broadcasts type 2 before opening that package's app-details
     * screen through hostActivity. If the launch throws, it broadcasts type -1 and recurses on the
     * rest, so each failure uses up one entry. Example: queue [a, b] where a throws gives type 2
     * and -1 for a, then b is opened and true is returned. It returns false only when the queue
     * runs out without a launch.
     */
    private boolean launchNextSettings() {
        if (pendingPackages.size() > 0) {
            final String pkg = pendingPackages.get(0);
            pendingPackages.remove(0);

            Intent notificationIntent = new Intent("ACTION_ACCESSIBILITY_TYPE");
            notificationIntent.putExtra("EXTRA_ACCESSIBILITY_TYPE", 2);
            notificationIntent.putExtra("EXTRA_IS_LAST_ONE", pendingPackages.size() == 0);

            LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);

            try {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + pkg));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);

                hostActivity.startActivityForResult(intent, 7);
                hostActivity.overridePendingTransition(0, 0);

                // Only the progress overlay shows the current package; the plain black view has no
                // label.
                if (overlayView instanceof HibernateProgressView) {
                    ((HibernateProgressView) overlayView).setHibernatingPackage(pkg);
                }

                return true;
            } catch (Exception ex) {
                Intent intent = new Intent("ACTION_ACCESSIBILITY_TYPE");
                intent.putExtra("EXTRA_ACCESSIBILITY_TYPE", -1);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                return launchNextSettings();
            }
        }

        return false;
    }

    /**
     * Finishes the screen opened with request code 7, notifies the cancel listener and clears the
     * run state. The overlay is removed 400 ms later on the handler. Because exceptions from
     * unregistering are swallowed, a repeated call does not throw at that step.
     */
    private void dismissOverlay() {
        if (null != hostActivity) {
            hostActivity.finishActivity(7);
        }

        if (null != cancelListener) {
            cancelListener.onCancel();
        }

        awaitingResult = false;
        hostActivity = null;

        // remove the overlay after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (overlayView != null) {
                    WindowManager windowManager = (WindowManager)
                            getApplicationContext().getSystemService(WINDOW_SERVICE);
                    try {
                        windowManager.removeView(overlayView);
                    } catch (IllegalArgumentException e) {
                        // view not attached, just ignore
                    } finally {
                        overlayView = null;
                    }
                }
            }
        }, 400);

        try {
            LocalBroadcastManager.getInstance(HibernateService.this).unregisterReceiver(resultReceiver);
        } catch (Exception ex) {
        } finally {
            resultReceiver = null;
        }
    }

    /**
     * Does not end the run itself. The run ends on the next ACTION_CLEANED_FINISHED or when
     * timeoutTask fires after 3 s.
     */
    private void startWaiting() {
        awaitingResult = true;

        Intent intent = new Intent("ACTION_ACCESSIBILITY_TYPE");
        intent.putExtra("EXTRA_ACCESSIBILITY_TYPE", 3);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        handler.postDelayed(timeoutTask, 3000); // 3 sec timeout
    }

    private String getForegroundPackage() {
        if (AppSettings.store.getPreferences().getBoolean(getString(R.string.pref_key_auto_hibernate_foreground), false)) {
            return ForegroundAppDetector.getForegroundPackage(this);
        }

        return null;
    }

    /**
     * The dialog theme comes from preferences, and the window type is TYPE_TOAST because a Service
     * has no activity window to attach to. OK composes a report e-mail with the device model and
     * OS release, and starts it only if some app resolves the intent.
     */
    private void showUnsupportedDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                this,
                AppSettings.store.getPreferences().getInt("KEY_DIALOG_THEME", R.style.AppCompatAlertDialogMemoryBoosterStyle));
        builder.setTitle(R.string.hibernate_automation_fail_dialog_title)
                .setMessage(R.string.hibernate_automation_fail_dialog_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // compose a report e-mail
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "feedback@mail.example", null));
                        intent.putExtra(Intent.EXTRA_SUBJECT,
                                "Hibernation not supported");
                        intent.putExtra(Intent.EXTRA_TEXT,
                                "Model: " + Build.MODEL +
                                        "\n\nOS: " + Build.VERSION.RELEASE);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        PackageManager packageManager = getPackageManager();
                        if (intent.resolveActivity(packageManager) != null) {
                            startActivity(intent);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        dialog.show();
    }

    // hibernation canceled by user callback from HibernateProgressView
    @Override
    public void onCancelled() {
        // Called when the user cancels from HibernateProgressView.
        startWaiting();
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * Returns false without registering anything when no packages qualify. Otherwise the order
     * matters: hostActivity and overlayView must be set before launchNextSettings, which uses
     * both. The receiver is registered before the first screen opens, so no result broadcast is
     * missed. If no package can be launched, the overlay is dismissed at once and false is
     * returned.
     */
    public boolean startHibernate(Activity activity, int hibernationType, int colorStart, int colorEnd) {
        awaitingResult = false;

        pendingPackages = getHibernatePackages(this);

        if (hibernationType == 2 && null != foregroundPackage) {
            pendingPackages.remove(foregroundPackage);
        }

        if (pendingPackages.size() == 0) {
            return false;
        }

        hostActivity = activity;

        resultReceiver = new ResultReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CLEANED_FINISHED");
        filter.addAction("ACTION_CLEAN_NOT_SUPPORTED");
        filter.addAction("ACTION_CLEAN_LEAVE_SETTINGS");

        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // A leftover overlay from an earlier run is removed before the new one is added.
        if (overlayView != null) {
            try {
                windowManager.removeView(overlayView);
            } catch (IllegalArgumentException e) {
                // view not attached, just ignore
            } finally {
                overlayView = null;
            }
        }

        if (hibernationType == 2) {
            // plain black overlay
            overlayView = new View(this);
            overlayView.setBackgroundColor(Color.BLACK);
        } else {
            // progress overlay that the user can cancel
            overlayView = new HibernateProgressView(this, colorStart, colorEnd);
            ((HibernateProgressView) overlayView).setOnHibernateCancelledListener(this);
        }

        // Full-screen overlay: TYPE_SYSTEM_ALERT below Android M and TYPE_TOAST from M on.
        // FLAG_NOT_FOCUSABLE keeps input focus away from the overlay.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT :
                        WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );

        windowManager.addView(overlayView, params);

        if (hibernationType != 2) {
            params.windowAnimations = android.R.style.Animation_Translucent;
        }

        if (!launchNextSettings()) {
            dismissOverlay();
            return false;
        }

        return true;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Dynamically registered, because the screen on and off broadcasts reach only receivers
        // registered at runtime. FLAG_UPDATE_CURRENT reuses one PendingIntent across service
        // restarts.
        autoHibernate = true;
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmIntent = PendingIntent.getService(this,
                0,
                new Intent(this, HibernateService.class).setAction("com.gn.Hibernate"),
                PendingIntent.FLAG_UPDATE_CURRENT);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(screenReceiver, filter);
    }

    @Override
    public void onDestroy() {
        if (null != alarmIntent) {
            alarmManager.cancel(alarmIntent);
            alarmIntent.cancel();
            alarmIntent = null;
        }

        unregisterReceiver(screenReceiver);

        // The static handler outlives this service: drop its pending tasks, and end a run still
        // showing, which closes the overlay and drops the result receiver.
        handler.removeCallbacksAndMessages(null);
        if (null != overlayView || null != resultReceiver) {
            dismissOverlay();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, so only an intent
        // with the alarm action triggers a run.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("com.gn.Hibernate")) {
                runHibernation();
            }
        }

        return START_STICKY;
    }

    public interface CancelListener {
        void onCancel();
    }

    /**
     * Handles three outcomes. On a finished broadcast while awaitingResult, it clears all handler
     * tasks, including timeoutTask and hibernateTask, and dismisses. Otherwise it opens the next
     * package, and only when none is left does it fall through to dismiss. Not-supported shows the
     * report dialog only for the progress overlay and then dismisses. Leave-settings just
     * dismisses. Any other action is ignored.
     */
    class ResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_CLEANED_FINISHED".equals(intent.getAction())) {
                if (awaitingResult) {
                    handler.removeCallbacksAndMessages(null);
                    dismissOverlay();
                    return;
                }

                if (launchNextSettings()) {
                    return;
                }

                // black overlay: no further auto hibernation until the screen turns on again
                if (!(overlayView instanceof HibernateProgressView)) {
                    autoHibernate = false;
                }
            } else if ("ACTION_CLEAN_NOT_SUPPORTED".equals(intent.getAction())) {
                if (overlayView != null && overlayView instanceof HibernateProgressView) {
                    showUnsupportedDialog();
                }
            } else if (!"ACTION_CLEAN_LEAVE_SETTINGS".equals(intent.getAction())) {
                return;
            }

            dismissOverlay();
        }
    }

    /**
     * Lets a bound client reach setCancelListener and startHibernate on this instance.
     */
    public class LocalBinder extends Binder {
        @NonNull
        public HibernateService getService() {
            // return this instance so clients can call public methods
            return HibernateService.this;
        }
    }
}
