/*
 * Opens a local file in an external viewer by mapping its extension to a MIME type and firing an
 * ACTION_VIEW intent with a file URI from the given activity. Unrecognised extensions and failed
 * launches both show the same short toast and return false. A started activity returns true.
 */
package com.gn.file.codebase.preview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.gn.file.codebase.R;

import java.io.File;

public class FileOpener {

    /**
     * Extension matching ignores case, so "PDF" and "pdf" resolve alike. The extension must be
     * non-null, because every branch calls equalsIgnoreCase on it.
     */
    public static boolean openFile(Activity activity, File file, String extension){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setFlags replaces the intent's flags rather than adding to them, so NEW_TASK is the only
        // flag set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri = Uri.fromFile(file);

        // Only the html branch leaves this null after the chain, since it sets data and type
        // itself; any unlisted extension returns in the final else.
        String type = null;
        if (extension.equalsIgnoreCase("pdf")) {
            type = "application/pdf";
        } else if (extension.equalsIgnoreCase("epub")) {
            type = "application/epub+zip";
        } else if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx")) {
            type = "application/msword";
        } else if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx")) {
            type = "application/vnd.ms-excel";
        } else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")) {
            type = "application/vnd.ms-powerpoint";
        } else if (extension.equalsIgnoreCase("txt") || extension.equalsIgnoreCase("log") || extension.equalsIgnoreCase("xml")) {
            type = "text/*";
        } else if (extension.equalsIgnoreCase("apk")) {
            type = "application/vnd.android.package-archive";
        } else if (extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("jpg")
                        || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("png")) {
            type = "image/*";
        } else if (extension.equalsIgnoreCase("wma") || extension.equalsIgnoreCase("mp3")
                        || extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("mid")) {
            type = "audio/*";
        } else if (extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("avi")
                        || extension.equalsIgnoreCase("m4a") || extension.equalsIgnoreCase("ota")
                        || extension.equalsIgnoreCase("ogm") || extension.equalsIgnoreCase("3gp")
                        || extension.equalsIgnoreCase("wmv") || extension.equalsIgnoreCase("rmvb")
                        || extension.equalsIgnoreCase("mkv") || extension.equalsIgnoreCase("mov")) {
            type = "video/*";
        } else if (extension.equalsIgnoreCase("html")){
            intent.setDataAndType(uri, "text/html");
        } else {
            Toast.makeText(activity, R.string.not_open_file, Toast.LENGTH_SHORT).show();
            return false;
        }
        // The html branch has already set data and type
        if (type != null) {
            intent.setDataAndType(uri, type);
        }

        // startActivity throws when no installed app accepts the intent. The broad catch turns
        // that and any other launch error into the same toast and a false result.
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception ex){
            Toast.makeText(activity, R.string.not_open_file, Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
