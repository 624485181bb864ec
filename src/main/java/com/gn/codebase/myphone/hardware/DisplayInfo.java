/*
 * Collects display and GPU details, which need a live OpenGL context, so the data arrives
 * asynchronously. attach adds a 1×1 GLSurfaceView to the given parent. When its surface is created
 * on the GL thread, the renderer reads screen metrics, system services, GL strings and the GPU
 * frequency files, builds fifteen name/value maps and passes them to the listener. getItems and
 * attach both return null, so the listener is the only way to get the results. pause and resume
 * pass the host's lifecycle on to the view.
 */
package com.gn.codebase.myphone.hardware;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.gn.codebase.myphone.R;
import com.gn.codebase.storage.DisplayUtils;
import com.gn.codebase.storage.FileSizeFormatter;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DisplayInfo extends SpecProvider {

    /**
     * Taken from the parent's context in attach; the renderer uses it for metrics, strings and
     * services, so attach must run first.
     */
    private Activity activity;
    /**
     * The renderer calls this from the GL thread without a null check, so setListener has to be
     * called before the surface is created.
     */
    private InfoListener listener;
    private GLSurfaceView glView;

    /**
     * Returns null here because display data is delivered only through InfoListener.
     */
    @Override
    public ArrayList<HashMap<String, String>> getItems(Context context) {
        return null;
    }

    /**
     * The parent's context must be an Activity or the cast throws. The 1×1 size keeps the view
     * nearly invisible while still giving the renderer a surface and GL context.
     */
    public ArrayList<HashMap<String, String>> attach(ViewGroup parent) {
        activity = (Activity) parent.getContext();
        glView = new GLSurfaceView(activity);
        glView.setRenderer(new SurfaceRenderer());
        parent.addView(glView, new ViewGroup.LayoutParams(1, 1));

        return null;
    }

    /**
     * Does nothing before attach; otherwise pauses the GL thread, which GLSurfaceView expects
     * whenever the host pauses.
     */
    public void pause() {
        if (glView != null) {
            glView.onPause();
        }
    }

    public void setListener(InfoListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing before attach; otherwise restarts the GL thread, which may create the surface
     * again and report a second time.
     */
    public void resume() {
        if (glView != null) {
            glView.onResume();
        }
    }

    /**
     * Only onSurfaceCreated does work. It runs on the GLSurfaceView render thread, so the listener
     * is called off the main thread.
     */
    private class SurfaceRenderer implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            DisplayMetrics metrics = new DisplayMetrics();
            // From API 17 real metrics include the area taken by system bars; earlier versions
            // report only the area usable by the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            } else {
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            }
            float dpiX = metrics.xdpi;
            float dpiY = metrics.ydpi;
            // When xdpi equals ydpi, the hidden noncompatXdpi and noncompatYdpi fields are read by
            // reflection and replace them. If the second field is missing, the catch keeps dpiX
            // replaced and dpiY as read.
            if (dpiX == dpiY) {
                try {
                    Field field = metrics.getClass().getDeclaredField("noncompatXdpi");
                    field.setAccessible(true);
                    dpiX = field.getFloat(metrics);
                    field = metrics.getClass().getDeclaredField("noncompatYdpi");
                    field.setAccessible(true);
                    dpiY = field.getFloat(metrics);
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    // hidden fields unavailable; keep the values read so far
                }
            }
            // ppi = dpi
            String ppi = metrics.densityDpi + " dip";

            // Pixel size comes from DisplayUtils rather than the metrics above, and the resolution
            // label lists height first, e.g. "1920×1080".
            Point screenSize = DisplayUtils.getDisplaySize(activity);

            int width = screenSize.x;
            int height = screenSize.y;

            String resolution = height + "×" + width;
            // Pixels divided by dots per inch give inches per axis; "* 10 / 10" leaves the value
            // unchanged. Adding 0.05 and truncating to tenths rounds the diagonal: 1080×1920 at
            // 440 dpi gives 2.455 and 4.364, diagonal 5.007, plus 0.05 is 5.057, shown as 5.0.
            double proportionX = (double) width / dpiX * 10 / 10;
            double proportionY = (double) height / dpiY * 10 / 10;
            double size = Math.pow(proportionX, 2) + Math.pow(proportionY, 2);
            size = Math.sqrt(size) + 0.05;
            // rounded to one decimal
            float roundedSize = (int) (size * 10) / 10F;

            String displaySize = roundedSize + " " + activity.getString(R.string.display_unit);
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            float refreshRate = windowManager.getDefaultDisplay().getRefreshRate();
            String refreshRateStr = refreshRate + " Hz";
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            String glVersion = activityManager.getDeviceConfigurationInfo().getGlEsVersion();

            int supportRes = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) ? R.string.support_yes : R.string.support_no;
            String multiTouch = activity.getString(supportRes);

            // GL_EXTENSIONS is a single space-separated string; it is rebuilt with one extension
            // per line.
            String extension = gl.glGetString(GL10.GL_EXTENSIONS);
            String[] extensions = extension.split(" ");
            String extensionFormatted = "";
            extensionFormatted += extensions[0];

            for( int i = 1; i < extensions.length; ++i )
            {
                extensionFormatted += "\n" + extensions[i];
            }

            String gpuFreqMax = "", gpuFreqMin = "", gpuFreqCur = "";
            try {
                // These sysfs files exist only with kgsl drivers; elsewhere the exception leaves
                // all three GPU strings empty. The first available entry is taken as maximum and
                // the last as minimum, and each value is divided by 1000 before formatting, e.g.
                // 600000000 becomes 600000.
                RandomAccessFile availFreqFile = new RandomAccessFile("/sys/class/kgsl/kgsl-3d0/gpu_available_frequencies", "r");
                RandomAccessFile currentFreqFile = new RandomAccessFile("/sys/class/kgsl/kgsl-3d0/gpuclk", "r");

                String[] freqs = availFreqFile.readLine().split(" ");
                long maxFreq = Long.parseLong(freqs[0]);
                gpuFreqMax = FileSizeFormatter.formatFrequency(maxFreq / 1000);
                long minFreq = Long.parseLong(freqs[freqs.length - 1]);
                gpuFreqMin = FileSizeFormatter.formatFrequency(minFreq / 1000);

                long currentFreq = Long.parseLong(currentFreqFile.readLine());
                gpuFreqCur = FileSizeFormatter.formatFrequency(currentFreq / 1000);

                availFreqFile.close();
                currentFreqFile.close();
            } catch (Exception e) {}

            // 0: display, 1: size, 2: resolution, 3: ppi, 4: refresh, 5: multiTouch, 6: glVersion,
            // 7: gpu, 8: vendor, 9: renderer, 10: version, 11: gpuFreqMax, 12: gpuFreqMin, 13: gpuFreqCur, 14: extension list
            String[] names = new String[] {
                    "header",
                    activity.getString(R.string.display_size),
                    activity.getString(R.string.resolution),
                    activity.getString(R.string.display_ppi),
                    activity.getString(R.string.display_refresh_rate),
                    activity.getString(R.string.display_multi_touch),
                    activity.getString(R.string.opengl_version),
                    "header",
                    activity.getString(R.string.vendor),
                    activity.getString(R.string.gpu_renderer),
                    activity.getString(R.string.gpu_version),
                    activity.getString(R.string.cpu_clock_max),
                    activity.getString(R.string.cpu_clock_min),
                    activity.getString(R.string.gpu_clock),
                    activity.getString(R.string.gpu_extension)
            };

            // The GL strings are queried here because this thread holds the current GL context.
            String gpuHeader = activity.getString(R.string.gpu_header);
            String vendor = gl.glGetString(GL10.GL_VENDOR);
            String renderer = gl.glGetString(GL10.GL_RENDERER);
            String version = gl.glGetString(GL10.GL_VERSION);

            // Values pair with names by index; the two "header" rows carry a section title in
            // value instead of a reading.
            String[] values = new String[] {
                    activity.getString(R.string.display_header), displaySize, resolution, ppi, refreshRateStr, multiTouch, glVersion,
                    gpuHeader, vendor, renderer, version, gpuFreqMax, gpuFreqMin, gpuFreqCur, extensionFormatted
            };
            ArrayList<HashMap<String, String>> items = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                HashMap<String, String> item = new HashMap<>();
                item.put("name", names[i]);
                item.put("value", values[i]);
                items.add(item);
            }
            // onSurfaceCreated runs again whenever the surface or its context is recreated, so the
            // listener may receive a fresh list more than once.
            listener.onInfo(items);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
        }

        /**
         * Nothing is drawn; the view exists only to supply a GL context.
         */
        @Override
        public void onDrawFrame(GL10 gl) {
        }
    }

    /**
     * Receives the fifteen display and GPU items on the GL thread.
     */
    public interface InfoListener {
        void onInfo(ArrayList<HashMap<String, String>> info);
    }
}
