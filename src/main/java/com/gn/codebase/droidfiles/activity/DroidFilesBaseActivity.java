/*
 * Base activity that shows the progress of a file operation run by FileProcessService and handles
 * its conflicts. onResume registers on the app bus and, when SelectionStore holds a selection,
 * shows that selection in processView and binds the service. onServiceConnected then either
 * attaches this activity as listener of a running task, restoring its progress and any pending
 * conflict dialog, or unbinds at once. onPause detaches the listener and unbinds, so service
 * callbacks reach the activity only between resume and pause. Conflicts appear in
 * FileConflictDialog, whose buttons send the user's choice as broadcast intents.
 */
package com.gn.codebase.droidfiles.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.Toast;

import com.gn.codebase.activity.BaseActivity;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.operation.FileOperationEvent;
import com.gn.codebase.droidfiles.operation.ProgressListener;
import com.gn.codebase.droidfiles.helper.SelectionStore;
import com.gn.codebase.droidfiles.service.FileProcessService;
import com.gn.codebase.droidfiles.view.FileProcessView;
import com.gn.codebase.storage.PermissionUtils;
import com.gn.codebase.storage.TimeFormatUtils;

import java.io.File;
import java.util.List;

public class DroidFilesBaseActivity extends BaseActivity implements ProgressListener {
    /**
     * Set in onServiceConnected and cleared in onPause, in onServiceDisconnected, or when the
     * connection finds no running task to watch.
     */
    protected FileProcessService processService;
    protected FileProcessView processView;

    /**
     * Each bind made in onResume ends here, either kept open for a running task or released
     * straight away.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            FileProcessService.ProcessBinder processBinder = (FileProcessService.ProcessBinder) binder;
            processService = processBinder.getService();

            // Staying bound needs a non-empty selection; with no selection the panel is hidden and
            // the binding released below.
            if (SelectionStore.getInstance().getSelection().size() != 0) {
                if (processService.isRunning()) {
                    processService.setListener(DroidFilesBaseActivity.this);
                    processView.showProgress();

                    // Restores the counts the task reached while no listener was attached; the
                    // processed count is narrowed to int.
                    processView.updateProgress(
                            (int) processService.getProcessedCount(),
                            processService.getTotalCount(),
                            processService.getBytesProcessed(),
                            processService.getTotalBytes());

                    // A conflict still pending is shown again only when no dialog with the tag
                    // survived, so a restored dialog is not doubled.
                    if (processService.getConflict() != null) {
                        DialogFragment existingDialog = (DialogFragment) getSupportFragmentManager()
                                .findFragmentByTag("conflict_dialog");
                        if (existingDialog == null) {
                            showConflictDialog(processService.getConflict());
                        }
                    }
                    // Returning here skips the unbind, so onProgress and onFinished keep arriving.
                    return;
                } else {
                    // A selection exists but no task runs, so the move button is disabled and the
                    // service released.
                    processView.disableMoveButton();
                }
            } else {
                processView.setVisibility(View.GONE);
            }

            // Clearing the field makes onProgress and onFinished ignore any later callbacks.
            processService = null;
            unbindService(serviceConnection);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            processService.setListener(null);
            processService = null;
        }
    };

    @Override
    protected String getToolbarTitle() {
        return null;
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public void onProgress(int processedCount, long bytesProcessed) {
        if (processService == null) {
            return;
        }

        // The callback supplies only the current counts; the totals are read from the service on
        // each call.
        processView.updateProgress(
                processedCount,
                processService.getTotalCount(),
                bytesProcessed,
                processService.getTotalBytes());
    }

    @Override
    public void onConflict(FileProcessService.ConflictInfo conflict) {
        showConflictDialog(conflict);
    }

    @Override
    public void onFinished(String result) {
        if (processService == null) return;

        processView.setVisibility(View.GONE);

        // A null result or "RESULT_SUCCESS" hides the panel silently; any other string is shown as
        // a toast text.
        if (result != null) {
            if (!result.equals("RESULT_SUCCESS")) {
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void showConflictDialog(FileProcessService.ConflictInfo conflict) {
        // Any dialog already under the tag is dismissed first, so at most one conflict dialog is
        // shown; dismissAllowingStateLoss lets this run even after the state has been saved.
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("conflict_dialog");

        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }

        dialog = FileConflictDialog.newInstance(conflict.sourcePath, conflict.destinationPath, conflict.action);
        // Not cancelable, so the dialog closes only through one of its three buttons.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "conflict_dialog");
    }

    protected void onFileOperation(FileOperationEvent fileOperationEvent) {
        // Only an event with operation 0 is handled: it hides the panel, empties the selection and
        // cancels a running task.
        if (fileOperationEvent.operation == 0) {
            processView.setVisibility(View.GONE);
            SelectionStore.getInstance().clear();

            if (processService != null && processService.isRunning()) {
                processService.cancelTask();
            }
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the register and bind in onResume, so every resume starts with a fresh
        // binding.
        AppSettings.store.getBus().unregister(this);

        // The listener is cleared before unbinding so the service stops calling into a paused
        // activity.
        if (processService != null) {
            processService.setListener(null);
            unbindService(serviceConnection);
            processService = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSettings.store.getBus().register(this);

        // Without read permission nothing is shown or bound, and the panel keeps its current
        // visibility.
        if (PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            List<?> selection = SelectionStore.getInstance().getSelection();

            if (selection != null && selection.size() != 0) {
                processView.showSelection(SelectionStore.getInstance().getOperation(), selection.size());

                Intent toBind = new Intent(DroidFilesBaseActivity.this, FileProcessService.class);
                // BIND_AUTO_CREATE creates the service if needed; onServiceConnected decides
                // whether the binding is kept.
                bindService(toBind, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                processView.setVisibility(View.GONE);
            }
        }
    }

    public static class FileConflictDialog extends DialogFragment {
        /**
         * Arguments live in a Bundle so the framework can recreate the fragment with them; a null
         * action is left out of the Bundle.
         */
        public static FileConflictDialog newInstance(String src, String dest, String action) {
            FileConflictDialog dialog = new FileConflictDialog();
            Bundle args = new Bundle();
            args.putString("src", src);
            args.putString("dest", dest);

            if (action != null) {
                args.putString("action", action);
            }

            dialog.setArguments(args);
            return dialog;
        }

        /**
         * Absolute path plus formatted last-modified time, used to set source and destination side
         * by side in the replace and combine messages.
         */
        private String describeFile(File file) {
            return file.getAbsolutePath() + "\n" + getString(R.string.dialog_conflict_last_modified)
                    + TimeFormatUtils.formatInstallTime(getActivity(), file.lastModified());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String src = getArguments().getString("src");
            String dest = getArguments().getString("dest");
            final String action = getArguments().getString("action");

            File srcFile = new File(src);
            File destFile = new File(dest);

            String message = "";
            int posButtonText = 0;

            // An action other than the three named leaves the message empty and posButtonText at
            // 0.
            if (action.equals("ACTION_DUPLICATE")) {
                message = String.format(getString(R.string.dialog_message_conflict_duplicate), srcFile.getName());
                posButtonText = R.string.dialog_button_duplicate;
            } else if (action.equals("ACTION_REPLACE")) {
                message = getString(R.string.dialog_conflict_src) + describeFile(srcFile) + "\n\n" +
                        getString(R.string.dialog_conflict_dest) + describeFile(destFile) + "\n\n" +
                        String.format(getString(R.string.dialog_message_conflict_replace), srcFile.getName());
                posButtonText = R.string.dialog_button_replace;
            } else if (action.equals("ACTION_COMBINE")) {
                message = getString(R.string.dialog_conflict_src) + describeFile(srcFile) + "\n\n" +
                        getString(R.string.dialog_conflict_dest) + describeFile(destFile) + "\n\n" +
                        String.format(getString(R.string.dialog_message_conflict_combine), srcFile.getName());
                posButtonText = R.string.dialog_button_combine;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                    R.style.AppCompatDroidFilesAlertDialogStyle);
            // The box is read when a button is clicked and, if checked, adds ACTION_ALL_THE_SAME
            // to the broadcast.
            final AppCompatCheckBox sameActionBox = new AppCompatCheckBox(getActivity());
            sameActionBox.setText(R.string.dialog_conflict_same_action);

            // The title chooses folder or file wording from whether the source is a directory.
            return builder.setTitle(srcFile.isDirectory() ? R.string.dialog_folder_conflict_title :
                    R.string.dialog_file_conflict_title)
                    .setMessage(message)
                    .setView(sameActionBox, getResources().getDimensionPixelSize(R.dimen.dialog_margin), 0, 0, 0)
                    .setNegativeButton(R.string.dialog_button_skip, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent("ACTION_SKIP");
                            if (sameActionBox.isChecked()) {
                                intent.putExtra("ACTION_ALL_THE_SAME", true);
                            }
                            getActivity().sendBroadcast(intent);
                        }
                    })
                    .setPositiveButton(posButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button broadcasts the action string itself as the
                            // intent action, e.g. "ACTION_REPLACE".
                            Intent intent = new Intent(action);

                            if (sameActionBox.isChecked()) {
                                intent.putExtra("ACTION_ALL_THE_SAME", true);
                            }

                            getActivity().sendBroadcast(intent);
                        }
                    })
                    .setNeutralButton(R.string.dialog_button_stop, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stop carries no ACTION_ALL_THE_SAME extra, whatever the checkbox
                            // state.
                            Intent intent = new Intent("ACTION_STOP");
                            getActivity().sendBroadcast(intent);
                        }
                    })
                    .create();
        }
    }
}
