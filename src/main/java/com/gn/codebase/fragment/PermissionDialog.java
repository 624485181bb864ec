/*
 * Built through newInstance, which stores the SD card path in the arguments so it survives
 * recreation of the fragment. onCreateDialog reads the path back into the message. OK launches the
 * system tree picker, and Cancel only dismisses.
 */
package com.gn.codebase.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.gn.codebase.R;

/**
 * Asks the user to pick the SD card's root in the system's folder picker, which grants the app
 * write access to the card. The hosting activity's onActivityResult stores the granted tree URI.
 */
public class PermissionDialog extends DialogFragment {
    private static final String ARG_SD_CARD_PATH = "sd_card_path";

    public static PermissionDialog newInstance(String sdCardPath) {
        PermissionDialog dialog = new PermissionDialog();
        Bundle args = new Bundle();
        args.putString(ARG_SD_CARD_PATH, sdCardPath);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments holds this key only when the dialog came from newInstance.
        String sdCardPath = getArguments().getString(ARG_SD_CARD_PATH);
        return new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.permission_sd_card_title)
                .setMessage(getString(R.string.permission_sd_card_message, sdCardPath))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Started from the activity rather than the fragment, so the result with
                        // request code 1 reaches the activity's onActivityResult.
                        getActivity().startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
