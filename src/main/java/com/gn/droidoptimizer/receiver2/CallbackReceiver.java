/*
 * A broadcast receiver that ignores the contents of each broadcast and just calls back a listener
 * supplied at construction.
 */
package com.gn.droidoptimizer.receiver2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallbackReceiver extends BroadcastReceiver {

  private final Listener listener;

  @Override
  public void onReceive(Context context, Intent intent) {
    // If the listener is null, the broadcast is dropped without any action.
    if (listener != null)
      listener.onAction();
  }

  public CallbackReceiver(Listener listener) {
    this.listener = listener;
  }

  public static interface Listener {

    void onAction();

  }

}
