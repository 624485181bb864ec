/*
 * Lists installed apps that could be added to the hibernate list and lets the user select and add
 * them. Each resume starts a MonitorLoadTask, and onPause cancels it. The task records how long
 * running background services have been active and queries an app content provider. It drops
 * whitelisted apps and apps already on the hibernate list, then sorts the rest; showApps then
 * builds or refreshes a ProcessListAdapter. The pref_key_hibernate_show_sys preference is read in
 * both the service scan and the app query, so system entries are included or excluded in both
 * together.
 */
package com.gn.codebase.memorybooster.fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gn.clean.codebase.icon.IconLoader;
import com.gn.codebase.adapter.FileSelectionListener;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.customview.ProgressWheel;
import com.gn.codebase.customview.decoration.SectionDecoration;
import com.gn.codebase.customview.header.DecorationPosition;
import com.gn.codebase.customview.header.ItemSelector;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.hibernate.ProcessItem;
import com.gn.codebase.memorybooster.hibernate.ProcessListAdapter;
import com.gn.codebase.memorybooster.hibernate.ProcessListItemProvider;
import com.gn.codebase.memorybooster.task.ProcessLister;
import com.gn.codebase.storage.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class HibernateMonitorFragment extends Fragment implements
        FileSelectionListener {

    public static HibernateMonitorFragment newInstance() {
        return new HibernateMonitorFragment();
    }

    private ProgressWheel progressWheel;

    private ProcessListAdapter adapter;
    private RecyclerView recyclerView;
    private SectionDecoration decoration;

    private Button addButton;

    /**
     * The current load, replaced on every resume.
     */
    private MonitorLoadTask loadTask;

    /**
     * With 3 selected, the text is the add title followed by " 3"; with none selected it is the
     * bare title.
     */
    private void updateAddButton() {
        int processSelectedCount = adapter.getSelectedCount();
        addButton.setText(getString(R.string.hibernate_monitor_add_apps) + (processSelectedCount > 0 ? " " + processSelectedCount : ""));
    }

    @Override
    public void onSelectionChanged() {
        // Adapter callback after each toggle; it keeps the count on the button current.
        updateAddButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_hibernate_monitor, container, false);

        progressWheel = (ProgressWheel)view.findViewById(R.id.progress_wheel);

        recyclerView = (RecyclerView)view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setMotionEventSplittingEnabled(false);

        addButton = (Button)view.findViewById(R.id.add_button);
        addButton.setBackground(DisplayUtils.getRippleBackground(getActivity()));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.hibernateSelectedItems();
            }
        });

        addButton.setBackground(DisplayUtils.getRippleBackground(getActivity()));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // check if any processes are selected for hibernation
                if (adapter.getSelectedCount() == 0) {

                    Snackbar.make(recyclerView, R.string.hibernate_no_app_selected, Snackbar.LENGTH_SHORT)
                            .setAction(null, null)
                            .show();
                    return;
                }
                // After the hand-off, the count is read again from the adapter so the label
                // matches whatever selection remains.
                adapter.hibernateSelectedItems();

                updateAddButton();
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        menuItem.getItemId();

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        if(loadTask != null) {
            loadTask.cancel(true);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.hibernate_monitor_title);

        // A fresh load on every resume, paired with the cancel in onPause.
        loadTask = new MonitorLoadTask();
        loadTask.execute();
    }

    /**********************************************************************************************
     *
     * Classes
     *
     **********************************************************************************************/

    private class MonitorLoadTask extends AsyncTask<Void, Void, ArrayList<ProcessItem>> {

        /**
         * Runs on the UI thread before the background work; showApps or onCancelled later reverses
         * both changes.
         */
        @Override
        protected void onPreExecute() {
            ((View)recyclerView.getParent()).setVisibility(View.GONE);
            progressWheel.setVisibility(View.VISIBLE);
        }

        /**
         * Fills the map with package name to seconds since each kept service became active. A
         * service is kept when it belongs to another package and is not persistent. It must also
         * be a system service with show_sys on, or a non-system service that is started, not
         * foreground and has no client package. When a package has several kept services, the last
         * one iterated overwrites the earlier entry.
         */
        private void collectRunningServices(HashMap<String, Long> processIdleTimeTable) {

            // setup
            ActivityManager activityManager = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service with no cap.
            List<ActivityManager.RunningServiceInfo> runningServiceInfoList = activityManager.getRunningServices(Integer.MAX_VALUE);

            for(ActivityManager.RunningServiceInfo runningServiceInfo : runningServiceInfoList) {

                String packageName = runningServiceInfo.service.getPackageName();

                // Skips this app's own package, so it never lists itself.
                if(getContext().getPackageName().equals(packageName)) {
                    continue;
                }
                // skip persistent processes
                if((runningServiceInfo.flags & ActivityManager.RunningServiceInfo.FLAG_PERSISTENT_PROCESS) != 0) {
                    continue;
                }

                // check if system process
                if((runningServiceInfo.flags & ActivityManager.RunningServiceInfo.FLAG_SYSTEM_PROCESS) != 0) {

                    if(AppSettings.store.getPreferences().getBoolean(getString(R.string.pref_key_hibernate_show_sys), false) == false) {
                        continue;
                    }
                }
                // check if foreground
                else {
                    if(runningServiceInfo.foreground) {
                        continue;
                    }
                    // check if started
                    if(runningServiceInfo.started == false) {
                        continue;
                    }
                    // check if bound
                    if(runningServiceInfo.clientPackage != null) {
                        continue;
                    }
                }

                // Both values are in milliseconds on the same clock; with now at 500000 and
                // activeSince at 380000, (500000 - 380000) / 1000 gives 120 seconds, and integer
                // division drops any remainder.
                long pkgIdleTime = (SystemClock.elapsedRealtime() - runningServiceInfo.activeSince) / 1000;

                processIdleTimeTable.put(packageName, pkgIdleTime);
            }
        }

        /**
         * Runs on the background thread and returns null when the context is gone, the task is
         * cancelled or the provider returns no cursor. Each remaining row costs one more provider
         * query to check the hibernate list.
         */
        protected ArrayList<ProcessItem> loadMonitoredApps(Void... params) {

            // check context
            if (getContext() == null) {
                // Cancelling itself means onCancelled restores the views instead of showApps.
                this.cancel(true);

                return null;
            }

            HashMap<String, Long> processIdleTimeTable = new HashMap<String, Long>();
            collectRunningServices(processIdleTimeTable);

            // construct query columns
            String columns[] = new String[] {
                    "_id",
                    "package",
                    "app_name",
                    "app_type"
            };

            // construct query selection
            String selection;

            // With show_sys on, every app_type except 2 is queried; otherwise only type 0.
            if(AppSettings.store.getPreferences().getBoolean(getString(R.string.pref_key_hibernate_show_sys), false) == true) {
                selection = "app_type!=2";
            }
            else {
                selection = "app_type=0";
            }

            // perform query on content resolver
            Cursor cursor = getContext().getApplicationContext().getContentResolver().query(
                    Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_APP")),
                    columns,
                    selection,
                    null,
                    null);

            if (isCancelled() == true) {
                return null;
            }
            if (cursor == null) {
                return null;
            }

            ArrayList<ProcessItem> processItems = new ArrayList<ProcessItem>();
            processItems.clear();
            cursor.moveToFirst();

            // read cursor
            while (cursor.isAfterLast() == false) {
                if (isCancelled() == true) {
                    return null;
                }

                // Each row passes through three steps in order: the whitelist check, the hibernate
                // list lookup and item creation.
                String packageName = cursor.getString(cursor.getColumnIndex("package"));

                // ignore whitelisted apps
                if(packageName.equals("com.android.settings") != true
                        && ProcessLister.whitelist.contains(packageName) != true) {

                    // ignore apps already monitored
                    Cursor monitorCursor = getContext().getApplicationContext().getContentResolver().query(
                            Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_HIBERNATE_LIST")),
                            new String[] {"_id"},
                            "package=?",
                            new String[] {packageName},
                            null,
                            null);

                    // not in monitored list yet
                    if(monitorCursor == null || monitorCursor.getCount() <= 0) {
                        ProcessItem processItem = new ProcessItem();
                        processItem.label = cursor.getString(cursor.getColumnIndex("app_name"));
                        processItem.packageName = packageName;
                        processItem.category = cursor.getInt(cursor.getColumnIndex("app_type"));

                        // Apps with a kept service get their idle time, and type-0 ones move to -1
                        // so they sort first; a running type-0 app (-1) comes before an idle
                        // type-0 app (0), which comes before type 1.
                        Long idleTime = processIdleTimeTable.get(processItem.packageName);
                        if(idleTime != null) {
                            processItem.idleSeconds = idleTime;

                            if(processItem.category == 0) {
                                processItem.category = -1;
                            }
                        }

                        // A new IconLoader is created for each item.
                        processItem.icon = (new IconLoader(getContext().getApplicationContext())).loadIcon(processItem.packageName);
                        processItems.add(processItem);
                    }

                    if(monitorCursor != null) {
                        monitorCursor.close();
                    }
                }

                cursor.moveToNext();
            }

            cursor.close();

            // Sorts by ascending category, then by label ignoring case.
            Collections.sort(processItems, new Comparator<ProcessItem>() {
                public int compareProcesses(ProcessItem a, ProcessItem b) {

                    if (a.category != b.category) {
                        return a.category - b.category;
                    }

                    return a.label.compareToIgnoreCase(b.label);
                }

                @Override
                public int compare(ProcessItem o1, ProcessItem o2) {
                    return compareProcesses(o1, o2);
                }
            });

            return processItems;
        }

        /**
         * Runs on the UI thread and always shows the list container again, since onPreExecute hid
         * it, even when result is null.
         */
        protected void showApps(ArrayList<ProcessItem> result) {

            // check fragment
            if (isAdded() == false) {
                return;
            }

            // check activity
            if (getActivity() == null) {
                return;
            }


            progressWheel.setVisibility(View.GONE);
            ((View)recyclerView.getParent()).setVisibility(View.VISIBLE);

            // No cursor came back: like a cancelled load, the previous content stays.
            if (result == null) {
                return;
            }

            ((ViewGroup)addButton.getParent()).setVisibility(result.size() == 0 ? View.GONE : View.VISIBLE);

            // update adapter
            if (adapter == null) {
                adapter = new ProcessListAdapter(getActivity(), result, HibernateMonitorFragment.this);

                ItemSelector decorationSelector = new ItemSelector(recyclerView, new ProcessListItemProvider(getActivity(), result), false);
                decoration = new SectionDecoration(getActivity(), decorationSelector, false, DecorationPosition.UnderItems);
                decoration.setAdapter(adapter);
                recyclerView.addItemDecoration(decoration);
                recyclerView.setAdapter(adapter);
            }
            else {
                adapter.setItems(result);
                adapter.removeMissingPackages();
                updateAddButton();
            }
        }

        @Override
        protected ArrayList<ProcessItem> doInBackground(Void... params) {
            return loadMonitoredApps(params);
        }

        @Override
        protected void onCancelled() {

            // check fragment
            if (isAdded() == false) {
                return;
            }

            // check activity
            if (getActivity() == null) {
                return;
            }

            progressWheel.setVisibility(View.GONE);
            ((View)recyclerView.getParent()).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<ProcessItem> result) {
            showApps(result);
        }
    }
}
