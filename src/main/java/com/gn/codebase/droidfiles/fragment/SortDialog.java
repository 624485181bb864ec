/*
 * Offers sort options as two radio groups, one for the key and one for the direction, and reports
 * the choice to the target fragment's SortListener on OK. The starting selection comes from
 * arguments read in onCreate and is applied in onCreateDialog. sortTypeToId and
 * getSelectedSortType convert between the codes 0–3 and the radio ids: every code outside 0–2 maps
 * to date, and every other id maps to 3. Cancel sends nothing, and the dialog cannot be closed by
 * back or outside touch.
 */
package com.gn.codebase.droidfiles.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.gn.codebase.droidfiles.R;

/**
 * {@link DialogFragment} for sorting options.
 */
public class SortDialog extends DialogFragment {

    public interface SortListener {

        void onSortChanged(int sortType, boolean isAscending);
    }

    /**
     * Taken from the target fragment in onAttach and set to null in onDetach.
     */
    private SortListener listener;

    private RadioGroup sortTypeGroup, sortOrderGroup;

    /**
     * Initial values copied from arguments in onCreate, which runs before onCreateDialog uses them
     * to check the buttons.
     */
    private int sortType;
    private boolean sortAscending;

    // 0 = name, 1 = type, 2 = size, 3 = date
    private int getSelectedSortType() {

        final int radioId = sortTypeGroup.getCheckedRadioButtonId();

        if (radioId == R.id.sort_by_name) {
            return 0;
        } else if (radioId == R.id.sort_by_type) {
            return 1;
        } else if (radioId == R.id.sort_by_size) {
            return 2;
        } else {
            // Any other id gives date, including -1, which RadioGroup returns when nothing is
            // checked.
            return 3;
        }
    }

    /**
     * Inverse of getSelectedSortType for 0–2. Any other value, such as 3, 7 or -1, checks the date
     * button.
     */
    private int sortTypeToId(int sortType) {

        int resId;
        if (sortType == 0) {
            resId = R.id.sort_by_name;
        } else if (sortType == 1) {
            resId = R.id.sort_by_type;
        } else if (sortType == 2) {
            resId = R.id.sort_by_size;
        } else {
            resId = R.id.sort_by_date;
        }
        return resId;
    }

    /**
     * Both values go into the arguments, so onCreate can read them again when the framework
     * recreates the fragment.
     */
    static SortDialog newInstance(int sortType, boolean isAscending) {
        final SortDialog dialog = new SortDialog();

        final Bundle arguments = new Bundle();
        arguments.putInt("EXTRA_SORT_TYPE", sortType);
        arguments.putBoolean("EXTRA_SORT_ORDER", isAscending);

        dialog.setArguments(arguments);
        return dialog;
    }

    private int sortOrderToId(boolean isAscending) {
        return (isAscending) ? R.id.sort_by_ascending : R.id.sort_by_descending;
    }

    private boolean isAscending() {
        // Anything other than the ascending button, including no selection, counts as descending.
        return sortOrderGroup.getCheckedRadioButtonId() == R.id.sort_by_ascending;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast throws if the target does not implement SortListener. A fragment with no
            // target leaves the listener null.
            listener = (SortListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement RenameListener interface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sortType = getArguments().getInt("EXTRA_SORT_TYPE");
        sortAscending = getArguments().getBoolean("EXTRA_SORT_ORDER");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatDroidFilesAlertDialogStyle);
        final LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dialogbox = inflater.inflate(R.layout.layout_sort,null);
        sortTypeGroup = (RadioGroup) dialogbox.findViewById(R.id.sort_type_group);
        sortOrderGroup = (RadioGroup) dialogbox.findViewById(R.id.sort_order_group);

        sortTypeGroup.check(sortTypeToId(sortType));
        sortOrderGroup.check(sortOrderToId(sortAscending));

        builder.setTitle(R.string.sort_title)
                .setView(dialogbox)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the current selection even when it matches the starting values.
                        listener.onSortChanged(getSelectedSortType(), isAscending());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
