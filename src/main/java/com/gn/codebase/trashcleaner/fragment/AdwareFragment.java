/*
 * Scans the installed apps on a background task, finds non-system apps that have activities
 * matching component names held in a local database, and lists those apps under a progress header.
 * onCreateView builds the header and the list, and must run before onActivityCreated, which starts
 * AppScanTask on that list. The task publishes one progress map per app to animate the header,
 * then sorts its results into an AdWareAdapter and loads a banner ad. onResume removes the app the
 * user last selected if it is no longer installed; onPause and onDestroy pause or destroy the ad,
 * and onDestroy also cancels the scan.
 */
package com.gn.codebase.trashcleaner.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import com.gn.codebase.widget.animator.ListItemAnimator;
import com.gn.codebase.util.AdsManager;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.customview.TextProgress;
import com.gn.codebase.customview.decoration.DividerDecoration;
import com.gn.codebase.storage.DisplayUtils;
import com.gn.codebase.storage.TimeFormatUtils;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.adapter.AdWareAdapter;
import com.gn.codebase.trashcleaner.util.Comparators;
import com.gn.codebase.trashcleaner.util.db.CleanerDatabase;
import com.gn.codebase.trashcleaner.whitelist.ComponentFilter;
import com.gn.codebase.trashcleaner.whitelist.StringListItem;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdwareFragment extends Fragment {

    private RecyclerView recyclerView;
    private TextProgress headerProgress;
    private DividerDecoration itemDecoration;
    private AdWareAdapter adapter;

    // Task
    private AppScanTask scanTask;

    private AdView adView;


    /**
     * Below Lollipop, builds a two-layer drawable: a background filled with the primary color, and
     * a progress_bg layer inside a ClipDrawable clipped from the left, so its visible width
     * follows the level the progress bar sets. The background and progress ids let the bar find
     * each layer. Lollipop and later use the progress_bar resource.
     */
    private Drawable createProgressDrawable(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ShapeDrawable backgroundShape = new ShapeDrawable();
            backgroundShape.getPaint().setStyle(Paint.Style.FILL);
            backgroundShape.getPaint().setColor(DisplayUtils.getPrimaryColor(context));

            ShapeDrawable progressShape = new ShapeDrawable();
            progressShape.getPaint().setStyle(Paint.Style.FILL);
            progressShape.getPaint().setColor(ContextCompat.getColor(getActivity(), R.color.progress_bg));
            ClipDrawable clipDrawable = new ClipDrawable(progressShape, Gravity.LEFT, ClipDrawable.HORIZONTAL);

            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{backgroundShape, clipDrawable});
            layerDrawable.setId(0, android.R.id.background);
            layerDrawable.setId(1, android.R.id.progress);
            return layerDrawable;
        } else {
            return ContextCompat.getDrawable(context, R.drawable.progress_bar);
        }
    }

    /**
     * Takes no input. Each progress value is a map holding "index" (a 1-based Integer) and
     * "package" (a package name), and the result is the list of flagged apps.
     */
    private class AppScanTask extends AsyncTask<Void, ArrayMap<String, Object>, ArrayList<StringListItem>> {

        /**
         * Held weakly so the pending task does not keep the list view alive; showResults skips
         * binding once it is cleared.
         */
        private final WeakReference<RecyclerView> viewRef;

        /**
         * Counted in the constructor, on the calling thread, so onPreExecute can set the progress
         * max before the scan starts. doInBackground may lower it, and the animation end listener
         * reads it.
         */
        private int appCount;
        private CleanerDatabase adwareDetector;

        AppScanTask(RecyclerView view) {
            this.viewRef = new WeakReference<>(view);

            // getContext() is used here, so the task must be created while the fragment is
            // attached.
            this.appCount = getContext().getPackageManager().getInstalledApplications(0).size();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            headerProgress.setVisibility(View.VISIBLE);
            headerProgress.setProgress(0);
            headerProgress.setMax(appCount);
        }

        @Override
        protected ArrayList<StringListItem> doInBackground(Void... params) {
            // Returning null only happens after cancellation, when AsyncTask calls onCancelled and
            // not onPostExecute, so showResults never sorts a null list.
            if (isCancelled()) return null;

            PackageManager packageManager = getContext().getPackageManager();
            List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
            ArrayList<StringListItem> items = new ArrayList<>();

            // Opened on the background thread with the application context, and queried once for
            // every app the filter below accepts.
            adwareDetector = new CleanerDatabase(getContext().getApplicationContext());

            // The bound is the count taken in the constructor, the same value used as the progress
            // max, so the final published index equals that max. Apps removed since then lower it
            // to the list read here, and the bar hides at that lower index.
            appCount = Math.min(appCount, packages.size());
            for (int i = 0; i < appCount; i++) {
                if (isCancelled()) return null;

                ApplicationInfo appInfo = packages.get(i);
                ArrayMap<String, Object> progressInfo = new ArrayMap<>();

                // Skips this app's own package and system apps. Skipped apps still reach the
                // publish step below, so the index keeps counting up to appCount.
                if (!appInfo.packageName.equals(getContext().getPackageName()) && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    StringListItem item = new StringListItem();
                    item.setLabel(appInfo.loadLabel(packageManager).toString());
                    item.setPackageName(appInfo.packageName);

                    // GET_ACTIVITIES fills packageInfo.activities for ComponentFilter. If the app
                    // was removed after the list was read, or any runtime failure occurs, the app
                    // is left out and the scan goes on.
                    try {
                        PackageInfo packageInfo = packageManager.getPackageInfo(item.getPackageName(), PackageManager.GET_ACTIVITIES);
                        ArrayList<String> adwareComponents = ComponentFilter.listComponentNames(adwareDetector, packageInfo);
                        int adwareCount = adwareComponents.size();

                        // Only apps with at least one matching component are kept, and only they
                        // get an install time and its formatted text.
                        if (adwareCount > 0) {
                            item.setInstallTime(packageInfo.firstInstallTime);
                            item.setInstallTimeText(TimeFormatUtils.formatInstallTime(getContext(), item.getInstallTime()));
                            item.setItems(adwareComponents);
                            items.add(item);
                        }

                    } catch (PackageManager.NameNotFoundException | RuntimeException e) {

                    }
                }

                // The index is i + 1, so with 40 apps the first update publishes 1 and the last
                // publishes 40, equal to the max set in onPreExecute.
                progressInfo.put("index", (i + 1));
                progressInfo.put("package", packages.get(i).packageName);

                publishProgress(progressInfo);
            }

            return items;
        }

        @Override
        protected void onProgressUpdate(ArrayMap<String, Object>... values) {
            updateProgress(values);
        }

        /**
         * Runs only while the fragment is added, because getString and the header view need an
         * attached fragment. It reads params[0], the single map passed to each publishProgress
         * call.
         */
        protected void updateProgress(ArrayMap<String, Object> params[]) {
            if (isAdded()) {
                final int progress = (int) params[0].get("index");

                headerProgress.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                ObjectAnimator animator = ObjectAnimator.ofInt(headerProgress, "progress", progress);
                // The first update jumps to 1 at once; each later one animates linearly over 500
                // ms from the bar's current value to the new index.
                animator.setDuration((progress == 1) ? 0 : 500);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Compares the bar's current value, not this animator's target, against
                        // appCount, so the header hides once the bar has reached the final index.
                        if (headerProgress.getProgress() >= appCount) {
                            headerProgress.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                animator.start();

                headerProgress.setText(getString(R.string.scanning) + params[0].get("package"));
            }
        }

        @Override
        protected void onPostExecute(ArrayList<StringListItem> items) {
            showResults(items);
        }

        /**
         * The ad is loaded even when the list view has been collected and no results are bound.
         */
        protected void showResults(ArrayList<StringListItem> items) {
            RecyclerView view = viewRef.get();
            if (view != null) {

                Collections.sort(items, Comparators.newItemComparator());

                // Each finished scan replaces the adapter with a new one built from the sorted
                // results.
                adapter = new AdWareAdapter(getActivity(), items);
                view.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
            loadAd();
        }
    }

    public static AdwareFragment newInstance() {
        return new AdwareFragment();
    }

    /**
     * Reads the "GG" preference, which defaults to true. The banner goes into the list's parent
     * view, and if no AdView comes back the hosting activity is finished.
     */
    private void loadAd() {
        final boolean adEnabled = AppSettings.store.getPreferences().getBoolean("GG", true);
        if (adEnabled) {
            AdsManager adManager = AdsManager.getInstance(getActivity());
            adView = adManager.addBannerAd((ViewGroup) recyclerView.getParent(), "KEY_TRASH_CLEANER_2");
            if (adView == null) {
                getActivity().finish();
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Task scanner
        scanTask = new AppScanTask(recyclerView);
        // Started here, not in onCreateView, so the views the task uses already exist.
        scanTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy_adware, container, false);

        headerProgress = (TextProgress) view.findViewById(R.id.header_progress);
        // Set before the task's onPreExecute sets the max and progress on this view.
        headerProgress.setProgressDrawable(createProgressDrawable(getActivity()));

        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        // Decoration
        itemDecoration = new DividerDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);

        // Animator
        recyclerView.setItemAnimator(new ListItemAnimator());
        // Durations are in milliseconds and apply to the rows added, removed and moved by the
        // adapter.
        recyclerView.getItemAnimator().setAddDuration(500);
        recyclerView.getItemAnimator().setRemoveDuration(300);
        recyclerView.getItemAnimator().setMoveDuration(300);

        return view;
    }

    @Override
    public void onDestroy() {
        // Cancelling with interrupt makes the isCancelled checks end the loop and keeps
        // onPostExecute from binding results to a destroyed fragment.
        if (adView != null) {
            adView.destroy();
        }
        if (scanTask != null) {
            scanTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        // A selected position of -1 means no row is selected. When the package lookup fails, the
        // app was uninstalled while the user was away, so its row is removed. The selection is
        // cleared either way, so each selection is checked only once.
        if (adapter != null && adapter.getSelectedPosition() != -1) {
            String packageName = adapter.getItems().get(adapter.getSelectedPosition()).getPackageName();
            try {
                getContext().getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                adapter.removeItem(adapter.getSelectedPosition());
            } finally {
                adapter.clearSelection();
            }
        }
    }
}
