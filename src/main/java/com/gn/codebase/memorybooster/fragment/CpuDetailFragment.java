/*
 * Lists apps with nonzero CPU usage, read by a cursor loader from a content URI kept in the app
 * settings, and shows overall usage and temperature counters. onCreateView sets up the list and
 * starts both counters from the argument values. onActivityCreated attaches an adapter with no
 * cursor and starts loader 0, whose query returns rows sorted by usage. When loading finishes,
 * showCpuUsage hides the progress wheel, sums the usage column into the usage counter and gives
 * the cursor to the adapter. The adapter binds each row's icon, label, percent text and progress
 * bar.
 */
package com.gn.codebase.memorybooster.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gn.clean.codebase.icon.IconLoader;
import com.gn.codebase.adapter.BaseCursorAdapter;
import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.adapter.animator.CustomItemAnimator;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.customview.ProgressWheel;
import com.gn.codebase.customview.UpdateTextView;
import com.gn.codebase.customview.decoration.DividerDecoration;
import com.gn.codebase.customview.progress.ProgressBarDeterminate;
import com.gn.codebase.memorybooster.R;

public class CpuDetailFragment
extends Fragment
implements LoaderManager.LoaderCallbacks, BaseRecyclerAdapter.SelectionListener
{
    /**
     * Argument keys read in onCreate. If there are no arguments, both values stay 0.
     */
    private static final String EXTRA_KEY_CPU_USAGE = "extra_key_cpu_usage";
    private static final String EXTRA_KEY_CPU_TEMP = "extra_key_cpu_temp";

    private RecyclerView usageList;

    private ProgressWheel progressWheel;

    private CpuUsageAdapter adapter;

    private int cpuUsage;
    private int cpuTemperature;

    private UpdateTextView cpuUsageText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts without a cursor, so rows appear only after onLoadFinished swaps one
        // in. This step needs usageList, which onCreateView creates.
        adapter = new CpuUsageAdapter(getActivity(), null, 0);
        usageList.setAdapter(adapter);
        // The loader is registered with id 0 on the activity's loader manager. If a loader with
        // that id already exists there, it is reused rather than recreated.
        getActivity().getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null)
        {
            cpuUsage = getArguments().getInt(EXTRA_KEY_CPU_USAGE);
            cpuTemperature = getArguments().getInt(EXTRA_KEY_CPU_TEMP);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // showCpuUsage and the adapter look these columns up by name, so they must stay in the
        // projection.
        String[] projection = {
                "_id",
                "package",
                "cpu_usage"
        };

        // The selection leaves out rows with zero usage, and the sort order puts the highest usage
        // first.
        return new CursorLoader(getActivity(),
                                Uri.parse(AppSettings.store.getContentUris().getString(
                                        "CONTENT_URI_KEY_APP_USAGE")),
                                projection,
                                "cpu_usage != 0",
                                null,
                                "cpu_usage DESC"
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_cpu_detail, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressWheel = (ProgressWheel) root.findViewById(R.id.progress_wheel);

        usageList = (RecyclerView) root.findViewById(R.id.cpu_usage_list);
        usageList.setLayoutManager(new LinearLayoutManager(getActivity()));
        usageList.setHasFixedSize(true);
        usageList.addItemDecoration(new DividerDecoration(getActivity()));
        usageList.setItemAnimator(new CustomItemAnimator());
        usageList.getItemAnimator().setAddDuration(500);

        cpuUsageText = (UpdateTextView) root.findViewById(R.id.cpu_usage);
        // The counter starts at the value passed in the arguments. showCpuUsage later replaces it
        // with the summed total from the loaded rows.
        cpuUsageText.setTextAnimationUp(cpuUsage);

        UpdateTextView cpuTemperatureText = (UpdateTextView) root.findViewById(R.id.cpu_temperature);
        cpuTemperatureText.setTextAnimationUp(cpuTemperature);

        return root;
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        showCpuUsage(loader, (Cursor) data);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onItemSelected(int position)
    {
    }

    @Override
    public void onItemRemoved(int position)
    {
    }

    /**
     * The cursor is used without a null check. An empty cursor gives a total of 0 and shows a
     * short snackbar. Example: rows of 12.4, 3.3 and 0.2 sum to 15.9, which Math.round shows as
     * 16.
     */
    public void showCpuUsage(Loader<Cursor> loader, Cursor data)
    {
        progressWheel.setVisibility(View.GONE);
        int count = data.getCount();

        float totalUsage = 0;
        if (count > 0)
        {
            // Every row is visited, and the column index is looked up again on each pass.
            data.moveToFirst();
            while (!data.isAfterLast())
            {
                totalUsage += data.getFloat(data.getColumnIndex(
                        "cpu_usage"));
                data.moveToNext();
            }
        }
        else
        {
            Snackbar snackbar = Snackbar.make(usageList, R.string.no_high_cpu_app, Snackbar.LENGTH_SHORT);
            // Passing null for both the text and the listener leaves the snackbar without an
            // action button.
            snackbar.setAction(null, null).show();
        }

        cpuUsageText.setTextAnimationUp(Math.round(totalUsage));

        adapter.swapCursor(data);
    }

    /**
     * A cursor-backed adapter that inflates one row layout per item and fills it from the package
     * and cpu_usage columns.
     */
    private class CpuUsageAdapter
    extends BaseCursorAdapter
    {
        private Activity activity;
        private LayoutInflater inflater;

        public CpuUsageAdapter(Activity context, Cursor c, int flags)
        {
            super(context, c, flags);
            activity = context;
            inflater = (LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The body is left empty, so this adapter does nothing itself when told of content
         * changes. New rows arrive through the loader swapping cursors.
         */
        @Override
        protected void onContentChanged()
        {
        }

        public CpuViewHolder createItemView(ViewGroup parent, int type)
        {
            return new CpuViewHolder(
                    inflater.inflate(R.layout.layout_list_item_cpu, parent, false));
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor)
        {
            bindItem((CpuViewHolder) holder, cursor);
        }

        public void bindItem(CpuViewHolder item, Cursor cursor)
        {
            String packageName = cursor.getString(cursor.getColumnIndex("package"));
            cursor.getFloat(cursor.getColumnIndex("cpu_usage"));

            // The icon is handed to the shared IconLoader, using the application context, to fill
            // into the row's image view.
            IconLoader.getInstance(activity.getApplicationContext()).loadIcon(packageName, item.icon);
            try
            {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                item.primaryText.setText(applicationInfo
                                                 .loadLabel(activity
                                                                    .getPackageManager())
                                                 .toString());
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            float progress = cursor.getFloat(cursor.getColumnIndex("cpu_usage"));
            // Usage below 1 is shown as "<1.0%" and sets the bar to 1. The float 1 prints as 1.0
            // in the string. Example: 0.3 shows "<1.0%", while 7.8 shows "7%" because the cast
            // truncates.
            if (progress >= 1)
            {
                item.secondaryText.setText((int) progress + "%");
            }
            else
            {
                progress = 1;
                item.secondaryText.setText("<" + progress + "%");
            }
            item.progress.setProgress((int) progress);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createItemView(parent, viewType);
        }
    }

    /**
     * Holds the four views of a row, found once when the holder is created so that binding does
     * not search the layout again.
     */
    class CpuViewHolder
    extends RecyclerView.ViewHolder
    {
        ImageView icon;
        TextView primaryText;
        TextView secondaryText;
        ProgressBarDeterminate progress;

        public CpuViewHolder(View itemView)
        {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.list_item_icon_cpu);
            primaryText = (TextView) itemView.findViewById(R.id.list_item_primary_cpu);
            secondaryText = (TextView) itemView.findViewById(R.id.list_item_secondary_cpu);
            progress = (ProgressBarDeterminate) itemView.findViewById(R.id.list_item_progress);
        }
    }
}
