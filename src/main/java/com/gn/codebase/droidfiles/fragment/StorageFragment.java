/*
 * Lists a storage root and six standard subfolders, each with its size. createStorageList builds
 * the rows. The root's used and total sizes come from StorageHelper, and its used size goes into
 * the shared size cache. Each subfolder starts a StorageSizeService that works out its size in the
 * background. The results come back on the event bus as StorageSizeEvent and update the adapter on
 * the UI thread. onResume reloads every row's size from the cache, and the fragment stays
 * registered on the bus from onCreate to onDestroy.
 */
package com.gn.codebase.droidfiles.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.customview.decoration.SectionDecoration;
import com.gn.codebase.customview.header.DecorationPosition;
import com.gn.codebase.customview.header.ItemSelector;
import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.adapter.HeaderAdapter;
import com.gn.codebase.droidfiles.adapter.StorageAdapter;
import com.gn.codebase.droidfiles.operation.StorageSizeEvent;
import com.gn.codebase.droidfiles.helper.UsageTracker;
import com.gn.codebase.droidfiles.data.StorageItem;
import com.gn.codebase.droidfiles.service.StorageSizeService;
import com.gn.codebase.storage.StorageHelper;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;

/**
 * {@link Fragment} to show various storage info
 */
public class StorageFragment extends Fragment {

    // Intent parameters names constants
    private static final String ARG_STORAGE_PATH = "STORAGE_PATH";
    private static final String ARG_IS_SD_STORAGE = "STORAGE_IS_SD";

    private String storagePath;
    private boolean isSdStorage;

    /**
     * The three arrays are parallel and indexed together, so they must keep the same length and
     * order. Index 0 is the storage root, with an empty folder name.
     */
    private static String[] FOLDER_NAMES= new String[]{ "", "DCIM", "Pictures", "Music", "Movies", "Documents", "Download" };
    private static int[] storageTitles = new int[]{R.string.phone_storage, R.string.category_camera, R.string.category_pics, R.string.category_music, R.string.category_movie, R.string.category_doc, R.string.category_download};
    private static int[] storageIcons =  new int[]{ R.drawable.ic_storage_phone, R.drawable.ic_storage_camera, R.drawable.ic_storage_picture, R.drawable.ic_storage_music, R.drawable.ic_storage_movie, R.drawable.ic_storage_document, R.drawable.ic_storage_download };

    private StorageAdapter adapter;
    private RecyclerView storageList;
    private SectionDecoration decoration;

    public static StorageFragment newInstance(String storagePath, boolean isSdStorage) {
        final StorageFragment fragment = new StorageFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_STORAGE_PATH, storagePath);
        args.putBoolean(ARG_IS_SD_STORAGE, isSdStorage);
        fragment.setArguments(args);
        return fragment;
    }

    private ArrayList<StorageItem> createStorageList() {

        final ArrayList<StorageItem> itemList = new ArrayList<>();
        // Walks the arrays backwards while inserting at 0, so the list ends up in array order with
        // the root first. Services therefore start from "Download" back to "DCIM", and the root's
        // stats are read last.
        for (int i=FOLDER_NAMES.length-1; i>=0; i--) {
            final StorageItem item = new StorageItem();
            item.name = FOLDER_NAMES[i];
            item.shortName = getString(storageTitles[i]);
            item.iconRes = storageIcons[i];

            if (i==0) {
                item.path = storagePath;
                final long size, max;

                if (isSdStorage) {
                    item.iconRes = R.drawable.ic_storage_sd;
                    item.shortName = getString(R.string.sd_storage);

                    // The value for 1 is cached as the used size and the value for 0 becomes the
                    // row's total.
                    size = StorageHelper.getInstance(getActivity().getApplicationContext()).getSdStat(1);
                    max = StorageHelper.getInstance(getActivity().getApplicationContext()).getSdStat(0);
                } else {
                    size = StorageHelper.getInstance(getActivity().getApplicationContext()).getInternalStat(1);
                    max = StorageHelper.getInstance(getActivity().getApplicationContext()).getInternalStat(0);
                }
                item.totalSize = max;

                // The used size is cached under the root path, where refreshStorageSizes reads it
                // back.
                AppSettings.store.sizeCache().putSize(this.storagePath, size);
            } else {
                // Subfolders get no total (-1). Their size arrives later from the service.
                item.totalSize = -1L;
                // Example: storagePath "/storage/emulated/0" gives "/storage/emulated/0/DCIM".
                item.path = storagePath+"/"+item.name;

                // One service start per subfolder, with the folder path under "KEY_PATH".
                final Intent intent = new Intent(getActivity(), StorageSizeService.class);
                intent.putExtra("KEY_PATH", item.path);
                getActivity().startService(intent);
            }

            // Every listed path, the root included, is added to UsageTracker.INSTANCE.folders.
            UsageTracker.INSTANCE.folders.add(item.path);
            // Creates a missing standard folder. For one that already exists, mkdirs returns
            // false, and that result is ignored.
            new File(item.path).mkdirs();
            itemList.add(0, item);
        }

        return itemList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            storagePath = getArguments().getString(ARG_STORAGE_PATH);
            isSdStorage = getArguments().getBoolean(ARG_IS_SD_STORAGE);
        }
        AppSettings.store.getBus().register(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_storage_list, container, false);

        storageList = (RecyclerView) view.findViewById(R.id.storage_list);
        storageList.setLayoutManager(new LinearLayoutManager(getActivity()));
        storageList.setHasFixedSize(true);
        storageList.setItemAnimator(null);

        final ArrayList<StorageItem> itemList = createStorageList();
        adapter = new StorageAdapter(getActivity(), itemList);

        // The header adapter and the row adapter share the same itemList, so both see the same
        // rows.
        final ItemSelector itemSelector = new ItemSelector(storageList, new HeaderAdapter(getActivity(), itemList), false);
        decoration = new SectionDecoration(getActivity(), itemSelector, false, DecorationPosition.UnderItems);
        decoration.setAdapter(adapter);
        storageList.addItemDecoration(decoration);

        storageList.setAdapter(adapter);

        return view;
    }

    @Subscribe
    public void onStorageSizeCalculated(final StorageSizeEvent event) {
        // Otto calls subscribers on the thread that posted the event, so the update is moved onto
        // the UI thread before the adapter is touched.
        getActivity().runOnUiThread(new Runnable() { @Override public void run() { adapter.updateItemSize(event.path, event.size); }});
    }

    public void refreshStorageSizes() {
        for (StorageItem item : adapter.getItems()) {
            // Rows without a cached size show 0.
            item.size = AppSettings.store.sizeCache().getSize(item.path, 0L);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so the adapter already exists here.
        refreshStorageSizes();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the register call in onCreate so that the bus no longer delivers to this
        // fragment.
        AppSettings.store.getBus().unregister(this);
    }
}
