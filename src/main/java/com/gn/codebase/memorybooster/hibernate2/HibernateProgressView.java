/*
 * A view that shows which app is being hibernated, with an animated ring and a cancel button. The
 * ring starts animating when the view is attached to a window and is cleared on detach, which also
 * drops the cancel listener. A click reports cancellation to a HibernateCallbacks listener if one
 * is set; otherwise the view removes itself from the window manager. setHibernatingPackage fills
 * the progress text, with the app name highlighted, and the icon for a given package.
 */
package com.gn.codebase.memorybooster.hibernate2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gn.clean.codebase.view.cleanprogress.DeepCleanProgressView;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.storage.DisplayUtils;

public class HibernateProgressView
extends LinearLayout
{
    private DeepCleanProgressView progressView;

    private ImageView appIcon;

    private Button cleanButton;

    private TextView progressText;

    private HibernateCallbacks cancelListener;

    private int colorStart;
    private int colorEnd;

    /**
     * The two colours become the button's ripple background. The ring uses fixed colours set in
     * initViews.
     */
    public HibernateProgressView(Context context, int colorStart, int colorEnd)
    {
        super(context);
        this.colorStart = colorStart;
        this.colorEnd = colorEnd;

        initViews();
    }

    private void initViews()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with this view as root and attached, so the returned view is this
        // view itself. That is why progressText can be found directly on this.
        View view = inflater.inflate(R.layout.layout_ac_ol, this);
        progressView = (DeepCleanProgressView) view.findViewById(R.id.progress);
        progressView.setRingColour(Color.parseColor("#FFCC80"));
        progressView.setCircularColour(Color.parseColor("#FF9100"));
        progressView.setThickness(40);

        appIcon = (ImageView) view.findViewById(R.id.app_icon);

        cleanButton = (Button) view.findViewById(R.id.clean_button);
        cleanButton.setBackground(DisplayUtils.createRippleDrawable(
                getContext(), colorStart, colorEnd));
        cleanButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The label switches to the cancelling text before either branch runs, so the user
                // sees it at once.
                cleanButton.setText(R.string.cancelling_ac_ol);
                if (cancelListener != null)
                {
                    cancelListener.onCancelled();
                }
                else
                {
                    // With no listener set, the view removes itself through the application's
                    // window manager. The IllegalArgumentException thrown when the view is not
                    // attached there is ignored.
                    WindowManager windowManager = (WindowManager) getContext().getApplicationContext()
                            .getSystemService(Context.WINDOW_SERVICE);
                    try
                    {
                        windowManager.removeView(HibernateProgressView.this);
                    }
                    catch (IllegalArgumentException e)
                    {
                    }
                }
            }
        });

        progressText = (TextView) findViewById(R.id.deep_clean_progress);
    }

    public void setHibernatingPackage(String packageName)
    {
        try
        {
            String appName = getContext().getPackageManager()
                    .getPackageInfo(packageName, 0).applicationInfo
                    .loadLabel(getContext().getPackageManager())
                    .toString();
            String text = String.format(
                    getContext().getString(R.string.hibernate_hibernating_progress), appName);
            // The app name is coloured and bolded where it appears in the formatted text. If the
            // name is missing from that text, indexOf returns -1 and setSpan throws. An unknown
            // package also throws. In both cases the catch leaves the text and icon unchanged.
            int appNameIndex = text.indexOf(appName);
            Spannable spannable = new SpannableString(text);
            spannable.setSpan(new ForegroundColorSpan(
                                      ContextCompat.getColor(getContext(), R.color.theme_memory_booster_primary)),
                              appNameIndex,
                              appNameIndex + appName.length(),
                              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            spannable.setSpan(
                    new StyleSpan(Typeface.BOLD), appNameIndex,
                    appNameIndex + appName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            progressText.setText(spannable);
            appIcon.setImageDrawable(
                    getContext().getPackageManager().getApplicationIcon(packageName));
        }
        catch (Exception e)
        {
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        progressView.beginAnimation();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Because the listener is cleared here, a view that is attached again removes itself on
        // cancel unless a new listener is set.
        progressView.clearAnimation();
        cancelListener = null;
        super.onDetachedFromWindow();
    }

    public void setOnHibernateCancelledListener(HibernateCallbacks listener)
    {
        cancelListener = listener;
    }

    public interface HibernateCallbacks
    {
        void onCancelled();
    }
}
