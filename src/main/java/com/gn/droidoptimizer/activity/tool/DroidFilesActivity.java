/*
 * Passes straight through to the file manager's main screen and finishes at once, so pressing back
 * from there does not return to an empty screen of its own.
 */
package com.gn.droidoptimizer.activity.tool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gn.codebase.droidfiles.activity.MainActivity;

/**
 * Entry of the file manager from the side menu and shortcut 5: opens its main screen.
 */
public class DroidFilesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
