/*
 * Deletes a set of files on a background task while a progress bar counts them, then reports to
 * the host which files existed and were deleted. The caller passes the files to the constructor;
 * onCreateDialog sizes the progress bar to that count, builds a dialog that back and outside
 * touches cannot close, and starts the task. The task tells the host deletion started, records and
 * deletes each existing file, publishes progress, and dismisses the dialog when done. onDismiss
 * hands the recorded files to the host, including after the Cancel button stops the task partway.
 */
package com.gn.codebase.trashcleaner.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.trashcleaner.R;
import com.gn.file.codebase.view.numberprogressbar.NumberProgressBar;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class DeleteBigFileProgressDialog extends DialogFragment {
    /**
     * Keys are the caller's identifiers, values are file paths; set only through the constructor.
     */
    private SparseArray<String> filesToDelete;
    /**
     * Keys and paths from filesToDelete for the files that existed when reached; created in
     * onPreExecute, filled on the background thread, read in onDismiss.
     */
    private SparseArray<String> deletedFiles;
    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    DeleteListener listener;

    public interface DeleteListener {
        void onDeleteStarted();

        void onDeleted(SparseArray<String> files);
    }

    private NumberProgressBar progressBar;

    /**
     * An AsyncTask instance runs only once, so each dialog instance deletes a single batch.
     */
    private AsyncTask<SparseArray<String>, Integer, Void> deleteTask = new AsyncTask<SparseArray<String>, Integer, Void>() {
        @Override
        protected void onPreExecute() {
            listener.onDeleteStarted();
            // A fresh map per run, created on the UI thread before doInBackground writes to it.
            deletedFiles = new SparseArray<>();
        }

        @Override
        protected Void doInBackground(SparseArray<String>... params) {
            SparseArray<String> files = params[0];
            for (int i = 0; i < files.size(); ++i) {
                // Set by the Cancel button; files not yet reached are left on disk.
                if (isCancelled())
                    return null;
                String path = files.valueAt(i);
                File file = new File(path);
                // Missing paths are neither deleted nor reported, but still count toward progress.
                if (file.exists()) {
                    // Recorded before deleting, and deleteQuietly swallows failures, so an entry
                    // means the file existed, not that removal succeeded.
                    deletedFiles.put(files.keyAt(i), path);
                    FileUtils.deleteQuietly(file);
                }

                // Progress is the number of items handled, e.g. 3 after the third of 5, matching
                // the maximum set from filesToDelete.size().
                publishProgress(i + 1);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skipped when the fragment is no longer added; state loss is allowed because the task
            // can finish after state was saved.
            if (isAdded())
                dismissAllowingStateLoss();
        }
    };

    public DeleteBigFileProgressDialog() {
    }

    @SuppressLint("ValidFragment")
    public DeleteBigFileProgressDialog(SparseArray<String> filesToDelete) {
        super();
        this.filesToDelete = filesToDelete;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (DeleteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the app bus here and unregistered in onDestroy.
        AppSettings.store.getBus().register(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog theme comes from preferences, falling back to the app's alert dialog style.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
            AppSettings.store.getPreferences()
                .getInt("KEY_DIALOG_THEME", R.style.AppCompatTrashCleanerAlertDialogStyle));

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_bigfile_delete, null);
        progressBar = (NumberProgressBar) dialogView.findViewById(R.id.delete_progress);
        // One progress step per file, in step with the count published by the task.
        progressBar.setMax(filesToDelete.size());

        Dialog dialog = builder.setTitle(R.string.dialog_delete_title)
            .setView(dialogView)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteTask.cancel(true);
                    DeleteBigFileProgressDialog.this.dismiss();
                }
            })
            .create();

        dialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be closed by touching outside or pressing back; Cancel is the only way
        // out before the task ends.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for back consumes the key so the dialog stays open.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        // Deletion starts as soon as the dialog is built.
        deleteTask.execute(filesToDelete);

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppSettings.store.getBus().unregister(this);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs both on normal completion and after Cancel, so the host learns of every file
        // recorded so far.
        if (listener != null)
            listener.onDeleted(deletedFiles);

        super.onDismiss(dialog);
    }
}
