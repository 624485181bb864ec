/*
 * Lists the packages stored in the white-list content provider and lets the user tick rows and
 * delete them. onCreateView builds the list, divider and button, and onActivityCreated then
 * attaches the adapter and starts loader 0. That loader queries the white-list URI sorted
 * case-insensitively by package. Each finished load goes through updateEmptyState, which switches
 * between the hint and the list controls and hands the cursor to the adapter. The adapter records
 * ticked rows in a SparseBooleanArray keyed by adapter position, and the button passes them to
 * deleteChecked, which sends one content-resolver delete per recorded entry.
 */
package com.gn.codebase.memorybooster.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gn.clean.codebase.icon.IconLoader;
import com.gn.codebase.adapter.BaseCursorAdapter;
import com.gn.codebase.customview.decoration.DividerDecoration;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.storage.DisplayUtils;

public class WhiteListFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    /**
     * Null until onActivityCreated, so the loader callbacks and the button click rely on
     * onCreateView and onActivityCreated having run first.
     */
    private WhiteListAdapter mAdapter;

    private View emptyView;
    private RecyclerView listView;
    private Button cleanButton;

    /**
     * Kept as a field so the same instance can be taken off the list when the result is empty.
     */
    private RecyclerView.ItemDecoration itemDecoration;

    public static WhiteListFragment newInstance() {
        return new WhiteListFragment();
    }

    /**
     * A zero-row cursor shows the hint, removes the divider and hides the button's whole parent
     * container; any other count reverses the hint and container. The cursor is passed to the
     * adapter in both cases, so an empty result still replaces the old rows.
     */
    public void updateEmptyState(Loader<Cursor> loader, Cursor data) {
        if (data.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.removeItemDecoration(itemDecoration);
            ((ViewGroup) cleanButton.getParent()).setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            ((ViewGroup) cleanButton.getParent()).setVisibility(View.VISIBLE);
        }
        mAdapter.changeCursor(data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts without a cursor; rows appear only once the loader delivers data to
        // updateEmptyState.
        mAdapter = new WhiteListAdapter(getActivity(), null, 0);

        listView.setAdapter(mAdapter);

        // Uses the activity's loader manager with id 0, so an existing loader under that id is
        // reused rather than recreated.
        getActivity().getSupportLoaderManager().initLoader(0, null, WhiteListFragment.this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {
                "_id",
                "package"
        };

        // The URI string is read from the AppSettings content-URI store under the same key that
        // deleteChecked uses to build per-row delete URIs.
        return new CursorLoader(
                getActivity(),
                Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_WHITE_LIST")),
                projection,
                null,
                null,
                "package COLLATE NOCASE ASC"
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_memory_booster_white_list, container, false);

        emptyView = rootView.findViewById(R.id.hint);

        listView = (RecyclerView) rootView.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setHasFixedSize(true);
        // With a zero remove duration, deleted rows disappear at once instead of animating out.
        listView.getItemAnimator().setRemoveDuration(0);

        itemDecoration = new DividerDecoration(getActivity());
        listView.addItemDecoration(itemDecoration);

        cleanButton = (Button) rootView.findViewById(R.id.clean_button);
        cleanButton.setBackground(DisplayUtils.getRippleBackground(getActivity()));
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the ticked rows through the content resolver; the list itself is only
                // rebuilt when the loader delivers a new cursor.
                mAdapter.deleteChecked();
            }
        });

        return rootView;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks are declared with the raw LoaderCallbacks type, so the data arrives as
        // Object and is cast back to the Cursor built in onCreateLoader.
        updateEmptyState(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        mAdapter.changeCursor(null);
    }

    private class WhiteListAdapter extends BaseCursorAdapter {
        private Activity activity;
        private LayoutInflater inflater;
        /**
         * Keys are adapter positions and values are always true; unticking deletes the key, so
         * only ticked positions are present.
         */
        private SparseBooleanArray checkedPositions;

        public WhiteListAdapter(final Activity activity, final Cursor cursor, final int flags) {
            super(activity, cursor, flags);
            this.activity = activity;
            inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            checkedPositions = new SparseBooleanArray();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        protected void onContentChanged() {

        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
            bindItem((ItemViewHolder) holder, cursor);
        }

        /**
         * The icon is requested from IconLoader by package name, and the label comes from
         * PackageManager. If the package is not installed, the exception is printed and the title
         * keeps whatever text the recycled holder already showed.
         */
        public void bindItem(final ItemViewHolder holder, final Cursor c) {
            String app = c.getString(c.getColumnIndex("package"));
            IconLoader.getInstance(WhiteListFragment.this.getActivity().getApplicationContext())
                    .loadIcon(app, holder.icon);

            try {
                ApplicationInfo info = activity.getPackageManager().getPackageInfo(app, 0).applicationInfo;
                holder.title.setText(info.loadLabel(activity.getPackageManager()).toString());
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }

            // The listener is attached before setChecked below, so restoring the state triggers
            // it; it then writes the stored value back for the same position, leaving the map
            // unchanged.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        checkedPositions.put(holder.getAdapterPosition(), true);
                    } else {
                        checkedPositions.delete(holder.getAdapterPosition());
                    }
                }
            });

            holder.checkBox.setChecked(checkedPositions.get(holder.getAdapterPosition(), false));
        }

        public ItemViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(inflater.inflate(R.layout.layout_list_item_whitelist, parent, false));
        }

        /**
         * Walks the map from its last index down to 0 because entries are deleted from the map
         * during the loop, and deleting at index i only shifts later indices. Example: ticked
         * positions {1, 4} are visited as key 4, then key 1. Each visit appends that row's _id to
         * the white-list URI and deletes it.
         */
        public void deleteChecked() {
            for (int i = (checkedPositions.size() - 1); i >= 0; i--) {
                int keyAt = checkedPositions.keyAt(i);
                if (checkedPositions.get(keyAt)) {
                    checkedPositions.delete(keyAt);
                }

                Cursor c = (Cursor) getItem(keyAt);

                activity.getContentResolver().delete(
                        Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_WHITE_LIST") + "/" + c.getInt(c.getColumnIndex("_id"))),
                        null,
                        null
                );
            }
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        CheckBox checkBox;

        public ItemViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.list_item_icon_wl);
            title = (TextView) itemView.findViewById(R.id.list_item_primary_wl);
            checkBox = (CheckBox) itemView.findViewById(R.id.list_item_checkbox_wl);

            // A tap anywhere on the row goes through performClick, which toggles the box and fires
            // the checked-change listener set in bindItem.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBox.performClick();
                }
            });
        }
    }
}
