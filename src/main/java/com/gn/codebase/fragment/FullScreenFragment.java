/*
 * Abstract base for dialogs that fill the screen, with a toolbar whose close icon dismisses them.
 * onCreateDialog inflates a shared layout, titles the toolbar from the subclass's getDialogTitle
 * and exposes the inner LinearLayout as contentLayout for subclasses to fill. The dialog's window
 * is then given a transparent background, stretched to match the screen and assigned an animation
 * style. contentLayout is only set inside onCreateDialog, so subclasses can use it from that point
 * on, not before.
 */
package com.gn.codebase.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.gn.codebase.R;
import com.gn.codebase.customview.DrawShadowFrameLayout;

public abstract class FullScreenFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Content layout, subclass should use setup their custom view in the layout
     */
    protected LinearLayout contentLayout;

    /**
     * @return Dialog's title
     */
    protected abstract String getDialogTitle();

    /**
     * The fragment registers itself as the toolbar's navigation listener. dismissAllowingStateLoss
     * still closes the dialog after the host has saved its state, where a plain dismiss would
     * throw.
     */
    @Override
    public void onClick(View v) {
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated without a parent because the dialog that will hold it does not
        // exist yet.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_full_screen_dialog, null, false);

        DrawShadowFrameLayout frameLayout = (DrawShadowFrameLayout) rootView.findViewById(R.id.frame_content);
        // The shadow is switched on only when the layout contains the shadow frame.
        if(frameLayout != null)
            frameLayout.setShadowVisible(true, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getDialogTitle());
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(this);
        // Subclasses rely on contentLayout being assigned here, before the dialog is returned.
        contentLayout = (LinearLayout) rootView.findViewById(R.id.content);

        Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialogWithStatusBarTheme);
        // Window features must be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);


        // The transparent drawable replaces the theme's dialog background so only the layout is
        // drawn. setLayout then sizes the window to the full screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        // Enter and exit animations come from the FullScreenDialogAnim style.
        windowParams.windowAnimations = R.style.FullScreenDialogAnim;

        return dialog;
    }


}
