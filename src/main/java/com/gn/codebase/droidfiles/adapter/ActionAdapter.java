/*
 * Shows one of the MenuActions arrays in a RecyclerView, chosen by an integer set id: 0 is the
 * folder set, 1 the file set, 2 the multi-select set, and any other id gives an empty list. Rows
 * with a negative id become one-pixel separators, and other rows are inflated action rows whose
 * enabled flag comes from the shared ViewConfig. ActionViewHolder sends row clicks back to
 * onItemClick, which posts the item id. The enable helpers write straight into the static arrays,
 * so their changes stay until switchItemSet enables every item again.
 */
package com.gn.codebase.droidfiles.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.adapter.ItemClickListener;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.operation.ActionSelectEvent;
import com.gn.codebase.droidfiles.data.ViewConfig;
import com.gn.codebase.droidfiles.util.MenuActions;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one of the shared static MenuActions sets as a clickable list. The separator rows are not
 * clickable. A click posts the chosen action's id on the event bus.
 */
public class ActionAdapter extends BaseRecyclerAdapter implements ItemClickListener {
    private LayoutInflater inflater;
    /**
     * Refers to a shared static array from MenuActions, so changes to enabled or titleId are seen
     * by everything else that uses that array.
     */
    private ViewConfig[] items;

    public ActionAdapter(Activity activity){
        inflater = LayoutInflater.from(activity);
        setHasStableIds(true);
        // The first set follows MenuActions.defaultMenuId at construction time; a later change of
        // that field does not swap the set until switchItemSet is called.
        items = itemsForType(MenuActions.defaultMenuId);
    }

    private ViewConfig[] itemsForType(int selectId){
        switch (selectId){
            case 0:
                return MenuActions.folderMenuActions;
            case 1:
                return MenuActions.fileMenuActions;
            case 2:
                // Each time the multi-select set is picked, entry 6 is reset to the select all
                // title, whether from the constructor or from switchItemSet.
                MenuActions.multiSelectMenuActions[6].titleId = R.string.action_select_all;
                return MenuActions.multiSelectMenuActions;
            default:
                return new ViewConfig[]{};
        }
    }

    /**
     * Only the first item with this id is changed.
     */
    public void setItemChecked(int id, boolean checked){
        int i;
        // Stops at the first match; if no item has the id, nothing changes and no row is redrawn.
        for (i = 0; i < items.length; i++){
            if (items[i].id == id) {
                items[i].enabled = checked;
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Changes the caller's list: each matched id is removed, and the scan ends once the list is
     * empty, so the list must be mutable. For example, ids [2,1,7,5] over a set holding 1, 2 and 5
     * leaves [7] after the scan.
     */
    public void setItemsChecked(List<Integer> ids, boolean checked){
        int i;
        for (i = 0; i < items.length; i++){
            if (ids.contains(items[i].id)) {
                items[i].enabled = checked;
                ids.remove((Integer)items[i].id);
                notifyItemChanged(i);
                if(ids.size()<=0)break;
            }
        }
    }

    public void setDefaultChecked(boolean checked){
        // Action ids 2, 1, 7 and 5 are switched together as one group.
        List<Integer> ids = new ArrayList();
        ids.add(2);
        ids.add(1);
        ids.add(7);
        ids.add(5);
        setItemsChecked(ids, checked);
    }

    @Override
    public void onItemClick(int position) {
        // In multi-select mode, item 6 toggles between "select all" and "unselect all"
        if(MenuActions.defaultMenuId==2){
            // Whatever the current title, it flips to the other one, and the whole list is redrawn
            // rather than row 6 alone.
            MenuActions.multiSelectMenuActions[6].titleId = MenuActions.multiSelectMenuActions[6].titleId== R.string.action_unselect_all?
                    R.string.action_select_all
                    :R.string.action_unselect_all;
            notifyDataSetChanged();
        }
        // The event carries the action id rather than the row position, and it is posted after any
        // title flip.
        AppSettings.store.getBus().post(new ActionSelectEvent(items[position].id));
    }

    public void switchItemSet(int setId){
        items = itemsForType(setId);
        // Enables every item of the new set again, undoing earlier setItemChecked changes that
        // were left in the shared arrays.
        for(ViewConfig viewConfig : items)
            viewConfig.enabled=true;
        notifyDataSetChanged();
    }

    public void setSecondaryChecked(boolean checked){
        List<Integer> ids = new ArrayList();
        // Same group as setDefaultChecked, but with id 4 in place of id 5.
        ids.add(4);
        ids.add(2);
        ids.add(1);
        ids.add(7);
        setItemsChecked(ids, checked);
    }

    public void setSelectAllState(boolean checked){
        if(MenuActions.defaultMenuId==2) {
            // Checked shows unselect all. Only row 6 is redrawn, and only while the multi-select
            // set is the default.
            MenuActions.multiSelectMenuActions[6].titleId = checked?R.string.action_unselect_all : R.string.action_select_all;
            notifyItemChanged(6);
        }
    }

    @Override
    public int getItemCount() {return items.length;}
    /**
     * Ids come from each ViewConfig's hashCode, which setHasStableIds(true) in the constructor
     * relies on.
     */
    @Override public long getItemId(int position) {return items[position].hashCode();}
    // Items with a negative id are shown as separators
    @Override public int getItemViewType(int position){return items[position].id<0? 2: 1;}

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Separator holders are bare Views with nothing to bind.
        if(holder instanceof ActionViewHolder){
            ActionViewHolder viewHolder = (ActionViewHolder)holder;
            viewHolder.icon.setImageResource(items[position].iconId);
            viewHolder.label.setText(items[position].titleId);
            viewHolder.itemView.setEnabled(items[position].enabled);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 2 is the separator type from getItemViewType: a plain View at least one pixel tall,
        // filled with the path_text_normal color.
        if(viewType==2){
            View separator = new View(parent.getContext());
            separator.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.path_text_normal));
            separator.setMinimumHeight(1);
            // An anonymous subclass is used because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(separator){};
        }
        return new ActionViewHolder(inflater.inflate(R.layout.layout_list_item_action, parent, false), this);
    }

    /**
     * Sends clicks anywhere on the row to the listener with the holder's current adapter position.
     */
    static class ActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageView icon;
        TextView label;
        private ItemClickListener listener;

        public ActionViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            icon = (ImageView) itemView.findViewById(R.id.list_item_icon_storage);
            label = (TextView) itemView.findViewById(R.id.list_item_primary_storage);
            this.itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(listener!=null)listener.onItemClick(getAdapterPosition());
        }
    }

}
