/*
 * Fills list ImageViews with file icons. display first uses the shared LRU cache, then a static
 * icon chosen by extension, and for apk, image, audio and video files starts an IconLoadTask that
 * builds a real thumbnail in the background. Each view is tagged with its path, and tasks compare
 * that tag before loading and before applying, so a recycled view is not given another file's
 * icon. pendingPaths keeps a path from being queued twice while its task runs. The singleton keeps
 * its context only weakly, and a task cancels itself if that context has been collected.
 */
package com.gn.file.codebase.preview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.gn.file.codebase.R;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThumbnailLoader {

	/**
	 * Pool sizes scale with the core count; for example, 4 cores give 5 core threads and at most 9
	 * threads.
	 */
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
	    // Starts at 1, so threads are named "AsyncTask #1", "AsyncTask #2" and so on across the
	    // whole process.
	    private final AtomicInteger threadNumber = new AtomicInteger(1);
	    public Thread newThread(Runnable runnable) {
	        return new Thread(runnable, "AsyncTask #" + threadNumber.getAndIncrement());
	    }
	};
	/**
	 * Holds at most 128 waiting tasks. Once the queue is full and the pool is at its maximum,
	 * further submissions are rejected with RejectedExecutionException.
	 */
	private static final BlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue<Runnable>(128);
    public static final Executor EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS, POOL_WORK_QUEUE, THREAD_FACTORY);
    
	/**
	 * The first context passed to getInstance is the one kept; contexts passed on later calls are
	 * ignored.
	 */
	private static ThumbnailLoader instance;
	/**
	 * A weak reference, so the singleton does not keep the context alive. Tasks check it for null
	 * before loading.
	 */
	private WeakReference<Context> contextRef;

	/**
	 * Paths with a queued or running task. Entries are removed when a task finishes, when it
	 * cancels itself, or when it fails to submit.
	 */
	private Set<String> pendingPaths = new HashSet<String>();
	
	private ThumbnailLoader(Context context){
		contextRef = new WeakReference<Context>(context);
		initCache();
	}

	public static synchronized ThumbnailLoader getInstance(Context context){
		if (instance == null){
			instance = new ThumbnailLoader(context);
		}
		return instance;
	}

	// Sets a static icon; returns false when a thumbnail should be loaded asynchronously
	private boolean setIconForFile(String path, ImageView imageView){
		Context context = contextRef.get();
		int resId;

		if (new File(path).isDirectory()){
			resId = R.drawable.ic_file_folder;
		} else {
			// Commons IO gives an empty string when the name has no extension, which falls through
			// to the generic file icon.
			String extension = FilenameUtils.getExtension(path);
			if (!extension.equals("")){
				if (extension.equalsIgnoreCase("pdf")){
					resId = R.drawable.ic_file_pdf;
				} else if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx")) {
					resId = R.drawable.ic_file_word;
				} else if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx")){
					resId = R.drawable.ic_file_xls;
				} else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")){
					resId = R.drawable.ic_file_ppt;
				} else if (extension.equalsIgnoreCase("xml")){
					resId = R.drawable.ic_file_xml;
				} else if (extension.equalsIgnoreCase("epub")){
					resId = R.drawable.ic_file_epub;
				} else if (extension.equalsIgnoreCase("txt") || extension.equalsIgnoreCase("log")){
					resId = R.drawable.ic_file_txt;
				} else if (extension.equalsIgnoreCase("html")){
					resId = R.drawable.ic_file_html;
				} else if (extension.equalsIgnoreCase("zip")){
					resId = R.drawable.ic_file_winzip;
				} else if (extension.equalsIgnoreCase("rar")){
					resId = R.drawable.ic_file_winrar;
				} else if (extension.equalsIgnoreCase("7z")){
					resId = R.drawable.ic_file_7zip;
				} else if (extension.equalsIgnoreCase("apk")){
					resId = R.drawable.ic_file_apk;
					imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
					return false;
				} else if (extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("jpg")
						|| extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("png")){
					resId = R.drawable.ic_file_image;
					imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
					return false;
				} else if (extension.equalsIgnoreCase("wma") || extension.equalsIgnoreCase("mp3")
						|| extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("mid")
						|| extension.equalsIgnoreCase("ogg")){
					resId = R.drawable.ic_file_audio;
					imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
					return false;
				} else if (extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("avi")
						|| extension.equalsIgnoreCase("m4a") || extension.equalsIgnoreCase("ota")
						|| extension.equalsIgnoreCase("ogm") || extension.equalsIgnoreCase("3gp")
						|| extension.equalsIgnoreCase("wmv") || extension.equalsIgnoreCase("rmvb")
						|| extension.equalsIgnoreCase("mkv") || extension.equalsIgnoreCase("mov")){
					resId = R.drawable.ic_file_video;
					imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
					return false;
				} else {
					resId = R.drawable.ic_file;
				}
			} else {
				resId = R.drawable.ic_file;
			}
		}
		imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
		return true;
	}

	////////////////////////////////////////////////////////////////////////
	/////////////////////////// Private Variables //////////////////////////
	////////////////////////////////////////////////////////////////////////

	private static LruCache<String, Drawable> iconCache = null;
	
	////////////////////////////////////////////////////////////////////////
	//////////////////////////// Image Loading /////////////////////////////
	////////////////////////////////////////////////////////////////////////
	
	// Init image caches
	protected void initCache(){
		// The cache is static and built only once, even though each constructor call reaches this
		// method.
		if (iconCache == null){
			// The capacity is 2 * 1024 * 1024 units, and sizeOf counts pixels (intrinsic width
			// times height). A 96 x 96 icon costs 9216 units, so about 227 such icons fit before
			// the least recently used is evicted.
			iconCache = new LruCache<String, Drawable>(1024 * 1024 * 2){

				@Override
				protected int sizeOf(String key, Drawable value) {
					return (value.getIntrinsicHeight() * value.getIntrinsicWidth());
				}				
			};
		}
	}
	
	// Display the icon to image view
	public void display(String path, ImageView imageView){
		// The tag is set before anything else, so a task still running for this view's previous
		// path sees a mismatch and drops its result.
		imageView.setTag(path);
		Drawable loaded = iconCache.get(path);

		// Setting the cached drawable, or null on a miss, clears a recycled view's old image
		// before the static icon is chosen.
		imageView.setImageDrawable(loaded);
		// Hidden files, whose names start with a dot, are drawn at 60 percent opacity.
		imageView.setAlpha(FilenameUtils.getName(path).startsWith(".") ? 0.6f : 1.0f);

		if (loaded == null){
			if (!setIconForFile(path, imageView)){
				// Load the bitmap from storage
				if (pendingPaths.contains(path)) return;
				// If a task is already running for this path, the call returns early and this view
				// keeps its placeholder. The running task updates only the view it was given, but
				// it caches its result, so the next display of this path finds it.
				pendingPaths.add(path);
				IconLoadTask task = new IconLoadTask(path, imageView);
				try{
					// Tasks go to AsyncTask's shared pool. Removing the path on rejection or
					// out-of-memory lets a later display call try again.
					task.executeOnExecutor(IconLoadTask.THREAD_POOL_EXECUTOR);
				}catch (OutOfMemoryError error){
					pendingPaths.remove(path);
				}catch (RejectedExecutionException e){
					pendingPaths.remove(path);
				}
			}
		}
	}
	
	public void clearCache(){
		// Tasks already running still put their results into the cache after this call.
		iconCache.evictAll();
	}

	////////////////////////////////////////////////////////////////////////
	//////////////////////////// AsyncTask /////////////////////////////
	////////////////////////////////////////////////////////////////////////
	
	// Icon loader AsyncTask
	private class IconLoadTask extends AsyncTask<Void, Long, Drawable>{

        /**
         * A weak reference, so a pending task does not keep a discarded view alive. applyIcon
         * skips the update when the view has been collected.
         */
        private final WeakReference<ImageView> iconImageViewRef;
        private final String path;
        
        public IconLoadTask(String path, ImageView iconImageView){
        	iconImageViewRef = new WeakReference<ImageView>(iconImageView);
        	this.path = path;
        }

        /**
         * Only the three pure rotations map to degrees. Every other orientation code, including
         * the mirrored ones, yields 0.
         */
        private float orientationToDegrees(int orientation) {
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				return 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				return 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				return 270;
			}
			return 0;
		}

		/**
		 * An unreadable EXIF block is logged and treated as no rotation.
		 */
		private int readExifRotation(String src) {
			int degree = 0;
			try {
				ExifInterface exif = new ExifInterface(src);
				degree = (int) orientationToDegrees(exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL));
			} catch (IOException e) {
				e.printStackTrace();
			}
			return degree;
		}

		/**
		 * Only bitmap drawables are resized. The size test uses the width alone, and the output is
		 * always a square of the target size. For example, a 192 px icon with a 48 px target
		 * becomes 48 x 48, while a 48 px icon is returned unchanged.
		 */
		private Drawable scaleIcon(Context context, Drawable fullSizeDrawable){
	        if (!(fullSizeDrawable instanceof BitmapDrawable)) return fullSizeDrawable;

	        Drawable scaledDrawable;
	        Bitmap fullSizeBitmap = ((BitmapDrawable) fullSizeDrawable).getBitmap();
	        int fullIconSize = fullSizeBitmap.getWidth();
	        int targetIconSize = context.getResources().getDimensionPixelSize(R.dimen.list_item_app_icon_size);
	
	        if (fullIconSize <= targetIconSize){
	            scaledDrawable = fullSizeDrawable;
	        } else {
	            Bitmap scaled = Bitmap.createScaledBitmap(fullSizeBitmap, targetIconSize, targetIconSize, false);
	            Resources res = context.getResources();
	            scaledDrawable = new BitmapDrawable(res, scaled);
	        }
	        return scaledDrawable;
	    }
        
        // Load the drawable from storage
		private Drawable loadDrawable(Context context, String path){
	        Drawable drawable = null;
	        File file = new File(path);
	        if (!file.exists()) return null;

			String extension = FilenameUtils.getExtension(path);
			if (extension.equals("")){
				drawable = ContextCompat.getDrawable(context, R.drawable.ic_file);
			} else if (extension.equalsIgnoreCase("apk")) {
				PackageManager packageManager = context.getPackageManager();
				PackageInfo info = packageManager.getPackageArchiveInfo(path, 0);
				if (info != null){
		        	// Pointing both source paths at the archive lets loadIcon read the icon from
		        	// an apk that is not installed.
		        	info.applicationInfo.sourceDir= path;
		        	info.applicationInfo.publicSourceDir= path;
		        	drawable = info.applicationInfo.loadIcon(packageManager);
		        	if (drawable != null) drawable = scaleIcon(context, drawable);
		        }
			} else if (extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("jpg")
					|| extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("png")) {
				drawable = decodeSampledBitmap(context, path);

			} else if (extension.equalsIgnoreCase("wma") || extension.equalsIgnoreCase("mp3")
					|| extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("mid")
					|| extension.equalsIgnoreCase("ogg")) {

				// Use the embedded album art, if any
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				// Any failure while reading the metadata is swallowed, leaving drawable null, so
				// the view keeps its placeholder.
				try {
					mmr.setDataSource(path);
					if (mmr.getEmbeddedPicture() != null) {
						ByteArrayInputStream bais = new ByteArrayInputStream(mmr.getEmbeddedPicture());
						drawable = new BitmapDrawable(context.getResources(), bais);
					}
				} catch (Exception ex) {

				}


			} else if (extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("avi")
					|| extension.equalsIgnoreCase("m4a") || extension.equalsIgnoreCase("ota")
					|| extension.equalsIgnoreCase("ogm") || extension.equalsIgnoreCase("3gp")
					|| extension.equalsIgnoreCase("wmv") || extension.equalsIgnoreCase("rmvb")
					|| extension.equalsIgnoreCase("mkv") || extension.equalsIgnoreCase("mov")){
				// Asks for the smallest standard video thumbnail; a null bitmap means no frame
				// could be extracted.
				Bitmap bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
				if (bmp == null) return null;
				drawable = new BitmapDrawable(context.getResources(), bmp);
			}
	        return drawable;
		}

		/**
		 * Decodes in two passes: the first reads only the dimensions, and the second decodes with
		 * a power-of-two sample size. For example, with a 4000 x 3000 image and a 96 px target,
		 * the halves are 2000 and 1500, and the loop doubles while both halves divided by the
		 * sample size stay above 96. It stops at 16 because 1500 / 32 = 46, so the decoded bitmap
		 * is about 250 x 187. The EXIF rotation is applied after decoding.
		 */
		private Drawable decodeSampledBitmap(Context context, String fullPath){
			int targetIconSize = context.getResources().getDimensionPixelSize(R.dimen.list_item_app_icon_size);
			try {
				Matrix matrix = new Matrix();
				int degrees = readExifRotation(fullPath);
				if (degrees != 0) {
					matrix.preRotate(degrees);
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// Each pass opens its own stream, because the bounds-only decode consumes the
				// first one.
				FileInputStream in = new FileInputStream(new File(fullPath));
				BitmapFactory.decodeStream(in, null, options);
				IOUtils.closeQuietly(in);

				int height = options.outHeight;
				int width = options.outWidth;
				int inSampleSize = 1;

				if (height > targetIconSize || width > targetIconSize) {
					int halfHeight = height / 2;
					int halfWidth = width / 2;
					while ((halfHeight / inSampleSize) > targetIconSize && (halfWidth / inSampleSize) > targetIconSize) {
						inSampleSize *= 2;
					}
				}

				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				options.inSampleSize = inSampleSize;

				in = new FileInputStream(new File(fullPath));
				Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
				IOUtils.closeQuietly(in);
				if (degrees != 0 && bitmap != null) {
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
				// A missing file returns null. readExifRotation handles its own IOException.
				return new BitmapDrawable(bitmap);
			} catch (FileNotFoundException e) {
				return null;
			}
		}
		
		// When load image finished, set the bitmap to image view
		protected void applyIcon(Drawable loaded){
			// The path is freed even when nothing is applied, so a later display can retry a path
			// whose load returned null.
			pendingPaths.remove(path);
			if (iconImageViewRef != null){
	        	if (loaded != null){
	        		ImageView imageView = iconImageViewRef.get();
	        		if (imageView != null){    
	        			// Applied only if the view still shows this path; a view recycled for
	        			// another file keeps its own icon.
	        			if (imageView.getTag().equals(path)){
	        				imageView.setImageDrawable(loaded);
	        				imageView.setAlpha(FilenameUtils.getName(path).startsWith(".") ? 0.6f : 1.0f);
	        			}
	        		}
	        	}
	        }
	    }
	    
	    // Load image in the background
		@Override
		protected Drawable doInBackground(Void... params) {
			return resolveIcon(params);
		}

		protected Drawable resolveIcon(Void... params){
			// Runs on the background thread. Checking the tag first skips the load entirely when
			// the view has already moved to another path.
			ImageView iconImageView = iconImageViewRef.get();
        	if (iconImageView != null && iconImageView.getTag().equals(path)){
        		Drawable loaded = null;
        		
	    		Context context = contextRef.get();
	    		if (context == null) {
	    			// Cancelling from inside doInBackground makes AsyncTask call onCancelled
	    			// instead of onPostExecute, which removes the path from pendingPaths.
	    			cancel(true);
	    			return null;
	    		}
        		loaded = loadDrawable(context, path);
        		
				if (loaded != null){
					// Cached before returning, so the result is kept even if the view changes
					// before onPostExecute runs.
					iconCache.put(path, loaded);
				}
				return loaded;
        	}  else {
        		cancel(true);
        		return null;
        	}
		}

	    @Override
	    protected void onPostExecute(Drawable loaded) {
	    	applyIcon(loaded);
	    }

	    // A task that cancelled itself frees its path, so the next display loads it again.
	    @Override
	    protected void onCancelled(Drawable loaded) {
	    	pendingPaths.remove(path);
	    }
	}
	
}
