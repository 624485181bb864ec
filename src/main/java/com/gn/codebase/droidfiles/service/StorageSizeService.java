/*
 * Requests run one at a time on IntentService's worker thread, so sizing a large folder never
 * blocks the UI.
 */
package com.gn.codebase.droidfiles.service;

import android.app.IntentService;
import android.content.Intent;

import com.gn.codebase.droidfiles.operation.StorageSizeEvent;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.storage.StorageHelper;

import java.io.File;

/**
 * Computes the size of the folder given as "KEY_PATH" off the main thread, caches it and posts a
 * StorageSizeEvent for it.
 */
public class StorageSizeService extends IntentService {

    public StorageSizeService() {
        super("StorageSizeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no path and is ignored.
        if (intent == null) return;
        String path = intent.getStringExtra("KEY_PATH");
        long size = StorageHelper.computeDirectorySize(new File(path));
        // The cache is filled before the event is posted, so a receiver that reads the cache on
        // the event finds the size.
        AppSettings.store.sizeCache().putSize(path, size);
        AppSettings.store.getBus().post(new StorageSizeEvent(path, size));
    }
}
