/*
 * Copies or moves the currently selected items into one destination folder as a bound service,
 * reporting progress either to an attached listener or to an ongoing notification. startProcess
 * reads the selection and operation from SelectionStore and starts an AsyncTask. The task first
 * sizes every source recursively, then walks the items one by one, checking the destination for
 * same-name entries and waiting on a one-slot queue for an answer. Answers arrive as broadcasts
 * from the notification buttons through actionReceiver, or are queued by the task itself when
 * there is no clash or an apply-to-all answer is in force. Plain paths use java.io.File,
 * DocumentFile-backed items go through the content resolver, and DocumentFile changes are posted
 * to the app's event bus on the main thread. When the task ends or is cancelled, the selection is
 * cleared, the result goes to the listener or a done notification, and the service stops itself.
 */
package com.gn.codebase.droidfiles.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.activity.FileActivity;
import com.gn.codebase.droidfiles.data.FileItem;
import com.gn.codebase.droidfiles.helper.SelectionStore;
import com.gn.codebase.droidfiles.helper.UsageTracker;
import com.gn.codebase.droidfiles.operation.FileHandle;
import com.gn.codebase.droidfiles.operation.ProgressListener;
import com.gn.codebase.storage.ActivityHelper;
import com.gn.codebase.storage.StorageHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * All job state lives in fields of the service, because the task, the broadcast receiver and bound
 * clients all read and write it.
 */
public class FileProcessService extends Service {
    /**
     * Bus events are posted through this handler so they run on the main thread rather than on the
     * task's background thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set from SelectionStore in startProcess. 1 copies and 2 moves; any other value cancels the
	 * task when the first transfer is reached.
	 */
	private int operationType;

    /**
     * The single job. actionReceiver drops broadcasts while this is still null, that is, before
     * any startProcess.
     */
    private AsyncTask<Void, ConflictInfo, String> task;
	/**
	 * When non-null, progress and conflicts go to this listener instead of the notification, and
	 * finishWith reports the result here instead of posting the done notification.
	 */
	private ProgressListener listener;
	/**
	 * Set true in startProcess before the task is built and reset in finishWith.
	 */
	private boolean running;
    /**
     * Destination folder path. It goes to FileActivity as KEY_PATH when the progress notification
     * is tapped.
     */
    private String currentPath;
    private String shortName;
    /**
     * Holds at most one pending answer. The loop puts or receives exactly one action per item and
     * then blocks in take() until it is there.
     */
    private BlockingQueue<String> responseQueue;
    /**
     * The clash for the current item, or null. It is cleared after every answer and by the
     * receiver, so getConflict reports it only while a question is open.
     */
    private ConflictInfo conflict;
    /**
     * Taken from the ACTION_ALL_THE_SAME extra of the last broadcast answer. It stays in force for
     * the rest of the job.
     */
    private boolean applyToAll;
    /**
     * The action of the last broadcast answer. With applyToAll it decides whether later clashes
     * are skipped.
     */
    private String allAction;
    /**
     * Counts finished files and handled folders. totalCount counts every file and folder visited
     * during sizing, so the two can be shown as a fraction.
     */
    private int processedCount;
    private int totalCount;
    /**
     * Byte counters. totalBytes is the summed size of all sources and bytesProcessed grows as
     * blocks are copied.
     */
    private long bytesProcessed;
    private long totalBytes;
    /**
     * Broadcasts behind the notification buttons, built once in onCreate. Each one fires an action
     * that actionReceiver turns into an answer.
     */
    private PendingIntent stopIntent;
    private PendingIntent skipIntent;
    private PendingIntent replaceIntent;
    private PendingIntent combineIntent;
    private PendingIntent duplicateIntent;

    /**
     * Returned from onBind so in-process clients can call the service's public methods directly.
     */
    public class ProcessBinder extends Binder {
		@NonNull
		public FileProcessService getService() {
			return FileProcessService.this;
		}
	}

	/**
	 * One name clash. action holds the default answer computed in doInBackground: ACTION_DUPLICATE
	 * when source and destination paths are equal, otherwise ACTION_REPLACE for a file and
	 * ACTION_COMBINE for a folder.
	 */
	public static class ConflictInfo {
		public String action;
        public String sourcePath;
        public String destinationPath;

        public ConflictInfo(String sourcePath, String destinationPath, String action) {
            this.sourcePath = sourcePath;
            this.destinationPath = destinationPath;
            this.action = action;
        }
    }

    /**
     * Turns a notification button broadcast into an answer for the waiting background loop and
     * records whether the answer applies to all later clashes.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Before startProcess there is no task and no queue, so the broadcast is ignored.
            if (task == null) {
                return;
            }
            try {
                applyToAll = intent.getBooleanExtra("ACTION_ALL_THE_SAME", false);
                allAction = intent.getAction();
                // Clears the open question so getConflict returns null once the user has answered.
                conflict = null;
                // The raw action string becomes the answer that the loop's take() returns.
                responseQueue.put(intent.getAction());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posts or replaces the ongoing notification with id 1007. The content text shows the
     * processed/total counts. When a conflict is given, the title names the clashing item and the
     * notification offers Stop, Skip and a third button.
     */
    private void showProgressNotification(ConflictInfo conflict) {
        // build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(Build.VERSION.SDK_INT >= 21 ? R.drawable.ic_notification_file_processing : R.drawable.ic_app_droid_files)
                .setContentText(processedCount + "/" + totalCount)
                .setOngoing(true)
                .setProgress(totalCount, processedCount, false)
                .setAutoCancel(true);

        if (conflict != null) {
            // The item kind is read from the source path through java.io.File. It decides both the
            // title wording and whether Replace or Combine is offered.
            boolean isFile = new File(conflict.sourcePath).isFile();
            String title = (isFile?
                getString(R.string.file_detail_file):
                getString(R.string.file_detail_folder)) + " \"" +
                    org.apache.commons.io.FilenameUtils.getName(conflict.sourcePath) + "\" " +
                    getString(R.string.notification_file_exist);
            builder.setContentTitle(title)
                    .addAction(0, getString(R.string.dialog_button_stop), stopIntent)
                    .addAction(0, getString(R.string.dialog_button_skip), skipIntent);
            // third action: replace/combine/duplicate
            String actionName;
            PendingIntent pendingIntent;
            // The button choice follows the same rule as ConflictInfo.action. Equal paths mean the
            // item is being put into its own folder, so only Duplicate makes sense.
            if (conflict.sourcePath.equals(conflict.destinationPath)) {
                actionName = getString(R.string.dialog_button_duplicate);
                pendingIntent = duplicateIntent;
            }
            else if (isFile) {
                actionName = getString(R.string.dialog_button_replace);
                pendingIntent = replaceIntent;
            }
            else {
                actionName = getString(R.string.dialog_button_combine);
                pendingIntent = combineIntent;
            }
            builder.addAction(0, actionName, pendingIntent);
        }
        else {
            // Without a conflict the title only says whether the job is copying (operationType 1)
            // or moving.
            String title = getString(operationType == 1?
                R.string.notification_file_copying :
                R.string.notification_file_moving);
            builder.setContentTitle(title);
        }

        // explicit intent for the file activity
        Intent resultIntent = new Intent(this, FileActivity.class);
        // These extras let a tap on the notification reopen FileActivity at the destination
        // folder.
        resultIntent.putExtra("KEY_PATH", currentPath);
        resultIntent.putExtra("KEY_SHORT_NAME", shortName);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the parent activities declared for FileActivity, so Back from the opened screen
        // goes up the app's hierarchy.
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        // Gets a PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        1,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);

        // notify
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Every call reuses id 1007, so the notification is updated in place. setListener and
        // showDoneNotification cancel this same id.
        notificationManager.notify(1007, builder.build());
    }

    /**
     * Removes the progress notification and posts a separate auto-cancelling one with id 1006 that
     * opens FileActivity.fileClass.
     */
    private void showDoneNotification() {
        ActivityHelper.cancelNotification(this, 1007);

        // build notification
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(Build.VERSION.SDK_INT >= 21 ? R.drawable.ic_notification_file_processing : R.drawable.ic_app_droid_files)
                .setColor(Color.TRANSPARENT)
                .setContentTitle(getString(R.string.notification_file_done_item_title))
                .setContentText(getString(R.string.notification_file_done_message) + getString(R.string.app_name_droid_files))
                .setAutoCancel(true);

        // create an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, FileActivity.fileClass);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 1 with FLAG_UPDATE_CURRENT, so later done notifications update the same
        // PendingIntent.
        PendingIntent pResultIntent = PendingIntent.getActivity(this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pResultIntent);

        // notify
        notificationManager.notify(1006, builder.build());
    }

	/**
	 * Attaching a listener moves progress reporting to it, so the ongoing notification is removed.
	 * A null listener sends later updates back to the notification.
	 */
	public void setListener(ProgressListener listener) {
		this.listener = listener;
        ActivityHelper.cancelNotification(this, 1007);
	}

	/**
	 * Starts one job into currDir using the selection and operation stored in SelectionStore. The
	 * fields it sets are read by the notifications and the task.
	 */
	public void startProcess(FileItem currDir, String shortName) {
        running = true;
		this.shortName = shortName;
        currentPath = currDir.path;
		// The selection list is captured once. The background loop iterates this list while the
		// job runs.
		final List<FileItem> filePathSources = SelectionStore.getInstance().getSelection();
		operationType = SelectionStore.getInstance().getOperation();

        // onPreExecute resets state on the main thread, doInBackground does all file work,
        // onProgressUpdate routes updates, and either onPostExecute or onCancelled ends the job
        // through finishWith.
        task = new AsyncTask<Void, ConflictInfo, String>() {
            // Recursively sums file lengths under a DocumentFile and adds one to totalCount for
            // every entry, folders included. Example: a folder holding files of 10 and 20 bytes
            // returns 30 and adds 3 to totalCount.
            private long documentSize(DocumentFile documentToCount) {
                // canceled
                if (isCancelled()) {
                    // After cancellation every level returns 0, so the recursion unwinds without
                    // listing more folders.
                    return 0;
                }

                // count
                ++totalCount;

                if (documentToCount.isFile()) {
                    return documentToCount.length();
                }

                long size = 0;
                DocumentFile[] entries = documentToCount.listFiles();
                // A folder that cannot be listed is still counted but adds no bytes.
                if (entries == null) {
                    return 0;
                }

                for (DocumentFile entry : entries) {
                    size += documentSize(entry);
                }

                return size;
            }
            // Same sizing and counting as documentSize, but for plain paths.
            private long fileSize(String path) {
                // canceled
                if (isCancelled()) {
                    return 0;
                }

                File file = new File(path);
                ++totalCount;

                if (file.isFile()) {
                    return file.length();
                }

                long size = 0;
                File[] entries = new File(path).listFiles();
                if (entries == null) {
                    return 0;
                }

                for (File entry : entries) {
                    size += fileSize(entry.getAbsolutePath());
                }

                return size;
            }

            // Finds the first free name among "base", "base 1", "base 2" and so on. Matching is
            // case-insensitive and only against entries of the same kind; files are compared by
            // base name and the source extension is appended at the end. Example: photo.jpg with
            // photo.jpg and "photo 1.png" present fails with "photo", then fails with "photo 1",
            // and returns "photo 2.jpg".
            public String resolveName(FileItem src, File[] destinationList) {
                String finalName;
                if (src.isDirectory()) {
                    finalName = src.getName();
                }
                else {
                    finalName = org.apache.commons.io.FilenameUtils.getBaseName(src.getName());
                }
                String name = finalName;
                // count is the suffix number. Each match raises it and the scan restarts from the
                // first entry.
                int count = 0;
                for (int i = 0 ; i < destinationList.length ; ++i) {
                    File file = destinationList[i];
                    if ((src.isDirectory() && file.isDirectory() && org.apache.commons.io.FilenameUtils.getName(file.getName())
                            .toLowerCase(Locale.ENGLISH)
                            .equals(name
                                    .toLowerCase(Locale.ENGLISH)))
                            || (src.isFile() && file.isFile() &&
                            org.apache.commons.io.FilenameUtils.getBaseName(file.getName())
                                    .toLowerCase(Locale.ENGLISH)
                                    .equals(name
                                            .toLowerCase(Locale.ENGLISH)))) {
                        ++count;
                        name = finalName + " " + count;
                        // restart the scan with the new candidate name
                        i = -1;
                    }
                }
                return src.isFile()?
                    name + "." + org.apache.commons.io.FilenameUtils.getExtension(src.getName()):
                    name;
            }

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before doInBackground. It creates a new one-slot queue
                // for this job and zeroes the counters that sizing and copying build up.
                responseQueue = new ArrayBlockingQueue<>(1);
                processedCount = 0;
                totalCount = 0;
                bytesProcessed = 0;
                totalBytes = 0;
            }

            @Override
            protected String doInBackground(Void... params) {
				// Stays the success code unless a cancel, stop or error replaces it. The final
				// value reaches finishWith through onPostExecute or onCancelled.
				String message = "RESULT_SUCCESS";
                // An empty publish shows 0/0 progress while sizing runs.
                publishProgress();

                // count files
                for (final FileItem item : filePathSources) {
                    // retrieve file size
                    if (item.document == null) {
                        // Items without a DocumentFile are sized through their plain path.
                        totalBytes += fileSize(item.path);
                    }
                    else {
                        totalBytes += documentSize(item.document);
                    }
                }

                // update notification
                publishProgress();

                // Main loop. Each item gets exactly one queued action followed by one take(), so
                // the loop never reads an answer meant for another item.
                for (final FileItem item : filePathSources) {
                    // check for cancel
                    if (isCancelled()) {
                        message = getString(R.string.error_user_cancel);
                        break;
                    }
                    // The destination is listed again for each item, so entries written for
                    // earlier items count as clashes for later ones. The same listing feeds
                    // resolveName on Duplicate.
                    File[] destinationList = new File(currDir.path).listFiles();
                    // When the destination is a DocumentFile, clash detection uses its children
                    // instead of the plain listing.
                    DocumentFile[] documentList = (currDir.document == null)?
                            null:
                            currDir.document.listFiles();
                    try {
                        // A source that has vanished since selection gets ACTION_SKIP queued
                        // below.
                        if (item.exists()) {
                            // check duplication
                            if (destinationList != null && documentList == null) {
                                // normal files (File)
                                for (File file : destinationList) {
                                    // same name and type (folder or file)?
                                    if (item.getName().equalsIgnoreCase(file.getName()) &&
                                        ((item.isDirectory() && file.isDirectory()) ||
                                         (item.isFile() && file.isFile()))) {
                                        // found duplication!
                                        try {
                                            // ASK QUESTION
                                            String sourcePath = item.getPath();
                                            // The canonical destination path is compared with the
                                            // item's path, so they are equal only when the item is
                                            // being put into the folder it already lives in.
                                            String destPath = file.getCanonicalPath();
											String action =
												(sourcePath.equals(destPath))?
													"ACTION_DUPLICATE":
												((item.isFile())?
													"ACTION_REPLACE":
													"ACTION_COMBINE");
                                            // The scan does not stop at the first match, so the
                                            // last matching entry determines the conflict.
                                            conflict = new ConflictInfo(sourcePath, destPath, action);
                                        } catch (IOException e) {
											message = getString(R.string.error_internal);
                                            cancel(true);
                                            break;
                                        }
                                    }
                                }
                            }
                            else if (documentList != null) {
                                // sd card files (DocumentFile)
                                for (DocumentFile child : documentList) {
                                    // same name and type (folder or file)?
                                    if (item.getName().equalsIgnoreCase(child.getName()) &&
                                        item.isDirectory() == child.isDirectory()) {
                                        // found duplication!
                                        String sourcePath = item.path;
                                        // DocumentFile children have no plain path, so the
                                        // destination path is built from the folder path and the
                                        // child name.
                                        String destPath = currDir.path + "/" + child.getName();
                                        String action =
											(sourcePath.equals(destPath))?
												"ACTION_DUPLICATE":
												((item.isFile())?
													"ACTION_REPLACE":
													"ACTION_COMBINE");
                                        conflict = new ConflictInfo(sourcePath, destPath, action);
                                    }
                                }
                            }
                            // ask for user answer
                            if (conflict == null) {
                                // With no clash the loop answers itself, so take() returns at
                                // once.
                                responseQueue.put("ACTION_CONTINUE");
                            }
                            else if (applyToAll) {
                                // a skip for all skips each clash; otherwise each takes its own action
                                responseQueue.put(allAction.equals("ACTION_SKIP")? allAction: conflict.action);
                            }
                            else {
                                // Shows the question to the listener or as notification buttons.
                                // take() below then blocks until actionReceiver puts the answer.
                                publishProgress(conflict);
                            }
                        }
                        else {
                            // item not exist: skip it
                            responseQueue.put("ACTION_SKIP");
                        }

                        // wait for user answer
                        String userAction = responseQueue.take();
                        // Clears the question before transferring, so getConflict reports nothing
                        // during the copy.
                        conflict = null;
                        // Continue, Replace and Combine all take the same path: copyFile writes
                        // over an existing file and copyDirectory reuses an existing folder, which
                        // gives replace and merge behaviour.
                        if (userAction.equals("ACTION_CONTINUE") ||
                                userAction.equals("ACTION_REPLACE") ||
                                userAction.equals("ACTION_COMBINE")) {
                            // continue, replace, combine
                            // release conflict notification
                            conflict = null;
                            // A destination folder that has disappeared ends the whole job with an
                            // internal error.
                            if (currDir.exists()) {
                                // 1 copies (move false) and 2 moves (move true).
                                if (operationType == 1) {
                                    transferEntry(item, currDir, false);
                                } else if (operationType == 2) {
                                    transferEntry(item, currDir, true);
                                } else {
                                    cancel(true);
                                }
                            }
                            else {
								// The message set here is the result handed to finishWith through
								// onCancelled.
								message = getString(R.string.error_internal);
                                cancel(true);
                                break;
                            }
                        }
                        else if (userAction.equals("ACTION_SKIP")) {
                            // skip -> do nothing
                        }
                        else if (userAction.equals("ACTION_DUPLICATE")) {
                            // duplicate
                            transferWithConflictName(item, currDir, destinationList);
                        }
                        else if (userAction.equals("ACTION_STOP")) {
                            // stop
							message = getString(R.string.error_user_cancel);
                            // ACTION_STOP cancels the task and leaves the loop. The message
                            // reaches finishWith through onCancelled.
                            cancel(true);
                            break;
                        }
                        // else: ignore invalid action
                    } catch (InterruptedException e) {
                        // cancel(true), for example from cancelTask, interrupts a thread waiting
                        // in take(), so a cancel during a question ends here with an internal
                        // error message.
                        Log.e("test", "InterruptedException:" + e.getMessage());
                        message = getString(R.string.error_internal);
                        cancel(true);
                        break;
                    } catch (IOException e) {
                        Log.e("test", "IOException:" + e.getMessage());
                        // announce operation failed with error
                        message = e.getMessage();
                        cancel(true);
                        break;
                    }
                }

                // return status message
                return message;
            }

			/**
             * Copies or moves an entry into destDir, keeping its own name.
             */
			private void transferEntry(@NonNull FileItem srcEntry,
                                       @NonNull FileItem destDir,
                                       boolean move
			) throws IOException {
                // Folders go through the path checks in validateAndCopy and files go straight to
                // copyFile. A null name keeps the source name.
                if (srcEntry.isDirectory()) {
                    validateAndCopy(srcEntry,
                            destDir,
                            null,
                            move);
                }
                else {
                    copyFile(srcEntry,
                            destDir,
                            null,
                            move);
                }
            }

            /**
             * with incremental renaming
             */
            private void transferWithConflictName(@NonNull FileItem srcEntry,
                                                  @NonNull FileItem destDir,
                                                  File[] destinationList
            ) throws IOException {
                // Used for Duplicate. It names the copy with resolveName against the listing taken
                // before the clash check and always copies with move false, so the source stays in
                // place even during a move job.
                String newName;
                if (srcEntry.isDirectory()) {
                    newName = resolveName(srcEntry, destinationList);
                    validateAndCopy(srcEntry,
                            destDir,
                            newName,
                            false);
                }
                else {
                    newName = resolveName(srcEntry, destinationList);
                    copyFile(srcEntry,
                            destDir,
                            newName,
                            false);
                }
            }

            /**
             * Validates all source params, and then copy
             */
			private void validateAndCopy(@NonNull FileItem srcDir,
                                         @NonNull FileItem destDir,
                                         String newName,
                                         boolean move
			) throws IOException {
                // null checks
				if (srcDir == null) {
					// These checks cover callers that ignore the @NonNull annotations.
					throw new NullPointerException("Source must not be null");
				}
				if (destDir == null) {
					throw new NullPointerException("Destination must not be null");
				}
				// A missing source folder throws before anything is created at the destination.
				if (!srcDir.exists()) {
					throw new FileNotFoundException("Source '" + srcDir + "' does not exist");
				}
                // edge case
                String srcDirPath = srcDir.getPath();
                String destDirPath = destDir.getPath();
                // The destination folder itself must differ from the source.
                if (srcDirPath.equals(destDirPath)) {
                    throw new IOException("Source '" + srcDir + "' and destination '" + destDir + "' are the same");
                }
                // The prefix test catches a destination nested inside the source, for example /a/b
                // into /a/b/c. The parent comparison lets a sibling whose name only starts with
                // the source name through, such as /a/bc next to /a/b, when getParentPath gives
                // the containing folder.
                if (destDirPath.startsWith(srcDirPath) && !srcDir.getParentPath().equals(destDir.getParentPath())) {
                    throw new IOException(getString(R.string.error_self_copy));
                }
				// The checks above run once for the top folder only. Recursion calls copyDirectory
				// directly.
				copyDirectory(srcDir, destDir, newName, move);
			}

			/**
			 * copy all "child" files and folder from srcDir into a folder inside destDir.
			 * that folder will be created if not existed
			 */
			private void copyDirectory(FileItem srcDir,
                                       FileItem destDir,
                                       String rename,
                                       boolean move
			) throws IOException {
                // cancel action?
                if (isCancelled()) {
                    return;
                }

				// The new name applies only to the top folder. Recursive calls pass null, so
				// nested entries keep their names.
				String name = rename == null? srcDir.getName(): rename;
                File[] srcFiles = null;
                DocumentFile[] srcDocuments = null;
                DocumentFile firstLevelDocument = null;

                // list source files
                if (srcDir.document == null) {
                    // The source is listed before anything is created, so a folder that cannot be
                    // read fails without leaving an empty copy behind.
                    srcFiles = new File(srcDir.path).listFiles();
                    if (srcFiles == null) {
                        throw new IOException("Failed to list contents of " + srcDir);
                    }
                }
                else {
                    srcDocuments = srcDir.document.listFiles();
                    if (srcDocuments == null) {
                        throw new IOException("Failed to list contents of " + srcDir);
                    }
                }

				// destDir not existed, create it
                final File destDirFile = new File(destDir.path, name);
                // true means a new folder is made. Otherwise the existing folder is reused and its
                // contents are merged with the source's.
                boolean destCreated = !destDirFile.exists();
                if (destDir.document == null) {
                    if (destCreated) {
                        // If mkdirs fails, an exception follows only when destDir is not a
                        // directory.
                        if (!destDirFile.mkdirs()) {
                            if (!destDir.isDirectory()) {
                                throw new IOException("Destination '" + destDir + "' directory cannot be created");
                            }
                        }
                        // The created folder counts as one processed entry, matching the one count
                        // it received during sizing.
                        ++processedCount;
                        publishProgress();
                    }
                    else {
                        // ignore action if directory exists already
                        if (!destDirFile.isDirectory()) {
                            throw new IOException("Destination '" + destDir + "' exists but is not a directory");
                        }
                    }
                }
                else {
                    if (destCreated) {
                        // On DocumentFile storage the folder is created through StorageHelper. The
                        // new document is then announced on the bus with code 0 and the parent
                        // path.
                        firstLevelDocument = StorageHelper.getInstance(getApplicationContext())
                            .createSubDirectory(destDir.document, rename == null?srcDir.getName():rename);
                        final DocumentFile newDocument = firstLevelDocument;
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								AppSettings.store.getBus().post(new FileHandle(destDir.path,
										newDocument,
										0));
							}
						});
                    }
                    else {
                        // sd card files (DocumentFile)
                        DocumentFile[] documentList = destDir.document.listFiles();
                        // An existing folder is found again among the destination's children by
                        // case-insensitive name.
                        for (DocumentFile child : documentList) {
                            if (child.isDirectory()) {
                                if (child.getName().equalsIgnoreCase(destDirFile.getName())) {
                                    firstLevelDocument = child;
                                    break;
                                }
                            }
                        }
                    }
                    // Both branches must end with a usable folder document; otherwise the copy of
                    // this folder fails.
                    if (firstLevelDocument == null || !firstLevelDocument.exists()) {
						throw new IOException("Destination '" + destDir + "' directory cannot be created");
					}
                    ++processedCount;
                    publishProgress();
                }

				// (recursive) copy all child files
                if (srcFiles != null) {
                    for (File subFile : srcFiles) {
                        // cancel action?
                        if (isCancelled()) {
                            return;
                        }
                        FileItem srcItem = FileItem.fromFile(subFile);
                        FileItem destItem = null;
                        if (firstLevelDocument == null) {
                            destItem = FileItem.fromFile(destDirFile);
                        }
                        else {
                            destItem = FileItem.fromDocument(
                                    destDir.path + "/" + firstLevelDocument.getName(),
                                    firstLevelDocument);
                        }
                        // A child that cannot be wrapped ends this folder's remaining children
                        // without an error.
                        if (srcItem == null) {
                            return;
                        }
                        if (destItem == null) {
                            return;
                        }
                        if (srcItem.isDirectory()) {
                            copyDirectory(srcItem, destItem, null, move);
                        } else {
                            copyFile(srcItem, destItem, null, move);
                        }
                    }
                }
                else if (srcDocuments != null) {
                    for (DocumentFile subDocument : srcDocuments) {
                        if (isCancelled()) {
                            return;
                        }
                        // DocumentFile children have no plain path, so the child path is built
                        // from the parent path and the child's name.
                        FileItem srcItem = FileItem.fromDocument(
                                srcDir.path + "/" + subDocument.getName(),
                                subDocument);
                        FileItem destItem = null;
                        if (firstLevelDocument == null) {
                            destItem = FileItem.fromFile(destDirFile);
                        }
                        else {
                            destItem = FileItem.fromDocument(
                                    destDir.path + "/" + firstLevelDocument.getName(),
                                    firstLevelDocument);
                        }
                        if (srcItem == null) {
                            return;
                        }
                        if (destItem == null) {
                            return;
                        }
                        if (srcItem.isDirectory()) {
                            copyDirectory(srcItem, destItem, null, move);
                        } else {
                            copyFile(srcItem, destItem, null, move);
                        }
                    }
                }

                // delete source directory if requested
                if (move) {
                    // For a move this runs after every child has been moved, because copyFile
                    // deletes each source file.
                    srcDir.delete();
					// Removal of a DocumentFile source folder is announced on the bus with code 1.
					if (srcDir.document != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								AppSettings.store.getBus().post(new FileHandle(srcDir.path,
									srcDir.document,
									1));
							}
						});
					}
                }
			}

			/**
			 * Copies a single file into the folder destDir, under rename if given.
			 */
			private void copyFile(final FileItem srcFile,
                                  FileItem destDir,
                                  String rename,
                                  boolean move
			) throws IOException {
                // Both ends must exist. A missing destination folder fails the item with an
                // IOException.
                if (!srcFile.exists() || !destDir.exists()) {
                    throw new IOException("source or destination not exists");
                }

				// The file keeps its own name unless rename is given.
				String name = rename == null? srcFile.getName(): rename;
                File destFile = new File(destDir.path, name);
                // This flag decides whether a new document is created, whether usage statistics
                // grow, and which bus event is posted after the copy.
                boolean destCreated = !destFile.exists();
                InputStream in = null;
				OutputStream out = null;
                ParcelFileDescriptor inPfd = null, outPfd = null;
                FileChannel fcin = null;
                FileChannel fcout = null;
                DocumentFile destDocument = null;
                try {
                    // open source file
                    if (srcFile.document != null) {
                        // A DocumentFile source is opened read-only through the content resolver
                        // and wrapped in a FileInputStream, so a FileChannel is available below.
                        inPfd = getContentResolver().openFileDescriptor(srcFile.document.getUri(), "r");
                        FileDescriptor inFd = inPfd.getFileDescriptor();
                        in = new FileInputStream(inFd);
                    }
                    else {
                        String srcFilePath = srcFile.path;
                        File fileSource = new File(srcFilePath);
                        in = new FileInputStream(fileSource);
                    }

                    // open destination file
                    if (destDir.document == null) {
                        // A plain destination is created, or truncated if it exists, by
                        // FileOutputStream.
                        out = new FileOutputStream(destFile);
                    }
                    else {
                        if (destCreated) {
                            // New DocumentFile output is created with a null MIME type under the
                            // chosen name.
                            destDocument = destDir.document.createFile(null, rename == null?srcFile.getName():rename);
                            if (destDocument == null || !destDocument.exists()) {
    							throw new IOException("Destination '" + destDir + "' file cannot be created");
    						}
                        }
                        else {
                            // reuse the existing document
                            DocumentFile[] documentList = destDir.document.listFiles();
                            // An existing file is found among the destination's children by
                            // case-insensitive name and then opened for writing.
                            for (DocumentFile child : documentList) {
                                if (child.isFile() && child.getName().equalsIgnoreCase(srcFile.getName())) {
                                    destDocument = child;
                                    break;
                                }
                            }
                        }
                        // Mode "w" writes over the document's content.
                        outPfd = getContentResolver().openFileDescriptor(destDocument.getUri(), "w");
                        FileDescriptor outFd = outPfd.getFileDescriptor();
                        out = new FileOutputStream(outFd);
                    }

                    // copy file
                    fcin = ((FileInputStream) in).getChannel();
                    // Both ends are file streams on every path above, so the casts to
                    // FileInputStream and FileOutputStream hold.
                    fcout = ((FileOutputStream) out).getChannel();

                    // The source size is read once and bounds the copy loop.
                    long size = fcin.size();
                    long total = 0;
                    while (total < size) {
                        // cancel action?
                        if (isCancelled()) {
                            break;
                        }
                        //  2mb per transfer
                        long blockSize = size - total > 4 * 512 * 1024? 4 * 512 * 1024: size - total;
                        // Blocks are 4 * 512 * 1024 = 2,097,152 bytes. total advances by the bytes
                        // actually moved. Example: a 5,242,880-byte file goes in blocks of
                        // 2,097,152, 2,097,152 and 1,048,576, with a progress update after each.
                        total += fcout.transferFrom(fcin, total, blockSize);
                        bytesProcessed += blockSize;

                        // update progress
                        publishProgress();
                    }

                    // update counter and notification
                    ++processedCount;
                    // Each finished file counts one entry, matching its count during sizing.
                    publishProgress();

                    // document to list
                    if (destDir.document != null) {
                        // A final copy of the document, so the main-thread Runnable can use it.
                        final DocumentFile newDocument = destDocument;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
								// A new file is announced with code 0 and the folder path. An
								// overwritten one is announced with code 2 and its full path.
								if (destCreated) {
									AppSettings.store.getBus().post(new FileHandle(destDir.path,
											newDocument,
											0));
								}
								else {
									AppSettings.store.getBus().post(new FileHandle(destDir.path + "/" + newDocument.getName(),
											newDocument,
											2));
								}
                            }
                        });
                    }
                } finally {
                    // Runs on success and on failure alike. Channels close before their streams
                    // and streams before their descriptors, and null entries are ignored.
                    org.apache.commons.io.IOUtils.closeQuietly(fcout);
                    org.apache.commons.io.IOUtils.closeQuietly(fcin);
                    org.apache.commons.io.IOUtils.closeQuietly(out);
                    org.apache.commons.io.IOUtils.closeQuietly(in);
                    org.apache.commons.io.IOUtils.closeQuietly(inPfd);
                    org.apache.commons.io.IOUtils.closeQuietly(outPfd);
                }

                // update usage statistic
                if (destCreated) {
                    // Only newly created files add their size to the destination folder's usage
                    // figure.
                    long newFileSize = destDocument == null?destFile.length():destDocument.length();
                    UsageTracker.INSTANCE.updateSizes(destDir.path, newFileSize, true);
                }

                // check for same size
                long srcFileSize = srcFile.getSize();
                // A size mismatch fails the item. This includes a copy cut short by cancellation,
                // which then ends the job with this IOException message.
                long destFileSize = destDocument == null?destFile.length():destDocument.length();
                if (srcFileSize != destFileSize) {
					throw new IOException("Failed to copy full contents from '" + srcFile + "' to '" + destDir + "'");
                }

                // delete source file if requested
                if (move) {
                    // The path and size are captured before deletion, so the usage statistic can
                    // still be updated afterwards.
                    String path = srcFile.path;
                    long originalSize = srcFile.getSize();
                    // remove source file
                    if (srcFile.document != null) {
						// Removal of a DocumentFile source is announced before the delete is
						// attempted.
						mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppSettings.store.getBus().post(new FileHandle(srcFile.path,
                                    srcFile.document,
                                    1));
                            }
                        });
                    }
                    // move failed
                    if (!srcFile.delete()) {
                        // cleanup destination
                        String destPath = destDocument == null?destFile.getAbsolutePath():destDocument.getParentFile().getUri().toString();
                        // If deleting the source fails, the new copy is removed and its size is
                        // taken back out of the usage statistics before the item fails.
                        long failedSize = srcFile.getSize();
                        if (destFile != null) {
                            org.apache.commons.io.FileUtils.deleteQuietly(destFile);
                        }
                        else if (destDocument != null) {
                            destDocument.delete();
                        }
                        // The size taken back out here is the source size, applied to the
                        // destination path.
                        UsageTracker.INSTANCE.updateSizes(destPath, failedSize, false);
                        throw new IOException("Failed to delete original file '" + srcFile + "' after copy to '" + destDir + "'");
                    }
                    else {
                        // update usage statistic
                        UsageTracker.INSTANCE.updateSizes(path, originalSize, false);
                    }
                }
			}

            // Shared end of the job for normal finish and cancel, on the main thread. It clears
            // the stored selection, reports the result and asks the service to stop; a bound
            // client keeps it alive until it unbinds.
            private void finishWith(String result) {
                // cleanup
                running = false;
                SelectionStore.getInstance().clear();

                if (listener != null) {
                    listener.onFinished(result);
                }
                else {
                    showDoneNotification();
                }

                // release service
                stopSelf();
            }

            @Override
            protected void onProgressUpdate(ConflictInfo... values) {
                // An empty publish means a progress tick and a single value means a conflict
                // question.
                if (listener != null) {
                    // update ui only
                    if (values.length == 0) {
                        listener.onProgress(processedCount, bytesProcessed);
                    }
                    else {
                        listener.onConflict(values[0]);
                    }
                }
                // update notification only
                else {
                    // Without a listener both kinds of update go to the ongoing notification, with
                    // buttons only when a conflict is passed.
                    showProgressNotification(values.length > 0? values[0]: null);
                }
            }

            // Gets the string doInBackground returned, so a message set before cancel(true)
            // reaches finishWith.
            @Override
            protected void onCancelled(String result) {
                finishWith(result);
            }

            @Override
            protected void onPostExecute(String result) {
                finishWith(result);
            }
        };
		// Counters and the queue are reset in onPreExecute before the background work starts.
		task.execute();
	}

	/**
	 * true from startProcess until finishWith runs.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * If conflict is not null, the user prompt will be asked.
	 * If conflict is null, no conflict at current operation.
	 * @return Current operation conflict
	 */
	public ConflictInfo getConflict() {
		// Returns null while an apply-to-all answer is in force, because further clashes are
		// answered without asking.
		return applyToAll? null: conflict;
	}

    public String getCurrentPath() {
        return currentPath;
    }

	public long getProcessedCount() {
		return processedCount;
	}

    public int getTotalCount() {
        return totalCount;
    }

    public long getBytesProcessed() {
        return bytesProcessed;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * cancel(true) interrupts a wait in take() and makes the sizing and copy loops stop at their
     * next isCancelled check. The job then ends through onCancelled.
     */
    public void cancelTask() {
        if (task != null) {
            task.cancel(true);
        }
    }

    private final IBinder binder = new ProcessBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, which leads back to this service instance.
        return binder;
    }

    @Override
    @CallSuper
    public void onCreate() {
        super.onCreate();
        // These actions are the answers the background loop understands. Any other action is
        // ignored after take().
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_CONTINUE");
        intentFilter.addAction("ACTION_SKIP");
        intentFilter.addAction("ACTION_DUPLICATE");
        intentFilter.addAction("ACTION_REPLACE");
        intentFilter.addAction("ACTION_COMBINE");
        intentFilter.addAction("ACTION_STOP");
        // Only senders holding this permission can deliver answers to the receiver.
        registerReceiver(actionReceiver, intentFilter, "com.gn.droidcleaner.permission.FILE_PROCESS", null);

        // build pending intents
        stopIntent = PendingIntent.getBroadcast(this, 1, new Intent("ACTION_STOP"), PendingIntent.FLAG_UPDATE_CURRENT);
        skipIntent = PendingIntent.getBroadcast(this, 2, new Intent("ACTION_SKIP"), PendingIntent.FLAG_UPDATE_CURRENT);
        replaceIntent = PendingIntent.getBroadcast(this, 3, new Intent("ACTION_REPLACE"), PendingIntent.FLAG_UPDATE_CURRENT);
        combineIntent = PendingIntent.getBroadcast(this, 4, new Intent("ACTION_COMBINE"), PendingIntent.FLAG_UPDATE_CURRENT);
        duplicateIntent = PendingIntent.getBroadcast(this, 5, new Intent("ACTION_DUPLICATE"), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    @CallSuper
    public void onDestroy() {
        // The receiver registered in onCreate is removed when the service ends.
        unregisterReceiver(actionReceiver);
        super.onDestroy();
    }
}
