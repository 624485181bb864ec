/*
 * Builds a horizontal bar with a cancel button, a middle area of weight one and a move or paste
 * button, and reports button taps as file operation events on the app bus. The middle area stacks
 * a selection summary and a progress layout in one frame, and showSelection and showProgress
 * switch which one is visible. showSelection also clears progress left from an earlier run, and
 * updateProgress fills the bar, count and size texts during a run.
 */
package com.gn.codebase.droidfiles.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.operation.FileOperationEvent;
import com.gn.file.codebase.view.numberprogressbar.NumberProgressBar;
import org.apache.commons.io.FileUtils;

public class FileProcessView extends LinearLayout {

    public FileProcessView(Context context) {
        this(context, null);
    }

    public FileProcessView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileProcessView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private TextView summaryText;
    private TextView countText;
    private TextView sizeText;
    private NumberProgressBar progressBar;
    private Button cancelButton;
    private Button moveButton;
    private FrameLayout progressContainer;

    /**
     * The context is cast to Activity to get its inflater, so this view must be created with an
     * activity context.
     */
    private void initView() {
        setOrientation(HORIZONTAL);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.file_processing_bg));
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_standard_small);
        setPadding(margin, margin, margin, margin);
        Typeface mediumTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
        LayoutInflater layoutInflater = ((Activity) getContext()).getLayoutInflater();
        // Inflating with no parent drops the layout's root params, so addView gives the button the
        // default wrap-content params.
        cancelButton = (Button) layoutInflater.inflate(R.layout.layout_progress_action_button, null);
        cancelButton.setText(R.string.button_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel posts operation code 0; the move button below posts 1.
                AppSettings.store.getBus().post(new FileOperationEvent(0));
            }
        });
        addView(cancelButton);
        progressContainer = new FrameLayout(getContext());
        summaryText = new TextView(getContext());
        summaryText.setTypeface(mediumTypeface);
        summaryText.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        progressContainer.addView(summaryText, params);
        View progressLayout = layoutInflater.inflate(R.layout.layout_progress, null);
        progressLayout.setVisibility(View.GONE);
        progressBar = (NumberProgressBar) progressLayout.findViewById(R.id.file_progress);
        countText = (TextView) progressLayout.findViewById(R.id.file_copy_count_progress_text);
        sizeText = (TextView) progressLayout.findViewById(R.id.file_copy_size_progress_text);
        progressContainer.addView(progressLayout, params);
        // Zero width with weight one lets the middle area take all the space the two buttons
        // leave.
        LayoutParams layoutParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        addView(progressContainer, layoutParams);
        moveButton = (Button) layoutInflater.inflate(R.layout.layout_progress_action_button, null);
        moveButton.setText(R.string.action_move);
        moveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.store.getBus().post(new FileOperationEvent(1));
            }
        });
        addView(moveButton);
    }

    /**
     * Hides the summary and the action button so only cancel and the progress remain, then shows
     * the view that holds the progress bar.
     */
    public void showProgress() {
        setVisibility(VISIBLE);
        summaryText.setVisibility(GONE);
        moveButton.setVisibility(GONE);
        ((View) progressBar.getParent()).setVisibility(View.VISIBLE);
    }

    public void showSelection(int operation, int selectedCount) {
        setVisibility(View.VISIBLE);
        summaryText.setVisibility(VISIBLE);
        // Counts above one use the plural string; one and zero both use the singular.
        summaryText.setText(selectedCount > 1
                ? String.format(getContext().getString(R.string.items_selected), selectedCount)
                : String.format(getContext().getString(R.string.item_selected), selectedCount));

        moveButton.setVisibility(VISIBLE);
        moveButton.setEnabled(true);
        int resId = 0;
        // Operation 1 labels the button paste and operation 2 labels it move.
        switch (operation) {
            case 1:
                resId = R.string.button_paste;
                break;
            case 2:
                resId = R.string.action_move;
                break;
        }
        moveButton.setText(resId);
        // Progress bar and texts are reset so values from an earlier run don't show when progress
        // appears again.
        progressBar.setMax(0);
        progressBar.setProgress(0);
        countText.setText(null);
        sizeText.setText(null);
        ((View) progressBar.getParent()).setVisibility(View.GONE);
    }

    public void updateProgress(int count, int totalCount, long size, long totalSize) {
        progressBar.setMax(totalCount);
        progressBar.setProgress(count);
        // A size of zero means nothing is measured yet, so a calculating note replaces the counts.
        // Otherwise count 3 of 10 with 1536 of 4096 bytes reads 3 / 10 and 1 KB / 4 KB, since the
        // size helper rounds down to whole units.
        if (size == 0) {
            countText.setText(R.string.files_count_calculating);
            sizeText.setText("");
        } else {
            countText.setText(String.valueOf(count).concat(" / ").concat(String.valueOf(totalCount)));
            sizeText.setText(FileUtils.byteCountToDisplaySize(size) + " / " + FileUtils.byteCountToDisplaySize(totalSize));
        }
    }

    public void disableMoveButton() {
        moveButton.setEnabled(false);
        // INVISIBLE, unlike GONE, keeps the button's space so the middle area does not widen.
        moveButton.setVisibility(View.INVISIBLE);
    }
}
