/*
 * Helpers that start the My Phone activity, switch its ViewPager to a page and read that page's
 * rows. Rows are read by binding each adapter position into a fresh view holder and reading its
 * name and value text. The main looper is driven by hand: every helper that can post work idles it
 * before returning, so callers see the state the UI thread would have reached. Permission answers
 * are sent through the activity's own dispatch method, so the result reaches it the way a system
 * answer would.
 */
package com.gn.codebase.myphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.storage.StorageHelper;
import com.gn.droidoptimizer.activity.tool.AboutMyPhoneActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Starts My Phone as the side menu does and reads its pages the way they are shown. */
class MyPhoneTestSupport {

    /** The application's start-up part, and no storage singleton left from an earlier test. */
    static void setUpHost() {
        AppSettings.initialize(RuntimeEnvironment.getApplication());
        // The static field is reset by name through reflection.
        ReflectionHelpers.setStaticField(StorageHelper.class, "instance", null);
    }

    static ActivityController<AboutMyPhoneActivity> start() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // first page is already loading when this returns.
        return Robolectric.buildActivity(AboutMyPhoneActivity.class).setup();
    }

    /** Selects the tab at position and returns its page fragment. */
    static Fragment showPage(AboutMyPhoneActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // No smooth scroll, so the move completes without an animation.
        pager.setCurrentItem(position, false);
        // Idling lets the pager attach the page's fragment.
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so the
        // fragment is found by that tag; a page the pager has not created gives null.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    /** Waits (the normal pages load on a thread) until the page has its list, then reads it. */
    static List<String> rows(Fragment page) throws InterruptedException {
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.list);
        // Polls at most 500 times at 10 ms, about five seconds, idling the main looper each time
        // so the list set from the loading thread takes effect.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return rows(list);
    }

    /** Each row bound by the page's adapter: "name: value", or "# title" for a header. */
    static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh FrameLayout serves as the parent; the view type for each position decides
            // whether the header layout is used.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(list.getContext()), adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView name = (TextView) holder.itemView.findViewById(R.id.spec_name);
            TextView value = (TextView) holder.itemView.findViewById(R.id.spec_value);
            // Header layouts have no spec_name view, so a null name marks a header row.
            rows.add(name == null ? "# " + value.getText() : name.getText() + ": " + value.getText());
        }
        return rows;
    }

    /** Answers the activity's last permission request the way the system returns it. */
    static void answer(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The Intent carries the requested names and the result, the form in which Activity reads
        // a permission answer; a single result is sent however many names were requested.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // dispatchRequestPermissionsResult is not public, so it is called through reflection with
        // the request's own code, which routes the answer to the activity's result handling.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
        // Idles so that any dialog or reload started by the answer has run before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean wheelShown(Fragment page) {
        // True while the page's progress wheel is visible; the displayPage test expects it shown
        // before the GPU details arrive and hidden after.
        return page.getView().findViewById(R.id.progress_wheel).getVisibility() == View.VISIBLE;
    }
}
