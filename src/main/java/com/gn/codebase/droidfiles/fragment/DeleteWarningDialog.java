/*
 * Asks the user to confirm deleting a selection of files and reports the answer to the fragment
 * set as its target, which must implement the nested listener. Only the count goes into the
 * arguments; the selection itself is passed through the constructor. onCreateDialog builds an
 * alert that cannot be cancelled, and its OK and Cancel buttons call onConfirm or onCancel before
 * closing it.
 */
package com.gn.codebase.droidfiles.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;

import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.data.FileItem;

public class DeleteWarningDialog extends DialogFragment {

    /**
     * Callback for the target fragment; onConfirm receives the same selection that was handed to
     * newInstance.
     */
    public interface DeleteConfirmListener {
        void onConfirm(SparseArray<FileItem> selectedFiles);
        void onCancel();
    }

    private SparseArray<FileItem> selectedFiles;
    private DeleteConfirmListener listener;

    public DeleteWarningDialog() {
        // do not delete
    }

    /**
     * Keeps the selection in a field rather than in the arguments, so the system cannot supply it
     * again when it re-creates the fragment.
     */
    @SuppressLint("ValidFragment")
    public DeleteWarningDialog(SparseArray<FileItem> selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    /**
     * The count travels in the arguments. The selection is held only in the field set by the
     * constructor, so an instance re-created without it closes in onCreate.
     */
    static DeleteWarningDialog newInstance(int fileCount, SparseArray<FileItem> selectedFiles) {
        Bundle args = new Bundle();
        args.putInt("EXTRA_SELECTED_FILE_COUNT", fileCount);

        DeleteWarningDialog fragment = new DeleteWarningDialog(selectedFiles);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing target fragment gives null here, which casts without error and leaves the
            // listener null, so the button handlers below skip their callbacks.
            listener = (DeleteConfirmListener) getTargetFragment();

        } catch(ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DeleteConfirmListener interface");
        }
        // Re-created by the system through the no-arg constructor, the dialog has no selection to
        // confirm, so it closes.
        if (selectedFiles == null) dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int fileCount = getArguments().getInt("EXTRA_SELECTED_FILE_COUNT");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatDroidFilesAlertDialogStyle);
        // The message format gets the count joined to the singular item word when the count is 1
        // and to the plural word otherwise.
        builder.setTitle(R.string.action_delete)
                .setMessage(String.format(getString(R.string.dialog_delete_file_message), fileCount + getString(fileCount == 1? R.string.dialog_delete_file_item : R.string.dialog_delete_file_items)))
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // With back presses and outside touches both ignored, the dialog can be closed from the
        // screen only through one of its two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // The button handlers are set in onShow because the buttons exist only once the dialog is
        // shown. Replacing them drops the builder's automatic dismiss, so each button closes the
        // dialog only after its callback has run, and only when a listener is set.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null) {
                            listener.onConfirm(selectedFiles);
                            dialog.dismiss();
                        }
                    }
                });

                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null) {
                            listener.onCancel();
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
