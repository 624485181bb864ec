/*
 * Shows the apps kept on the hibernate list and lets the user select some to remove from it. An
 * AppLoadTask started in onResume reads package names from a content provider on a background
 * thread and resolves each one through the PackageManager. It then passes the sorted result to
 * showApps on the UI thread, which creates or refreshes the AppListAdapter; onPause cancels that
 * task. The fragment binds to HibernateService in onCreate, unbinds in onDestroy, and registers
 * itself as the service's cancel listener so that a cancel starts a fresh load. The
 * inSelectionMode flag controls whether the remove bar shows and whether the options menu is
 * inflated.
 */
package com.gn.codebase.memorybooster.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gn.codebase.adapter.FileSelectionListener;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.customview.ProgressWheel;
import com.gn.codebase.customview.decoration.SectionDecoration;
import com.gn.codebase.customview.header.DecorationPosition;
import com.gn.codebase.customview.header.ItemSelector;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.activity.HibernateAutoActivity;
import com.gn.codebase.memorybooster.dialog.PermissionDialogs;
import com.gn.codebase.memorybooster.hibernate.AppItem;
import com.gn.codebase.memorybooster.hibernate.AppListAdapter;
import com.gn.codebase.memorybooster.hibernate.AppListItemProvider;
import com.gn.codebase.memorybooster.service.HibernateService;
import com.gn.codebase.storage.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

public class HibernateAppsFragment extends Fragment implements
        FileSelectionListener,
        AppListAdapter.SelectionCallback,
        HibernateService.CancelListener {

    public static HibernateAppsFragment newInstance() {
        return new HibernateAppsFragment();
    }

    private ProgressWheel progressWheel;
    /**
     * Created by the first finished load and kept while the view is recreated, so onCreateView can
     * reattach it to a new RecyclerView.
     */
    private AppListAdapter adapter;
    private RecyclerView recyclerView;
    private SectionDecoration decoration;
    private TextView hintView;

    /**
     * The most recent load, started by onResume or onCancel; onPause cancels whichever one is
     * current.
     */
    private AppLoadTask loadTask;
    /**
     * True between onSelectionStart and endSelectionMode; onCreateOptionsMenu and showApps both
     * read it.
     */
    private boolean inSelectionMode;
    private CheckBox selectAllCheckBox;
    private Button removeButton;

    /**
     * With a count of zero the label is the plain remove title; otherwise the count goes into the
     * hibernate_remove_apps format string, so 3 selected items fill its placeholder with 3.
     */
    private void updateRemoveButton() {
        int appSelectedCount = adapter.getSelectedCount();

        if (appSelectedCount == 0) {
            removeButton.setText(R.string.title_remove);
        }
        else {
            removeButton.setText(String.format(getString(R.string.hibernate_remove_apps), appSelectedCount));
        }
    }

    private void clearTransitions() {
        if(getActivity() != null) {
            for(int i = 0; i < 30; i++) {
                getActivity().overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * HibernateService calls this through the listener set in onServiceConnected or onResume; it
     * replaces loadTask with a new load so the list is read again.
     */
    @Override
    public void onCancel() {
        loadTask = new AppLoadTask();
        loadTask.execute();
        clearTransitions();
    }

    /**
     * Adapter callback after each toggle; it keeps the select-all box in step with the adapter, so
     * checking the last unchecked item also checks the box.
     */
    @Override
    public void onSelectionChanged() {
        selectAllCheckBox.setChecked(adapter.isAllSelected());
        updateRemoveButton();
    }

    /**
     * The adapter's mode flag and the bar holding removeButton are switched on together;
     * invalidating the menu makes onCreateOptionsMenu run again, and it now inflates nothing.
     */
    @Override
    public void onSelectionStart() {
        inSelectionMode = true;
        adapter.setSelectionMode(inSelectionMode);
        ((View) removeButton.getParent()).setVisibility(View.VISIBLE);

        getActivity().invalidateOptionsMenu();
    }

    public boolean isSelectionMode() {
        return inSelectionMode;
    }

    /**
     * Undoes onSelectionStart and clears select-all; the hint comes back only when the adapter
     * holds no items, for example after the last entries were removed.
     */
    public void endSelectionMode() {
        inSelectionMode = false;
        adapter.setSelectionMode(inSelectionMode);
        ((View) removeButton.getParent()).setVisibility(View.GONE);
        selectAllCheckBox.setChecked(false);

        if(adapter.getItems().size() > 0) {
            hintView.setVisibility(View.GONE);
        }
        else {
            hintView.setVisibility(View.VISIBLE);
        }

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Null until the binding connects, which is why onDestroy and onResume check it before use.
     */
    protected HibernateService hibernateService;
    protected ServiceConnection serviceConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The binder is cast to HibernateService.LocalBinder, so this connection expects the
        // service's local binder type.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                HibernateService.LocalBinder binder = (HibernateService.LocalBinder) service;
                hibernateService = binder.getService();
                hibernateService.setCancelListener(HibernateAppsFragment.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };

        // With auto hibernate on, the service is also started, so it keeps running after this
        // fragment unbinds; otherwise BIND_AUTO_CREATE creates it only for as long as the binding
        // lasts.
        if (AppSettings.store.getPreferences().getBoolean(getString(R.string.pref_key_auto_hibernate), false) == true) {

            getActivity().startService(new Intent(getActivity(), HibernateService.class));
        }

        getActivity().bindService(new Intent(getActivity(), HibernateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Menu items appear only outside selection mode; onSelectionStart and endSelectionMode
        // invalidate the menu so this check runs again.
        if (inSelectionMode == false) {
            inflater.inflate(R.menu.menu_hibernate, menu);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_hibernate_apps,  container, false);

        progressWheel = (ProgressWheel)view.findViewById(R.id.progress_wheel);
        hintView = (TextView)view.findViewById(R.id.hint);
        selectAllCheckBox = (CheckBox)view.findViewById(R.id.select_all);
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Applies the box's new state to every item in the adapter, then refreshes the
                // count on the button.
                adapter.setAllSelected(((CheckBox) view).isChecked());
                updateRemoveButton();
            }
        });

        removeButton = (Button)view.findViewById(R.id.remove);
        removeButton.setBackground(DisplayUtils.getRippleBackground(getActivity()));
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing selected, a snackbar explains this and nothing is removed.
                if (adapter == null || adapter.getSelectedCount() == 0) {

                    Snackbar.make(recyclerView, R.string.hibernate_no_app_selected, Snackbar.LENGTH_SHORT)
                            .setAction(null, null)
                            .show();
                    return;
                }

                // When removeSelectedItems returns 0, selection mode ends, and that also brings
                // the hint back if the list is now empty.
                if(adapter.removeSelectedItems() == 0) {
                    endSelectionMode();
                }

                updateRemoveButton();
            }
        });

        recyclerView = (RecyclerView)view.findViewById(android.R.id.list);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        // A zero remove duration makes removed rows disappear at once instead of animating out.
        recyclerView.getItemAnimator().setRemoveDuration(0);
        // Disabling splitting keeps a multi-touch gesture from reaching two rows at the same time.
        recyclerView.setMotionEventSplittingEnabled(false);

        // An adapter already exists when the view is rebuilt after a load, for example on
        // returning from HibernateMonitorFragment through the back stack. The new RecyclerView
        // needs its decoration and adapter attached again, because showApps does this only when it
        // first creates the adapter.
        if (adapter != null) {
            ItemSelector decorationSelector = new ItemSelector(recyclerView, new AppListItemProvider(getActivity(), adapter.getItems()), false);
            decoration = new SectionDecoration(getActivity(), decorationSelector, false, DecorationPosition.UnderItems);
            decoration.setAdapter(adapter);
            recyclerView.addItemDecoration(decoration);
            recyclerView.setAdapter(adapter);
        }

        return view;
    }

    @Override
    public void onDestroy() {

        // The listener is cleared before unbinding so the service stops calling back into a
        // destroyed fragment.
        if (serviceConnection != null) {
            if (hibernateService != null) {
                hibernateService.setCancelListener(null);
            }
            getActivity().unbindService(serviceConnection);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Add opens HibernateMonitorFragment in the container with slide animations and a
        // back-stack entry, so Back returns here; hibernate-now launches HibernateAutoActivity.
        if (menuItem.getItemId() == R.id.menu_add) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in, R.anim.slide_right_out);
            transaction.replace(R.id.container, HibernateMonitorFragment.newInstance(), "hibernate_monitor").addToBackStack(null).commit();
        } else if (menuItem.getItemId() == R.id.menu_hibernate_now) {
            startActivity(new Intent(getActivity(), HibernateAutoActivity.class));
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // Cancelling with interruption makes the task's isCancelled checks return early, and the
        // framework then calls onCancelled instead of onPostExecute.
        if(loadTask != null) {
            loadTask.cancel(true);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.hibernate_apps_title);
        // Every resume starts a new load; if the service is already bound, this fragment is
        // registered again as its cancel listener.
        loadTask = new AppLoadTask();
        loadTask.execute();

        if(hibernateService != null) {
            hibernateService.setCancelListener(this);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Shown on the first view creation only: the preference defaults to true and is set to
        // false as soon as the dialog opens, so dismissing it in any way still counts as seen.
        if(AppSettings.store.getPreferences().getBoolean("KEY_HIBERNATION_EXPLAIN", true) == true) {

            new android.support.v7.app.AlertDialog.Builder(getActivity(),
                    AppSettings.store.getPreferences().getInt("KEY_DIALOG_THEME", R.style.AppCompatAlertDialogMemoryBoosterStyle))
                        .setTitle(R.string.hibernate_apps_title)
                        .setMessage(R.string.hibernate_explanation_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();

            AppSettings.store.getPreferences().putBoolean("KEY_HIBERNATION_EXPLAIN", false);
        }
    }

    /**********************************************************************************************
     *
     * Class
     *
     **********************************************************************************************/

    private class AppLoadTask extends AsyncTask<Void, Void, ArrayList<AppItem>> {

        /**
         * Runs on the background thread. It returns null when the context is gone, the task is
         * cancelled or the provider gives no cursor, and showApps then leaves the list as it was.
         * Otherwise each listed package that is still installed becomes an AppItem, and the rows
         * of uninstalled packages are deleted from the provider along the way.
         */
        protected ArrayList<AppItem> loadInstalledApps(Void... params) {

            // check context
            if (getContext() == null) {
                // Cancelling itself means onCancelled runs instead of showApps.
                this.cancel(true);

                return null;
            }

            String columns[] = new String[] {
                    "_id",
                    "package"
            };
            Cursor cursor = getContext().getContentResolver().query(
                    Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_HIBERNATE_LIST")),
                    columns,
                    null,
                    null,
                    null);

            if (isCancelled() == true) {
                return null;
            }

            if (cursor == null) {
                return null;
            }

            ArrayList<AppItem> appItems = new ArrayList<AppItem>();
            PackageManager pm = getContext().getPackageManager();

            // On an empty cursor, moveToFirst leaves it past the last row, so the loop never runs
            // and an empty list is returned.
            cursor.moveToFirst();

            // Read once before the loop; a package found in this set starts checked.
            Set<String> runningAppPackages = PermissionDialogs.getRunningServicePackages(getContext());

            while (cursor.isAfterLast() == false) {
                if (isCancelled() == true) {
                    return null;
                }

                String packageName = cursor.getString(cursor.getColumnIndex("package"));

                try {

                    PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;

                    AppItem appItem = new AppItem();
                    appItem.label = applicationInfo.loadLabel(pm).toString();
                    appItem.packageName = applicationInfo.packageName;
                    // Stopped apps get type 2, all others 0; a preselected app is changed to 1
                    // below.
                    appItem.category = ((applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) == ApplicationInfo.FLAG_STOPPED) ? 2 : 0;

                    // A package in the set from getRunningServicePackages starts checked and moves
                    // to category 1 whatever its stopped flag, so a stopped app (2) found in the
                    // set ends up as 1.
                    appItem.checked = runningAppPackages.size() > 0 && runningAppPackages.contains(applicationInfo.packageName);

                    if (appItem.checked == true) {
                        appItem.category = 1;
                    }

                    appItems.add(appItem);

                } catch (PackageManager.NameNotFoundException ex) {
                    // app is no longer installed
                    getContext().getContentResolver().delete(
                            Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_HIBERNATE_LIST")),
                            "package=?",
                            new String[]{packageName});
                }

                cursor.moveToNext();
            }

            cursor.close();

            // Sorts by ascending category, then by label ignoring case: unchecked apps that are
            // not stopped (0) come first, then checked ones (1), then stopped ones (2).
            Collections.sort(appItems, new Comparator<AppItem>() {
                public int compareApps(AppItem a, AppItem b) {

                    if (a.category != b.category) {
                        return a.category - b.category;
                    }

                    return a.label.compareToIgnoreCase(b.label);
                }

                @Override
                public int compare(AppItem o1, AppItem o2) {
                    return compareApps(o1, o2);
                }
            });


            return appItems;
        }

        /**
         * Runs on the UI thread; the isAdded and getActivity checks keep it from touching views
         * after the fragment has left its activity.
         */
        protected void showApps(ArrayList<AppItem> result) {

            // check fragment
            if (isAdded() == false) {
                return;
            }

            // check activity
            if (getActivity() == null) {
                return;
            }

            progressWheel.setVisibility(View.GONE);

            // No cursor came back: like a cancelled load, the list keeps its previous content.
            if (result == null) {
                return;
            }

            if (result.size() == 0) {
                hintView.setVisibility(View.VISIBLE);
            }
            else {
                hintView.setVisibility(View.GONE);
            }

            // update adapter
            if (adapter == null) {
                adapter = new AppListAdapter(getActivity(), result, HibernateAppsFragment.this);
                adapter.setSelectionCallback(HibernateAppsFragment.this);

                ItemSelector decorationSelector = new ItemSelector(recyclerView, new AppListItemProvider(getActivity(), result), false);
                decoration = new SectionDecoration(getActivity(), decorationSelector, false, DecorationPosition.UnderItems);
                decoration.setAdapter(adapter);
                recyclerView.addItemDecoration(decoration);
                recyclerView.setAdapter(adapter);
            }
            else {
                adapter.setItems(result);

                // In selection mode, removeMissingPackages runs after the swap and the button
                // count is refreshed, since the selected count may have changed.
                if (inSelectionMode == true) {
                    adapter.removeMissingPackages();
                    updateRemoveButton();
                }
            }
        }

        @Override
        protected ArrayList<AppItem> doInBackground(Void... params) {
            return loadInstalledApps(params);
        }

        /**
         * Only hides the spinner; the list keeps whatever it showed before.
         */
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
        }

        @Override
        protected void onPostExecute(ArrayList<AppItem> result) {
            showApps(result);
        }
    }
}
