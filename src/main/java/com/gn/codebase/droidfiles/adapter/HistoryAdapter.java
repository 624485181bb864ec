/*
 * Shows the file-open history held in a content provider: each cursor row supplies a path for the
 * thumbnail, a name, and a time that is formatted for display. A click closes the drawer through
 * an event on the shared bus, then reads the row's path and extension. If the file no longer
 * exists on disk, its history row is deleted by path and a toast is shown; otherwise the file is
 * handed to FileOpener. Holder creation goes through newViewHolder, and binding goes through
 * bindItem.
 */
package com.gn.codebase.droidfiles.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gn.codebase.adapter.BaseCursorAdapter;
import com.gn.codebase.adapter.ItemClickListener;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.operation.DrawerCloseEvent;
import com.gn.codebase.storage.TimeFormatUtils;
import com.gn.file.codebase.preview.FileOpener;
import com.gn.file.codebase.preview.ThumbnailLoader;

import java.io.File;

public class HistoryAdapter extends BaseCursorAdapter implements ItemClickListener {

	private Activity activity;
	private LayoutInflater inflater;

	public HistoryAdapter(Activity context, Cursor c, int flags) {
		super(context, c, flags);
		activity = context;
		// The inflater is obtained once from the activity and reused for every row inflated in
		// newViewHolder.
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public HistoryViewHolder newViewHolder(ViewGroup parent, int viewType) {
		View itemView = inflater.inflate(R.layout.layout_list_item_history, parent, false);
		return new HistoryViewHolder(itemView, this);
	}

	@Override
	public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor item) {
		bindItem((HistoryViewHolder) holder, item);
	}

	public void bindItem(HistoryViewHolder holder, Cursor cursor) {
		// Column indexes are looked up by name on every bind, so the cursor must expose path, name
		// and time columns.
		ThumbnailLoader.getInstance(activity.getApplicationContext()).display(cursor.getString(cursor.getColumnIndex("path")), holder.icon);
		holder.primaryText.setText(cursor.getString(cursor.getColumnIndex("name")));
		holder.dateText.setText(TimeFormatUtils.formatInstallTime(activity, cursor.getLong(cursor.getColumnIndex("time"))));
	}

	/**
	 * Recyclerview viewholder
	 */
	static class HistoryViewHolder extends RecyclerView.ViewHolder {

		ImageView icon;
		TextView primaryText;
		TextView secondaryText;
		TextView dateText;
		private ItemClickListener listener;

		public HistoryViewHolder(View itemView, ItemClickListener listener) {
			super(itemView);
			icon = ((ImageView) itemView.findViewById(R.id.list_item_icon_history));
			primaryText = ((TextView) itemView.findViewById(R.id.list_item_primary_history));
			secondaryText = ((TextView) itemView.findViewById(R.id.list_item_secondary_history));
			dateText = ((TextView) itemView.findViewById(R.id.list_item_date_history));
			this.listener = listener;

			// Clicks are forwarded to the adapter's onItemClick with the holder's current adapter
			// position.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HistoryViewHolder.this.listener.onItemClick(getAdapterPosition());
				}
			});
		}
	}

	@Override
	public void onItemClick(int position) {
		// The drawer close event is posted before the existence check, so it is sent even when the
		// file turns out to be missing.
		AppSettings.store.getBus().post(new DrawerCloseEvent());
		Cursor row = (Cursor) getItem(position);
		String path = row.getString(row.getColumnIndex("path"));
		String extension = row.getString(row.getColumnIndex("extension"));
		// Only the local file system path is checked. A missing file removes every history row
		// with that path, using the same "path=?" selection that openItem in FileListAdapter uses
		// before re-inserting.
		if (!new File(path).exists()) {
			String contentUri = AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_HISTORY");
			activity.getContentResolver().delete(Uri.parse(contentUri), "path=?", new String[]{path});
			Toast toast = Toast.makeText(activity, String.format(context.getString(R.string.file_not_exist), context.getString(R.string.file_detail_file)), Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		FileOpener.openFile(activity, new File(path), extension);
	}

	/**
	 * Empty override, so content-change callbacks from the base adapter do nothing here.
	 */
	@Override
	protected void onContentChanged() {
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return newViewHolder(parent, viewType);
	}

}
