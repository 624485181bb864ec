/*
 * Shows file search results as rows with a thumbnail, a name, a path and a size, and highlights
 * the filter text in each name. Callers fill the adapter through clear and addItem and set the
 * highlight with setFilterText. Binding reads items and filterText only when a row is drawn. Each
 * FileViewHolder sends its tap back to onItemClick, which either starts FileActivity for a folder
 * or opens the file and writes a history row through the provider URI stored in AppSettings.
 */
package com.gn.codebase.droidfiles.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.activity.FileActivity;
import com.gn.codebase.droidfiles.data.FileItem;
import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.adapter.ItemClickListener;
import com.gn.file.codebase.preview.FileOpener;
import com.gn.file.codebase.preview.ThumbnailLoader;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for the search result rows. A tap on a folder opens it in FileActivity. A tap on a file hands it to
 * FileOpener and records it in history only when opening succeeds.
 */
public class SearchResultAdapter extends BaseRecyclerAdapter implements ItemClickListener {
    /**
     * Resolved once in the constructor and reused for every highlighted name.
     */
    private final int highlightColor;
    /**
     * Starts FileActivity, opens files and reaches the content resolver for history writes.
     */
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Held by reference, so clear and addItem also change a list the caller passed in.
     */
    private ArrayList<FileItem> items;
    /**
     * Null means no highlighting. When set, highlight expects every bound name to contain it.
     */
    private String filterText;

    public SearchResultAdapter(Activity activity, ArrayList<FileItem> items) {
        this.activity = activity;
        // Built from the activity, so inflated rows use the activity's theme.
        this.inflater = LayoutInflater.from(this.activity);
        this.items = items;

        // A null list becomes an empty one, so count, add and clear never need null checks.
        if (this.items == null) {
            this.items = new ArrayList<>();
        }

        highlightColor = ContextCompat.getColor(activity, R.color.theme_droid_files_primary_dark);

        // Stable ids come from FileItem.hashCode, so two equal items in one list would share an
        // id.
        setHasStableIds(true);
    }

    /**
     * Only inputText is lowercased before searching, so highlightText must already be lowercase to
     * match. For example, "Photo.JPG" with "jpg" gets colour and bold over characters 6 to 9.
     */
    private Spannable highlight(String inputText, String highlightText) {
        // A fixed English locale keeps case folding the same on every device, such as Turkish ones
        // where "I" lowercases differently.
        String lowerText = inputText.toLowerCase(Locale.ENGLISH);
        // Only the first occurrence is marked. Its position in the lowercase copy is applied to
        // the original text.
        int start = lowerText.indexOf(highlightText);

        // end is one past the last matched character.
        int end = start + highlightText.length();

        // Spans go on the original text, so the name keeps its own case.
        Spannable str = new SpannableString(inputText);
        str.setSpan(new ForegroundColorSpan(highlightColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return str;
    }

    public void clear() {
        items.clear();
        // A full refresh is needed because every position is gone.
        notifyDataSetChanged();
    }

    /**
     * Notifies just the new last position, so rows already on screen are not rebound.
     */
    public void addItem(FileItem fileItem) {
        items.add(fileItem);
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Sends no notify. The new text shows only as rows are bound again.
     */
    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    @Override
    public void onItemClick(int position) {
        // position arrives from FileViewHolder.onClick, which already drops NO_POSITION.
        if (items.get(position).directory) {
            Intent mIntent = new Intent(activity, FileActivity.class);
            // FileActivity receives the folder path and display name under KEY_PATH and
            // KEY_SHORT_NAME.
            mIntent.putExtra("KEY_PATH", items.get(position).path);
            mIntent.putExtra("KEY_SHORT_NAME", items.get(position).name);
            activity.startActivity(mIntent);
        } else {
            // History is written only when FileOpener reports the file was opened.
            if (FileOpener.openFile(activity, new File(items.get(position).path), items.get(position).extension)) {
                addToContentTable(position);
            }
        }
    }

    /**
     * Records an opened file in the history content provider, whose URI is read from settings on
     * each call.
     */
    private void addToContentTable(int itemPosition) {
        ContentValues content = new ContentValues();
        content.put("name", items.get(itemPosition).name);
        content.put("path", items.get(itemPosition).path);
        content.put("extension", items.get(itemPosition).extension);
        // Wall-clock milliseconds at the moment of opening, used as the history time.
        content.put("time", System.currentTimeMillis());

        String contentUri = AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_HISTORY");

        // Delete before insert keeps one row per path, with its time refreshed to now.
        activity.getContentResolver().delete(Uri.parse(contentUri), "path=?", new String[]{items.get(itemPosition).path});
        activity.getContentResolver().insert(Uri.parse(contentUri), content);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The int hash is widened to the long id.
        return items.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only creates FileViewHolder, so this check holds for every holder it
        // made.
        if (holder instanceof FileViewHolder) {
            FileItem fileItem = items.get(position);
            // The application context is passed because the loader is a shared instance that can
            // outlive this activity.
            ThumbnailLoader.getInstance(activity.getApplicationContext()).display(fileItem.path, ((FileViewHolder) holder).icon);

            // Without filter text there is nothing to highlight, so the plain name is shown.
            ((FileViewHolder) holder).primaryText.setText(filterText == null ? fileItem.name : highlight(fileItem.name, filterText));
            ((FileViewHolder) holder).secondaryText.setText(fileItem.path);

            // Visibility is set in both branches because recycled holders keep the previous row's
            // state.
            if (fileItem.directory) {
                ((FileViewHolder) holder).sizeText.setVisibility(View.GONE);
            } else {
                ((FileViewHolder) holder).sizeText.setVisibility(View.VISIBLE);
                ((FileViewHolder) holder).sizeText.setText(FileUtils.byteCountToDisplaySize(items.get(position).size));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, and the adapter itself listens for taps.
        return new FileViewHolder(inflater.inflate(R.layout.layout_list_item_file, parent, false), this);
    }

    /**
     * Forwards a tap on the whole row to the adapter with the holder's current adapter position.
     */
    static class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        TextView primaryText, secondaryText, sizeText;
        ItemClickListener listener;

        public FileViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.list_item_icon_file);
            primaryText = (TextView) itemView.findViewById(R.id.list_item_primary_file);
            secondaryText = (TextView) itemView.findViewById(R.id.list_item_secondary_file);
            sizeText = (TextView) itemView.findViewById(R.id.list_item_size_file);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION is returned while the holder is removed or awaiting layout.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // The position is read at tap time, not bind time, so it stays correct after rows are
            // inserted above.
            listener.onItemClick(getAdapterPosition());
        }
    }

}
