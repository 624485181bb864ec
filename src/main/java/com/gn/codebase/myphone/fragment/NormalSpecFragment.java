/*
 * Shows a one-off list of spec rows for a type number passed in the arguments: 0 builds
 * SystemSpec, 2 StorageInfo and 6 CameraSpec. onCreateView starts a background thread that asks
 * the provider for its rows and posts them to the UI thread, where the wheel is hidden and a
 * SpecAdapter is set. At the same time it checks the runtime permission tied to that type and
 * requests it if missing; onRequestPermissionsResult reloads the rows on a grant or shows a
 * rationale dialog on a denial. specList is shared between the loader thread and the permission
 * callback, and onDestroy closes any dialog still showing.
 */
package com.gn.codebase.myphone.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gn.codebase.customview.ProgressWheel;
import com.gn.codebase.myphone.R;
import com.gn.codebase.myphone.adapter.SpecAdapter;
import com.gn.codebase.myphone.hardware.CameraSpec;
import com.gn.codebase.myphone.hardware.StorageInfo;
import com.gn.codebase.myphone.hardware.SpecProvider;
import com.gn.codebase.myphone.hardware.SystemSpec;
import com.gn.codebase.storage.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Most of the specs are using this fragment, without refresher feature
 */
public class NormalSpecFragment extends BaseSpecFragment {

    /**
     * Read from the SPEC_TYPE argument in onCreate; it stays 0 when no arguments were set.
     */
    private int specType;
    /**
     * Last rows fetched, written by the loader thread or the permission callback and read by the
     * runnable posted to the UI thread.
     */
    protected ArrayList<HashMap<String, String>> specList;
    /**
     * Rationale dialog shown after a denied request, kept so onDestroy can dismiss it.
     */
    private AlertDialog permissionDialog;

    public NormalSpecFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     */
    public static NormalSpecFragment newInstance(int specType) {
        // The type goes into the arguments Bundle rather than a constructor, so the framework
        // restores it when it recreates the fragment through the empty constructor.
        NormalSpecFragment fragment = new NormalSpecFragment();
        Bundle args = new Bundle();
        args.putInt("SPEC_TYPE", specType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Create provider instance based on the type
     * @return provider instance
     */
    private SpecProvider createSpec(int type) {
        // These numbers must match the SPEC_TYPE values given to newInstance and the type checks
        // in onCreateView and onRequestPermissionsResult; any other number gives null.
        switch (type) {
            case 0: return new SystemSpec();
            case 2: return new StorageInfo();
            case 6: return new CameraSpec();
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

        // Provider work runs on a new thread so onCreateView returns without waiting; for type 0,
        // SystemSpec reads files and starts a process.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The fragment may already be detached when the thread starts; then nothing is
                // loaded.
                if (!isAdded()) {
                    return;
                }

                SpecProvider provider = createSpec(specType);
                specList = provider.getSpecs(getActivity());

                // getActivity() turns null if the fragment is detached during the fetch, so the
                // result is dropped instead of posted.
                if (getActivity() == null) {
                    return;
                }

                // View changes have to happen on the main thread, hence the post.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressWheel.setVisibility(View.GONE);
                        recyclerView.setAdapter(new SpecAdapter(getActivity(), specList));
                    }
                });
            }
        }).start();

        // Begin with permission check
        String permission;
        int permissionType;
        // Each branch pairs a spec type with the permission its provider needs and a request code.
        // With type 2 and storage already granted, the first test fails on type, the second on the
        // grant, the third on type, and the else branch returns without a request.
        if (specType == 0 && !PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
            // SystemSpec
            permission = Manifest.permission.READ_PHONE_STATE;
            permissionType = 101;
        } else if (specType == 2 && !PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // StorageInfo
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            permissionType = 102;
        } else if (specType == 6 && !PermissionUtils.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
            // CameraSpec
            permission = Manifest.permission.CAMERA;
            permissionType = 103;
        } else {
            return view;
        }

        // Codes 101 to 103 are matched in onRequestPermissionsResult. The loader thread started
        // above runs whatever the outcome; a grant fetches the rows again.
        requestPermissions(new String[]{permission}, permissionType);

        return view;
    }

    @Override
    public void onDestroy() {
        // A dialog still showing is closed and released together with the fragment.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The framework can deliver an empty result when the request is interrupted; nothing is
        // done then.
        if (grantResults == null || grantResults.length == 0) {
            return;
        }

        String permission;

        switch (requestCode) {
            case 101:
                // A code that belongs to another type is ignored.
                if (specType != 0) {
                    return;
                }
                // On a grant the provider is rebuilt and its rows fetched again; on a denial a
                // rationale dialog is shown, given this fragment, the permission and the same
                // request code.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final SpecProvider provider = createSpec(0);
                    // Unlike onCreateView, this fetch runs inside the callback itself, and only
                    // the adapter change is posted to the UI thread.
                    specList = provider.getSpecs(getActivity());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.setAdapter(new SpecAdapter(getActivity(), specList));
                        }
                    });
                } else {
                    permission = Manifest.permission.READ_PHONE_STATE;
                    permissionDialog = PermissionUtils.showRationaleDialog(this, permission, requestCode, getString(R.string.permission_explanation_read_phone_state));
                }
                break;
            // Same steps as code 101, for type 2 and reading external storage.
            case 102:
                if (specType != 2) {
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final SpecProvider provider = createSpec(2);
                    specList = provider.getSpecs(getActivity());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.setAdapter(new SpecAdapter(getActivity(), specList));
                        }
                    });
                } else {
                    permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                    permissionDialog = PermissionUtils.showRationaleDialog(this, permission, requestCode, getString(R.string.permission_explanation_read_external));
                }
                break;
            // Same steps as code 101, for type 6 and the camera.
            case 103:
                if (specType != 6) {
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final SpecProvider provider = createSpec(6);
                    specList = provider.getSpecs(getActivity());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.setAdapter(new SpecAdapter(getActivity(), specList));
                        }
                    });
                } else {
                    permission = Manifest.permission.CAMERA;
                    permissionDialog = PermissionUtils.showRationaleDialog(this, permission, requestCode, getString(R.string.permission_explanation_camera));
                }
                break;
        }
    }
}
