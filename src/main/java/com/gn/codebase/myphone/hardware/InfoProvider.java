/*
 * Drives a periodic refresh of a row list. start posts refreshTask to the handler; each run sends
 * fresh rows and reposts itself, and stop clears the handler's queue.
 */
package com.gn.codebase.myphone.hardware;

import android.content.Context;
import android.os.Handler;

/**
 * A spec source whose rows change while they are shown. Once started, the rows of getItems are
 * sent to the handler as message 0 every 2000 ms until stop; pause and resume are the host's
 * lifecycle calls for the two.
 */
public abstract class InfoProvider extends SpecProvider {

    protected Context context;
    private Handler target;

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            target.obtainMessage(0, getItems(context)).sendToTarget();
            // Reposting after sending keeps a single chain. The gap is measured from the end of
            // each run, so a slow getItems stretches the period.
            target.postDelayed(refreshTask, 2000);
        }
    };

    /**
     * Leaves context and target null, so start or stop on such an instance throws
     * NullPointerException.
     */
    protected InfoProvider() {
    }

    protected InfoProvider(Context context, Handler handler) {
        this.context = context;
        this.target = handler;
    }

    public void start() {
        target.post(refreshTask);
    }

    public void stop() {
        // Removes every pending callback and message on this handler, including the repost of
        // refreshTask, so the chain ends.
        target.removeCallbacksAndMessages(null);
    }

    public void pause() {
        stop();
    }

    public void resume() {
        start();
    }
}
