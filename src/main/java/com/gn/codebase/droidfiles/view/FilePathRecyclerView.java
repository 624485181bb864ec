/*
 * Shows a folder path as a horizontal row of crumbs, one per pushed entry, kept in the nested
 * adapter's list of full path and short name pairs. Callers push an entry when a folder opens, pop
 * or truncate to go back, and read the paths and short names as parallel arrays. Tapping an
 * earlier crumb posts a path selection event on the app bus and drops every crumb after it. Each
 * bind marks only the last crumb as activated, as the current folder.
 */
package com.gn.codebase.droidfiles.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.adapter.ItemClickListener;
import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.adapter.PathItemAnimator;
import com.gn.codebase.droidfiles.adapter.PathSeparatorDecoration;
import com.gn.codebase.droidfiles.operation.PathSelectEvent;

import java.util.LinkedList;

public class FilePathRecyclerView extends RecyclerView {

    public FilePathRecyclerView(Context context) {
        this(context, null);
    }

    public FilePathRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilePathRecyclerView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private PathAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * Removes run in zero time, so crumbs dropped by a tap or a truncate vanish at once. Adds,
     * changes and moves take a quarter of the activity animation time. Padding without clipping
     * lets crumbs scroll under the side padding.
     */
    private void initView() {
        setBackgroundResource(R.color.theme_droid_files_primary);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        addItemDecoration(new PathSeparatorDecoration(getContext()));
        setOverScrollMode(OVER_SCROLL_NEVER);
        setLayoutManager(layoutManager);
        setHasFixedSize(true);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_standard);
        setPadding(padding, 0, padding, 0);
        setClipToPadding(false);
        setItemAnimator(new PathItemAnimator());
        int animTime = getResources().getInteger(R.integer.activity_anim_time) / 4;
        getItemAnimator().setAddDuration(animTime);
        getItemAnimator().setRemoveDuration(0);
        getItemAnimator().setChangeDuration(animTime);
        getItemAnimator().setMoveDuration(animTime);
        adapter = new PathAdapter(getContext());
        setAdapter(adapter);
    }

    /**
     * Drops the last crumb and returns the path of the one that is now last, so the list needs at
     * least two entries. With one entry the list empties and the read throws.
     */
    public String popPath() {
        return adapter.popLastPath();
    }

    /**
     * Keeps the first length crumbs: with four crumbs, truncateTo(2) leaves indices 0 and 1.
     */
    public void truncateTo(int length) {
        adapter.removeFrom(length);
    }

    /**
     * Absolute scrolls are ignored; pushPath moves the bar through the layout manager instead.
     */
    @Override
    public void scrollTo(int x, int y) {
    }

    /**
     * The scroll brings the new last crumb into view at offset zero, so the newest folder is
     * always visible after a push.
     */
    public void pushPath(String path, String shortName) {
        adapter.addPath(path, shortName);
        layoutManager.scrollToPositionWithOffset(adapter.getItemCount() - 1, 0);
    }

    /**
     * Index i here and index i in getShortnames belong to the same entry.
     */
    public String[] getPaths() {
        return adapter.getPaths();
    }

    public String[] getShortnames() {
        return adapter.getShortNames();
    }

    /**
     * Owns the crumb list and acts as the click listener for every holder it creates.
     */
    static public class PathAdapter extends BaseRecyclerAdapter implements ItemClickListener {

        private LayoutInflater layoutInflater;
        private LinkedList<PathEntry> paths;

        class PathEntry {
            public String path;
            public String shortName;

            public PathEntry(String path, String shortName) {
                this.path = path;
                this.shortName = shortName;
            }
        }

        public PathAdapter(Context context) {
            this.layoutInflater = LayoutInflater.from(context);
            paths = new LinkedList<>();
            // Ids come from getItemId, which uses each entry object's hashCode. PathEntry does not
            // override it, so two entries with the same path are still told apart.
            setHasStableIds(true);
        }

        public PathViewHolder createHolder(ViewGroup parent, int viewType) {
            return new PathViewHolder(
                    layoutInflater.inflate(R.layout.layout_path_list_item, parent, false), this);
        }

        class PathViewHolder extends RecyclerView.ViewHolder {

            TextView nameView;
            ItemClickListener listener;

            public PathViewHolder(View itemView, ItemClickListener listener) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.folder_name);
                this.listener = listener;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Highlights the tapped crumb at once; the next bind after the list
                        // changes resets activation so only the last crumb stays lit.
                        view.setActivated(true);
                        PathViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                });
            }
        }

        public void addPath(String path, String shortName) {
            paths.add(new PathEntry(path, shortName));
            notifyDataSetChanged();
        }

        public String[] getPaths() {
            String[] pathArray = new String[paths.size()];
            for (int i = 0; i < paths.size(); i++)
                pathArray[i] = paths.get(i).path;
            return pathArray;
        }

        @Override
        public void onItemClick(int clickedItemPosition) {
            // Tapping the last crumb, the current folder, does nothing, and so does a tap that
            // lands before the bar is laid out again, when the crumb has no position. Both paths
            // are read and the event is posted before truncating, while the next entry still exists.
            if (clickedItemPosition != NO_POSITION && clickedItemPosition < paths.size() - 1) {
                // With crumbs a, a/b, a/b/c, tapping index 0 posts currPath a and nextPath a/b,
                // and removeFrom(1) then leaves only a.
                String currPath = paths.get(clickedItemPosition).path;
                String nextPath = paths.get(clickedItemPosition + 1).path;
                AppSettings.store.getBus().post(new PathSelectEvent(currPath, nextPath));
                removeFrom(clickedItemPosition + 1);
            }
        }

        public void removeFrom(int position) {
            // Clears indices from position to the end through a list view. A position equal to the
            // size removes nothing.
            paths.subList(position, paths.size()).clear();
            notifyDataSetChanged();
        }

        public String[] getShortNames() {
            String[] shortnames = new String[paths.size()];
            for (int i = 0; i < paths.size(); i++)
                shortnames[i] = paths.get(i).shortName;
            return shortnames;
        }

        public String popLastPath() {
            paths.removeLast();
            notifyDataSetChanged();
            return paths.get(paths.size() - 1).path;
        }

        @Override
        public int getItemCount() {
            return paths.size();
        }

        @Override
        public long getItemId(int position) {
            return paths.get(position).hashCode();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            PathViewHolder viewHolder = (PathViewHolder) holder;
            viewHolder.nameView.setText(paths.get(position).shortName);
            // Marks only the final crumb as activated, the folder being shown.
            viewHolder.nameView.setActivated(position == paths.size() - 1);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
}
