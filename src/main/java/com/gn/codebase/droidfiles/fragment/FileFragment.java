/*
 * Shows one folder's contents in a RecyclerView list and keeps that list, its file and folder
 * counts and the action bar subtitle in step with changes. The folder path and display name come
 * from the arguments, and a DocumentFile given to the constructor switches the fragment from plain
 * file system paths to document mode. On the first onResume a FileListLoader fills the adapter.
 * After that, a FileWatcher (file mode only) and FileHandle bus events (document mode) add, remove
 * and refresh items. Dialogs opened with this fragment as target report back through the listener
 * methods, and each count change posts a ProcessUpdatedEvent.
 */
package com.gn.codebase.droidfiles.fragment;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.customview.decoration.ItemDividerDecoration;
import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.activity.FileDetailActivity;
import com.gn.codebase.droidfiles.adapter.FileListAdapter;
import com.gn.codebase.droidfiles.data.FileItem;
import com.gn.codebase.droidfiles.helper.FileListLoader;
import com.gn.codebase.droidfiles.operation.ActionSelectEvent;
import com.gn.codebase.droidfiles.operation.FileHandle;
import com.gn.codebase.droidfiles.operation.FilesLoadingEvent;
import com.gn.codebase.droidfiles.operation.FolderSelectEvent;
import com.gn.codebase.droidfiles.operation.ProcessUpdatedEvent;
import com.gn.codebase.droidfiles.util.FileActionListener;
import com.gn.codebase.droidfiles.util.FileWatcher;
import com.gn.codebase.droidfiles.util.MenuActions;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements the dialog listener interfaces so the sort, new folder, rename and delete warning
 * dialogs, opened with setTargetFragment(this), can call back into the list.
 */
public class FileFragment extends Fragment implements FileActionListener, DeleteWarningDialog.DeleteConfirmListener, NewFolderDialog.NewFolderListener, RenameDialog.RenameListener, SortDialog.SortListener {

    private RecyclerView recyclerView;
    private FileListAdapter adapter;
    /**
     * Null means a plain file system folder; non-null selects document mode for the adapter,
     * getCurrentFile and onCreate, which then creates no FileWatcher.
     */
    private DocumentFile documentFile;
    private String path;
    private String shortName;
    /**
     * Set once in onResume; while non-null a later resume does not reload the folder. Cancelled in
     * onDestroy.
     */
    private FileListLoader folderScanner;
    private boolean loaded;
    /**
     * Counts start from the loader's onCounts and onResult and are then adjusted one at a time by
     * scrollToFile and onFileRemoved.
     */
    private int filesCount;
    private int foldersCount;
    private int itemCount;
    private FileWatcher fileWatcher;
    private LinearLayoutManager layoutManager;
    private int sortMode;
    private boolean sortAscending = true;
    /**
     * The last dialog shown; onStateChanged checks it so focus is not cleared while that dialog is
     * still visible.
     */
    private DialogFragment dialog;
    /**
     * Last text passed to filter, read back through getFilterText; empty until a filter is
     * applied.
     */
    private String filterText = "";

    public FileFragment() {
    }

    /**
     * A fragment rebuilt by the framework goes through the empty constructor, so documentFile
     * would then be null; setRetainInstance in onCreate keeps this instance, and the field, across
     * configuration changes.
     */
    @SuppressLint("ValidFragment")
    public FileFragment(DocumentFile documentFile) {
        super();
        this.documentFile = documentFile;
    }

    /**
     * Path and short name go into the arguments read in onCreate, while the document is held only
     * in the field set by the constructor.
     */
    public static FileFragment newInstance(String path, String shortName, DocumentFile file) {
        Bundle args = new Bundle();
        args.putString("KEY_PATH", path);
        args.putString("KEY_SHORT_NAME", shortName);
        FileFragment instance = new FileFragment(file);
        instance.setArguments(args);
        return instance;
    }

    /**
     * adapter.addItem returns the position of the new item, and the list scrolls so that row sits
     * at the top. The counts change only when a java.io.File exists at that path, so an item whose
     * path is not on the local file system is added without changing them.
     */
    private void scrollToFile(File file, final DocumentFile docFile) {
        layoutManager.scrollToPositionWithOffset(adapter.addItem(file, docFile), 0);

        if (file.exists()) {
            itemCount++;

            if (file.isFile())
                filesCount++;
            else
                foldersCount++;

            AppSettings.store.getBus().post(new ProcessUpdatedEvent());
        }
    }

    /**
     * Watcher callbacks pass a name relative to this folder. The removal is posted to the UI
     * thread before the adapter is touched, through the main looper, since the retained fragment
     * may have no activity when the watcher calls.
     */
    private void removeFileLater(final String path, DocumentFile docFile) {
        // Watcher callbacks can arrive before onCreateView has built the adapter, so nothing is
        // posted until it exists.
        if (adapter == null) return; // just to be sure crash doesn't happen
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Joins the folder path and the relative name, e.g. path "/sdcard/Download" and
                // name "a.txt" give "/sdcard/Download/a.txt" for removeItemByPath.
                onFileRemoved(FileFragment.this.path + "/" + path);
            }
        });
    }

    /**
     * Hands the new path, the old path and the document (null for watcher events) to
     * adapter.replaceItem.
     */
    private void renameFile(String file, String oldName, DocumentFile docFile) {
        adapter.replaceItem(file, oldName, docFile);
    }

    private void onItemDeleted(String path) {

    }

    /**
     * Called from the onFileCreated and onFileMovedTo watcher callbacks; the add runs on the main
     * looper with no document, so scrollToFile treats it as a plain file.
     */
    private void addFileLater(final String path) {
        if (adapter == null) return; // just to be sure crash doesn't happen
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                File file = new File(FileFragment.this.path + "/" + path);
                scrollToFile(file, null);
            }
        });
    }

    /**
     * The dialog opens with the current mode and direction, and the choice comes back through
     * onSortChanged.
     */
    private void showSortDialog() {
        dialog = SortDialog.newInstance(sortMode, sortAscending);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "sort_dialog");
    }

    /**
     * Called from onFileClosed; the same absolute path is passed as both new and old path, so the
     * item is replaced where it stands.
     */
    private void renameFileLater(final String path) {
        if (adapter == null) return; // just to be sure crash doesn't happen
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                renameFile(FileFragment.this.path + "/" + path, FileFragment.this.path + "/" + path, null);
            }
        });
    }

    /**
     * The dialog gets the folder path and document to create the folder in, and reports back
     * through onFolderCreated, isNameAvailable and getDefaultName.
     */
    private void showNewFolderDialog() {
        dialog = NewFolderDialog.newInstance(path, documentFile);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "new_folder_dialog");
    }

    private void moveFileLater(final String path) {
        if (adapter == null) return; // just to be sure crash doesn't happen
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onItemDeleted(FileFragment.this.path + "/" + path);
            }
        });
    }

    /**
     * Renames the adapter's focused item and returns at once when nothing is focused. The dialog
     * cannot be cancelled by touching outside it, and onRenamed or onCancel clears the focus
     * afterwards.
     */
    private void showRenameDialog() {
        FileItem item = adapter.getFocusedItem();
        if (item == null) return;
        dialog = RenameDialog.newInstance(item.path, item.document);
        dialog.setTargetFragment(this, 0);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "rename_dialog");
    }

    /**
     * Expects at least one selected item; only the first entry of the selection is opened in the
     * detail screen.
     */
    private void openFileDetail() {
        SparseArray<FileItem> items = getSelectedItems();
        String path = items.valueAt(0).path;
        Intent intent = new Intent(getActivity(), FileDetailActivity.class);
        intent.putExtra("KEY_PATH", path);
        startActivity(intent);
    }

    /**
     * Bookmarks the current folder, or the selected item when defaultMenuId is 1 and a position is
     * selected. The bookmark name is the item's mimeType when that is set, else its name.
     */
    private void addBookmark() {
        final File targetFile = new File(path);
        if (!targetFile.exists()) {
            Snackbar.make(recyclerView, R.string.snack_bar_bookmark_not_add, Snackbar.LENGTH_SHORT).show();
            return;
        }

        String bkPath = path;
        String bkName = getShortName();

        if (MenuActions.defaultMenuId == 1 && adapter.getSelectedPosition() != -1) {
            FileItem item = adapter.getItem(adapter.getSelectedPosition());
            bkPath = item.path;
            bkName = item.mimeType == null ? item.name : item.mimeType;
        }

        ContentValues values = new ContentValues();
        values.put("name", bkName);
        values.put("path", bkPath);

        // Any existing shortcut row with the same path is deleted before the insert, so
        // bookmarking a path again replaces its row instead of adding a second one.
        String contentUri = AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_SHORTCUT");
        getActivity().getContentResolver().delete(Uri.parse(contentUri), "path=?", new String[]{bkPath});
        getActivity().getContentResolver().insert(Uri.parse(contentUri), values);
        Snackbar.make(recyclerView, R.string.snack_bar_bookmark_add, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * A cancelled dialog drops the focus that showRenameDialog relied on.
     */
    @Override
    public void onCancel() {
        adapter.clearFocus();
    }

    /**
     * State 0 clears focus only when no dialog is showing, so an open rename dialog keeps its
     * focused item. The adapter is told of every state either way.
     */
    public void onStateChanged(int state) {
        if (state == 0 && (dialog == null || (dialog.getDialog() == null || !dialog.getDialog().isShowing())))
            adapter.clearFocus();
        adapter.onActionModeChanged(state);
    }

    /**
     * Re-sorts only on a real change: choosing the current mode and direction again leaves the
     * list untouched.
     */
    @Override
    public void onSortChanged(int sortBy, boolean ascending) {
        if (sortMode != sortBy || sortAscending != ascending) {
            sortMode = sortBy;
            sortAscending = ascending;
            applySort();
        }
    }

    /**
     * Called by the delete warning dialog with the items to delete. The progress dialog is shown
     * without a target fragment.
     */
    @Override
    public void onConfirm(SparseArray<FileItem> selected) {
        dialog = DeleteProgressDialog.newInstance(selected);
        dialog.show(getFragmentManager(), "delete_dialog");
    }

    /**
     * Maps the action codes to their handlers; any code not listed is ignored.
     */
    public void onToolbarAction(ActionSelectEvent e) {
        switch (e.action) {
            case 6:
                toggleSelectAll();
                break;
            case 7:
                showDeleteConfirm();
                break;
            case 4:
                shareFiles();
                break;
            case 3:
                showNewFolderDialog();
                break;
            case 11:
                showRenameDialog();
                break;
            case 8:
                addBookmark();
                break;
            case 9:
                openFileDetail();
                break;
        }
    }

    @Override
    public void onFolderCreated(final String file, final DocumentFile docFile) {
        // A null path means the folder was not created. Only document folders are inserted here;
        // in file mode the list is updated by the watcher callbacks.
        if (file == null)
            Toast.makeText(getActivity(), R.string.new_folder_not_created, Toast.LENGTH_SHORT).show();
        else {
            if (docFile != null) scrollToFile(new File(file), docFile);

            Snackbar.make(recyclerView, R.string.new_folder_added, Snackbar.LENGTH_SHORT)
                    .setAction(R.string.new_folder_open, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The snackbar action posts a FolderSelectEvent so the new folder can
                            // be opened.
                            AppSettings.store.getBus().post(new FolderSelectEvent(file, docFile));
                        }
                    }).show();
        }
    }

    @Override
    public void onRenamed(String newPath, String oldPath, boolean isFolder, DocumentFile docFile) {
        // An empty new path means the rename did not happen.
        if (TextUtils.isEmpty(newPath))
            Toast.makeText(getActivity(), String.format(getString(R.string.file_name_not_changed),
                    isFolder ? getString(R.string.file_detail_folder) : getString(R.string.file_detail_file)), Toast.LENGTH_SHORT).show();
        else {
            // Only document renames update the list here; with docFile null this method leaves the
            // list unchanged.
            if (docFile != null) renameFile(newPath, oldPath, docFile);
            Toast.makeText(getActivity(), String.format(getString(R.string.file_name_changed),
                    isFolder ? getString(R.string.file_detail_folder) : getString(R.string.file_detail_file)), Toast.LENGTH_SHORT).show();
        }
        // Runs on success and failure alike, ending the focus set by showRenameDialog.
        adapter.clearFocus();
    }

    @Override
    public boolean isNameAvailable(String name) {
        return adapter.isNameAvailable(name);
    }

    /**
     * Returns without a dialog when nothing is selected. The dialog gets its own SparseArray
     * holding the same keys and items as the current selection.
     */
    public void showDeleteConfirm() {
        int targetCount = getSelectedItems().size();
        if (targetCount == 0)
            return;

        SparseArray<FileItem> selected = new SparseArray<FileItem>(targetCount);
        for (int i = 0; i < targetCount; i++)
            selected.put(getSelectedItems().keyAt(i), getSelectedItems().valueAt(i));

        dialog = DeleteWarningDialog.newInstance(targetCount, selected);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "delete_confirm_dialog");
    }

    public void onFileRemoved(String path) {
        int removeStatus = adapter.removeItemByPath(path);

        // 0: nothing was removed, -1: a file was removed, otherwise a folder
        if (removeStatus != 0) {
            if (removeStatus == -1)
                filesCount--;
            else
                foldersCount--;
            itemCount--;
        }

        // Posted even when nothing matched, so listeners refresh on every removal attempt.
        AppSettings.store.getBus().post(new ProcessUpdatedEvent());
    }

    @Override
    public String getDefaultName() {
        // The localized "new folder" label is lowercased with the English locale and then made
        // unique by the adapter.
        return adapter.uniqueName(getString(R.string.action_new_folder).toLowerCase(Locale.ENGLISH));
    }

    public void filter(String text) {
        if (adapter != null) {
            // An empty query is skipped while adapter.filter is still null; otherwise the text is
            // stored and the adapter's filter runs.
            if (text.length() == 0 && adapter.filter == null) return;
            filterText = text;
            adapter.getFilter().filter(text);
        }
    }

    public void shareFiles() {
        SparseArray<FileItem> items = getSelectedItems();
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (int i = 0; i < items.size(); i++) {
            String filePath = items.valueAt(i).path;
            if (items.valueAt(i).document == null) {
                File file = new File(filePath);
                if (file.exists())
                    filePath = "file://" + filePath;
                else continue;
            }
            uris.add(Uri.parse(filePath));
        }
        if (uris.size() == 0) return;
        Intent intent = new Intent();
        intent.setType("*/*");
        if (uris.size() == 1) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // Starts only when some activity can handle the intent, and any exception from
        // startActivity is swallowed, so a failed share does nothing visible.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            try {
                startActivity(intent);
            } catch (Exception x) {
            }
        }
    }

    @Override
    public void onFileCreated(String path) {
        addFileLater(path);
    }

    public void applySort() {
        adapter.sort(sortMode, sortAscending);
    }

    @Override
    public void onFileMovedTo(String path) {
        addFileLater(path);
    }

    /**
     * With defaultMenuId 0 the subtitle shows the counts, e.g. 2 folders and 1 file give "2" plus
     * folders_count, then ", 1" plus file_count, using the plural string when a count is above 1.
     * With 2 it shows the selection count. Any other value sets a single space.
     */
    public void updateSubtitle() {
        if (adapter == null) return;
        ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        String title = "";

        if (MenuActions.defaultMenuId == 0) {
            if (foldersCount > 0) {
                title = foldersCount + getString(foldersCount > 1 ? R.string.folders_count : R.string.folder_count);
            }
            if (filesCount > 0) {
                title += (title.equals("") ? "" : ", ") + filesCount + getString(filesCount > 1 ? R.string.files_count : R.string.file_count);
            }
        } else if (MenuActions.defaultMenuId == 2) {
            int count = adapter.getSelectedItems().size();

            if (count == 0)
                title = getString(R.string.no_selected_item);
            else
                title = String.format(count > 1 ? getString(R.string.items_selected) : getString(R.string.item_selected), count);
        } else
            title = " ";

        actionbar.setSubtitle(title);

    }

    @Override
    public void onFileDeleted(String path) {
        removeFileLater(path, null);
    }

    public void toggleSelectAll() {
        adapter.toggleSelectAll();
    }

    @Override
    public void onFileMovedFrom(String path) {
        removeFileLater(path, null);
    }

    public void clearSelection() {
        adapter.clearSelection();
    }

    @Override
    public void onFileOpened(String path) {

    }

    public SparseArray<FileItem> getSelectedItems() {
        return adapter.getSelectedItems();
    }

    @Override
    public void onSelfDeleted(String path) {

    }

    public String getPath() {
        return path;
    }

    /**
     * A modify event from the watcher is routed to moveFileLater.
     */
    @Override
    public void onFileModified(String path) {
        moveFileLater(path);
    }

    public FileItem getCurrentFile() {
        // Builds a FileItem for this folder from the java.io.File in file mode or from the
        // document in document mode.
        return documentFile == null ? FileItem.fromFile(new File(path)) : FileItem.fromDocument(path, documentFile);
    }

    @Override
    public void onSelfMoved(String path) {

    }

    public String getShortName() {
        return shortName;
    }

    /**
     * A close event from the watcher refreshes the item through renameFileLater.
     */
    @Override
    public void onFileClosed(String path) {
        renameFileLater(path);
    }

    public String getFilterText() {
        return filterText;
    }

    public int getItemCount() {
        return itemCount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter, loader and watcher across configuration
        // changes, and onCreateView reuses that adapter. Bus registration is needed for
        // onDocFileEvent and is undone in onDestroy.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            path = getArguments().getString("KEY_PATH");
            shortName = getArguments().getString("KEY_SHORT_NAME");
        }
        // Only plain file system folders are watched; document folders get their updates from
        // FileHandle events on the bus.
        if (documentFile == null) {//only for file system
            fileWatcher = new FileWatcher(path);
            fileWatcher.attach(this);
        }
        AppSettings.store.getBus().register(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_storage_list, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.storage_list);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Adds and removes run without animation, while moves and changes use the activity
        // animation time.
        int time = getResources().getInteger(R.integer.activity_anim_time);
        recyclerView.getItemAnimator().setAddDuration(0);
        recyclerView.getItemAnimator().setRemoveDuration(0);
        recyclerView.getItemAnimator().setMoveDuration(time);
        recyclerView.getItemAnimator().setChangeDuration(time);

        // A retained instance already has an adapter, so the new RecyclerView is attached to the
        // existing items instead of reloading them.
        if (adapter == null) {
            adapter = new FileListAdapter(getActivity(), documentFile);
        }
        recyclerView.addItemDecoration(new ItemDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        recyclerView.setAdapter(adapter);

        return root;
    }

    /**
     * Undoes onCreate and onResume: cancels a running load, leaves the bus and detaches the
     * watcher.
     */
    @Override
    public void onDestroy() {
        if (folderScanner != null)
            folderScanner.cancel();
        AppSettings.store.getBus().unregister(this);

        if (fileWatcher != null) fileWatcher.detach();
        super.onDestroy();
    }

    /**
     * Handles only events for this folder or its direct children. For path "/a", an event for
     * "/a" with change 0 adds the document inside this folder. An event for "/a/b" has parent
     * "/a", so change 1 removes that child and change 2 refreshes it in place.
     */
    @Subscribe
    public void onDocFileEvent(FileHandle event) {
        if (path.equals(event.path)) { // file added inside the current directory
            if (event.change == 0) {
                // The new child's path is this folder's path joined with the document's name.
                scrollToFile(new File(event.path + "/" + event.document.getName()), event.document);
            }
        } else if (path.equals(new File(event.path).getParent())) { //child event
            if (event.change == 1) {
                onFileRemoved(event.path);
            } else if (event.change == 2) {
                renameFile(event.path, event.path, event.document);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the sort dialog for the sort item and still passes every item on to the
        // superclass.
        if (item.getItemId() == R.id.menu_sort)
            showSortDialog();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(shortName == null ? new File(path).getName() : shortName);
        // Loading starts only on the first resume, because folderScanner stays set afterwards.
        // defaultMenuId is reset to 0 before the load.
        if (folderScanner == null) {
            MenuActions.defaultMenuId = 0;
            folderScanner = new FileListLoader();
            folderScanner.load(path, documentFile, new FileListLoader.FileListCallback() {
                @Override
                public void onStart() {
                    AppSettings.store.getBus().post(new FilesLoadingEvent(false, FileFragment.this.path));
                }

                @Override
                public void onCounts(int folders, int files) {
                    foldersCount = folders;
                    filesCount = files;
                }

                @Override
                public void onResult(ArrayList<FileItem> items) {
                    // Results that arrive after the fragment is no longer added are dropped, and
                    // loaded stays false.
                    if (isAdded()) {
                        loaded = true;
                        adapter.addItems(items);
                        itemCount = items.size();
                        AppSettings.store.getBus().post(new FilesLoadingEvent(loaded, FileFragment.this.path));
                    }
                }
            });
        }
    }
}
