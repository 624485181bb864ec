/*
 * Shows the result of a trash clean: a ripple animation runs, then a bar chart grows to the bytes
 * removed per category. newInstance stores the amounts in the arguments bundle, and onCreate reads
 * them back, sums the total and resolves one bar colour per category. onCreateView sets up a
 * static, non-interactive chart, starts the ripple and draws all bars at zero. When the ripple
 * reports it is done, the total goes into the activity title, the bars are redrawn with the real
 * amounts, and 3000 ms later the host's onCleanDone is called unless the fragment is gone by then.
 */
package com.gn.codebase.trashcleaner.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.gn.clean.codebase.util.ThemeUtils;
import com.gn.clean.codebase.view.cleanprogress.RippleBackground;
import com.gn.codebase.storage.FileSizeFormatter;
import com.gn.codebase.trashcleaner.R;

import java.util.ArrayList;

/*
 * Use the {@link CleanTrashFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CleanTrashFragment extends Fragment {
    /**
     * Bar colours in the same category order as the labels in ChartAxisLabelFormatter, so amount
     * i, colour i and label i all describe one category.
     */
    private static final int[] chartResIds = {
        R.color.chart_cache,
        R.color.chart_residual,
        R.color.chart_ad,
        R.color.chart_temp,
        R.color.chart_folder,
        R.color.chart_apk
    };
    /**
     * Resolved colour ints, filled in onCreate from chartResIds; being static, they are shared by
     * every instance.
     */
    private static int[] chartColors = new int[chartResIds.length];
    /**
     * Static, so each constructor call replaces it, and onDestroy clears the pending messages of
     * whichever handler is current.
     */
    private static Handler handler;
    private BarChart barChart;
    /**
     * Sum of all amounts, built in onCreate and shown in the activity title once the clean
     * animation ends.
     */
    private long totalAmount;
    private long minAmount = Long.MAX_VALUE;
    private long maxAmount = 0;
    /**
     * Bytes per category from the arguments; the index is also the bar's x position.
     */
    private long[] trashAmounts;
    private RippleBackground rippleBackground;
    private FragmentInteractionListener listener;
    /**
     * Stays 0 when no arguments were given, since only onCreate sets it.
     */
    private int animationDuration;

    /**
     * Turns an x-axis value back into its category label.
     */
    private class ChartAxisLabelFormatter implements AxisValueFormatter {
        private final int labels[] = {
            R.string.chart_cache,
            R.string.chart_residual_junk,
            R.string.chart_ad_junk,
            R.string.chart_temp,
            R.string.chart_empty_folder,
            R.string.chart_redundant_apk};

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // The x value is the bar index set in populateChart, so 2.0 becomes index 2 and the
            // third label; the cast truncates any fraction.
            return getContext().getString(labels[(int) value]);
        }

        @Override
        public int getDecimalDigits() {
            return 0;
        }
    }

    public class AmountValueFormatter implements ValueFormatter {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // Zero bars get an empty label, so the all-zero chart from populateChart(false) shows
            // no value texts; other values are cast to long and formatted as a file size.
            return value == 0 ? "" : FileSizeFormatter.formatBytesOptionalUnit((long) value, true);
        }
    }

    /**
     * Implemented by the host activity; called 3000 ms after the clean animation finishes.
     */
    public interface FragmentInteractionListener {
        void onCleanDone();
    }

    /**
     * @return A new instance of fragment {@link CleanTrashFragment}.
     */
    public static CleanTrashFragment newInstance(long[] amount) {
        // Amounts travel in the arguments bundle, which onCreate reads, so the fragment must be
        // created through this method.
        CleanTrashFragment fragment = new CleanTrashFragment();
        Bundle args = new Bundle();
        args.putLongArray("EXTRA_KEY_TRASH_AMOUNT", amount);
        fragment.setArguments(args);
        return fragment;
    }

    public CleanTrashFragment() {
        // Handler bound to the thread that creates the fragment
        handler = new Handler();
    }

    /**
     * Builds one bar per category at x = index. With clean false every bar is 0, giving an empty
     * chart; with clean true the bars take the real amounts and animateY grows them over 1000 ms.
     * Needs barChart from onCreateView and trashAmounts from onCreate.
     */
    public void populateChart(boolean clean) {
        ArrayList<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < trashAmounts.length; i++) {
            long amount = clean ? trashAmounts[i] : 0;
            entries.add(new BarEntry(i, amount));
        }
        ArrayList<IBarDataSet> sets = new ArrayList<>();
        BarDataSet trashDataSet = new BarDataSet(entries, "Data Set");
        sets.add(trashDataSet);
        // Colours apply to entries in order, so bar i takes chartColors[i].
        trashDataSet.setColors(chartColors);
        trashDataSet.setValueTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        trashDataSet.setValueTextSize(15);
        trashDataSet.setValueTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text));
        trashDataSet.setValueFormatter(new AmountValueFormatter());

        BarData barData = new BarData(sets);

        // setData replaces the previous data set, so the second call swaps the zero bars for the
        // real ones.
        barChart.setData(barData);
        barChart.animateY(1000);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is cast; otherwise listener stays null and the delayed callback
        // skips it.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (FragmentInteractionListener) activity;
            } catch (ClassCastException e) {
                // Rethrown with the host's name so a host missing the interface fails here at
                // attach time.
                throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments come from newInstance; populateChart later reads trashAmounts, so this branch
        // must have run before the view is created.
        if (getArguments() != null) {
            trashAmounts = getArguments().getLongArray("EXTRA_KEY_TRASH_AMOUNT");
            // One pass sums the total, tracks the smallest and largest amount and resolves each
            // bar colour. For {100, 0, 50}: total 150, min 0, max 100.
            for (int i = 0; i < trashAmounts.length; i++) {
                totalAmount += trashAmounts[i];

                if (trashAmounts[i] < minAmount)
                    minAmount = trashAmounts[i];

                if (trashAmounts[i] > maxAmount)
                    maxAmount = trashAmounts[i];

                // getContext is available here because onAttach has already run.
                chartColors[i] = ContextCompat.getColor(getContext(), chartResIds[i]);
            }
            animationDuration = 2200;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_clean_trash, container, false);
        barChart = (BarChart) v.findViewById(R.id.clean_result);

        // The chart is display-only: touch, drag, zoom and scaling are all turned off so it cannot
        // be moved.
        barChart.setDescription("");
        barChart.setMaxVisibleValueCount(60);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setDrawGridBackground(false);
        barChart.setTouchEnabled(false);
        barChart.setFitBars(true);
        barChart.setPinchZoom(false);
        barChart.setDrawBarShadow(false);
        barChart.setDrawGridBackground(false);
        barChart.setDragEnabled(false);
        barChart.setScaleEnabled(false);

        // Both y axes are hidden; each bar carries its own value label from AmountValueFormatter
        // instead.
        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setEnabled(false);

        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setEnabled(false);

        leftAxis.setDrawGridLines(false);
        rightAxis.setDrawGridLines(false);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineColor(ContextCompat.getColor(getContext(), R.color.secondary_text));
        xAxis.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
        xAxis.setTextSize(12);

        xAxis.setValueFormatter(new ChartAxisLabelFormatter());
        // Anchors the value axis at 0 so bar heights stay proportional to the amounts.
        barChart.getAxisLeft().setAxisMinValue(0);

        barChart.getLegend().setEnabled(false);

        rippleBackground = (RippleBackground) v.findViewById(R.id.content);
        rippleBackground.setRippleColor(ThemeUtils.getThemeColor(getActivity()));
        rippleBackground.setCleanAnimationListener(new RippleBackground.CleanAnimationListener() {
            @Override
            public void onCleanStart() {

            }

            @Override
            public void onCleanDone() {
                // The total is formatted and put in the title only at the end, once the ripple has
                // finished.
                final String totalAmountText = FileSizeFormatter.formatBytes(totalAmount);
                getActivity().setTitle(String.format(getString(R.string.activity_title_clean_done), totalAmountText));
                populateChart(true);

                // The host is told only after 3000 ms, so the grown bars stay visible meanwhile;
                // isAdded skips the call if the fragment was removed first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null && isAdded()) {
                            listener.onCleanDone();
                        }
                    }
                }, 3000);
            }
        });

        // The ripple starts while the bars are drawn at zero; its done callback above later fills
        // them in.
        rippleBackground.startProgress(500, animationDuration);
        populateChart(false);
        return v;
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending message, including the delayed onCleanDone, so it
        // cannot fire after destruction.
        handler.removeCallbacksAndMessages(null);
        barChart.clearAnimation();
        // Clearing the listener keeps the ripple from calling back into this fragment once it is
        // destroyed.
        rippleBackground.setCleanAnimationListener(null);
        rippleBackground.stopAnimations();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a delayed runnable that still runs sees null and skips the host.
        listener = null;
    }
}
