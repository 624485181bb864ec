/*
 * Loads app icons from the package manager and keeps them in one map that both loadIcon methods
 * share. The synchronous loadIcon checks the map, then asks the package manager. The view overload
 * reuses it on a pool thread and posts the result back through a main-looper handler. The map is
 * concurrent because pool threads write it while the main thread reads it; two threads missing the
 * same package at once both load it, and the later put replaces the earlier.
 */
package com.gn.clean.codebase.icon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads app icons by package name and keeps them in a cache until clearCache. A package that is
 * not installed gets the platform's default activity icon, which is not cached.
 */
public class IconLoader {
    /**
     * Made lazily by getInstance; the public constructor can still create separate loaders, each
     * with its own cache.
     */
    private static IconLoader instance;

    private final PackageManager packageManager;
    private final Map<String, Drawable> cache = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public IconLoader(Context context) {
        // Takes the package manager from the application context, so a singleton first made from
        // an activity does not hold that activity.
        this.packageManager = context.getApplicationContext().getPackageManager();
    }

    public static synchronized IconLoader getInstance(Context context) {
        if (instance == null) {
            instance = new IconLoader(context);
        }
        return instance;
    }

    /**
     * Loads on the calling thread.
     */
    public Drawable loadIcon(String packageName) {
        Drawable icon = cache.get(packageName);
        if (icon != null) {
            return icon;
        }
        try {
            icon = packageManager.getApplicationIcon(packageName);
            cache.put(packageName, icon);
            return icon;
        } catch (PackageManager.NameNotFoundException e) {
            return packageManager.getDefaultActivityIcon();
        }
    }

    /**
     * Sets a cached icon at once; otherwise clears the view and loads in the background. The view's
     * tag holds the package, so a view recycled for another package meanwhile is left alone.
     */
    public void loadIcon(final String packageName, final ImageView imageView) {
        Drawable cached = cache.get(packageName);
        // The tag is set before either branch, so a pending load for the view's previous package
        // finds a different tag and does nothing.
        imageView.setTag(packageName);
        if (cached != null) {
            imageView.setImageDrawable(cached);
            return;
        }
        // Cleared so a recycled view does not show the previous package's icon while the new one
        // loads.
        imageView.setImageDrawable(null);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Drawable icon = loadIcon(packageName);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (packageName.equals(imageView.getTag())) {
                            imageView.setImageDrawable(icon);
                        }
                    }
                });
            }
        });
    }

    public void clearCache() {
        cache.clear();
    }
}
