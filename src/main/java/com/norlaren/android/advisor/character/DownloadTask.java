/*
 * Downloads an IDownloadable's file into a temporary file in the package directory and renames it
 * to its target name only after the whole stream was read. onPreExecute shows a connecting state
 * and takes a partial wake lock; doInBackground checks the target path and free space and copies
 * the stream while publishing throttled progress; onPostExecute releases the lock, refreshes
 * CharacterManager states and passes one of the DOWNLOAD_ codes to the listener. cancel() only
 * sets a flag the copy loop polls, so onPostExecute still runs and receives DOWNLOAD_CANCELLED.
 */
package com.norlaren.android.advisor.character;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * Implement character package download with progress bar
 * 
 */
public class DownloadTask extends AsyncTask<Void, Integer, Integer> {
  /**
   * Returned by doInBackground and passed unchanged to IDownloadTaskResultListener.
   */
  public static final int DOWNLOAD_OK = 0;
  public static final int DOWNLOAD_ERROR = 1;
  public static final int DOWNLOAD_ERROR_NETWORK = 2;
  public static final int DOWNLOAD_NO_SPACE = 3;
  public static final int DOWNLOAD_CANCELLED = 4;

  public interface IDownloadTaskResultListener {
    public void onDownloadResult(int result);
  }

  /**
   * Minimum milliseconds between two progress publications.
   */
  private static final int MIN_PROGRESS_TIMEOUT = 400;
  private static final int BUFFER_SIZE = 4096;
  private static final String TAG = "Downloader";

  private TextView textProgressPercent;
  private ProgressBar progressBar;
  private TextView textProgressSize;
  private Context context;
  /**
   * Content length reported by the server; set in doInBackground before any progress is published
   * and read only by onProgressUpdate.
   */
  private int sizeToDownload;

  private volatile boolean isCancelled = false; // cancellation flag, read by the download thread

  private PowerManager.WakeLock wakeLock; // keep awake during download
  private long lastProgressTime = 0;

  private IDownloadable data; // downloadable data
  private IDownloadTaskResultListener resultListener;

  public DownloadTask(IDownloadable downloadable, TextView textProgressPercent,
      TextView textProgressSize, ProgressBar progressBar, Context context,
      IDownloadTaskResultListener resultListener) {
    data = downloadable;
    this.textProgressPercent = textProgressPercent;
    this.textProgressSize = textProgressSize;
    this.progressBar = progressBar;
    this.context = context;
    this.resultListener = resultListener;

    final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    // Created here but acquired only in onPreExecute; onPostExecute and cancel release it only if
    // still held, so neither releases it twice.
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
  }

  @Override
  protected void onPreExecute() {
    textProgressPercent.setText(context.getString(R.string.charinfo_progress_percent, 0));
    textProgressSize.setText(R.string.charinfo_connecting);

    progressBar.setIndeterminate(true);

    wakeLock.acquire();
  }

  /**
   * Get the temporary file for the package currently being downloaded. Current formula for working
   * with the file name: temporary file
   */
  private File getTempFile() {
    // Every package uses this same fixed name, in the same directory as its target file.
    String tempFilePath = CharacterManager.getSaveFilePath(context) + File.separator + "download.advisor";
    return new File(tempFilePath);
  }

  /**
   * Get the target file of the package walkthrough currently. Current wording of operation with the
   * file name: the file name is specified on the server
   */
  private File getTargetFile() {
    String finalFilePath = CharacterManager.getSaveFilePath(context) + File.separator + data.getFilename();
    return new File(finalFilePath);
  }

  /**
   * Check that the target file resolves to a location inside the package directory
   */
  private boolean isTargetFileInSaveDir() {
    try {
      // Canonical paths resolve ".." and symbolic links, so a filename such as "../x.obb" fails
      // the check; adding the separator stops a sibling directory whose name merely starts with
      // the base path from matching. An IOException counts as outside.
      String basePath = new File(CharacterManager.getSaveFilePath(context)).getCanonicalPath();
      String targetPath = getTargetFile().getCanonicalPath();
      return targetPath.startsWith(basePath + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Check free space availability for target and temp files
   * 
   * @return false if there's no free space and download should be stopped
   */
  private boolean checkFreeSpace() {
    // prepare file objects
    File tempFile = getTempFile();
    File targetFile = getTargetFile();

    File finalDir = new File(targetFile.getParent());
    // mkdirs returns false when the directory already exists, so a logged false is not an error.
    boolean directoryCreationResult = finalDir.mkdirs();
    Log.d(TAG, "Target path: " + finalDir + " created: " + directoryCreationResult);
    File tempDir = new File(tempFile.getParent());
    directoryCreationResult = tempDir.mkdirs();
    Log.d(TAG, "Temp path: " + tempDir + " created: " + directoryCreationResult);
    long freeSpaceLeftFinal = finalDir.getFreeSpace();
    long freeSpaceLeftTemp = tempDir.getFreeSpace();
    Log.d(TAG, "Free space: " + freeSpaceLeftFinal + "/" + freeSpaceLeftTemp + " when required is " + data.getSize());

    // Both locations need strictly more free bytes than the declared size.
    return freeSpaceLeftFinal > data.getSize() && freeSpaceLeftTemp > data.getSize();
  }

  @Override
  protected void onProgressUpdate(Integer... progress) {
    final int value = progress[0];
    // Values are whole KB; the percent for 51200 of 204800 bytes is 25. The bar leaves
    // indeterminate mode on the first update.
    textProgressSize.setText(context.getString(R.string.charinfo_progress_kb, value / 1024,
        sizeToDownload / 1024));
    textProgressPercent.setText(context.getString(R.string.charinfo_progress_percent,
        (int) (value / (float) sizeToDownload * 100)));

    // configuring progress bar
    progressBar.setIndeterminate(false);
    progressBar.setMax(sizeToDownload);
    progressBar.setProgress(value);
  }

  @Override
  protected void onPostExecute(Integer downloadResult) {
    // releasing wakelock
    if (wakeLock.isHeld()) {
      wakeLock.release();
    }

    // updating character state in list (if successfully downloaded)
    CharacterManager.getInstance(context).updateCharacterListStates();

    if (resultListener != null) {
      resultListener.onDownloadResult(downloadResult);
    }
  }

  public void cancel() {
    // A second cancel, or one after the task has ended, finds the lock already released.
    if (wakeLock.isHeld()) {
      wakeLock.release();
    }
    // Polled after each read, so stopping waits for the next read to return or reach the 12 s read
    // timeout.
    isCancelled = true;
  }

  @Override
  protected Integer doInBackground(Void... params) {
    // Checked before any directory is created or byte written.
    if (!isTargetFileInSaveDir()) {
      Log.w(TAG, "Target file is outside of the package directory: " + data.getFilename());
      return DOWNLOAD_ERROR;
    }

    if (checkFreeSpace() == false) {
      return DOWNLOAD_NO_SPACE;
    }

    try {
      final URL url = new URL(data.getUrl());
      Log.d(TAG, "Opening url: " + url);
      final URLConnection urlConnection = url.openConnection();
      // 5 s to connect and 12 s without data during a read; both time-outs raise
      // SocketTimeoutException.
      urlConnection.setConnectTimeout(5000);
      urlConnection.setReadTimeout(12000);
      urlConnection.connect();

      final InputStream serverInputStream = urlConnection.getInputStream();
      sizeToDownload = urlConnection.getContentLength();

      final FileOutputStream fileOutputStream = new FileOutputStream(getTempFile());

      // For buffered swap
      final byte[] buffer = new byte[BUFFER_SIZE];
      int totalRead = 0;
      int currentRead = 0;

      // Flushing data to disk or scheduling the next thing
      while ((currentRead = serverInputStream.read(buffer)) >= 0) {
        // If something was read - saving it
        if (currentRead > 0) {
          fileOutputStream.write(buffer, 0, currentRead);
        }

        // Counting how much we have read already
        totalRead += currentRead;

        // Updating the progressbar if some criteria are met
        if (lastProgressTime + MIN_PROGRESS_TIMEOUT < System.currentTimeMillis()) {
          publishProgress(totalRead);
          lastProgressTime = System.currentTimeMillis();
        }

        // Canceling download flag is set, closing stream and clearing files
        if (isCancelled == true) {
          Log.w(TAG, "Downloading cancelled. Clearing temporary files");
          serverInputStream.close();
          fileOutputStream.close();
          // The output stream is closed first so the partial file can be deleted; the target file
          // is not touched.
          getTempFile().delete();
          return DOWNLOAD_CANCELLED;
        }
      }

      Log.d(TAG, "End of stream reached. Downloaded: " + totalRead
          + ". Finalizing download..");

      // Closing streams and renaming the file
      serverInputStream.close();
      fileOutputStream.close();
      // Both streams are closed before the rename, and onDownloadComplete runs only after it.
      getTempFile().renameTo(getTargetFile());

      // Saying the character we've completed loading and saving character data
      data.onDownloadComplete();

    } catch (SocketTimeoutException | UnknownHostException e) {
      Log.w(TAG, "Socket timeout error received. Download cancelled");
      // The partial temp file is deleted on every failure path.
      getTempFile().delete();
      return DOWNLOAD_ERROR_NETWORK;
    } catch (Exception e) {
      // We got some other exception, so we delete unfinished download file and
      // inform user
      e.printStackTrace();
      getTempFile().delete();
      // Any other failure, including an IOException mid-stream, is reported as DOWNLOAD_ERROR.
      return DOWNLOAD_ERROR;
    }

    // Download complete
    return DOWNLOAD_OK;
  }
}
