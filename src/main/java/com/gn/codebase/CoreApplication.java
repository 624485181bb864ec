package com.gn.codebase;

import android.app.Application;

/**
 * Base of the app's Application.
 */
public class CoreApplication extends Application {
}
