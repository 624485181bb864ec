/*
 * Shows a list of apps that carry ads, one row per StringListItem with its label, ad count and
 * icon, and lets the user uninstall an app or open its detail screen. Rows are built by the inner
 * AdWareViewHolder. Because that class is not static, it reads the adapter's items and writes
 * selectedPosition directly. Both an uninstall request and a row tap record the row in
 * selectedPosition, where -1 means none, and clearSelection resets it. The adapter keeps the
 * caller's list by reference, so removeItem shrinks that same list.
 */
package com.gn.codebase.trashcleaner.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gn.clean.codebase.icon.IconLoader;
import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.activity.AdWareDetailActivity;
import com.gn.codebase.trashcleaner.whitelist.StringListItem;

import java.util.ArrayList;

public class AdWareAdapter extends BaseRecyclerAdapter implements UninstallListener {
    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<StringListItem> items;
    /**
     * Row last acted on by an uninstall request or a row tap; -1 means no selection.
     */
    private int selectedPosition;

    public AdWareAdapter(Activity activity, ArrayList<StringListItem> items) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity);
        this.items = items;
        selectedPosition = -1;
        // Ids come from getItemId, so each item's hashCode has to stay the same while it is
        // listed.
        setHasStableIds(true);
    }

    public ArrayList<StringListItem> getItems() {
        return this.items;
    }

    /**
     * Removes from the caller's own list. A position outside the list throws
     * IndexOutOfBoundsException.
     */
    public void removeItem(int position) {
        if (this.items != null) {
            this.items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Starts the system uninstall screen for the row's package, passing "package:" plus the
     * package name as the data URI. The row position is the request code, so the result can be
     * matched to the row. selectedPosition is set only after the launch returns, so a failed
     * launch is printed and leaves the earlier selection unchanged.
     */
    @Override
    public void onRemoveClick(int position) {
        try {
            Uri packageUri = Uri.parse("package:" + items.get(position).getPackageName());
            Intent uninstallIntent =
                    new Intent(Intent.ACTION_DELETE, packageUri);
            activity.startActivityForResult(uninstallIntent, position);
            selectedPosition = position;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void clearSelection() {
        selectedPosition = -1;
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        if (items == null) {
            return 0;
        }
        // A null list gives id 0; otherwise the id is the item's hashCode.
        return items.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one view type, so onCreateViewHolder ignores viewType.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AdWareViewHolder) {
            final AdWareViewHolder viewHolder = (AdWareViewHolder) holder;

            viewHolder.primaryText.setText(items.get(position).getLabel());

            int count = items.get(position).getItems().size();

            // Shows the ad entry count followed directly by the R.string.ad text, with no
            // separator added; for example, 3 entries give "3" plus that text.
            viewHolder.secondaryText.setText(count + activity.getString(R.string.ad));

            String packageName = items.get(position).getPackageName();
            // The icon is looked up by package name through the app-wide IconLoader.
            IconLoader.getInstance(activity.getApplicationContext()).loadIcon(packageName, viewHolder.iconView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = this.inflater.inflate(R.layout.layout_list_item_adware, parent, false);
        return new AdWareViewHolder(rootView, this);
    }

    /**
     * Not static, so its click handlers use the adapter's items and selectedPosition.
     */
    private class AdWareViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView primaryText;
        TextView secondaryText;
        Button uninstallButton;
        private UninstallListener listener;

        public AdWareViewHolder(final View itemView, AdWareAdapter listener) {
            super(itemView);
            this.listener = listener;
            iconView = itemView.findViewById(R.id.list_item_icon_app);
            primaryText = itemView.findViewById(R.id.list_item_primary_app);
            secondaryText = itemView.findViewById(R.id.list_item_secondary_app);
            uninstallButton = itemView.findViewById(R.id.list_item_app_btn);
            uninstallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the current adapter position, not the position at bind time, so a row
                    // shifted by earlier removals still uninstalls the right package.
                    AdWareViewHolder.this.listener.onRemoveClick(getAdapterPosition());
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps during removal or pending layout are ignored.
                    if (AdWareViewHolder.this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Records the tapped row, as onRemoveClick does for uninstall.
                    selectedPosition = AdWareViewHolder.this.getAdapterPosition();
                    Activity activity = (Activity) itemView.getContext();
                    Intent intent = new Intent(activity, AdWareDetailActivity.class);
                    // The detail screen receives the package name and this row's list of ad
                    // entries under these two extra keys.
                    intent.putExtra("EXTRA_KEY_PACKAGE_ID", items.get(AdWareViewHolder.this.getAdapterPosition()).getPackageName());
                    intent.putExtra("EXTRA_KEY_ADWARE", items.get(AdWareViewHolder.this.getAdapterPosition()).getItems());
                    // From Lollipop on, the icon and uninstall button move into the detail screen
                    // as shared elements, paired by the names adware_icon and adware_uninstall.
                    // Older versions get a slide-in, slide-out animation instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ActivityCompat.startActivity(activity, intent,
                                ActivityOptionsCompat
                                        .makeSceneTransitionAnimation(activity,
                                                new Pair<View, String>(iconView, "adware_icon"),
                                                new Pair<View, String>(uninstallButton, "adware_uninstall")).toBundle());
                    } else {
                        ActivityCompat.startActivity(activity, intent,
                                ActivityOptionsCompat
                                        .makeCustomAnimation(activity,
                                                R.anim.slide_right_in,
                                                R.anim.slide_left_out).toBundle());
                    }
                }
            });
        }
    }
}
