/*
 * Names the two storage choices and finds a removable SD card files directory, which decides
 * whether EXTERNAL is offered. The integer codes 0 and 1 are explicit constants, so integerValue
 * and enumValue do not depend on declaration order. From KitKat the app's external files
 * directories are scanned for the first removable, non-emulated one. Before that, a fixed list of
 * mount paths is probed for the first that exists and is writable.
 */
package fi.selbenix.richiekit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public enum StorageOption
{
	INTERNAL, EXTERNAL;

	private static final int INT_INTERNAL = 0;
	private static final int INT_EXTERNAL = 1;

	public final int integerValue()
	{
		switch( this )
		{
			case INTERNAL:
				return INT_INTERNAL;
			case EXTERNAL:
				return INT_EXTERNAL;
			default:
				throw new IllegalStateException("Unknown value");
		}
	}

	public static StorageOption enumValue(int aValue)
	{
		switch( aValue )
		{
			case INT_INTERNAL:
				return INTERNAL;
			case INT_EXTERNAL:
				return EXTERNAL;
			default:
				// Any code other than 0 or 1, e.g. 2, throws.
				throw new IllegalArgumentException("Unknown value");
		}
	}

	public static StorageOption[] availableStorageOptions(Context aContext)
	{
		// Runs the full directory scan on every call.
		return sdCardFilesDir(aContext) == null ? new StorageOption[]{ INTERNAL } : new StorageOption[]{ INTERNAL, EXTERNAL };
	}

	public static File sdCardFilesDir(Context aContext)
	{
		File file = null;

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
		{
			for( File externalFilesDir : aContext.getExternalFilesDirs(null) )
			{
				// Entries can be null, e.g. for storage that is not currently available, and are
				// skipped.
				if( externalFilesDir == null )
				{
					continue;
				}

				boolean isRemovable = true;
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
				{
					boolean isStorageRemovable = Environment.isExternalStorageRemovable(externalFilesDir);
					boolean isEmulated = Environment.isExternalStorageEmulated(externalFilesDir);
					isRemovable = isStorageRemovable && !isEmulated;
				}
				else
				{
					// KitKat has no per-path removable check, so a path containing /emulated/
					// counts as emulated and anything else counts as removable.
					isRemovable = !externalFilesDir.getAbsolutePath().contains("/emulated/");
				}

				if( isRemovable )
				{
					file = externalFilesDir;
					break;
				}
			}
		}
		else
		{
			/*
			 * Older versions: probe known SD card mount points.
			 */
			for( String knownPath : knownSdCardPaths() )
			{
				File folder = new File(knownPath);
				boolean exists = folder.exists();
				boolean writable = folder.canWrite();

				if( exists && writable )
				{
					file = folder;
					break;
				}
			}
		}

		return file;
	}

	@SuppressLint("SdCardPath")
	private static String[] knownSdCardPaths()
	{
		return new String[] {
			"/storage/sdcard1",
			"/storage/extsdcard",
			"/storage/sdcard0/external_sdcard",
			"/mnt/extsdcard",
			"/mnt/sdcard/external_sd",
			"/mnt/external_sd",
			"/mnt/media_rw/sdcard1",
			"/removable/microsd",
			"/mnt/emmc",
			"/storage/external_SD",
			"/storage/ext_sd",
			"/storage/removable/sdcard1",
			"/data/sdext",
			"/data/sdext2",
			"/data/sdext3",
			"/data/sdext4",
			"/sdcard1",
			"/sdcard2",
			"/storage/microsd",
			"/storage/extSdCard",
		};
	}
}
