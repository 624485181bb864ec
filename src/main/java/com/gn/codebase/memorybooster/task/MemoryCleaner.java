/*
 * Measures the private dirty memory of running app processes, writes it into the app-usage content
 * provider and then broadcasts that an update happened. updateMemoryUsage picks its process list
 * by platform level: from running services on Android N and later, or from ProcessLister
 * otherwise. It skips packages found in the white-list provider and batches one update per
 * package, first zeroing earlier memory values through resetMemoryUsage. startCleaning runs clean
 * on the AsyncTask thread pool, and the inherited busy flag makes an overlapping clean return at
 * once. getMemoryUsage reads a stored pid back and measures that process live.
 */
package com.gn.codebase.memorybooster.task;

import android.app.ActivityManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.RemoteException;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.core.BaseUpdater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class MemoryCleaner extends BaseUpdater {

    private Context context;
    private ActivityManager activityManager;
    /**
     * Provider URI for app-usage rows, read once at construction from the content-URI settings.
     */
    private String appUsageUri;
    private static MemoryCleaner instance;
    private CleanTask cleanTask;

    /**
     * Public, so callers can build instances alongside the shared one from getInstance.
     */
    public MemoryCleaner(Context context) {
        super(context);
        this.context = context;
        // packageManager is an inherited field that is filled in here.
        this.packageManager = this.context.getPackageManager();
        this.activityManager = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);
        this.appUsageUri = AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_APP_USAGE");
    }

    /**
     * Only the first pid is measured; the platform reports kilobytes, so 2,500 kB becomes
     * 2,560,000 bytes.
     */
    private long getPrivateDirtyBytes(int[] pids) {
        Debug.MemoryInfo mi[] = this.activityManager.getProcessMemoryInfo(pids);
        return mi[0].getTotalPrivateDirty() * 1024L;
    }

    public static synchronized MemoryCleaner getInstance(Context context) {
        if (instance == null) {
            instance = new MemoryCleaner(context);
        }
        return instance;
    }

    /**
     * Any matching row in the white-list provider counts; a null cursor is treated as not listed.
     */
    private boolean isWhitelisted(String packageName) {
        boolean whitelisted = false;

        String[] projection = new String[] {
                "_id", "package"
        } ;

        Uri contentUri = Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_WHITE_LIST"));
        ContentResolver cr = this.context.getContentResolver();
        Cursor cur = cr.query(
                contentUri,
                projection,
                "package=?", new String[] {
                        packageName
                },
                null
        );

        if (cur != null) {
            if (cur.getCount() != 0)
                whitelisted = true;

            cur.close();
        }

        return whitelisted;

    }

    private void updateMemoryUsage() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        HashMap<String, Integer> runningProcesses;

        // On N and later, the process list comes from running services instead of from parsing ps
        // output.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            runningProcesses = getRunningProcesses();
        }
        else {
            runningProcesses = ProcessLister.getProcessPids();
        }

        for (Map.Entry<String, Integer> entry : runningProcesses.entrySet()) {
            String packageName = entry.getKey();
            // Costs one provider query per running package.
            if (isWhitelisted(packageName))
                continue;

            int processId = entry.getValue();
            long memory = this.getPrivateDirtyBytes(new int[] {processId});

            // Rows are matched by package name, and both the memory and pid columns are
            // overwritten.
            ops.add(ContentProviderOperation.newUpdate(Uri.parse(appUsageUri))
                    .withValue("memory", memory)
                    .withValue("pid", processId)
                    .withSelection("package=?", new String[] { packageName } )
                    .build());
        }

        // Old values are cleared only when there is something new to write, so an empty scan
        // leaves the stored numbers as they were.
        if (ops.size() > 0) {
            this.resetMemoryUsage();

            try {
                // The batch goes to the provider's authority; a remote or operation failure is
                // logged and skipped.
                context.getContentResolver().applyBatch(Uri.parse(this.appUsageUri).getAuthority(), ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }

        // Sent whether or not any row was written.
        Intent pkgUpdate = new Intent("com.gn.memory.singleupdate");
        sendUpdate(pkgUpdate);
    }

    /**
     * System UI and telecom services are left out; when a package has several services, the last
     * pid seen wins.
     */
    private HashMap<String, Integer> getRunningProcesses(){
        String packageNameSystemUI = "com.android.systemui";
        String packageNamePhone = "com.android.server.telecom";
        HashMap<String, Integer> processes = new HashMap<>();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServiceInfoList = manager.getRunningServices(Integer.MAX_VALUE);
        for(ActivityManager.RunningServiceInfo runningServiceInfo: runningServiceInfoList){
            if(runningServiceInfo.service.getPackageName().equals(packageNameSystemUI) || runningServiceInfo.service.getPackageName().equals(packageNamePhone)){
                continue;
            }
            processes.put(runningServiceInfo.service.getPackageName(), runningServiceInfo.pid);
        }
        return processes;
    }

    /**
     * Queues one memory=0 update for each row whose memory is nonzero; the updates carry no
     * selection, so each one targets the whole URI.
     */
    private void resetMemoryUsage() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        String[] projection = new String[] {
                "_id", "package"
        } ;

        ContentResolver cr = this.context.getContentResolver();
        Cursor cursor = cr.query(
                Uri.parse(this.appUsageUri),
                projection,
                "memory!=0",
                null,
                null
        );

        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                ops.add(ContentProviderOperation
                        .newUpdate(Uri.parse(this.appUsageUri))
                        .withValue("memory", 0)
                        .build()
                );
            }


            cursor.close();
        }

        if (ops.size() > 0) {
            try {
                context.getContentResolver().applyBatch(Uri.parse(this.appUsageUri).getAuthority(), ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the pid last stored for the package and measures that process now; Long.MAX_VALUE
     * means there is no row or the stored pid is 0.
     */
    public long getMemoryUsage(String packageName) {
        long memoryUsage = Long.MAX_VALUE;
        int pid = 0;

        String[] projection = new String[] {
                "_id", "pid"
        };

        ContentResolver cr = this.context.getContentResolver();
        Uri contentUri = Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_APP_USAGE"));
        Cursor cursor = cr.query(
                contentUri,
                projection,
                "package=?",
                new String[] {
                        packageName
                },
                null
        );

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Only the first matching row is used.
                cursor.moveToFirst();
                pid = cursor.getInt(cursor.getColumnIndex("pid"));
            }

            cursor.close();
        }

        if (pid != 0) {
            memoryUsage = this.getPrivateDirtyBytes(new int[] {pid});
        }

        return memoryUsage;
    }

    public void clean() {
        // Returns at once if a clean is already running; busy is reset after updateMemoryUsage
        // returns.
        if (super.busy) {
            return;
        }

        super.busy = true;

        this.updateMemoryUsage();

        super.busy = false;
    }

    public void startCleaning() {
        // Each call replaces cleanTask, so stopCleaning cancels only the latest task. A rejection
        // or OutOfMemoryError is swallowed, and that clean does not happen.
        cleanTask = new CleanTask();
        try {
            cleanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
        catch (OutOfMemoryError e) {

        }
        catch (RejectedExecutionException e) {

        }
    }

    public void stopCleaning() {
        if (cleanTask != null) {
            cleanTask.cancel(true);
        }
    }

    private class CleanTask extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            // A task cancelled before it runs clears busy and skips the clean.
            if (isCancelled()) {
                MemoryCleaner.super.busy = false;
                return null;
            }

            clean();

            return null;
        }

        protected void onCleanFinished(Void v) {

        }

        @Override
        protected void onPostExecute(Void v) {
            onCleanFinished(v);
        }
    }
}
