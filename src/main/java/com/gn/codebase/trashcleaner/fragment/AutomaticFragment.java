/*
 * Shows a list of privacy records that can be wiped (browser history, clipboard contents and four
 * call log categories) with a count or status per row, and clears the rows the user checks.
 * onCreateView builds the list and floating button and asks for call-log read access through the
 * parent fragment. onActivityCreated, and a later grant of that access, start a LoadTask that
 * fills the rows off the main thread and publishes them through progress steps. The button hands
 * the adapter's checked states to a CleanTask, which runs the matching cleaner per row and resets
 * that row's summary. Both tasks reach the views through weak references and are cancelled in
 * onDestroy.
 */
package com.gn.codebase.trashcleaner.fragment;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gn.codebase.customview.decoration.SectionDecoration;
import com.gn.codebase.customview.header.DecorationPosition;
import com.gn.codebase.customview.header.ItemSelector;
import com.gn.codebase.storage.PermissionUtils;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.adapter.AutoCleanAdapter;
import com.gn.codebase.trashcleaner.adapter.HeaderAdapter;
import com.gn.codebase.trashcleaner.privacy.BrowserCleaner;
import com.gn.codebase.trashcleaner.privacy.CallLogCleaner;
import com.gn.codebase.trashcleaner.privacy.SmsCleaner;
import com.gn.codebase.trashcleaner.whitelist.TrashItem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AutomaticFragment extends Fragment
{
    /**
     * Row label resources in display order. Each entry's index is also its row position and lines
     * up with iconIds and sectionTypes, and CleanTask compares the value stored for a checked row
     * against these to choose a cleaner.
     */
    public static final int[] labelIds = {
            R.string.history_browser, R.string.history_clipboard,
            R.string.call_frequent, R.string.call_missed,
            R.string.call_outgoing, R.string.call_incoming
    };

    /**
     * Icon for each row, indexed in step with labelIds; doInBackground reads both arrays by the
     * same index, so their lengths must match.
     */
    private static final int[] iconIds = {
            R.drawable.ic_history_browser, R.drawable.ic_clipboard,
            R.drawable.ic_call_frequent, R.drawable.ic_call_missed,
            R.drawable.ic_call_outgoing, R.drawable.ic_call_incoming
    };

    // Section of each entry: 0 = browser/clipboard, 1 = call log
    private static final int[] sectionTypes = {
            0, 0,
            1, 1, 1, 1
    };

    /**
     * Plain factory; the fragment takes no arguments.
     */
    public static AutomaticFragment newInstance()
    {
        return new AutomaticFragment();
    }

    /**
     * Section header decoration currently on the list, kept so that building a new adapter can
     * remove the old one before adding its own; without that, a second load would stack headers.
     */
    private SectionDecoration decoration;

    private RecyclerView recyclerView;
    private FloatingActionButton fab;

    /**
     * Latest load and clean tasks, held only so onDestroy can cancel them; starting a new task
     * overwrites the reference.
     */
    private LoadTask loadTask;
    private CleanTask cleanTask;

    /**
     * Rationale dialog shown after call-log access is refused, held so onDestroy can dismiss it.
     */
    private AlertDialog permissionDialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so recyclerView and fab are already set when the task captures
        // them.
        loadTask = new LoadTask(recyclerView, fab);
        loadTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.fragment_privacy_auto, container, false);

        fab = (FloatingActionButton)fragmentView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The adapter is set only when LoadTask publishes its first step, so a tap before
                // that does nothing.
                AutoCleanAdapter adapter = (AutoCleanAdapter)recyclerView.getAdapter();
                if(adapter == null)
                    return;

                // Maps row position to the label id stored for that row; an empty map means
                // nothing is ticked.
                SparseArray<Integer> checkedStates = adapter.getCheckedStates();
                if(checkedStates.size() == 0)
                {
                    Snackbar.make(recyclerView, R.string.not_selected_item, Snackbar.LENGTH_SHORT).setAction(null, null).show();
                    return;
                }

                // Starts a cleaning pass over the checked rows; a tap while an earlier pass is
                // running starts another one.
                cleanTask = new CleanTask(recyclerView, checkedStates);
                cleanTask.execute();
            }
        });
        // Stays hidden until LoadTask's first step shows it alongside the new adapter.
        fab.hide();

        recyclerView = (RecyclerView)fragmentView.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // Scrolling down (positive dy) hides the button so it does not cover rows; any
                // other scroll, including a dy of 0, shows it again.
                if(dy > 0)
                    fab.hide();
                else fab.show();
            }
        });

        // The request goes through the parent fragment with code 105, the same code
        // onRequestPermissionsResult checks; with no parent, no request is made.
        if(!PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CALL_LOG))
            if(getParentFragment() != null)
                getParentFragment().requestPermissions(new String[] { Manifest.permission.READ_CALL_LOG }, 105);

        return fragmentView;
    }

    @Override
    public void onDestroy()
    {
        // LoadTask checks isCancelled only before it builds rows, and CleanTask checks it before
        // each row; both progress handlers also check isAdded.
        if(loadTask != null)
            loadTask.cancel(true);

        if(cleanTask != null)
            cleanTask.cancel(true);

        if(permissionDialog != null && permissionDialog.isShowing())
        {
            permissionDialog.dismiss();
            permissionDialog = null;
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // There is nothing to act on without at least one result.
        if(grantResults == null || grantResults.length == 0)
            return;

        switch(requestCode)
        {
            case 105:
                // Only the first result is read, because code 105 asks for READ_CALL_LOG alone. A
                // grant reloads every row so call-log counts replace the hint, and a refusal shows
                // the rationale dialog.
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loadTask = new LoadTask(recyclerView, fab);
                            loadTask.execute();
                        }
                    });
                else permissionDialog = PermissionUtils.showRationaleDialog(this, Manifest.permission.READ_CALL_LOG,
                            105, getString(R.string.permission_explanation_trash_cleaner_call_log));
                break;
        }
    }

    /**
     * Builds the six rows and fills in their summaries. Counting runs in doInBackground, while
     * building the adapter, reading the clipboard and refreshing the list run on the main thread
     * through progress steps.
     */
    private class LoadTask extends AsyncTask<Void, Integer, Void>
    {
        private final WeakReference<RecyclerView> recyclerRef;
        private final WeakReference<FloatingActionButton> fabRef;

        /**
         * Row models shared with both adapters; summaries written here in the background show up
         * when a later step notifies the adapter.
         */
        private ArrayList<TrashItem> items = new ArrayList<>();

        private AutoCleanAdapter adapter;

        LoadTask(RecyclerView recyclerView, FloatingActionButton fab)
        {
            recyclerRef = new WeakReference<>(recyclerView);
            fabRef = new WeakReference<>(fab);
        }

        /**
         * Turns a clip item into text using the first form it has: its text; else what a text
         * stream from its URI yields; else the URI itself if that stream fails; else the intent as
         * an intent-scheme URI; else an empty string.
         */
        private CharSequence readClipItem(Context context, ClipData.Item clipItem)
        {
            CharSequence text = clipItem.getText();

            if (text != null)
                return text;

            Uri uri = clipItem.getUri();
            if (uri != null)
            {
                String mimeType = "text/*";
                FileInputStream is = null;

                try
                {
                    // Asks the provider for any text type. A FileNotFoundException, raised when
                    // none can be given, falls through to returning the URI string.
                    AssetFileDescriptor assetFD = context.getContentResolver().openTypedAssetFileDescriptor(uri, mimeType, null);
                    is = assetFD.createInputStream();

                    StringBuilder builder = new StringBuilder(128);
                    InputStreamReader reader = new InputStreamReader(is, "UTF-8");

                    // Reads in 8192-char chunks until read stops returning characters at end of
                    // stream.
                    char[] buf = new char[8192];
                    int len;

                    while (( len = reader.read(buf)) > 0)
                        builder.append(buf, 0, len);

                    return builder.toString();
                }
                catch (FileNotFoundException ignored)
                {

                }
                catch (IllegalStateException ignored)
                {

                }
                catch (IOException ignored)
                {

                }
                finally
                {
                    // Closing in finally covers both the successful return and the caught
                    // failures; a close error is ignored because the text is already built or
                    // discarded.
                    if (is != null)
                    {
                        try
                        {
                            is.close();
                        }
                        catch (IOException ignored) { }
                    }
                }

                return uri.toString();
            }

            Intent intent = clipItem.getIntent();
            if (intent != null)
                return intent.toUri(Intent.URI_INTENT_SCHEME);

            return "";
        }

        private String readClipboardText(Context context)
        {
            ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Only the first item of the primary clip is read; with no primary clip the summary is
            // empty.
            if(clipboard.hasPrimaryClip())
            {
                ClipData clipData = clipboard.getPrimaryClip();
                ClipData.Item firstItem = clipData.getItemAt(0);

                // readClipItem returns a non-null value on every path, so toString is never called
                // on null.
                return readClipItem(getContext(), firstItem).toString();
            }

            return "";
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Cancellation is checked only here, before any rows exist.
            if(isCancelled())
                return null;

            // One row per label, each with an empty summary until its count is known. sectionTypes
            // puts rows 0-1 in the first section and rows 2-5 in the second.
            for(int i = 0; i < labelIds.length; i++)
            {
                TrashItem item = new TrashItem(sectionTypes[i]);
                item.labelId = labelIds[i];
                item.iconId = iconIds[i];
                item.summary = "";
                items.add(item);
            }

            // A value of -1 tells onProgressUpdate to create the adapter over the rows just built;
            // every later step only notifies that adapter.
            publishProgress(-1);

            int browserCount = BrowserCleaner.countItems(getContext());

            TrashItem item = items.get(0);
            // The summary is the count followed by the plural suffix above 1 and the singular one
            // otherwise, so 3 takes entries while both 1 and 0 take entry.
            item.summary = browserCount > 1 ? (browserCount + getString(R.string.entries)) : (browserCount + getString(R.string.entry));

            // Step 0 refreshes the browser row. Step 1 makes the main thread read the clipboard
            // into row 1, so the clipboard is not read on this background thread.
            publishProgress(0);
            publishProgress(1);

            // Call-log rows are counted only with read access, and each count is published as soon
            // as it is ready.
            if(PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CALL_LOG))
            {
                int unstarredCount = CallLogCleaner.countUnstarredContacts(getContext());

                item = items.get(2);
                item.summary = unstarredCount > 1 ? (unstarredCount + getString(R.string.entries)) : (unstarredCount + getString(R.string.entry));

                publishProgress(2);

                int missedCallCount = CallLogCleaner.countMissedCalls(getContext());

                item = items.get(3);
                item.summary = missedCallCount > 1 ? (missedCallCount + getString(R.string.entries)) : (missedCallCount + getString(R.string.entry));

                publishProgress(3);

                int outgoingCallCount = CallLogCleaner.countOutgoingCalls(getContext());

                item = items.get(4);
                item.summary = outgoingCallCount > 1 ? (outgoingCallCount + getString(R.string.entries)) : (outgoingCallCount + getString(R.string.entry));

                publishProgress(4);

                int incomingCallCount = CallLogCleaner.countIncomingCalls(getContext());

                item = items.get(5);
                item.summary = incomingCallCount > 1 ? (incomingCallCount + getString(R.string.entries)) : (incomingCallCount + getString(R.string.entry));

                publishProgress(5);
            }
            else
            {
                // Without access, all four call rows get the same hint and no step is published
                // for them here.
                String hint = getString(R.string.permission_required);

                item = items.get(2);
                item.summary = hint;

                item = items.get(3);
                item.summary = hint;

                item = items.get(4);
                item.summary = hint;

                item = items.get(5);
                item.summary = hint;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // Progress value -1 builds the adapter and section header decoration; any other value
            // is a row position whose summary just changed. The -1 step is published first because
            // the later steps notify the adapter it creates. Steps that arrive after the fragment
            // has left its activity are dropped, since they need its context.
            if(!isAdded())
                return;
            if(values[0] == -1)
            {
                // If either view has been collected, no adapter is built and the rows are not
                // attached to a list.
                RecyclerView recyclerView = recyclerRef.get();
                FloatingActionButton floatingActionButton = fabRef.get();
                if (recyclerView == null || floatingActionButton == null)
                    return;

                floatingActionButton.show();

                adapter = new AutoCleanAdapter(getContext(), items);
                recyclerView.setAdapter(adapter);

                // Drops the decoration from an earlier load, so a reload after a permission grant
                // leaves a single set of headers.
                recyclerView.removeItemDecoration(decoration);

                // A HeaderAdapter over the same row list supplies the section headers, and the
                // decoration is also given the list adapter.
                ItemSelector itemSelector = new ItemSelector(recyclerView, new HeaderAdapter(getContext(), items), false);

                decoration = new SectionDecoration(getContext(), itemSelector, false, DecorationPosition.UnderItems);
                decoration.setAdapter(adapter);

                recyclerView.addItemDecoration(decoration);
            }
            else
            {
                if (values[0] == 1)
                {
                    TrashItem item = items.get(1);

                    // Row 1 is filled here on the main thread, just before the refresh below.
                    item.summary = readClipboardText(AutomaticFragment.this.getContext());
                }

                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {

        }
    }

    /**
     * Runs the cleaner for each checked row in the background and publishes each finished row's
     * position so that row's summary can be reset.
     */
    private class CleanTask extends AsyncTask<Void, Integer, Void>
    {
        private final WeakReference<RecyclerView> recyclerRef;

        /**
         * Row position to stored label id, as taken from the adapter when the button was tapped.
         */
        private SparseArray<Integer> selection;

        CleanTask(RecyclerView recyclerView, SparseArray<Integer> checkedStates)
        {
            recyclerRef = new WeakReference<>(recyclerView);
            selection = checkedStates;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Walks from the last entry down to the first, checking for cancellation before each
            // row.
            for(int i = selection.size() - 1; i >= 0; i--)
            {
                if(isCancelled())
                    return null;

                int position = selection.keyAt(i);
                int id = selection.get(position);

                // The stored id picks the cleaner; for example, a row whose value is labelIds[3]
                // deletes missed calls.
                if(id == labelIds[0])
                    BrowserCleaner.clearBrowserData(getContext());
                else if(id == labelIds[1])
                {
                    try
                    {
                        // A failure writing the clipboard is swallowed, so the remaining checked
                        // rows are still cleaned and this row is still reported.
                        clearClipboard(getContext());
                    }
                    catch (RuntimeException ignored) { }
                }
                else if(id == labelIds[2])
                    CallLogCleaner.clearUsageStats(getContext());
                else if(id == labelIds[3])
                    CallLogCleaner.deleteMissedCalls(getContext());
                else if(id == labelIds[4])
                    CallLogCleaner.deleteOutgoingCalls(getContext());
                else if(id == labelIds[5])
                    CallLogCleaner.deleteIncomingCalls(getContext());
                else if(id == labelIds[6])
                {
                    SmsCleaner.deleteSms(getContext(), 2);
                    SmsCleaner.deleteMms(getContext(), 2);
                }
                else if(id == labelIds[7])
                {
                    SmsCleaner.deleteSms(getContext(), 3);
                    SmsCleaner.deleteMms(getContext(), 3);
                }
                else return null;

                // Reports the row position, not the id, so onProgressUpdate can reset that row.
                publishProgress(position);
            }

            return null;
        }

        public void clearClipboard(Context context)
        {
            // Setting an empty plain-text clip as the primary clip empties the clipboard; a null
            // manager leaves it as it is.
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null)
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            RecyclerView recyclerView = recyclerRef.get();
            // getString needs the fragment attached; steps after it left are dropped.
            if(recyclerView != null && isAdded())
            {
                AutoCleanAdapter adapter = (AutoCleanAdapter)recyclerView.getAdapter();
                // Row 1 is the clipboard row, whose summary is text rather than a count, so it is
                // reset to empty; every other row shows 0 followed by the singular suffix.
                if(values[0] == 1)
                    adapter.applyItemResult(values[0], "");
                else adapter.applyItemResult(values[0], "0" + getString(R.string.entry));
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // No message is shown once the fragment is detached; the cleaning itself has already
            // run.
            if(! isAdded())
                return;

            RecyclerView recyclerView = recyclerRef.get();
            if(recyclerView != null)
                Snackbar.make(recyclerView, R.string.record_removed, Snackbar.LENGTH_SHORT).show();
        }
    }
}
