/*
 * Supplies the App Manager tests' host side: fresh singletons, installed packages whose APKs are
 * real temp files, and helpers that lay out the activity's RecyclerView so rows can be read and
 * tapped. reset() must run before each test. Every helper that acts on the screen finishes by
 * draining the main looper, so the assertions see the work that the act posted.
 */
package com.gn.codebase.appmanager;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.gn.clean.codebase.icon.IconLoader;
import com.gn.clean.codebase.model.AppInfo;
import com.gn.codebase.appmanager.adapter.AppAdapter;
import com.gn.codebase.storage.StorageHelper;

import org.apache.commons.io.FileUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the App Manager tests: installed packages with their APK files, the
 * storage root, and the app's background tasks run in place.
 */
public class AppManagerTestSupport {

    /** The app's singletons start afresh; AsyncTasks run where they are started. */
    public static void reset() {
        // The static instance fields are cleared by reflection, so the next getInstance call
        // builds them against this test's application.
        ReflectionHelpers.setStaticField(StorageHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(IconLoader.class, "instance", null);
        // Runnable::run makes each AsyncTask's background work run at once on the thread that
        // starts it, so loads finish without a worker thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Installs a package whose APK file (holding "apk of packageName") lies in a temp folder. */
    public static PackageInfo install(String packageName, String label, String versionName, boolean system) throws IOException {
        // Each install gets its own temp file, so reinstalling a package with a new version points
        // at a new APK.
        File apk = File.createTempFile(packageName, ".apk");
        FileUtils.writeStringToFile(apk, "apk of " + packageName, StandardCharsets.UTF_8);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.versionCode = 7;
        info.firstInstallTime = 1500000000000L;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // A system app is marked only through FLAG_SYSTEM; every other flag stays clear.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        // Both source paths name the same file, so code that reads either one finds the content
        // written above.
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    public static void idle() {
        // Runs everything queued on the paused main looper, such as posted adapter updates and
        // AsyncTask results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(android.R.id.list);
        // Without a measure and a layout the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null. A 4000-pixel height leaves room for the
        // few rows these tests install.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    public static List<String> labels(Activity activity) {
        List<String> labels = new ArrayList<>();
        // Labels come from the adapter's items in adapter order, not from the bound views, so they
        // also count rows that have no holder.
        for (AppInfo item : ((AppAdapter) list(activity).getAdapter()).getItems()) {
            labels.add(item.getLabel());
        }
        return labels;
    }

    /** Taps the row showing label, as the user does. */
    public static void tap(Activity activity, String label) {
        RecyclerView list = list(activity);
        // A label that is not listed gives index -1, which finds no holder, so the click fails
        // with a NullPointerException rather than tapping a wrong row.
        list.findViewHolderForAdapterPosition(labels(activity).indexOf(label)).itemView.performClick();
        idle();
    }
}
