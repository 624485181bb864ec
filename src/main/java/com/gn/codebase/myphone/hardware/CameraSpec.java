/*
 * For each camera id, opens the camera briefly to read its Parameters and releases it, then turns
 * them into one section. The section has a header row with the facing, then rows for picture and
 * video resolution, sensor orientation, focal length, flash, focus modes, zoom and face detection.
 * Names and values go to addRows as parallel arrays. largestSize picks the biggest size in a list
 * by pixel count.
 */
package com.gn.codebase.myphone.hardware;

import android.content.Context;
import android.hardware.Camera;
import android.text.TextUtils;

import com.gn.codebase.myphone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Camera parameters as each camera reports them. Opening a camera needs the camera permission;
 * without it the camera's section shows the permission text.
 */
public class CameraSpec extends SpecProvider {

    /**
     * Largest of the sizes as "width×height", with megapixels when asked; empty for no sizes.
     */
    private String largestSize(List<Camera.Size> sizes, boolean megapixels) {
        Camera.Size largest = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Only a strictly larger area replaces the current pick, so ties keep the earlier
                // size.
                if (largest == null || size.width * size.height > largest.width * largest.height) {
                    largest = size;
                }
            }
        }
        if (largest == null) {
            return "";
        }
        String text = largest.width + "×" + largest.height;
        // For example, 4000×3000 is 12,000,000 pixels; dividing by 100000 gives 120, rounding
        // keeps 120, and dividing by 10 gives 12.0 MP.
        return megapixels ? text + " (" + Math.round(largest.width * largest.height / 100000f) / 10f + " MP)" : text;
    }

    @Override
    public ArrayList<HashMap<String, String>> getItems(Context context) {
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        int count = Camera.getNumberOfCameras();
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            // Any facing other than front is labelled back.
            String title = context.getString(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? R.string.camera_front : R.string.camera_back);

            Camera camera;
            try {
                // Camera.open reports failure by throwing a RuntimeException.
                camera = Camera.open(id);
            } catch (RuntimeException e) {
                // No permission, or the camera is in use
                addRows(items, new String[] {"header", context.getString(R.string.resolution)},
                        new String[] {title, context.getString(R.string.need_permission)});
                continue;
            }
            Camera.Parameters params = camera.getParameters();
            // Releasing right after getParameters holds the camera as briefly as possible; the
            // reads below use only params.
            camera.release();

            List<String> flashModes = params.getSupportedFlashModes();
            List<String> focusModes = params.getSupportedFocusModes();
            String[] names = new String[] {
                    "header",
                    context.getString(R.string.resolution),
                    context.getString(R.string.camera_video),
                    context.getString(R.string.camera_orientation),
                    context.getString(R.string.camera_focal_length),
                    context.getString(R.string.camera_flash),
                    context.getString(R.string.camera_focus_modes),
                    context.getString(R.string.camera_zoom),
                    context.getString(R.string.camera_faces)
            };
            // values lines up with names index by index, nine entries each.
            String[] values = new String[] {
                    title,
                    largestSize(params.getSupportedPictureSizes(), true),
                    largestSize(params.getSupportedVideoSizes() != null ? params.getSupportedVideoSizes() : params.getSupportedPreviewSizes(), false),
                    info.orientation + "°",
                    params.getFocalLength() + " mm",
                    context.getString(flashModes != null && flashModes.size() > 1 ? R.string.support_yes : R.string.support_no),
                    focusModes != null ? TextUtils.join(", ", focusModes) : "",
                    params.isZoomSupported() ? context.getString(R.string.support_yes) : context.getString(R.string.support_no),
                    String.valueOf(params.getMaxNumDetectedFaces())
            };
            addRows(items, names, values);
        }
        return items;
    }
}
