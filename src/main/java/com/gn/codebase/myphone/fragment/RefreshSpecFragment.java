/*
 * Shows spec rows that change over time for a type number in the arguments: 1 CpuInfo, 4
 * RadioInfo, 5 WirelessInfo, 7 SensorSpec and 8 SensorInfo. Each provider gets a SpecHandler and
 * delivers row lists as Messages; the handler hides the wheel, sets a SpecAdapter on the first
 * message and calls updateData on later ones. onResume and onPause forward to the provider, so it
 * runs while the fragment is in the foreground. Type 4 also asks for coarse location, and a denial
 * shows a rationale dialog that onDestroy dismisses.
 */
package com.gn.codebase.myphone.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gn.codebase.customview.ProgressWheel;
import com.gn.codebase.myphone.R;
import com.gn.codebase.myphone.adapter.SpecAdapter;
import com.gn.codebase.myphone.hardware.CpuInfo;
import com.gn.codebase.myphone.hardware.InfoProvider;
import com.gn.codebase.myphone.hardware.RadioInfo;
import com.gn.codebase.myphone.hardware.SensorInfo;
import com.gn.codebase.myphone.hardware.SensorSpec;
import com.gn.codebase.myphone.hardware.WirelessInfo;
import com.gn.codebase.storage.PermissionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Specs with refresh feature only, usually changes live
 */
public class RefreshSpecFragment extends BaseSpecFragment {

    private int specType;
    /**
     * Created in onCreateView and used by onResume and onPause, which come after it in the
     * lifecycle.
     */
    private InfoProvider refresher;
    private AlertDialog permissionDialog;

    public RefreshSpecFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     */
    public static RefreshSpecFragment newInstance(int specType) {
        RefreshSpecFragment fragment = new RefreshSpecFragment();
        Bundle args = new Bundle();
        args.putInt("SPEC_TYPE", specType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Create a refresher based on spec type
     * @param specType spec type
     * @return the provider instance
     */
    private InfoProvider createRefresher(int specType) {
        switch (specType) {
            // Called after super.onCreateView, so recyclerView and progressWheel are already set
            // when they are handed to the handler.
            case 1: return new CpuInfo(getActivity(), new SpecHandler(this, recyclerView, progressWheel));
            case 4: return new RadioInfo(getActivity(), new SpecHandler(this, recyclerView, progressWheel));
            case 5: return new WirelessInfo(getActivity(), new SpecHandler(this, recyclerView, progressWheel));
            case 7: return new SensorSpec(getActivity(), new SpecHandler(this, recyclerView, progressWheel));
            case 8: return new SensorInfo(getActivity(), new SpecHandler(this, recyclerView, progressWheel));
            default: return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            specType = getArguments().getInt("SPEC_TYPE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);

        // Has to run after the views exist, because createRefresher passes them to the handler.
        refresher = createRefresher(specType);

        // Request code 104 is checked in onRequestPermissionsResult. The refresher is already
        // created whatever the outcome of this request.
        if (specType == 4 && !PermissionUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    104);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        refresher.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return;
        }

        String permission;

        switch (requestCode) {
            case 104:
                if (specType != 4) {
                    return;
                }
                // A grant needs no action here; only a denial leads to the rationale dialog.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    permission = Manifest.permission.ACCESS_COARSE_LOCATION;
                    permissionDialog = PermissionUtils.showRationaleDialog(this, permission, requestCode, getString(R.string.permission_explanation_location));
                }
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        refresher.resume();
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the creating thread, here the one
     * running onCreateView, so handleMessage runs there.
     */
    private static class SpecHandler extends Handler {

        /**
         * Weak references let the fragment and its views be collected while messages are still
         * queued by the provider.
         */
        WeakReference<RefreshSpecFragment> fragmentRef;
        WeakReference<RecyclerView> recyclerRef;
        WeakReference<ProgressWheel> wheelRef;

        SpecHandler(RefreshSpecFragment fragment, RecyclerView recyclerView, ProgressWheel progressWheel) {
            fragmentRef = new WeakReference<>(fragment);
            recyclerRef = new WeakReference<>(recyclerView);
            wheelRef = new WeakReference<>(progressWheel);
        }

        @Override
        public void handleMessage(Message msg) {
            RefreshSpecFragment fragment = fragmentRef.get();

            // The fragment has been collected, so there is nothing to update.
            if (fragment == null) {
                return;
            }

            if (fragment.isAdded()) {

                wheelRef.get().setVisibility(View.GONE);

                // The first message creates the adapter and later ones update its data in place.
                // msg.obj is cast unchecked to a list of name/value maps.
                if (recyclerRef.get().getAdapter() == null) {
                    recyclerRef.get().setAdapter(new SpecAdapter(fragment.getActivity(),
                            (ArrayList<HashMap<String, String>>) msg.obj));
                } else {
                    ((SpecAdapter) recyclerRef.get().getAdapter()).updateData((ArrayList<HashMap<String, String>>) msg.obj);
                }
            }
        }
    }
}
