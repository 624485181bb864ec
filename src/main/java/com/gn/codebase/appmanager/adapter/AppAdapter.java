/*
 * Binds a list of AppInfo rows to the App Manager's list and reports row taps, by adapter
 * position, to an ItemClickListener; in this code that listener is AppListFragment. The adapter
 * works on the very list it was given, and getItems hands back that same list. Callers that change
 * the list must then notify the adapter, as removeItem does.
 */
package com.gn.codebase.appmanager.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gn.clean.codebase.icon.IconLoader;
import com.gn.clean.codebase.model.AppInfo;
import com.gn.codebase.R;
import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.adapter.ItemClickListener;

import java.util.ArrayList;

/**
 * One row per app: its icon, label and package name (an APK file: its name and path). A row tap
 * is passed on by position.
 */
public class AppAdapter extends BaseRecyclerAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<AppInfo> items;
    private final ItemClickListener listener;

    public AppAdapter(Context context, ArrayList<AppInfo> items, ItemClickListener listener) {
        // The application context is kept for the icon loader, while the inflater below uses the
        // given context so inflated rows take its theme.
        this.context = context.getApplicationContext();
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
    }

    public ArrayList<AppInfo> getItems() {
        return items;
    }

    /**
     * Position must lie within the list; the removal is animated rather than redrawing every row.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppViewHolder appHolder = (AppViewHolder) holder;
        AppInfo item = items.get(position);
        appHolder.primaryText.setText(item.getLabel());
        appHolder.secondaryText.setText(item.getPackageName());
        // For an APK row the package name holds the file path, and the icon loader receives that
        // path.
        IconLoader.getInstance(context).loadIcon(item.getPackageName(), appHolder.iconView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final AppViewHolder holder = new AppViewHolder(inflater.inflate(R.layout.appmgr_list_item_app, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is NO_POSITION when the row was removed, or the data changed and no
                // layout has run since, so such taps are dropped instead of indexing the list.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onItemClick(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iconView;
        public final TextView primaryText;
        public final TextView secondaryText;

        public AppViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.list_item_icon_app);
            primaryText = itemView.findViewById(R.id.list_item_primary_app);
            secondaryText = itemView.findViewById(R.id.list_item_secondary_app);
        }
    }
}
