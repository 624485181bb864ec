/*
 * Builds a dialog whose grid holds one swatch per colour in the arguments, filled row by row
 * across the given number of columns, with the selected colour marked. A tap passes the colour to
 * the host activity's onThemeSelected and closes the dialog.
 */
package com.gn.droidoptimizer.view.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.gn.droidcleaner.R;

/**
 * Shows the given colours as swatches in a grid; a tap hands the colour to the activity, which
 * must implement ColorPickerListener.
 */
public class ColorPickerDialog extends DialogFragment {

    /**
     * The values travel in the arguments bundle, so a dialog that the framework recreates builds
     * the same grid.
     */
    public static ColorPickerDialog newInstance(int[] colors, int selectedColor, int columns) {
        Bundle args = new Bundle();
        args.putIntArray("colors", colors);
        args.putInt("selected", selectedColor);
        args.putInt("columns", columns);
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(getArguments().getInt("columns"));
        int size = getResources().getDimensionPixelSize(R.dimen.color_swatch_size);
        for (final int color : getArguments().getIntArray("colors")) {
            TextView swatch = new TextView(getActivity());
            swatch.setBackgroundColor(color);
            swatch.setGravity(Gravity.CENTER);
            swatch.setTextColor(Color.WHITE);
            // Only a swatch whose colour equals the selected value exactly gets the mark; with no
            // match, none is marked.
            swatch.setText(color == getArguments().getInt("selected") ? "\u2713" : "");
            // The host activity must implement ColorPickerListener, or the cast in this listener
            // throws on the first tap.
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ColorPickerListener) getActivity()).onThemeSelected(color);
                    dismiss();
                }
            });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            // Each side gets a margin of one eighth of the swatch size: a 48 px swatch gets 6 px,
            // so each cell takes 60 px.
            lp.setMargins(size / 8, size / 8, size / 8, size / 8);
            grid.addView(swatch, lp);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.side_menu_theme)
                .setView(grid)
                .create();
    }
}
