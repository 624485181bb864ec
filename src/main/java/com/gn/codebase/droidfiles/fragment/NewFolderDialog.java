/*
 * Shows a dialog that asks for a folder name and creates that folder under a root path. It makes a
 * plain directory with java.io.File, or uses StorageHelper when it holds a DocumentFile folder.
 * The target fragment, cast to NewFolderListener in onCreate, supplies the pre-filled name,
 * approves the name, and receives the new path, or null on failure. The OK handler is attached
 * only once the dialog is shown, so a rejected name keeps the dialog open with an error. The back
 * key and outside touches cannot close the dialog; only its two buttons do.
 */
package com.gn.codebase.droidfiles.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.util.FileNameFilter;
import com.gn.codebase.storage.StorageHelper;

import java.io.File;

/**
 * A {@link DialogFragment} for creating a new folder
 */
public class NewFolderDialog extends DialogFragment {

    /**
     * Set from getTargetFragment() in onCreate, before the framework calls onCreateDialog, which
     * reads it at once for the default name.
     */
    private NewFolderListener listener;
    private DocumentFile documentFolder;

    public interface NewFolderListener {

        String getDefaultName();

        boolean isNameAvailable(String name);

        void onFolderCreated(String path, DocumentFile document);
    }

    public NewFolderDialog() {
    }

    /**
     * documentFolder is kept only in this field, not in the arguments, which only note that there
     * was one. An instance rebuilt by the framework through the no-arg constructor has it null:
     * it creates folders through java.io.File, or closes if it was made for a document folder.
     */
    @SuppressLint("ValidFragment")
    public NewFolderDialog(DocumentFile file) {
        documentFolder = file;
    }

    /**
     * path is the parent directory as a string, and the new folder becomes path + "/" + name. A
     * null fileRoot selects the java.io.File branch.
     */
    static NewFolderDialog newInstance(String path, DocumentFile fileRoot) {
        final Bundle arguments = new Bundle();
        arguments.putString("EXTRA_ROOT_PATH", path);
        arguments.putBoolean("EXTRA_DOCUMENT", fileRoot != null);

        final NewFolderDialog dialog = new NewFolderDialog(fileRoot);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A target that does not implement the interface makes the cast throw, and the
            // exception is rethrown with a message.
            listener = (NewFolderListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement RenameListener interface");
        }
        if (documentFolder == null && getArguments().getBoolean("EXTRA_DOCUMENT")) dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatDroidFilesAlertDialogStyle);
        final LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dialogbox = inflater.inflate(R.layout.layout_new_folder,null);
        final TextInputLayout nameWrapper = (TextInputLayout) dialogbox.findViewById(R.id.folder_name_wrapper);
        final EditText nameEditText = (EditText) dialogbox.findViewById(R.id.folder_name);
        // The listener's default name is pre-filled, and select-all-on-focus lets typing replace
        // it in one go.
        nameEditText.setText(listener.getDefaultName());
        nameWrapper.setHint(String.format(getString(R.string.dialog_new_file_edit_hint), getString(R.string.folder)));
        // Any edit clears the error left by an earlier failed OK, so the message goes away as soon
        // as the user changes the name.
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { nameWrapper.setErrorEnabled(false); }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        nameEditText.setSelectAllOnFocus(true);
        // Every edit passes through FileNameFilter before it reaches the field.
        nameEditText.setFilters(new InputFilter[]{ new FileNameFilter() });

        // The null OK listener is replaced in onShow. AlertDialog's own handler would close the
        // dialog on every click, even when validation fails.
        builder.setTitle(R.string.dialog_new_folder_title)
                .setView(dialogbox)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        // Opens the soft keyboard with the dialog, so the name can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns the button after the dialog is shown, which is why this
                // handler is attached here.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The name is trimmed, so a name of only spaces counts as empty and is
                        // rejected below.
                        final String name = nameEditText.getText().toString().trim();

                        if (name.equals("")) {
                            nameWrapper.setError(String.format(getString(R.string.new_file_name_error_empty), getString(R.string.folder)));
                            return;
                        }

                        if (listener != null) {
                            if (listener.isNameAvailable(name)) {
                                // Example: root "/sdcard/Download" and name "Photos" give
                                // "/sdcard/Download/Photos".
                                final String pathCreated = getArguments().getString("EXTRA_ROOT_PATH") + "/" + name;

                                if (documentFolder == null) {
                                    Log.e("test", "normal new folder");
                                    // mkdir creates only the last path segment. It returns false
                                    // if the folder already exists or the parent is missing, and
                                    // the listener then gets a null path.
                                    boolean success = new File(pathCreated).mkdir();
                                    listener.onFolderCreated((success) ? pathCreated : null,null);
                                } else {
                                    Log.e("test", "document new folder");
                                    // The folder is created inside documentFolder. On success the
                                    // path reported is still the one built from the root path
                                    // string, not one read from the new DocumentFile.
                                    DocumentFile newDocFolder = StorageHelper.getInstance(
                                            getContext().getApplicationContext())
                                            .createDirectoryInSd((AppCompatActivity)getActivity(), documentFolder, name);

                                    boolean created = newDocFolder != null && newDocFolder.exists();

                                    listener.onFolderCreated((created)? pathCreated : null,newDocFolder);
                                }
                                // Closes after any attempt, whether it succeeded or failed. A
                                // failure reaches the listener only as a null path.
                                dialog.dismiss();
                            } else {
                                // A name already taken keeps the dialog open and shows an error.
                                nameWrapper.setError(String.format(getString(R.string.new_file_name_error_exist), getString(R.string.folder)));
                            }
                        }
                    }
                });
            }
        });

        return dialog;
    }
}
