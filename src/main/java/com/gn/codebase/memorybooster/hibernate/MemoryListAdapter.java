/*
 * Backs a RecyclerView list of apps with their memory use and tracks which rows are checked.
 * Checked rows live in a SparseBooleanArray keyed by position. It is seeded from each item's
 * isChecked flag in setItems and then updated by checkbox clicks that ItemViewHolder forwards
 * through AdapterListener. Selected size, selected package names and bulk removal all read that
 * array, so removeItem must keep its keys aligned with the item list. A long press opens a dialog
 * that either opens the app's system details page, recording selectedPosition, or white-lists the
 * package through a content provider and removes the row; each choice is reported to the
 * SelectionListener.
 */
package com.gn.codebase.memorybooster.hibernate;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.gn.clean.codebase.icon.IconLoader;
import com.gn.clean.codebase.model.AppInfo;
import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.adapter.FileSelectionListener;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.memorybooster.R;

import java.util.ArrayList;

public class MemoryListAdapter extends BaseRecyclerAdapter implements AdapterListener {
	
	private Activity activity;
	private LayoutInflater inflater;
	private ArrayList<AppInfo> items;
	/**
	 * Only checked positions are stored, each as true, so size() is the number of checked rows.
	 */
	private SparseBooleanArray checkedPositions;
	
	private SelectionListener callback;
	private FileSelectionListener selectionListener;
	/**
	 * Set to the row whose details page was opened from the dialog; NO_POSITION until then or
	 * after resetSelectedPosition.
	 */
	private int selectedPosition = RecyclerView.NO_POSITION;
	
	public MemoryListAdapter(final Activity activity, final SelectionListener callback) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(this.activity);
		this.callback = callback;
		this.checkedPositions = new SparseBooleanArray();
		this.loadCheckedItems();
		// Items are still null here, so the load above only clears; stable ids come from
		// getItemId.
		this.setHasStableIds(true);
	}
	
	/**
	 * Rebuilds the checked positions from each item's isChecked flag. With no items, the set
	 * stays empty.
	 */
	private void loadCheckedItems() {
		checkedPositions.clear();
		
		if (this.items != null)
			for (int i = 0; i < this.items.size(); ++i)
				if (this.items.get(i).isChecked())
					checkedPositions.put(i, true);
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	@Override
	public void onItemClick(final int position) {
	}
	
	@Override
	public void onItemCheckedChanged(final int position, final boolean isChecked) {
		// Unchecking deletes the key rather than storing false, keeping size() and keyAt() limited
		// to checked rows.
		if (isChecked)
			this.checkedPositions.put(position, true);
		else
			this.checkedPositions.delete(position);
		
		if (this.selectionListener != null)
			this.selectionListener.onSelectionChanged();
	}
	
	public void setSelectionListener(final FileSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}
	
	/**
	 * The list is kept by reference, and removeItem later removes from that same list.
	 */
	public void setItems(final ArrayList<AppInfo> items) {
		this.items = items;
		this.loadCheckedItems();
		this.notifyDataSetChanged();
	}
	
	public void resetSelectedPosition() {
		this.selectedPosition = RecyclerView.NO_POSITION;
	}
	
	@Override
	public void onItemLongClick(final int position) {
		AlertDialog.Builder builder = new AlertDialog
				.Builder(activity, AppSettings.store.getPreferences().getInt(
				"KEY_DIALOG_THEME",
				R.style.AppCompatAlertDialogMemoryBoosterStyle));
		
		builder.setIcon(IconLoader.getInstance(activity.getApplicationContext()).loadIcon(
				this.items.get(position).getPackageName()))
		.setTitle(this.items.get(position).getLabel())
		.setMessage(this.activity.getResources().getString(
				R.string.dialog_package_name) +
				this.items.get(position).getPackageName())
		.setPositiveButton(
				R.string.dialog_force_close,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedPosition = position;
						// The package: URI selects which app's page
						// Settings.ACTION_APPLICATION_DETAILS_SETTINGS opens.
						Uri packageUri = Uri.parse("package:" +
								items.get(position).getPackageName());
						
						activity.startActivity(new Intent(
								Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								packageUri));
						
						if (callback != null) {
							callback.onItemSelected(position);
						}
					}
					
				}).setNegativeButton(
						R.string.dialog_add_to_wl,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ContentValues values = new ContentValues();
								values.put("package",
										items.get(position).getPackageName());
								
								activity.getContentResolver().insert(Uri
										.parse(AppSettings.store.getContentUris().getString(
												"CONTENT_URI_KEY_WHITE_LIST")),
										values);
								
								// The row is dropped right after the insert, and the callback then
								// receives its former position.
								removeItem(position);
								if (callback != null) {
									callback.onItemRemoved(position);
								}
							}
							
						});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public ArrayList<AppInfo> getItems() {
		return this.items;
	}
	
	/**
	 * Requires items to be set and position to be within range.
	 */
	public void removeItem(final int position) {
		// Drop the removed position and shift the checked positions after it down by one
		SparseBooleanArray checkedPos = new SparseBooleanArray();
		int i = 0;
		// For checked {1, 3, 5} and position 3, 1 is kept, 3 is dropped and 5 becomes 4, giving
		// {1, 4}.
		while (i < this.checkedPositions.size()) {
			int checkedPosition = this.checkedPositions.keyAt(i);
			
			if (checkedPosition < position)
				checkedPos.put(checkedPosition, true);
			else if (checkedPosition > position)
				checkedPos.put(checkedPosition - 1, true);
			++i;
		}
		
		this.checkedPositions = checkedPos;
		this.items.remove(position);
		this.notifyItemRemoved(position);
	}
	
	public long getSelectedSize() {
		if (this.items == null)
			return 0;
		
		long totalSize = 0;
		int i = 0;
		// For checked positions 0 and 2 holding 10 and 30 in getMemory units, the sum is 40; with
		// nothing checked it is 0.
		while (i < this.checkedPositions.size()) {
			totalSize += this.items.get(this.checkedPositions.keyAt(i)).getMemory();
			++i;
		}
		
		return totalSize;
	}
	
	public void removeSelectedItems() {
		// Walks keys from highest to lowest: removing the highest key leaves all lower keys and
		// their indexes unchanged, so index i - 1 is still the next one. For {1, 3}, removing 3
		// gives {1}, then removing 1 gives {}.
		for (int i = this.checkedPositions.size() - 1; i >= 0; --i) {
			this.removeItem(this.checkedPositions.keyAt(i));
		}
	}
	
	public ArrayList<String> getSelectedPackageNames() {
		ArrayList<String> data = new ArrayList<String>(checkedPositions.size());
		for (int i = 0; i < checkedPositions.size(); ++i) {
			// Inserting at index 0 reverses the ascending key order, so names come out from
			// highest position to lowest; checked {1, 3} yields [name at 3, name at 1].
			data.add(0, this.items.get(checkedPositions.keyAt(i)).getPackageName());
		}
		
		return data;
	}
	
	@Override
	public int getItemCount() {
		return this.items == null ? 0 : this.items.size();
	}
	
	@Override
	public long getItemId(final int position) {
		// Stable ids are the AppInfo objects' hash codes, so they follow whatever hashCode AppInfo
		// defines.
		return this.items.get(position).hashCode();
	}
	
	@Override
	public int getItemViewType(final int position) {
		return 1;
	}
	
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		if (holder instanceof ItemViewHolder) {
			ItemViewHolder itemHolder = (ItemViewHolder) holder;
			itemHolder.primaryText.setText(this.items.get(position).getLabel());
			itemHolder.secondaryText.setText(this.items.get(position).getMemoryText());
			String packageName = this.items.get(position).getPackageName();
			IconLoader.getInstance(activity.getApplicationContext())
					.loadIcon(packageName, itemHolder.iconView);
			
			// The checkbox state comes from checkedPositions, not the item's flag, so a recycled
			// row shows the current selection.
			itemHolder.checkBox.setChecked(this.checkedPositions.get(position, false));
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		View view = this.inflater.inflate(R.layout.layout_list_item_memory,
				parent, false);
		return new ItemViewHolder(view, this);
	}
	
	static class ItemViewHolder extends RecyclerView.ViewHolder {
		
		CheckBox checkBox;
		ImageView iconView;
		TextView primaryText;
		TextView secondaryText;
		
		private AdapterListener listener;
		
		public ItemViewHolder(final View itemView, final MemoryListAdapter adapter) {
			super(itemView);
			listener = adapter;
			
			this.iconView = (ImageView) itemView.findViewById(R.id.list_item_icon_memory);
			this.primaryText = (TextView) itemView.findViewById(R.id.list_item_primary_memory);
			this.secondaryText = (TextView) itemView.findViewById(R.id.list_item_secondary_memory);
			this.checkBox = (CheckBox) itemView.findViewById(R.id.list_item_checkbox_memory);
			
			checkBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					// NO_POSITION means the row is not tied to a current item, for example while
					// it is being removed, so the click is ignored.
					if (getAdapterPosition() == RecyclerView.NO_POSITION)
						return;
					
					listener.onItemCheckedChanged(getAdapterPosition(),
							((CheckBox) v).isChecked());
				}
				
			});
			
			itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View view) {
					// A tap anywhere on the row toggles the checkbox and reaches the adapter
					// through the same checkbox listener.
					checkBox.performClick();
				}
				
			});
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(final View v) {
					if (getAdapterPosition() == RecyclerView.NO_POSITION)
						return false;
					
					listener.onItemLongClick(getAdapterPosition());
					// Returning true consumes the long press so the row's click listener does not
					// also fire.
					return true;
				}
				
			});
		}
		
	}

}
