package com.gn.codebase.droidfiles.operation;

import com.gn.codebase.droidfiles.service.FileProcessService;

public interface ProgressListener {
    void onFileStarted(String filePath);

    void onProgress(int amount, long time);

    /**
     * Called once processing ends, with conflict details from FileProcessService.
     */
    void onComplete(FileProcessService.ConflictInfo conflictInfo);
}
