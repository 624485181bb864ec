/*
 * Renames one file or folder, given by its path, through java.io.File.renameTo or, when it holds a
 * DocumentFile, through StorageHelper.renameDocumentFile. The dialog builds a FileItem, splits a
 * file's name into base and extension, and pre-fills only the base. A checkbox lets the user put
 * the extension into the text to edit it. On OK the handler checks that the item still exists,
 * that the name is not empty, that it differs from the old one and that it is available. Only then
 * does it rename and report through RenameListener.onRenamed. Cancel reports with null paths.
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.data.FileItem;
import com.gn.codebase.storage.StorageHelper;

import java.io.File;
import java.util.Locale;

/**
 * A {@link DialogFragment} for renaming a file or folder
 */
public class RenameDialog extends DialogFragment {

    /**
     * Set from the target fragment in onCreate and used by both button handlers.
     */
    private RenameListener listener;
    /**
     * Kept in a field because the checkbox listener, set up before this is assigned, reads it when
     * clicked.
     */
    private EditText nameEditText;
    private CheckBox extensionCheckBox;
    private TextInputLayout renameWrapper;
    private DocumentFile documentFolder;

    public interface RenameListener {

        boolean isNameAvailable(String name);

        void onRenamed(String path, String oldPath, boolean isFolder, DocumentFile document);
    }

    public RenameDialog() {
    }

    /**
     * documentFolder lives only in this field; the arguments only note that there was one. An
     * instance rebuilt through the no-arg constructor has it null: it renames with java.io.File,
     * or closes if it was made for a document.
     */
    @SuppressLint("ValidFragment")
    public RenameDialog(DocumentFile file) {
        documentFolder = file;
    }

    /**
     * path is the full path of the item to rename, and its parent is taken from this string later.
     */
    static RenameDialog newInstance(String path, DocumentFile fileRoot) {
        final Bundle arguments = new Bundle();
        arguments.putString("EXTRA_FILE_PATH", path);
        arguments.putBoolean("EXTRA_DOCUMENT", fileRoot != null);

        RenameDialog dialog = new RenameDialog(fileRoot);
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
            listener = (RenameListener) getTargetFragment();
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

        final String path = getArguments().getString("EXTRA_FILE_PATH");

        // In the document case, the item's name, type and existence come from documentFolder, with
        // path passed alongside.
        final FileItem item = (documentFolder==null) ?FileItem.fromFile(new File(path)) : FileItem.fromDocument(path,documentFolder);

        final boolean isFolder = item.isDirectory();
        final File file = new File(path);
        // parent is used only in the document branch, to build the path reported after a rename.
        final String parent = file.getParent(); final String name = item.getName();
        // Example: "report.pdf" gives "report" and "pdf", "archive.tar.gz" gives "archive.tar" and
        // "gz", and "notes" gives "notes" and "". A folder keeps its whole name and has no
        // extension.
        final String defName = isFolder ? name : org.apache.commons.io.FilenameUtils.removeExtension(name);
        final String extension = isFolder ? "" : org.apache.commons.io.FilenameUtils.getExtension(name);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatDroidFilesAlertDialogStyle);
        final LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dialogBox = inflater.inflate(R.layout.layout_rename,null);
        extensionCheckBox = (CheckBox) dialogBox.findViewById(R.id.checkBox);
        extensionCheckBox.setVisibility((isFolder)?View.GONE: View.VISIBLE);

        // For a folder the box stays unchecked and hidden, so every extension branch below is
        // skipped.
        if (isFolder) { extensionCheckBox.setChecked(false); extensionCheckBox.setVisibility(View.GONE);}
        else {
            extensionCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final String xStr = nameEditText.getText().toString();

                    // Checking appends the extension ("report" becomes "report.pdf"). It does
                    // nothing when the file has none.
                    if (((CheckBox)v).isChecked()) {
                        if (TextUtils.isEmpty(extension)) return;
                        nameEditText.setText(xStr+"."+extension);
                    } else if (xStr.endsWith("."+extension)) {
                        // Unchecking removes the last ".ext" only if the text still ends with it,
                        // so "a.pdf.pdf" becomes "a.pdf". Text that does not end with it is left
                        // as it is.
                        nameEditText.setText(xStr.substring(0,xStr.lastIndexOf("."+extension)));
                    }
                }
            });
        }

        renameWrapper = (TextInputLayout) dialogBox.findViewById(R.id.folder_rename_wrapper);
        nameEditText = (EditText) dialogBox.findViewById(R.id.folder_rename);
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { renameWrapper.setErrorEnabled(false); }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Set after the watcher is added, so this also runs onTextChanged, which only clears an
        // error that is not shown.
        nameEditText.setText(defName);

        renameWrapper.setHint(String.format(getString(R.string.dialog_new_file_edit_hint), getString((isFolder)?R.string.folder:R.string.file) ));

        if (!isFolder) {
            final int len = defName.length();
            // Selecting the whole base name lets typing replace it, while the extension, which is
            // not in the text, is re-added on OK. An empty base name gets no selection.
            if (len >= 1) nameEditText.setSelection(0, len); else if (len < 0) nameEditText.setSelectAllOnFocus(true);
        } else { nameEditText.setSelectAllOnFocus(true); }

        builder.setTitle(R.string.action_rename)
                .setView(dialogBox)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // The dialog is not made non-cancelable, so the back key still closes it. That path calls
        // no listener, because only the Cancel button reports.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Existence is checked at click time, since the item may be gone since the
                        // dialog opened. In that case the dialog closes with a toast.
                        if (!item.exists()) {
                            dialog.dismiss();
                            Toast.makeText(getActivity(), String.format(getString(R.string.file_not_exist), getString(R.string.file_detail_file)), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        final String name = nameEditText.getText().toString().trim();

                        if (name.equals("")) {
                            renameWrapper.setError(String.format(getString(R.string.new_file_name_error_empty), getString((isFolder)?R.string.folder:R.string.file)));
                            return;
                        }
                        // The name counts as unchanged when it matches without regard to case,
                        // with Locale.ENGLISH keeping case mapping independent of the device
                        // locale. With the box unchecked it is compared to the base name, and with
                        // it checked to the full name. For "Report.pdf" with the box unchecked,
                        // typing "report" is rejected.
                        if ((!extensionCheckBox.isChecked() && name.toLowerCase(Locale.ENGLISH).equals(defName.toLowerCase(Locale.ENGLISH)))
                                || (extensionCheckBox.isChecked() && name.toLowerCase(Locale.ENGLISH).equals(item.getName().toLowerCase(Locale.ENGLISH))) ) {
                            renameWrapper.setError(String.format(getString(R.string.new_file_name_error_same), getString((isFolder)?R.string.folder:R.string.file)));
                            return;
                        }

                        if (listener != null) {
                            // The extension is re-added only for a file with the box unchecked
                            // and a non-empty extension, so "report" becomes "report.pdf".
                            // Otherwise the typed text is the whole new name. Availability is
                            // checked against that final name.
                            File newFile = new File(item.getParentPath(), (!isFolder && !extensionCheckBox.isChecked() && !TextUtils.isEmpty(extension))?(name + "." + extension):name);
                            if (listener.isNameAvailable(newFile.getName())) {
                                if (documentFolder == null) {
                                    Log.e("test", "normal file rename");

                                    // renameTo returns false on failure, which turns into a null
                                    // path for the listener.
                                    boolean success = file.renameTo(newFile);
                                    String pathCreated = (success)? newFile.getPath() : null;
                                    listener.onRenamed(pathCreated, item.path, isFolder,null);

                                }  else {
                                    Log.e("test", "documentfile rename");
                                    DocumentFile newDoc = StorageHelper.getInstance(
                                            (getContext()).getApplicationContext()).
                                            renameDocumentFile((AppCompatActivity)getActivity(), documentFolder, newFile.getName());

                                    // Renames documentFolder itself. The reported path is parent +
                                    // "/" + the new document's name, or null if no document came
                                    // back or it does not exist. The original documentFolder
                                    // object is passed on, not newDoc.
                                    listener.onRenamed( ( newDoc!=null && newDoc.exists())? parent+"/"+newDoc.getName() : null, item.path, isFolder, documentFolder);
                                }
                                // Closes after any rename attempt; a failure is reported only
                                // through the null path.
                                dialog.dismiss();
                            } else {
                                // A taken name keeps the dialog open with an error.
                                renameWrapper.setError(String.format(getString(R.string.new_file_name_error_exist), getString((isFolder)?R.string.folder:R.string.file)));
                            }
                        }
                    }
                });

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reports a cancel as onRenamed with null new and old paths, so the
                        // listener can tell it apart from a real rename.
                        listener.onRenamed(null, null, isFolder,null);
                        dialog.dismiss();
                    }
                });
            }
        });

        return dialog;
    }
}
