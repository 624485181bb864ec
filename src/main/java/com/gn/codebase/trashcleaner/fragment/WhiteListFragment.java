/*
 * Shows the rows of the trash cleaner content provider, one row per entry, sorted by trash group
 * and then by name, under a section header per group, and deletes the rows the user checks.
 * onCreateView builds the views, then onActivityCreated attaches an empty adapter and starts
 * loader 0. Each load result reaches refreshList, which swaps the adapter's cursor and rebuilds
 * the header decoration on that same cursor. Checked rows are kept by adapter position in the
 * adapter. The clean button deletes them through the content resolver, and the list shows the
 * change only when a new load result arrives.
 */
package com.gn.codebase.trashcleaner.fragment;

import android.app.Activity;
import android.content.Context;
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
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.customview.decoration.SectionDecoration;
import com.gn.codebase.customview.header.DecorationPosition;
import com.gn.codebase.customview.header.ItemSelector;
import com.gn.codebase.customview.stickyheader.StickyHeaderProvider;
import com.gn.codebase.storage.DisplayUtils;
import com.gn.codebase.trashcleaner.R;
import com.gn.file.codebase.preview.ThumbnailLoader;

public class WhiteListFragment extends Fragment implements LoaderManager.LoaderCallbacks {
	private Button cleanButton;
	private View hintView;
	private RecyclerView recyclerView;
	private WhiteListAdapter adapter;
	private SectionDecoration itemDecoration;

	public static WhiteListFragment newInstance() {
		return new WhiteListFragment();
	}

	/**
	 * An empty cursor shows the hint and hides the clean button's parent container; a non-empty
	 * one does the reverse. The decoration is rebuilt on every load because its
	 * CursorHeaderAdapter keeps the cursor it was given. Removing the old decoration first stops
	 * decorations from stacking up, and stops an old one from reading the previous cursor.
	 */
	public void refreshList(Loader<Cursor> loader, Cursor data) {
		if (data.getCount() == 0) {
			hintView.setVisibility(View.VISIBLE);
			((ViewGroup) (cleanButton.getParent())).setVisibility(View.GONE);
		} else {
			((ViewGroup) (cleanButton.getParent())).setVisibility(View.VISIBLE);
			hintView.setVisibility(View.GONE);
		}
		recyclerView.removeItemDecoration(itemDecoration);
		adapter.changeCursor(data);
		ItemSelector itemSelector = new ItemSelector(recyclerView, new CursorHeaderAdapter(getActivity(), data),
				false);
		itemDecoration = new SectionDecoration(getActivity(), itemSelector, false, DecorationPosition.UnderItems);
		itemDecoration.setAdapter(adapter);
		recyclerView.addItemDecoration(itemDecoration);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter starts with no cursor and gets one in refreshList. recyclerView was set in
		// onCreateView, which the fragment lifecycle runs before this method.
		adapter = new WhiteListAdapter(getActivity(), null, 0);
		recyclerView.setAdapter(adapter);
		// The loader uses the activity's LoaderManager with id 0, so an existing loader with that
		// id is reused rather than created again.
		this.getActivity().getSupportLoaderManager().initLoader(0, null, this);
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// _id is fetched so that deleteChecked can build each row's URI.
		String[] projection = { "_id", "name", "package", "trash_group" };
		// Sorting by trash_group first puts each group's rows in one unbroken run, so getHeaderId
		// changes value only at group boundaries.
		return new CursorLoader(this.getActivity(), Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_TRASH_CLEANER")),
				projection, null, null, "trash_group ASC,name COLLATE NOCASE ASC");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_trash_cleaner_white_list, container, false);
		hintView = rootView.findViewById(R.id.hint);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setHasFixedSize(true);
		recyclerView.getItemAnimator().setRemoveDuration(0);
		cleanButton = (Button) rootView.findViewById(R.id.clean_button);
		cleanButton.setBackground(DisplayUtils.getRippleBackground(getActivity()));
		cleanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This only deletes the checked rows; the list itself is updated by the loader's
				// next result through onLoadFinished.
				WhiteListFragment.this.adapter.deleteChecked();
			}
		});
		return rootView;
	}

	@SuppressWarnings("unchecked")
	public void onLoadFinished(Loader loader, Object data) {
		this.refreshList(loader, (Cursor) data);
	}

	public void onLoaderReset(Loader loader) {
		// Takes the cursor away from the adapter so it keeps no reference to data the loader has
		// reset.
		this.adapter.changeCursor(null);
	}

	/**
	 * Turns a row position into a section id by reading trash_group. The cursor passed here is the
	 * same object the list adapter holds.
	 */
	public class CursorHeaderAdapter implements StickyHeaderProvider {
		private Activity context;
		protected Cursor cursor;

		public CursorHeaderAdapter(Activity context, Cursor c) {
			this.context = context;
			this.cursor = c;
		}

		@Override
		public long getHeaderId(int position) {
			// This moves that shared cursor, so after a header lookup nothing can rely on where
			// the cursor points.
			this.cursor.moveToPosition(position);
			return cursor.getInt(cursor.getColumnIndex("trash_group"));
		}

		@Override
		public View createHeaderView(ViewGroup parent) {
			return null;
		}

		@Override
		public void bindHeaderView(RecyclerView.ViewHolder h, int position) {
			HeaderViewHolder holder = (HeaderViewHolder) h;
			long headerId = getHeaderId(position);
			// Maps group ids 0 to 5 to header titles, the same groups bindItem gives icons to.
			int title = 0;
			if (headerId == 0L)
				title = R.string.group_external_cache;
			else if (headerId == 1L)
				title = R.string.group_residual_junk;
			else if (headerId == 2L)
				title = R.string.thumbnail;
			else if (headerId == 3L)
				title = R.string.group_temp;
			else if (headerId == 4L)
				title = R.string.group_redundant_apk;
			else if (headerId == 5L)
				title = R.string.group_empty_folder;
			holder.title.setText(title);
		}

		@Override
		public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
			return new HeaderViewHolder(
					LayoutInflater.from(context).inflate(R.layout.recycled_view_header, parent, false));
		}

		class HeaderViewHolder extends RecyclerView.ViewHolder {
			TextView title;

			public HeaderViewHolder(View itemView) {
				super(itemView);
				this.title = (TextView) itemView.findViewById(R.id.list_header);
			}
		}
	}

	private class WhiteListAdapter extends BaseCursorAdapter {
		private Activity activity;
		private LayoutInflater inflater;
		/**
		 * Keys are adapter positions and every stored value is true; unchecking a box removes its
		 * key.
		 */
		private SparseBooleanArray checkedPositions;

		public WhiteListAdapter(Activity context, Cursor c, int flags) {
			super(context, c, flags);
			this.activity = context;
			this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.checkedPositions = new SparseBooleanArray();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItemViewHolder(parent, viewType);
		}

		public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.layout_list_item_whitelist, parent, false);
			return new ItemViewHolder(view);
		}

		@Override
		public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor c) {
			bindItem((ItemViewHolder) holder, c);
		}

		public void bindItem(final ItemViewHolder holder, Cursor c) {
			String name = c.getString(c.getColumnIndex("name"));
			String packageName = c.getString(c.getColumnIndex("package"));
			final int group = c.getInt(c.getColumnIndex("trash_group"));
			holder.title.setText(name);
			// Group 0 rows get their icon from the package name through IconLoader. Groups 1 to 3
			// use fixed drawables. Groups 4 and 5 pass the package column's value to
			// ThumbnailLoader.
			if (group == 0) {
				IconLoader
						.getInstance(WhiteListFragment.this.getActivity().getApplicationContext())
						.loadIcon(packageName, holder.icon);
				try {
					this.activity.getPackageManager().getPackageInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException ignored) {
				}
			} else if (group == 1)
				holder.icon.setImageResource(R.drawable.ic_app_residual);
			else if (group == 2)
				holder.icon.setImageResource(R.drawable.ic_gallery_cache);
			else if (group == 3)
				holder.icon.setImageResource(R.drawable.ic_temp);
			else if ((group == 4)
					|| (group == 5))
				ThumbnailLoader.getInstance(WhiteListFragment.this.getActivity().getApplicationContext())
						.display(packageName, holder.icon);
			// The listener is replaced on every bind so it writes to the position this holder now
			// shows.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						checkedPositions.put(holder.getAdapterPosition(), true);
					else
						checkedPositions.delete(holder.getAdapterPosition());
				}

			});
			// Holders are recycled, so the box must be reset from the map or it would keep the
			// previous row's state. If this call changes the state, it fires the listener above,
			// which writes back the same value it just read.
			holder.checkBox.setChecked(checkedPositions.get(holder.getAdapterPosition(), false));
		}

		@Override
		protected void onContentChanged() {
		}

		@SuppressWarnings("ResultOfMethodCallIgnored")
		public void deleteChecked() {
			// Walks the entries from last to first because entries are deleted during the loop.
			// With keys {2, 5}, i=1 removes 5 and then i=0 still finds 2 at index 0; a forward
			// walk would skip it.
			for (int i = checkedPositions.size() - 1; i >= 0; i--) {
				int position = checkedPositions.keyAt(i);
				// Every stored value is true, so each visited key is removed, and the selection is
				// empty when the loop ends.
				if (checkedPositions.get(position))
					checkedPositions.delete(position);
				Cursor cursor = (Cursor) getItem(position);
				// The row URI is the provider URI plus "/" and the row's _id; a row with _id 42 is
				// deleted at the base URI followed by "/42".
				Uri uri = Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_TRASH_CLEANER")
						+ "/" + cursor.getInt(cursor.getColumnIndex("_id")));
				activity.getContentResolver().delete(uri, null, null);
			}
		}

	}

	/**
	 * Clicking anywhere on the row calls performClick on the checkbox. That toggles the box and
	 * fires its change listener, so row clicks and box clicks update checkedPositions the same
	 * way.
	 */
	static class ItemViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView title;
		CheckBox checkBox;

		public ItemViewHolder(final View itemView) {
			super(itemView);
			this.icon = (ImageView) itemView.findViewById(R.id.list_item_icon_wl);
			this.title = (TextView) itemView.findViewById(R.id.list_item_primary_wl);
			this.checkBox = (CheckBox) itemView.findViewById(R.id.list_item_checkbox_wl);
			itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ItemViewHolder.this.checkBox.performClick();
				}
			});
		}
	}

}
