/*
 * Static helpers shared across the library: file load, save, copy and delete wrappers that log
 * errors and report failure as null or false instead of throwing, JSON loading from files, display
 * density and DPI conversions, gzip, SHA-256 and hex encoding, Java object serialization, and
 * small date and clamp utilities.
 */
package fi.selbenix.richiekit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.support.v4.util.AtomicFile;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helpers
{
  public static String loadStringFromDisk(File fileUrl) {
    String fileContents = null;

    try {
      Log.debug("Loading " + fileUrl.getPath());
      fileContents = FileUtils.readFileToString(fileUrl);
    } catch (Exception e) {
      Log.debug(e.toString());
      return null;
    }

    return fileContents;
  }

  public static byte[] loadBytesFromDisk(File fileUrl) {
    byte[] fileContents = null;

    try {
      Log.debug("Loading " + fileUrl.getPath());
      fileContents = FileUtils.readFileToByteArray(fileUrl);
    } catch (Exception e) {
      Log.debug(e);
      return null;
    }

    return fileContents;
  }

  public static boolean saveStringToDisk(File fileUrl, String data) {
    // getBytes() without a charset uses the platform default encoding.
    byte[] bytes = data.getBytes();
    return saveBytesToDisk(fileUrl, bytes);
  }

  public static boolean saveBytesToDisk(File fileUrl, byte[] data) {
    AtomicFile atomic_file = new AtomicFile(fileUrl);
    FileOutputStream file_stream = null;

    try {
      Log.debug("Saving to " + fileUrl.getPath());

      // AtomicFile writes to a separate new file and finishWrite replaces the target only after
      // all bytes are written, so an interrupted save leaves the previous contents readable.
      file_stream = atomic_file.startWrite();

      file_stream.write(data);
      atomic_file.finishWrite(file_stream);

      return true;
    } catch (Exception e) {
      Log.error(e);
    }

    // Reached only after an exception; failWrite discards the partial new file.
    try {
      atomic_file.failWrite(file_stream);
    } catch (Exception e) {
      Log.error(e);
    }

    return false;
  }

  public static boolean deleteDirectory(File directory) {
    try {
      Log.debug("Deleting directory " + directory.getPath());
      FileUtils.deleteDirectory(directory);
    } catch (Exception e) {
      Log.debug(e.toString());
      return false;
    }

    return true;
  }

  public static final void deleteDirectoryInBackground(File directory, File tempDir, final Executor executor) {
    try {
      // Move the directory to a temporary location, probably fast enough to do on the main
      // thread.
      // Then do the deletion in the background.
      final File uniquedTempDest = File.createTempFile("directory", "", tempDir);
      // We want to move the directory to the location. Deleting is fine - it's just a tiny
      // unique placeholder file.
      uniquedTempDest.delete();

      // When the rename fails nothing goes to the executor: up to three synchronous delete
      // attempts run, stopping at the first success.
      if (! directory.renameTo(uniquedTempDest)) {
        Log.error("Moving directory to temp location failed. " +
            "Directory '" + directory.getAbsolutePath() + "', temp location '" + uniquedTempDest.getAbsolutePath() + "'.");
        // If all else fails, try deleting the directory on this thread.
        final int retries = 3;
        for (int i = 0; i < retries; i++) {
          boolean ok = deleteDirectory(directory);
          if (ok) {
            break;
          } else {
            Log.error("Failed deleting directory '" + directory.getAbsolutePath() + "'.");
          }
        }
        return;
      }

      // The task works only on the moved path, so the original path is free for reuse as soon as
      // this returns.
      executor.execute(new Runnable() {
        @Override
        public final void run() {
          final int retries = 3;
          for (int i = 0; i < retries; i++) {
            boolean ok = deleteDirectory(uniquedTempDest);
            if (ok) {
              break;
            } else {
              Log.error("Failed deleting directory '" + uniquedTempDest + "'.");
            }
          }
        }
      });
    } catch (Exception ex) {
      Log.error("Deleting directory failed.", ex);
    }
  }

  public static String loadRawStringResource(Context context, int resourceId) {
    Resources resources = context.getResources();
    InputStream is = resources.openRawResource(resourceId);
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    String str = "";
    StringBuilder stringBuilder = new StringBuilder();
    try {
      while ((str = reader.readLine()) != null) {
        // Each line, the last included, gets "\n" appended, so the result ends with a newline and
        // "\r\n" endings become "\n".
        stringBuilder.append(str).append("\n");
      }
    } catch (Exception ex) {
      Log.error(ex);
      // On a read error the result is null; the finally block still closes the reader.
      return null;
    } finally {
      try {
        reader.close();
      } catch (Exception e) {
        Log.error(e);
      }
    }
    return stringBuilder.toString();
  }

  public static boolean copyFile(File src, File dest) {
    try {
      Log.debug("Copying " + src.getPath() + " to " + dest.getPath());
      FileUtils.copyFile(src, dest);
    } catch (Exception e) {
      Log.debug(e.toString());
      return false;
    }

    return true;
  }

  public static boolean copyDirectory(File srcDir, File destDir) {
    try {
      Log.debug("Copying directory " + srcDir.getPath() + " to " + destDir.getPath());
      FileUtils.copyDirectory(srcDir, destDir);
    } catch (Exception e) {
      Log.debug(e.toString());
      return false;
    }

    return true;
  }

  public static long getDateAsSeconds() {
    Date now = new Date();
    return getDateAsSeconds(now);
  }

  public static long getDateAsSeconds(Date date) {
    // Integer division truncates, so 1999 ms gives 1 second.
    return date.getTime()/1000L;
  }

  public static boolean isIntentAvailable(Context context, Intent intent) {
    final PackageManager packageManager = context.getPackageManager();
    if (packageManager != null) {
      // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
      // implicit intent can launch.
      List<ResolveInfo> list =
        packageManager.queryIntentActivities(intent,
          PackageManager.MATCH_DEFAULT_ONLY);
      return list.size() > 0;
    }
    return false;
  }

  public static float getDisplayDensityScale(Context context) {
    // applyDimension multiplies dp by metrics.density, so converting 1 dp returns the density
    // factor itself, e.g. 2.0 where density is 2.
    return Helpers.convertDpToPixels(context, 1);
  }

  public static float getDeviceDpi(Context context) {
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    // Averages measured horizontal and vertical DPI, e.g. 400 and 402 give 401.
    return (displayMetrics.xdpi + displayMetrics.ydpi) / 2;
  }

  public static float getDisplayDpiScale(Context context) {
    // Density from DisplayMetrics uses predefined values that are independent from real DP.
    // Calculate the real DPI and get the scale as difference from Android default 160.
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    float displayDpi = (displayMetrics.xdpi + displayMetrics.ydpi) / 2;
    // A measured average of 320 dpi gives 2.0.
    return displayDpi / 160f;
  }

  public static float convertDpToPixels(Context context, float dp)
  {
    Resources r = context.getResources();
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
  }

  public static float convertPixelsToDp(Context context, float px)
  {
    Resources r = context.getResources();
    // Inverse of convertDpToPixels: with density 2, 100 px gives 50 dp.
    return px / r.getDisplayMetrics().density;
  }

  public static IntSize getDisplayResolution(Context context) {
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    return new IntSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
  }

  /**
   * @param data the uncompressed data.
   * @return the compressed data or null in case of failure.
   */
  public static byte[] getGzippedBytes(byte[] data) {
    GZIPOutputStream gzipOutputStream = null;
    try {
      ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();
      gzipOutputStream = new GZIPOutputStream(outByteStream);
      gzipOutputStream.write(data);
      gzipOutputStream.flush();
      // Closing writes the gzip trailer, which must happen before toByteArray; the finally block
      // covers a write that threw.
      gzipOutputStream.close();

      return outByteStream.toByteArray();
    } catch (Exception e) {
      Log.error(e);
    } finally {
      if (gzipOutputStream != null) {
        try {
          gzipOutputStream.close();
        } catch (Exception e) {
          Log.error(e);
        }
      }
    }
    return null;
  }

  /**
   * Returns null, with a warning, for a missing file, an unreadable file or text that is not a
   * JSON object.
   */
  public static JSONObject loadJsonObject(File cacheFile) {
    if (!cacheFile.exists()) {
      Log.warn("File does not exist: " + cacheFile.toString());
      return null;
    }

    String json = Helpers.loadStringFromDisk(cacheFile);
    if (json == null) {
      Log.warn("Could not load file: " + cacheFile.toString());
      return null;
    }

    try {
      return new JSONObject(json);
    } catch (JSONException ex) {
      Log.warn("Could not parse JSON from file: " + cacheFile);
      Log.warn(ex);
      return null;
    }
  }

  /**
   * Same three null cases as loadJsonObject, but the text must be a JSON array.
   */
  public static JSONArray loadJsonArray(File cacheFile) {
    if (!cacheFile.exists()) {
      Log.warn("File does not exist: " + cacheFile.toString());
      return null;
    }

    String json = Helpers.loadStringFromDisk(cacheFile);
    if (json == null) {
      Log.warn("Could not load file: " + cacheFile.toString());
      return null;
    }

    try {
      return new JSONArray(json);
    } catch (JSONException ex) {
      Log.warn("Could not parse JSON from file: " + cacheFile);
      Log.warn(ex);
      return null;
    }
  }

  public static int clamp(int val, int min, int max) {
    // clamp(15, 0, 10) gives 10 and clamp(-3, 0, 10) gives 0; if min exceeds max the result is
    // min.
    return Math.max(min, Math.min(max, val));
  }

  public static String sha256Hash(String data) {
    try {
      // The string is hashed as UTF-8 and returned as 64 lowercase hex characters.
      return bytesToHexString(sha256Hash(data.getBytes("UTF-8")));
    } catch (UnsupportedEncodingException e) {
      return "";
    }
  }

  public static byte[] sha256Hash(byte[] data) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(data);
      return digest.digest();
    } catch (NoSuchAlgorithmException e) {
      // SHA-256 is required on every Java platform, so this rethrow only covers a broken runtime.
      throw new RuntimeException(e);
    }
  }

  /**
   * Uses Java serialization; returns null if the object or anything it references is not
   * serializable.
   */
  public static byte[] serialize(Object object) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bos);
      out.writeObject(object);
      return bos.toByteArray();
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    return null;
  }

  /**
   * Returns null for bytes that are not a serialized stream or whose class cannot be loaded.
   */
  public static Object deserialize(byte[] data) {
    try {
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      ObjectInputStream in = new ObjectInputStream(bis);
      return in.readObject();
    } catch (Exception e) {
      Log.debug(e.toString());
    }

    return null;
  }

  public static String bytesToHexString(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for(byte b: bytes) {
      // %02x prints a byte's unsigned value in two lowercase digits: 0x0f gives "0f" and -1 gives
      // "ff".
      sb.append(String.format("%02x", b));
    }

    return sb.toString();
  }
}
