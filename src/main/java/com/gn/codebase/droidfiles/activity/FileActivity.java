/*
 * Hosts a folder browser made of a stack of FileFragment instances, one per opened folder, each
 * tagged and back-stack-named by its path and mirrored by the path bar. Otto-subscribed handlers
 * react to events from the fragments and the drawer menu: long clicks open the right-hand action
 * drawer, and menu actions and bottom buttons start copy or move (kept in SelectionStore), delete,
 * share or fragment-level actions. The mode in the static MenuActions.defaultMenuId (0 default, 1
 * action, 2 selecting) is shared by switchMode, refreshBottomBar, the drawer listener and back
 * handling. A non-zero FileOperationEvent sets pendingOperation, then starts and binds
 * FileProcessService. The connection callback starts the process, and progress, conflicts and
 * completion come back through the ProgressListener methods, with onFinished unbinding.
 */
package com.gn.codebase.droidfiles.activity;

import android.animation.LayoutTransition;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.adapter.ActionAdapter;
import com.gn.codebase.droidfiles.adapter.ListDividerDecoration;
import com.gn.codebase.droidfiles.operation.ActionSelectEvent;
import com.gn.codebase.droidfiles.operation.FileLongClickEvent;
import com.gn.codebase.droidfiles.operation.FileOperationEvent;
import com.gn.codebase.droidfiles.operation.FilesCheckEvent;
import com.gn.codebase.droidfiles.operation.FilesLoadingEvent;
import com.gn.codebase.droidfiles.operation.FolderSelectEvent;
import com.gn.codebase.droidfiles.operation.PathSelectEvent;
import com.gn.codebase.droidfiles.operation.ProcessUpdatedEvent;
import com.gn.codebase.droidfiles.operation.ProgressListener;
import com.gn.codebase.droidfiles.helper.SelectionStore;
import com.gn.codebase.droidfiles.data.FileItem;
import com.gn.codebase.droidfiles.fragment.DeleteProgressDialog;
import com.gn.codebase.droidfiles.fragment.FileFragment;
import com.gn.codebase.droidfiles.service.FileProcessService;
import com.gn.codebase.droidfiles.util.MenuActions;
import com.gn.codebase.droidfiles.view.FilePathRecyclerView;
import com.gn.codebase.droidfiles.view.FileProcessView;
import com.gn.codebase.droidfiles.view.WidthDrawerLayout;
import com.gn.codebase.storage.DisplayUtils;
import com.gn.codebase.storage.StorageHelper;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

/**
 * Activity that contains the file fragment stack, the file path bar
 * and the action drawer. It also binds to {@link FileProcessService}.
 */
public class FileActivity extends DroidFilesBaseActivity
        implements FragmentManager.OnBackStackChangedListener, View.OnClickListener,
        ProgressListener, DeleteProgressDialog.DeleteListener {
    /**
     * The screen FileProcessService's "done" notification opens. Not read anywhere in this class.
     */
    public static Class<?> fileClass = MainActivity.class;

    private RecyclerView menuRecycler;
    private ActionAdapter actionAdapter;
    private ListDividerDecoration itemDecoration;
    private WidthDrawerLayout drawerLayout;

    /**
     * Bottom bar holding the select-all box and the action buttons; showSelectionPanel shows it
     * for selecting mode 2 and switchMode(0) hides it.
     */
    private View bottomToolView;
    private CheckBox selectAllCheckBox;

    private Button copyButton, moveButton, deleteButton, shareButton;

    /**
     * The fragment on top of the stack; onBackStackChanged reassigns it by looking up the fragment
     * tagged with currentPath.
     */
    private FileFragment fileFragment;

    private FilePathRecyclerView pathView;

    /**
     * currentPath is the folder shown and also the fragment tag and back-stack name used to find
     * it; currentName is that folder's short name.
     */
    private String currentPath, currentName;

    private MenuItem searchMenuItem;

    /**
     * Set when a non-zero FileOperationEvent binds the service, so that onServiceConnected starts
     * the process instead of unbinding; cleared once the process starts.
     */
    private boolean pendingOperation;
    /**
     * Set after a fragment replace or pop is requested and cleared in onBackStackChanged; while it
     * is set, a default-mode back press does nothing, so a second press cannot pop again before
     * the first change is applied.
     */
    private boolean ignoreBackStack;
    /**
     * Folder the activity was opened with; popFolder resets currentPath to it and onPathSelected
     * compares path lengths against it.
     */
    private String rootPath;

    /**
     * Store the selected files for a copy or move operation and hide the bottom tool bar
     */
    private void startTransfer(int operation) {
        // The operation code is stored with the selection: menu action 1 and the copy button pass
        // 1, and menu action 2 and the move button pass 2.
        List<FileItem> pastes = SelectionStore.getInstance().getSelection();

        // drop the previous selection and cancel a running operation
        if (pastes != null && pastes.size() != 0) {
            processView.setVisibility(View.GONE);
            SelectionStore.getInstance().clear();
            if (processService != null) {
                if (processService.isRunning()) processService.cancelTask();
            }
        }

        // If nothing is selected in the current folder, the method returns here; any previous
        // selection has already been cleared above, and the mode is left unchanged.
        SparseArray<FileItem> files = fileFragment.getSelectedItems();
        if (files.size() == 0) return;
        SelectionStore.getInstance().setSelection(files, operation);

        // The process view shows the pending operation and its count (for example, 3 files for a
        // move), and switchMode(0) hides the bottom bar and restores the default drawer items.
        processView.showSelection(operation, files.size());
        switchMode(0);
    }

    /**
     * Show or hide common actions
     * @param show true shows all entries, false to hide them all
     */
    private void setBottomButtonsVisible(boolean show, boolean canShare) {
        int visibility = show ? View.VISIBLE : View.GONE;
        copyButton.setVisibility(visibility);
        moveButton.setVisibility(visibility);
        deleteButton.setVisibility(visibility);
        // Share additionally needs canShare, so show true with canShare false leaves three buttons
        // visible.
        shareButton.setVisibility(show && canShare ? View.VISIBLE : View.GONE);
    }

    /**
     * Switch between the default (0), action (1) and selecting (2) modes.
     *
     * @param menuId mode to switch to
     */
    private void switchMode(int menuId) {
        // Only mode 0 hides the bottom bar here; showSelectionPanel makes it visible before
        // switching to 2.
        if (menuId == 0) {
            bottomToolView.setVisibility(View.GONE);
        }

        // The mode is written before refreshBottomBar runs, because refreshBottomBar reads it; the
        // fragment and the adapter are told after that.
        MenuActions.defaultMenuId = menuId;
        refreshBottomBar();
        fileFragment.onStateChanged(menuId);
        actionAdapter.switchItemSet(menuId);
    }

    /**
     * Show the panel containing common actions applicable
     * to all selected files. One of the menus switched using {@link #switchMode(int)}
     */
    private void showSelectionPanel() {
        bottomToolView.setVisibility(View.VISIBLE);
        selectAllCheckBox.setChecked(false);
        switchMode(2);
        actionAdapter.setSecondaryChecked(false);
        // Share eligibility is judged from the first entry of the sparse array only: it must be an
        // existing regular file, and both adapter item 4 and the share button follow that result.
        if (fileFragment.getSelectedItems().size() > 0) {
            actionAdapter.setSecondaryChecked(true);
            String path = fileFragment.getSelectedItems().valueAt(0).path;
            File actionFile = new File(path);
            boolean canShare = actionFile.exists() && actionFile.isFile();
            actionAdapter.setItemChecked(4, canShare);
            setBottomButtonsVisible(true, canShare);
        } else {
            setBottomButtonsVisible(false, false);
        }
    }

    /**
     * Pop back the fragments to the root folder
     */
    private void popFolder() {
        // At the root, where the back stack is empty, nothing happens.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // keep only the root entry in the path view
            pathView.truncateTo(1);
            currentPath = rootPath;
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving the root
            // fragment added in onCreate without a back-stack entry; onBackStackChanged then finds
            // it through rootPath.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Refresh the state of bottom action buttons. It updates the state of
     * the check all check box and hides the share button when nothing is selected.
     */
    private void refreshBottomBar() {
        // The subtitle is updated in every mode; the check box and share handling below apply only
        // in selecting mode 2.
        fileFragment.updateSubtitle();
        if (MenuActions.defaultMenuId == 2) {
            // With 5 items in the folder and 5 selected the box is checked; with 0 items it is
            // hidden.
            int itemCount = fileFragment.getItemCount();
            int selectedCount = fileFragment.getSelectedItems().size();
            selectAllCheckBox.setVisibility(itemCount == 0 ? View.GONE : View.VISIBLE);

            if (itemCount != 0) {
                selectAllCheckBox.setChecked(itemCount == selectedCount);
                // Share is only hidden here; setBottomButtonsVisible shows it again when the
                // selection changes.
                if (selectedCount == 0) {
                    shareButton.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onProgress(int processedCount, long bytesProcessed) {
        super.onProgress(processedCount, bytesProcessed);
    }

    @Override
    public void onConflict(FileProcessService.ConflictInfo info) {
        // A null conflict is ignored.
        if (info != null) showConflictDialog(info);
    }

    @Override
    public void onFinished(String result) {
        super.onFinished(result);
        // release the bound service and re-enable the menu entries
        if (processService != null) {
            processService.setListener(null);
            unbindService(serviceConnection);
            processService = null;
            // Re-enables entries that were disabled while the service ran. In action mode these
            // are the default entries and item 11 (compare onFileLongClicked); in default mode it
            // is item 5 (compare the drawer's onDrawerOpened).
            if (MenuActions.defaultMenuId == 1) {
                actionAdapter.setDefaultChecked(true);
                actionAdapter.setItemChecked(11, true);
            } else if (MenuActions.defaultMenuId == 0) {
                actionAdapter.setItemChecked(5, true);
            }
        }
    }

    @Override
    public void onDeletionStateChanged(boolean cancelled) {
        // The list is sorted again before the bar is refreshed; the deleted rows were already
        // removed one by one in onItemDeleted.
        fileFragment.applySort();
        refreshBottomBar();

        // A completed deletion clears the select-all state and returns to default mode only if the
        // folder is now empty; a cancelled deletion always returns to default.
        if (!cancelled) {
            actionAdapter.setSelectAllState(false);
            if (fileFragment.getItemCount() == 0) {
                switchMode(0);
            }
        } else {
            switchMode(0);
        }
    }

    @Override
    public void onItemDeleted(String path) {
        // Each deleted path leaves the list as soon as it is deleted, so the select-all box tracks
        // the shrinking item count.
        fileFragment.onFileRemoved(path);
        refreshBottomBar();
    }

    @Override
    public void onDeletionStarted() {
        // remove focus to search edit text, defocus the
        // keyboard from showing up in view.
        searchMenuItem.getActionView().clearFocus();
    }

    @Override
    public void onBackPressed() {
        // Back unwinds one layer per press in this order: open drawer, expanded search, selecting
        // mode, then the folder stack; only with an empty stack does the activity itself handle
        // the press.
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawers();

        } else if (searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();

        } else if (MenuActions.defaultMenuId == 2) {
            switchMode(0);

        } else {
            // While an earlier pop has not yet been applied, further presses are swallowed.
            if (ignoreBackStack) return;
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                // remove the last path from the path view
                currentPath = pathView.popPath();
                getSupportFragmentManager().popBackStack();

                // Cleared in onBackStackChanged once the pop is applied; meanwhile the drawer is
                // unlocked and the default item set is restored.
                ignoreBackStack = true;
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                actionAdapter.switchItemSet(0);
            } else {
                super.onBackPressed();
            }
        }

    }

    @Override
    public void onBackStackChanged() {
        // Runs after every back-stack change, including the replace in onFolderSelect and the pops
        // in onPathSelected. currentPath must already name the folder now on top so the lookup by
        // tag succeeds, and it is then read back from that fragment.
        ignoreBackStack = false;
        fileFragment = ((FileFragment) getSupportFragmentManager().findFragmentByTag(currentPath));
        currentPath = fileFragment.getPath();
        currentName = fileFragment.getShortName();
        refreshBottomBar();

        // A filter kept by the fragment is put back into the search view, posted to a Handler so
        // it runs after this callback. With "pdf" kept, the search expands showing pdf without
        // submitting it and then drops focus.
        final String query = fileFragment.getFilterText();
        if (!query.equals("")) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    searchMenuItem.expandActionView();
                    ((SearchView) searchMenuItem.getActionView()).setQuery(query, false);
                    searchMenuItem.getActionView().clearFocus();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The tags set in onCreate choose the action; copy and move use the same codes, 1 and 2,
        // as the drawer menu.
        String tag = ((String) v.getTag());

        if (tag.equals("copy")) {
            startTransfer(1);

        } else if (tag.equals("move")) {
            startTransfer(2);

        } else if (tag.equals("delete")) {
            // Delete and share are left to the fragment, which owns the selected items.
            fileFragment.showDeleteConfirm();

        } else if (tag.equals("send")) {
            fileFragment.shareFiles();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);

        // A recreated instance finishes at once instead of rebuilding its folder stack.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        // set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // get current folder path
        currentPath = getIntent().getStringExtra("KEY_PATH");
        currentName = getIntent().getStringExtra("KEY_SHORT_NAME");

        // set root folder path, acting as reference
        // when scrolling up the path view
        rootPath = currentPath;

        // set up the navigation drawer menu
        drawerLayout = ((WidthDrawerLayout) findViewById(R.id.drawer_layout));
        // The drawer takes half the screen width (ratio 0.5), opens from the end edge and leaves
        // the content undimmed.
        drawerLayout.setWidthRatio(0.5f);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_right, Gravity.END);
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerLayout.setListener(new DrawerLayout.SimpleDrawerListener() {

            @Override
            public void onDrawerOpened(View drawerView) {
                // In default mode, item 5 (the selection panel, per onMenuActionSelected) is
                // disabled while the service runs or the folder is empty; onFinished enables it
                // again.
                if (MenuActions.defaultMenuId == 0 && ((processService != null &&
                        processService.isRunning()) || fileFragment.getItemCount() == 0)) {
                    actionAdapter.setItemChecked(5, false);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Once the drawer settles closed, action mode 1 entered by a long click ends and
                // the default mode returns.
                if (newState == DrawerLayout.STATE_IDLE &&
                        !drawerLayout.isDrawerOpen(Gravity.RIGHT) &&
                        MenuActions.defaultMenuId == 1) {
                    switchMode(0);
                }
            }
        });

        // setup the file process status area
        processView = ((FileProcessView) findViewById(R.id.file_operation_status_area));
        menuRecycler = ((RecyclerView) findViewById(R.id.menu_list));
        // Menu items change without RecyclerView's item animations and are stacked from the bottom
        // of the list.
        menuRecycler.setItemAnimator(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        menuRecycler.setLayoutManager(layoutManager);
        menuRecycler.setHasFixedSize(true);
        // Dividers are placed according to MenuActions.folderMenuActions.
        itemDecoration = new ListDividerDecoration(MenuActions.folderMenuActions);
        menuRecycler.addItemDecoration(itemDecoration);
        actionAdapter = new ActionAdapter(this);
        menuRecycler.setAdapter(actionAdapter);

        // setup the file path bar
        pathView = (FilePathRecyclerView) findViewById(R.id.file_path);

        // set up bottom action tool layout
        bottomToolView = findViewById(R.id.bottom_tool);

        // add animation parameters
        LayoutTransition transition = new LayoutTransition();
        // Every transition type lasts 100 ms and starts with no delay, so the bottom bar's buttons
        // appear and disappear quickly.
        transition.setDuration(LayoutTransition.APPEARING, 100);
        transition.setDuration(LayoutTransition.DISAPPEARING, 100);
        transition.setDuration(LayoutTransition.CHANGE_APPEARING, 100);
        transition.setDuration(LayoutTransition.CHANGE_DISAPPEARING, 100);
        transition.setDuration(LayoutTransition.CHANGING, 100);
        transition.setStartDelay(LayoutTransition.APPEARING, 0);
        transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
        transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        transition.setStartDelay(LayoutTransition.CHANGING, 0);
        ((LinearLayout) bottomToolView).setLayoutTransition(transition);

        selectAllCheckBox = (CheckBox) findViewById(R.id.bottom_check_box);
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selection state lives in the fragment; the box only forwards the click, and
                // refreshBottomBar sets its checked state.
                fileFragment.toggleSelectAll();
            }
        });

        copyButton = (Button) findViewById(R.id.bottom_copy);
        // These tags drive the dispatch in onClick.
        copyButton.setTag("copy");
        moveButton = (Button) findViewById(R.id.bottom_move);
        moveButton.setTag("move");
        deleteButton = (Button) findViewById(R.id.bottom_delete);
        deleteButton.setTag("delete");
        shareButton = (Button) findViewById(R.id.bottom_share);
        shareButton.setTag("send");

        // tint the button icons
        int tintColor = DisplayUtils.getPrimaryColor(this);
        // mutate() gives each drawable its own state, so the colour filter does not change other
        // uses of the same resource; each icon is multiplied by the primary colour.
        Drawable copyDrawable = ContextCompat.getDrawable(this, R.drawable.ic_action_copy).mutate();
        copyDrawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY));
        copyButton.setCompoundDrawablesWithIntrinsicBounds(null, copyDrawable, null, null);

        Drawable moveDrawable = ContextCompat.getDrawable(this, R.drawable.ic_action_move).mutate();
        moveDrawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY));
        moveButton.setCompoundDrawablesWithIntrinsicBounds(null, moveDrawable, null, null);

        Drawable deleteDrawable = ContextCompat.getDrawable(this, R.drawable.ic_action_delete).mutate();
        deleteDrawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY));
        deleteButton.setCompoundDrawablesWithIntrinsicBounds(null, deleteDrawable, null, null);

        Drawable shareDrawable = ContextCompat.getDrawable(this, R.drawable.ic_action_send).mutate();
        shareDrawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY));
        shareButton.setCompoundDrawablesWithIntrinsicBounds(null, shareDrawable, null, null);
        copyButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        // create file fragment
        if (savedInstanceState == null) {
            // The root folder becomes the first path-bar entry. Its fragment is added without a
            // back-stack entry and tagged with its path, so popping everything returns to it.
            pathView.pushPath(currentPath, currentName);
            DocumentFile documentFile = null;
            // A folder on the SD card gets a DocumentFile, created if missing, which is handed to
            // the fragment; other folders get null.
            if (StorageHelper.getInstance(getApplicationContext()).isSdCardPath(currentPath))
                documentFile = StorageHelper.getInstance(getApplicationContext()).getOrCreateDocumentFile(getApplicationContext(), currentPath, true);

            fileFragment = FileFragment.newInstance(currentPath, currentName, documentFile);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.file_stack, fileFragment, currentPath)
                    .commit();

            getSupportFragmentManager().addOnBackStackChangedListener(this);
        } else {
            fileFragment = ((FileFragment) getSupportFragmentManager().findFragmentByTag(currentPath));
        }

        // if there are selections, show them in the process view
        List<FileItem> pastes = SelectionStore.getInstance().getSelection();
        if (pastes != null && pastes.size() != 0) {
            processView.showSelection(SelectionStore.getInstance().getOperation(), pastes.size());
        }

        // On connect, the callback either attaches to a running process and shows its progress and
        // any pending conflict, starts the pending operation, or unbinds at once when there is
        // nothing to do.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                FileProcessService.ProcessBinder binder = (FileProcessService.ProcessBinder) iBinder;
                processService = binder.getService();

                if (SelectionStore.getInstance().getSelection().size() != 0) {
                    if (processService.isRunning()) {
                        processService.setListener(FileActivity.this);
                        processView.showProgress();
                        // Progress is rebuilt from the service's counters, so opening this screen
                        // during an operation shows the current state.
                        processView.updateProgress((int) processService.getProcessedCount(),
                                processService.getTotalCount(),
                                processService.getBytesProcessed(),
                                processService.getTotalBytes());

                        if (processService.getConflict() != null &&
                                getSupportFragmentManager().findFragmentByTag("conflict_dialog") == null) {
                            // show the pending conflict unless its dialog is already shown
                            showConflictDialog(processService.getConflict());
                        }
                    } else {
                        // put the service in operation
                        if (pendingOperation) {
                            pendingOperation = false;
                            processService.setListener(FileActivity.this);
                            // The process is started with the shown folder's current file and its
                            // short name.
                            processService.startProcess(fileFragment.getCurrentFile(), currentName);
                            processView.showProgress();
                        } else {
                            processService = null;
                            unbindService(serviceConnection);
                        }
                    }
                } else {
                    // nothing is selected, unbind the service
                    processService = null;
                    unbindService(serviceConnection);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // unsubscribe from updates
                processService.setListener(null);
                processService = null;
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_file, menu);

        // get the search action view working
        SearchView search = new SearchView(this, null, R.attr.searchViewStyle);
        search.setQueryHint(getString(R.string.query_filter));
        search.setIconifiedByDefault(true);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                fileFragment.filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        View editFrame = search.findViewById(R.id.search_edit_frame);
        editFrame.setBackgroundResource(R.drawable.search_bg);
        searchMenuItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, android.R.string.search_go)
                .setIcon(R.drawable.ic_menu_search);
        MenuItemCompat.setActionView(searchMenuItem, search);
        // SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW makes the item expandable and collapsible, which
        // onBackPressed and onBackStackChanged rely on.
        MenuItemCompat.setShowAsAction(searchMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe
    public void onFileLongClicked(FileLongClickEvent longClickEvent) {
        // A long click enters action mode 1 directly rather than through switchMode, so the bottom
        // bar and the fragment's state are left as they are.
        MenuActions.defaultMenuId = 1;
        actionAdapter.switchItemSet(1);

        // enable the rename entry only where it is allowed
        if (processService != null && processService.isRunning()) {
            actionAdapter.setDefaultChecked(false);

            // prevent renaming a file inside the list
            // currently selected to paste
            boolean renameAllowed = !processService.getCurrentPath()
                    .contains(longClickEvent.path);

            if (renameAllowed) {
                List<FileItem> items = SelectionStore.getInstance().getSelection();
                for (FileItem fileItem : items) {
                    // Likewise, any queued item whose path contains the clicked path (for example
                    // /sdcard/a/x for a click on /sdcard/a) blocks rename; this loop runs only
                    // when the first test allowed it.
                    if (fileItem.path.equals(longClickEvent.path) || fileItem.path.contains(longClickEvent.path)) {
                        renameAllowed = false;
                        break;
                    }
                }
            }

            actionAdapter.setItemChecked(11, renameAllowed);
        } else {
            actionAdapter.setDefaultChecked(true);
            actionAdapter.setItemChecked(11, true);
        }

        // Item 4 (share) is enabled only for files, and item 8 only for folders.
        actionAdapter.setItemChecked(4, !longClickEvent.isDirectory);
        actionAdapter.setItemChecked(8, longClickEvent.isDirectory);

        // show the action panel
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    @Subscribe
    public void onFileOperation(FileOperationEvent fileOperationEvent) {
        // Operation 0 is left to the base class. Any other code starts the service so it can
        // outlive this screen, then binds to it, and pendingOperation makes onServiceConnected
        // start the process.
        if (fileOperationEvent.operation == 0) {
            super.onFileOperation(fileOperationEvent);
            return;
        }

        pendingOperation = true;
        Intent processIntent = new Intent(this, FileProcessService.class);
        startService(processIntent);
        bindService(processIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Subscribe
    public void onFileProcessUpdated(ProcessUpdatedEvent processUpdatedEvent) {
        refreshBottomBar();
    }

    @Subscribe
    public void onFilesCheckChanged(FilesCheckEvent filesCheckEvent) {
        // The drawer entries and bottom buttons follow the fragment's report; only selectState 1
        // turns the adapter's select-all state on.
        actionAdapter.setSecondaryChecked(filesCheckEvent.hasSelection);
        actionAdapter.setItemChecked(4, filesCheckEvent.canShare);
        actionAdapter.setSelectAllState(filesCheckEvent.selectState == 1);
        setBottomButtonsVisible(filesCheckEvent.hasSelection, filesCheckEvent.canShare);
        refreshBottomBar();
    }

    @Subscribe
    public void onFilesLoading(FilesLoadingEvent event) {
        if (currentPath != null && !currentPath.equals(event.path)) {
            // ignore loading events of other folders
            return;
        }
        // The drawer is locked closed while the shown folder loads, so no action can be picked on
        // a partial list; when loading ends it is unlocked and the mode is reset.
        if (event.finished) {
            // change drawer functionality
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            switchMode(0);
        } else {
            // change drawer functionality
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Subscribe
    public void onFolderSelect(FolderSelectEvent folderSelectEvent) {
        File selectedFile = new File(folderSelectEvent.path);

        // check whether the selectedFile is the child of current folder
        if (selectedFile.getParent().equals(currentPath)) {
            String shortName = selectedFile.getName();

            // change to the new path
            currentPath = folderSelectEvent.path;

            // add the folder to the path view
            pathView.pushPath(folderSelectEvent.path, shortName);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_right_in_with_fade, R.anim.slide_left_out_with_fade,
                    R.anim.slide_left_in_with_fade, R.anim.slide_right_out_with_fade);
            // The new fragment replaces the current one, tagged and back-stack-named with its
            // path, which onBackStackChanged and onPathSelected look up; commitAllowingStateLoss
            // lets the commit run even after state has been saved.
            transaction.replace(R.id.file_stack, FileFragment.newInstance(currentPath, shortName, folderSelectEvent.documentFile), currentPath)
                    .addToBackStack(currentPath)
                    .commitAllowingStateLoss();
            // Back presses are blocked until onBackStackChanged confirms this transaction.
            ignoreBackStack = true;
        }
    }

    @Subscribe
    public void onMenuActionSelected(ActionSelectEvent actionSelectEvent) {
        // The drawer closes before every action. Code 5 opens the selection panel, 10 returns to
        // the root folder, 1 and 2 start a copy or move, the other listed codes go to the
        // fragment, and any unlisted code does nothing.
        drawerLayout.closeDrawers();
        switch (actionSelectEvent.action) {
            case 5:
                // show selection panel here
                showSelectionPanel();
                break;
            case 10:
                // retract the path
                popFolder();
                break;
            case 1:
            case 2:
                startTransfer(actionSelectEvent.action);
                break;
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
                fileFragment.onToolbarAction(actionSelectEvent);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Activity's home
        if (id == android.R.id.home) {
            // close this activity
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onPathSelected(PathSelectEvent pathSelectEvent) {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // currentPath is set before popping, so onBackStackChanged finds the fragment tagged with
        // the selected path.
        currentPath = pathSelectEvent.path;
        if (count > 0) {
            MenuActions.defaultMenuId = 0;
            bottomToolView.setVisibility(View.GONE);

            // The entry named childPath and everything above it are popped. For example, with
            // entries /s/a and /s/a/b, childPath /s/a/b pops only the latter and leaves /s/a
            // shown. A childPath shorter than rootPath pops every entry back to the root fragment.
            if (pathSelectEvent.childPath.length() < rootPath.length()) getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            else getSupportFragmentManager().popBackStack(pathSelectEvent.childPath, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ignoreBackStack = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Rebuilds the path bar from the two parallel arrays written in onSaveInstanceState; the
        // last entry is the folder on top.
        String[] paths = state.getStringArray("KEY_PATHS");
        String[] names = state.getStringArray("KEY_NAMES");

        for (int i = 0; i < paths.length; ++i) pathView.pushPath(paths[i], names[i]);

        currentPath = paths[paths.length - 1];
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Paths and short names are saved as two arrays of equal length, matched index by index.
        outState.putStringArray("KEY_PATHS", pathView.getPaths());
        outState.putStringArray("KEY_NAMES", pathView.getShortnames());
        super.onSaveInstanceState(outState);
    }
}
