/*
 * Shows six facts about one file or folder path as a list: name, type, size, modified date,
 * absolute path and write permission. The path is read from the arguments in onCreate, and
 * onCreateView builds the list only if the path exists. onActivityCreated then fills the list, or
 * ends the activity with a message. A folder's size is summed on a background task that writes the
 * total into the size row, and onDestroy cancels that task.
 */
package com.gn.codebase.droidfiles.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.customview.decoration.ItemDividerDecoration;
import com.gn.codebase.droidfiles.R;
import com.gn.codebase.storage.FileSizeFormatter;
import com.gn.codebase.storage.TimeFormatUtils;

import java.io.File;

public class FileDetailFragment extends Fragment {
    private String path;
    private RecyclerView recyclerView;
    /**
     * Set only when a non-empty folder needs its size computed; it stays null for files and empty
     * folders.
     */
    private FolderSizeTask sizeTask;

    public static FileDetailFragment newInstance(String path) {
        FileDetailFragment fragment = new FileDetailFragment();
        Bundle args = new Bundle();
        args.putString("KEY_PATH", path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            path = getArguments().getString("KEY_PATH");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // For a missing path no view is built and recyclerView stays unset; buildDetails then also
        // returns null, so onActivityCreated never touches the list.
        File file = new File(path);
        if(!file.exists()) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_shortcut, container, false);
        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new ItemDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String[] details = buildDetails(path);
        // A null result means the path no longer exists; the toast names it as a folder and the
        // hosting activity is closed.
        if(details == null) {
            Toast.makeText(getActivity(), String.format(getString(R.string.file_not_exist), getString(R.string.file_detail_folder)), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            recyclerView.setAdapter(new FileDetailAdapter(getActivity(), details));
        }
    }

    /**
     * Returns the six values in the same order as the adapter's labelIds, because rows pair labels
     * and values by index; size sits at index 2, which updateSize later overwrites. A file's type
     * is its extension, so "report.pdf" gives "pdf" and "README" gives an empty type.
     */
    private String[] buildDetails(String path) {
        File file = new File(path);

        // file not found
        if(!file.exists()) {
            return null;
        }

        // name
        String name = file.getName();

        // type
        String type = file.isDirectory() ?
                getString(R.string.file_detail_folder) : org.apache.commons.io.FilenameUtils.getExtension(name);

        // size
        String size;
        if(file.isFile()) {
            // immediate result for file
            size = FileSizeFormatter.formatBytes(file.length());
        } else {
            // an async task if folder is non-empty
            File[] listFiles = file.listFiles();
            // A null listing, as from an unreadable folder, is shown the same as an empty folder,
            // and no task is started.
            if(listFiles == null || listFiles.length <= 0) {
                // empty folder
                size = getString(R.string.file_detail_empty);
            } else {
                size = getString(R.string.file_detail_loading_size);
                // The task starts before the adapter exists, but onPostExecute is posted to the
                // main thread and so runs after onActivityCreated has set the adapter; until then
                // the row shows the loading text.
                sizeTask = new FolderSizeTask();
                sizeTask.execute(file);
            }
        }

        // date
        String date = TimeFormatUtils.formatInstallTime(getActivity(), file.lastModified());

        // permission
        String permission = getString(file.canWrite() ? R.string.file_detail_read_write : R.string.file_detail_read_only);

        return new String[]{ file.getName(), type, size, date, file.getAbsolutePath(), permission };
    }

    /**
     * Runs computeSize off the main thread and hands the total to the adapter on the main thread,
     * through the two wrapper methods that doInBackground and onPostExecute call.
     */
    class FolderSizeTask extends AsyncTask<File, Void, Long> {

        protected Long computeSizeInBackground(File... params) {
            return computeSize(params[0]);
        }

        protected void showSize(Long result) {
            FileDetailAdapter adapter = (FileDetailAdapter) recyclerView.getAdapter();
            adapter.updateSize(result);
        }

        /**
         * Sums file lengths depth-first through subfolders. For a folder holding a 100-byte file
         * and a subfolder with a 50-byte file, the result is 150. Children that vanish during the
         * walk add nothing, a subfolder whose listing fails adds 0, and cancellation ends the loop
         * early with a partial sum.
         */
        private long computeSize(File folder) {
            long folderSize = 0;

            // exit if it does not exist
            if(!folder.exists()) {
                return folderSize;
            }

            File[] files = folder.listFiles();
            if(files != null && files.length > 0) {
                for(File file : files) {
                    // return immediately if been cancelled
                    if(isCancelled()) {
                        break;
                    }

                    // file does not exists
                    if(!file.exists()) {
                        continue;
                    }

                    folderSize += file.isFile() ? file.length() : computeSize(file);
                }
            }
            return folderSize;
        }

        @Override
        protected Long doInBackground(File... params) {
            return computeSizeInBackground(params);
        }

        @Override
        protected void onPostExecute(Long result) {
            showSize(result);
        }
    }

    @Override
    public void onDestroy() {
        if(sizeTask != null) {
            // Cancelling makes computeSize stop at its next isCancelled check, and a cancelled
            // AsyncTask skips onPostExecute, so the adapter of a destroyed view is not updated.
            sizeTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Binds each index to a fixed label and the matching value from details; the row count comes
     * from labelIds, so details must hold at least six entries.
     */
    private static class FileDetailAdapter extends BaseRecyclerAdapter {
        private String[] details;
        private LayoutInflater inflater;

        static class DetailViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView valueView;

            public DetailViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.list_item_primary);
                valueView = (TextView) itemView.findViewById(R.id.list_item_secondary);
            }
        }

        private static int[] labelIds = {
                R.string.file_detail_title,
                R.string.file_detail_type,
                R.string.file_detail_size,
                R.string.file_detail_date,
                R.string.file_detail_path,
                R.string.file_detail_permission
        };

        public FileDetailAdapter(Activity activity, String[] details) {
            this.inflater = LayoutInflater.from(activity);
            this.details = details;
            // Stable ids equal positions, which holds because rows never move and their number
            // never changes.
            setHasStableIds(true);
        }

        /**
         * Called with the folder total from FolderSizeTask; it replaces only the size value at
         * index 2 and redraws just that row.
         */
        public void updateSize(long size) {
            details[2] = FileSizeFormatter.formatBytes(size);
            notifyItemChanged(2);
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return labelIds.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DetailViewHolder(inflater.inflate(R.layout.layout_list_item_file_detail, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof DetailViewHolder) {
                DetailViewHolder viewHolder = (DetailViewHolder) holder;
                viewHolder.titleView.setText(labelIds[position]);
                viewHolder.valueView.setText(details[position]);
            }
        }
    }
}
