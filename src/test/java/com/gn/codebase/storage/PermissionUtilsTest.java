/*
 * Checks PermissionUtils on a plain AppCompatActivity. hasPermission follows what the application
 * shadow grants, and showRationaleDialog returns null unless the system says a rationale should be
 * shown. Otherwise it shows a dialog that neither back nor an outside touch dismisses, whose
 * positive button requests the permission with the request code it was given.
 */
package com.gn.codebase.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.Manifest;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

// Storage rules need no app start: a plain Application hosts them.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionUtilsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;

    @Test
    public void rationaleDialogOnlyWhenSystemAsksAndItsButtonRequests() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Nothing has been granted yet, so the check fails until the application shadow grants the
        // permission.
        assertFalse(PermissionUtils.hasPermission(activity, CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionUtils.hasPermission(activity, CAMERA));

        // With no rationale flag set, no dialog is created and null is returned.
        assertNull(PermissionUtils.showRationaleDialog(activity, CAMERA, 7, "Camera."));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        AlertDialog dialog = PermissionUtils.showRationaleDialog(activity, CAMERA, 7, "Camera.");
        assertTrue(dialog.isShowing());
        ShadowDialog shadow = shadowOf(dialog);
        assertFalse(shadow.isCancelable());
        assertFalse(shadow.isCancelableOnTouchOutside());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message opens with the caller's text and also names the app.
        assertTrue(message.startsWith("Camera."));
        assertTrue(message.contains(activity.getString(com.gn.codebase.R.string.app_name)));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 7 is the request code passed in; the click issues a request carrying that code and the
        // camera permission.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
