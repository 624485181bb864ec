package com.gn.codebase.droidfiles.adapter;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.operation.FileLongClickEvent;
import com.gn.codebase.droidfiles.operation.FilesCheckEvent;
import com.gn.codebase.droidfiles.operation.FolderSelectEvent;
import com.gn.codebase.droidfiles.event.ItemActionListener;
import com.gn.codebase.droidfiles.data.FileItem;
import com.gn.codebase.droidfiles.util.FileComparators;
import com.gn.codebase.droidfiles.util.MenuActions;
import com.gn.codebase.storage.FileSizeFormatter;
import com.gn.codebase.storage.TimeFormatUtils;
import com.gn.file.codebase.preview.FileOpener;
import com.gn.file.codebase.preview.ThumbnailLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for one folder's file list. Selection is a SparseArray keyed by position in items, so
 * keys must stay valid indexes into items. The search filter keeps its own copies of the items.
 */
public class FileListAdapter extends BaseRecyclerAdapter implements Filterable, ItemActionListener {

	private DocumentFile rootDocument;
	private ArrayList<FileItem> items;
	private SparseArray<FileItem> selectedItems;
	private LayoutInflater inflater;
	private Activity activity;
	private int sortType;
	private boolean sortAscending;
	/**
	 * -1 means no focused (long-clicked) item; selectItem sets it and clearFocus resets it.
	 */
	private int selectedPosition = -1;
	private boolean hasDirectorySelected = false;

	public NameFilter filter;

	public FileListAdapter(Activity activity, DocumentFile documentFile) {
		this.activity = activity;
		this.selectedItems = new SparseArray<FileItem>();
		this.inflater = LayoutInflater.from(activity);
		this.items = new ArrayList<>();
		// Ids come from FileItem.hashCode() in getItemId.
		setHasStableIds(true);
		this.rootDocument = documentFile;
	}

	/**
	 * Sends an event on the file/folder selection
	 */
	private void postSelectionState() {
		// Posts FilesCheckEvent with 1 when every item is selected, -1 when only some are, or 0
		// with both flags false when none are. The last flag is true only if no directory is
		// selected.
		int size = selectedItems.size();
		if (size > 0) {
			boolean dirsSelected = false;
			int itemCount = selectedItems.size();
			for (int i = 0; i < itemCount; i++) {
				// Keys are list positions; a key at or past items.size() would make items.get
				// throw.
				int index = selectedItems.keyAt(i);
				FileItem fileItem = items.get(index);
				if (fileItem.directory) {
					dirsSelected = true;
					break;
				}
			}
			if (hasDirectorySelected != dirsSelected) hasDirectorySelected = dirsSelected;
			AppSettings.store.getBus().post(new FilesCheckEvent(size == items.size() ? 1 : -1, true, !dirsSelected));
		} else {
			AppSettings.store.getBus().post(new FilesCheckEvent(0, false, false));
		}
	}

	/**
	 * Adds file/folder to list since it was created or modified and re-sorts the list
	 */
	public int addItem(File file, DocumentFile documentFile) {
		FileItem item;
		if (documentFile == null)
			item = FileItem.fromFile(file);
		else
			item = FileItem.fromDocument(file.getPath(), documentFile);

		items.add(item);
		if (filter != null) {
			// The filter gets its own copy, so the visible list and the filter's source list never
			// share this object.
			FileItem fileItem = new FileItem(item);
			filter.getItems().add(fileItem);
		}

		// Re-applies the last sort, so the returned index is the item's place after sorting.
		sort(sortType, sortAscending);
		notifyDataSetChanged();

		return items.indexOf(item);
	}

	/**
	 * Gets currently selected items
	 */
	public SparseArray<FileItem> getSelectedItems() {
		return selectedItems;
	}

	/**
	 * Gets the item at position
	 */
	public FileItem getItem(int position) {
		return items.get(position);
	}

	/**
	 * Gets a unique name. Name is used if not in file list
	 *
	 * @param name Name of file/folder to check
	 */
	public String uniqueName(String name) {
		// Only folders are compared, ignoring case. On a clash the counter goes on the original
		// name and the scan restarts at index 0 (i = -1 then i++). For example, "New" with folders
		// "New" and "new 1" gives "New 2".
		int number = 0;
		String originalName = name;
		for (int i = 0; i < items.size(); i++) {
			FileItem fileItem = items.get(i);
			if (fileItem.directory) {
				//if a folder has this name number up
				if (fileItem.name.toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH))) {
					number++;
					name = originalName + " " + number;
					//Reset and Cycle again looking for match
					i = -1;
				}
			}
		}
		return name;
	}

	/**
	 * Sorts file list with the give parameters
	 */
	public void sort(int sort, boolean ascending) {
		Comparator<FileItem> comparator = null;
		// 0 name (folders first), 1 type, 2 size, 3 date, as in SortDialog. Any other value returns
		// early and leaves the list and the remembered sort unchanged.
		if (sort == 0) {
			comparator = FileComparators.createFolderFirstComparator(ascending);
		} else if (sort == 1) {
			comparator = FileComparators.createTypeComparator(ascending);
		} else if (sort == 2) {
			comparator = FileComparators.createSizeComparator(ascending);
		} else if (sort == 3) {
			comparator = FileComparators.createDateComparator(ascending);
		} else
			return;

		sortType = sort;
		sortAscending = ascending;
		Collections.sort(items, comparator);
		if (filter != null) {
			// Sorting the filter's source with the same comparator keeps the order when the search
			// is cleared.
			Collections.sort(filter.getItems(), comparator);
		}
		notifyDataSetChanged();
	}

	/**
	 * Replaces an item in file list
	 *
	 * @param originalPath Path the replacing item is built from
	 * @param targetPath   Path of the item to replace
	 */
	public void replaceItem(String originalPath, String targetPath, DocumentFile documentFile) {
		for (int i = 0; i < items.size(); i++) {
			FileItem fileItem = items.get(i);
			// Paths are compared ignoring case, and only the first match is replaced. The new item
			// is built from originalPath.
			if (fileItem.path.equalsIgnoreCase(targetPath)) {
				FileItem newItem;
				if (documentFile == null)
					newItem = FileItem.fromFile(new File(originalPath));
				else
					newItem = FileItem.fromDocument(originalPath, documentFile);
				items.set(i, newItem);
				// The filter's source list gets a copy in the same place, so clearing the search shows
				// the new item.
				for (int j = 0; filter != null && j < filter.getItems().size(); j++) {
					FileItem filterItem = filter.getItems().get(j);
					if (filterItem.path.equals(fileItem.path) && filterItem.directory == fileItem.directory) {
						filter.getItems().set(j, new FileItem(newItem));
						break;
					}
				}
				notifyItemChanged(i);
				break;
			}
		}
	}

	/**
	 * Add a list of items to file list
	 */
	public void addItems(ArrayList<FileItem> items) {
		// Appends without sorting but resets the remembered sort to default ascending, which
		// addItem re-applies later.
		this.items.addAll(items);
		sortType = 0;
		sortAscending = true;
		notifyDataSetChanged();
	}

	/**
	 * Sets item selected
	 */
	@Override
	public void setItemSelected(boolean selected, int position) {
		if (selected) {
			// Keyed by adapter position, not by path.
			selectedItems.put(position, items.get(position));
		} else {
			selectedItems.delete(position);
		}
		postSelectionState();
	}

	/**
	 * Clears current selected item
	 */
	public void clearSelection() {
		// Neither notifies the view nor posts a selection event.
		selectedPosition = -1;
		selectedItems.clear();
	}

	/**
	 * Opens file default app with file name, extension and fullpath info
	 */
	@Override
	public void openItem(int position) {
		// Folders are not opened. A FolderSelectEvent is posted for navigation instead.
		if (items.get(position).directory) {
			AppSettings.store.getBus().post(new FolderSelectEvent(items.get(position).path, items.get(position).document));
			return;
		}
		boolean fileOpened = FileOpener.openFile(activity, new File(items.get(position).path), items.get(position).extension);
		// History is recorded only when an app actually opened the file.
		if (!fileOpened) {
			return;
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put("name", items.get(position).name);
		contentValues.put("path", items.get(position).path);
		contentValues.put("extension", items.get(position).extension);
		contentValues.put("time", System.currentTimeMillis());

		String contentUri = AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_HISTORY");
		// Deleting by path before inserting leaves one history row per path, carrying the latest
		// open time.
		activity.getContentResolver().delete(Uri.parse(contentUri), "path=?", new String[]{items.get(position).path});
		activity.getContentResolver().insert(Uri.parse(contentUri), contentValues);
	}

	/**
	 * Checks if no file or folder with the given name exists
	 */
	public boolean isNameAvailable(String name) {
		for (FileItem fileItem : items) {
			// Case-insensitive like uniqueName, but files block a name too.
			if (fileItem.name.toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH))) return false;
		}
		return true;
	}

	/**
	 * Removes a file/folder from the list after deletion
	 *
	 * @param path Fullpath of item to remove
	 * @return 1 if a folder was removed, -1 if a file was removed, 0 if item does not exist
	 */
	public int removeItemByPath(String path) {
		for (int i = 0; i < items.size(); i++) {
			FileItem fileItem = items.get(i);
			// Case-insensitive path match; only the first match is removed.
			if (fileItem.path.equalsIgnoreCase(path)) {
				boolean isDir = fileItem.directory;
				removeItem(i);
				return isDir ? 1 : -1;
			}
		}
		return 0;
	}

	/**
	 * Toggles selection on all file/folder items
	 */
	public void toggleSelectAll() {
		// Only counts are compared: a full selection is cleared, anything less becomes select-all.
		if (items.size() == selectedItems.size()) {
			selectedItems.clear();
		} else {
			for (int i = 0; i < items.size(); i++) {
				selectedItems.put(i, items.get(i));
			}
		}
		postSelectionState();
		notifyDataSetChanged();
	}

	/**
	 * Handles file long click listener and send event on file select
	 */
	@Override
	public void selectItem(int position) {
		selectedPosition = position;
		// A long click focuses the row and also adds it to the selection.
		selectedItems.put(selectedPosition, items.get(selectedPosition));
		// Sets the shared menu mode that onBindViewHolder reads for every row.
		MenuActions.defaultMenuId = 1;
		notifyItemChanged(position);
		AppSettings.store.getBus().post(new FileLongClickEvent(items.get(position).path, items.get(position).directory));
	}

	/**
	 * Gets the current selection position
	 */
	public int getSelectedPosition() {
		return selectedPosition;
	}

	/***
	 * Updates selected item on action mode change
	 */
	public void onActionModeChanged(int defaultMenuId) {
		// Mode 0 drops the whole selection, and mode 2 drops only the focused position, keeping
		// checked items. Other values just rebind.
		if (defaultMenuId == 0) {
			selectedItems.clear();
		} else if (defaultMenuId == 2) {
			//Reset selection for multi-selection
			if (selectedPosition != -1) selectedPosition = -1;
		}
		notifyDataSetChanged();
	}

	/**
	 * Gets current focused item
	 */
	public FileItem getFocusedItem() {
		// Guards against a focused position left past the end after items were removed.
		if (selectedPosition == -1 || selectedPosition >= items.size()) return null;
		return items.get(selectedPosition);
	}

	/**
	 * Removes item at position
	 *
	 * @param position index of item to remove
	 */
	public void removeItem(int position) {
		FileItem fileItem = items.get(position);
		//Keep the filter's source list in sync
		if (filter != null) filter.removeItem(fileItem.path, fileItem.directory);
		// The selected entry is found by path and folder flag, since its key may not equal
		// position.
		for (int i = 0; i < selectedItems.size(); i++) {
			FileItem selectedItem = selectedItems.get(selectedItems.keyAt(i));
			if (selectedItem.directory == fileItem.directory && selectedItem.path.equals(fileItem.path)) {
				selectedItems.removeAt(i);
				break;
			}
		}
		// Keys past the removed position move down one, so they stay indexes into items.
		SparseArray<FileItem> shiftedItems = new SparseArray<FileItem>();
		for (int i = 0; i < selectedItems.size(); i++)
			shiftedItems.put(selectedItems.keyAt(i) > position ? selectedItems.keyAt(i) - 1 : selectedItems.keyAt(i), selectedItems.valueAt(i));
		selectedItems = shiftedItems;
		// Removed last because fileItem was read from this position above.
		items.remove(position);
		notifyItemRemoved(position);
	}

	/**
	 * Resets selected position on click a default menu item
	 */
	public void clearFocus() {
		int previous = selectedPosition;
		selectedPosition = -1;
		// Rebinding the old position clears its activated highlight.
		notifyItemChanged(previous);
	}

	/**
	 * Gets or returns new instance of file filter
	 */
	@Override
	public Filter getFilter() {
		// Created lazily from copies of the current list; addItem, removeItem, replaceItem and sort
		// keep it in step afterwards.
		if (filter == null)
			filter = new NameFilter(items);

		return filter;
	}

	@Override
	public long getItemId(int position) {
		FileItem fileItem = items.get(position);
		return fileItem.hashCode();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if(!(holder instanceof FileViewHolder)) return;
		FileItem item = items.get(position);
		// Mode 0 hides the checkbox and mode 2 shows it. The selectionMode flag limits visibility
		// changes to actual transitions. Other modes leave the checkbox as it was.
		if (MenuActions.defaultMenuId == 0) {
			FileViewHolder fileViewHolder = (FileViewHolder) holder;
			if (fileViewHolder.selectionMode) {
				//Hide checkbox outside selection mode
				fileViewHolder.selectionMode = false;
				fileViewHolder.container.setVisibility(View.GONE);
			}
		} else if (MenuActions.defaultMenuId == 2) {
			FileViewHolder fileViewHolder = (FileViewHolder) holder;
			if (!fileViewHolder.selectionMode) {
				//Show checkbox in selection mode
				fileViewHolder.selectionMode = true;
				fileViewHolder.container.setVisibility(View.VISIBLE);
			}
			boolean selected = false;
			// The checked state is matched by path and folder flag rather than by key.
			for (int j = 0; j < selectedItems.size(); j++) {
				FileItem selectedItem = selectedItems.get(selectedItems.keyAt(j));
				if (selectedItem.directory == item.directory && selectedItem.path.equals(item.path)) {
					selected = true;
					break;
				}
			}
			//Set checkbox state
			fileViewHolder.checkBox.setChecked(selected);
		}
		FileViewHolder viewHolder = (FileViewHolder) holder;
		ThumbnailLoader.getInstance(activity.getApplicationContext()).display(item.path, viewHolder.icon);
		viewHolder.primaryText.setText(item.name);
		viewHolder.secondaryText.setText(TimeFormatUtils.formatInstallTime(activity, item.lastModified));
		// A negative size is treated as unknown.
		if (item.directory || items.get(position).size < 0) {
			//don't show file size if file is a directory or size is unknown
			viewHolder.sizeText.setVisibility(View.GONE);
		} else {
			viewHolder.sizeText.setVisibility(View.VISIBLE);
			viewHolder.sizeText.setText(FileSizeFormatter.formatBytes(items.get(position).size));
		}
		//Set activate on long click
		if (selectedPosition != -1) {
			if (selectedPosition == position)
				viewHolder.itemView.setActivated(true);
			else
				viewHolder.itemView.setActivated(false);
		} else {
			if (viewHolder.itemView.isActivated())
				viewHolder.itemView.setActivated(false);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new FileViewHolder(inflater.inflate(R.layout.layout_list_item_file, parent, false), this);
	}

	/**
	 * Recyclerview viewholder
	 */
	static class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		CheckBox checkBox;
		ImageView icon;
		TextView primaryText;
		TextView secondaryText;
		TextView sizeText;
		View container;
		ItemActionListener listener;
		boolean selectionMode;

		public FileViewHolder(View itemView, ItemActionListener listener) {
			super(itemView);

			this.listener = listener;
			checkBox = ((CheckBox) itemView.findViewById(R.id.list_item_checkbox));
			//Select items
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// NO_POSITION is returned while the holder is removed or awaiting layout.
					if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
					FileViewHolder.this.listener.setItemSelected(((CheckBox) v).isChecked(), getAdapterPosition());
				}
			});
			// The checkbox's parent is the view that is shown and hidden.
			container = (View) checkBox.getParent();
			icon = ((ImageView) itemView.findViewById(R.id.list_item_icon_file));
			primaryText = ((TextView) itemView.findViewById(R.id.list_item_primary_file));
			secondaryText = ((TextView) itemView.findViewById(R.id.list_item_secondary_file));
			sizeText = ((TextView) itemView.findViewById(R.id.list_item_size_file));
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
			// Animates the container appearing and disappearing.
			LayoutTransition layoutTransition = new LayoutTransition();
			((ViewGroup) itemView).setLayoutTransition(layoutTransition);
		}

		/**
		 * On click listener
		 */
		@Override
		public void onClick(View view) {
			//Ignore clicks without an adapter position
			if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
			if (selectionMode) {
				//In selection mode
				checkBox.performClick();
				return;
			}
			listener.openItem(getAdapterPosition());
		}

		/**
		 * Long click Listener
		 */
		@Override
		public boolean onLongClick(View view) {
			//Ignore clicks without an adapter position
			if (getAdapterPosition() == RecyclerView.NO_POSITION) return false;
			if (selectionMode) {
				//In selection mode
				checkBox.performClick();
				return true;
			}
			listener.selectItem(getAdapterPosition());
			return true;
		}
	}

	/**
	 * Filter implementation for searching file list
	 */
	public class NameFilter extends Filter {

		/**
		 * Copies of the adapter's items taken when the filter is created; filteredItems is reused
		 * on every call and handed to publishResults.
		 */
		private final List<FileItem> items = new ArrayList<>();
		private final List<FileItem> filteredItems;

		private NameFilter(List<FileItem> items) {
			for (FileItem fi : items) {
				this.items.add(new FileItem(fi));
			}
			filteredItems = new ArrayList<>();
		}

		public List<FileItem> getItems() {
			return items;
		}

		public void removeItem(String path, boolean directory) {
			for (FileItem fileItem : items) {
				if (fileItem.path.equals(path) && fileItem.directory == directory) {
					items.remove(fileItem);
					// Breaking right after the removal avoids continuing to iterate the modified
					// list.
					break;
				}
			}
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			filteredItems.clear();
			final FilterResults results = new FilterResults();

			// An empty constraint returns the whole source list.
			if (constraint.length() == 0) {

				// No filter implemented we return all the list
				filteredItems.addAll(items);

			} else {

				// We perform filtering operation
				final String filterPattern = constraint.toString().toLowerCase().trim();
				for (FileItem i : items) {
					//Display item without sorting
					if (i.name.toLowerCase(Locale.ENGLISH).contains(filterPattern)) {
						filteredItems.add(i);
					}
				}

			}

			// Selection keys are re-based onto positions in the filtered list, because that list
			// becomes the adapter's list. Selected items missing from the result are dropped. For
			// example, an item selected at 5 that filters to 0 gets key 0.
			if (selectedItems.size() > 0) {
				int newSize = filteredItems.size();
				if (newSize <= 0) {
					selectedItems.clear();
				} else {
					SparseArray<FileItem> filteredSelectedItems = new SparseArray<>();
					for (int i = 0; i < newSize; i++) {
						FileItem item = filteredItems.get(i);
						for (int j1 = 0; j1 < selectedItems.size(); j1++) {
							FileItem selectedItem = selectedItems.valueAt(j1);
							if (item.path.equals(selectedItem.path) && item.directory == selectedItem.directory) {
								filteredSelectedItems.put(i, selectedItem);
								break;
							}
						}
					}
					selectedItems = filteredSelectedItems;
				}
			}

			results.values = filteredItems;
			results.count = filteredItems.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			FileListAdapter.this.items.clear();
			// The adapter's list is replaced by the filtered items.
			FileListAdapter.this.items.addAll((ArrayList) results.values);
			notifyDataSetChanged();
		}
	}
}
