/*
 * Streams an HTTP response body either into the download's destination file or into memory, then
 * reports whether all bytes were copied and the streams closed. downloadBody picks the target, and
 * downloadToFile prepares the file for appending or overwriting. Both paths end in
 * performDownload, which copies in 8 KB chunks and checks for cancellation between chunks.
 */
package fi.selbenix.richiekit;

import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

class BodyDownload {

  static boolean downloadBody(URLDownload download, ResponseBody body)
    throws IOException {
    File destinationFile = download.getDestinationFile();
    if (destinationFile != null) {
      return downloadToFile(download, body, destinationFile);
    } else {
      return downloadToMemory(download, body);
    }
  }

  private static boolean downloadToFile(URLDownload download, ResponseBody body,
                                        File file) throws IOException {

    File directory = file.getParentFile();

    if ((directory != null) && !directory.exists()) {
      boolean created = directory.mkdirs();
      if (!created) {
        Log.error("Couldn't create parent directory for file at " + directory);
        return false;
      }
    }

    // Earlier bytes are kept only when the server answered 206 Partial Content. Any other status,
    // such as 200 with the whole body, truncates the file so the new body starts at offset zero.
    boolean append = download.canTryResume();

    FileOutputStream outputStream = null;

    try {
      outputStream = new FileOutputStream(file, append);

      boolean restartedDownloadFromScratch = (download.getHttpStatusCode() != 206);

      if (!append || restartedDownloadFromScratch) {
        FileChannel channel = outputStream.getChannel();
        channel.truncate(0);
      }
    } catch (IOException e) {
      Log.error(e);

      if (outputStream != null) outputStream.close();

      return false;
    }

    return performDownload(download, body, outputStream);
  }

  /**
   * setDownloadedBytes is called only on success, so a failed transfer or one whose streams close
   * badly leaves the download's bytes untouched.
   */
  private static boolean downloadToMemory(URLDownload download,
                                          ResponseBody body) {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    boolean succeeded = performDownload(download, body, outputStream);

    if (succeeded) {
      download.setDownloadedBytes(outputStream.toByteArray());
    }

    return succeeded;
  }

  private static boolean performDownload(URLDownload download,
                                         ResponseBody body,
                                         OutputStream outputStream) {
    InputStream inputStream = body.byteStream();

    byte[] buffer = new byte[8192];
    int numberOfBytes;
    boolean closeFailed = false;
    try {
      while ((numberOfBytes = inputStream.read(buffer)) != -1) {
        // A cancel stops the copy and returns true from here. The finally block still closes both
        // streams, but its outcome no longer changes this return.
        if (download.isCanceled()) {
          return true;
        }
        outputStream.write(buffer, 0, numberOfBytes);
      }
    } catch (Exception e) {
      Log.error("Failed to download " + download.getURL(), e);
      return false;
    } finally {
      try {
        outputStream.flush();
        outputStream.close();
        inputStream.close();
      } catch (IOException e) {
        Log.error(e);
        closeFailed = true;
      }
    }

    // A completed download only counts if the streams were flushed and closed cleanly.
    return !closeFailed;
  }
}
