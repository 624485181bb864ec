package com.gn.codebase.droidfiles.operation;

import com.gn.codebase.droidfiles.service.FileProcessService;

public interface ProgressListener {
    /**
     * Called when the job ends, with "RESULT_SUCCESS" or a message to show.
     */
    void onFinished(String result);

    void onProgress(int processedCount, long bytesProcessed);

    /**
     * Called when a clash needs an answer, with conflict details from FileProcessService.
     */
    void onConflict(FileProcessService.ConflictInfo conflictInfo);
}
