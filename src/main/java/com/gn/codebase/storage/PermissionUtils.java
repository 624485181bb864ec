/*
 * Wraps runtime permission checks and requests, with a rationale dialog for activities and one for
 * support fragments. Each showRationaleDialog shows a dialog only when the system says a rationale
 * is due and returns null otherwise, leaving the caller to request directly. Agreeing in the
 * dialog sends the request; denying closes it without one.
 */
package com.gn.codebase.storage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.gn.codebase.R;

public class PermissionUtils {

    public static AlertDialog showRationaleDialog(final Activity activity, final String permission,
                                                  final int requestCode, String permissionDescription) {
        // This is false on a first request and after the user picks don't ask again, so null is
        // returned in those cases.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                    .setTitle(R.string.permission_explanation_title)
                    .setMessage(buildRationaleMessage(activity, permissionDescription))
                    .setPositiveButton(R.string.permission_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The result arrives at the activity's permission callback with
                            // requestCode.
                            requestPermission(activity, permission, requestCode);
                        }
                    }).setNegativeButton(R.string.permission_deny, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            /* do nothing */
                        }
                    }).create();
            // Back and outside taps can't dismiss the dialog, so the user must pick one of the two
            // buttons.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            return alertDialog;
        }
        return null;
    }

    public static AlertDialog showRationaleDialog(final Fragment fragment, final String permission,
                                           final int requestCode, String permissionDescription) {
        if (fragment.shouldShowRequestPermissionRationale(permission)) {
            AlertDialog alertDialog = new AlertDialog.Builder(fragment.getActivity(), R.style.AppCompatAlertDialogStyle)
                    .setTitle(R.string.permission_explanation_title)
                    .setMessage(buildRationaleMessage(fragment.getContext(), permissionDescription))
                    .setPositiveButton(R.string.permission_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Requesting through the fragment sends the result to the fragment's
                            // own callback rather than the activity's.
                            fragment.requestPermissions(new String[]{permission}, requestCode);
                        }
                    }).setNegativeButton(R.string.permission_deny, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            /* do nothing */
                        }
                    }).create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            return alertDialog;
        }
        return null;
    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public static boolean hasPermission(Context context, String permission) {
        // Only PERMISSION_GRANTED counts as true.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String buildRationaleMessage(Context context, String description) {
        // Reads the app name from its label resource. The formatted explanation is appended right
        // after the description, with no separator added.
        String appName = context.getString(context.getApplicationInfo().labelRes);
        return description +
                String.format(context.getString(R.string.permission_explanation_message), appName);
    }

}
