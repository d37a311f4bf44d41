package fi.selbenix.maggio.reader;

import android.graphics.Canvas;

import fi.selbenix.maggio.reader.util.DisplayResolution;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Globally accessible constants, debug/special flags, etc.
 */
public interface MaggioGlobals {
	int LEGACY_TILE_SIZE_DIVIDER = 2;
	int TILE_SIZE_DIVIDER = 8;

	boolean DEBUG = false;

	/** Writes the page number onto rendered bitmaps. */
	boolean DEBUG_WRITE_PAGE_NUMBER_TO_BITMAP = false;

	/** Whether rendered bitmaps are cached. */
	boolean ENABLE_BITMAP_CACHING = true;

	/** Whether bitmaps are recycled once they are no longer needed. */
	boolean RECYCLE_BITMAPS = true;

	/** Maximum width or height of rendered images. */
	int MAX_RENDER_SIZE = 4096;

	/** Globally accessible properties about the Android Canvas */
	class CANVAS {
		/**
		 * A value of 0 means not yet read from a Canvas. While both maximums are 0,
		 * isWithinMaxDimensions accepts any size.
		 */
		public static int MAX_BITMAP_WIDTH = 0;
		public static int MAX_BITMAP_HEIGHT = 0;
		public static int MAX_TEXTURE_SIZE = 0;

		// Set for low memory devices, whose image sizes are limited to the screen resolution.
		private static boolean sIsLowMemoryDevice = false;
		private static DisplayResolution sDisplayResolution = null;

		public static boolean isInitialized() {
			return MAX_BITMAP_WIDTH != 0;
		}

		public static void setDeviceInfo(boolean isLowMemoryDevice, DisplayResolution resolution) {
			sIsLowMemoryDevice = isLowMemoryDevice;
			sDisplayResolution = resolution;
		}

		/**
		 * Only the first call reads the limits; later calls leave them unchanged.
		 */
		public static void init(Canvas canvas) {
			//Both depend on underlying OpenGL implementation and are vendor specific
			if (MAX_BITMAP_WIDTH == 0) {
				MAX_BITMAP_WIDTH = canvas.getMaximumBitmapWidth();
				MAX_BITMAP_HEIGHT = canvas.getMaximumBitmapHeight();
			}
		}

		/**
		 * Before init, falls back to the largest EGL pbuffer width. Only the width limit is
		 * returned.
		 */
		public static int getMaxBitmapSize() {
			return isInitialized() ? MAX_BITMAP_WIDTH : getMaxTextureSize();
		}

		/**
		 * Returns the largest EGL_MAX_PBUFFER_WIDTH across all configs, or 0 if there are none.
		 * The display is terminated afterwards.
		 */
		private static int getMaxTextureSize() {
			if (MAX_TEXTURE_SIZE == 0) {
				EGL10 egl = (EGL10) EGLContext.getEGL();
				EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

				int[] version = new int[2];
				egl.eglInitialize(display, version);

				int[] totalConfigurations = new int[1];
				// The first call only fetches the config count, which sizes the array for the
				// second call.
				egl.eglGetConfigs(display, null, 0, totalConfigurations);

				EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
				egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);

				int[] textureSize = new int[1];
				int maximumTextureSize = 0;
				for (int i = 0; i < totalConfigurations[0]; i++) {
					egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);
					if (maximumTextureSize < textureSize[0]) {
						maximumTextureSize = textureSize[0];
					}
				}
				egl.eglTerminate(display);
				return maximumTextureSize;
			}
			return MAX_TEXTURE_SIZE;
		}

		/**
		 * On a low-memory device, a size is rejected when both dimensions exceed the portrait
		 * screen, or both exceed the landscape screen. With a 1080x1920 portrait screen, 1200x2000
		 * is rejected, but 1200x1800 passes this check.
		 */
		public static boolean isWithinMaxDimensions(int width, int height) {
			// If this is a low memory device, we only want to allow image in the library
			// or view images to be of a resolution that roughly correspondents to the
			// current device orientation resolution.
			if (sIsLowMemoryDevice && sDisplayResolution != null) {
				boolean withinPortraitScreenRes = (width > sDisplayResolution.portraitScreenWidth && height > sDisplayResolution.portraitScreenHeight);
				boolean withinLandscapeScreenRes = (width > sDisplayResolution.landscapeScreenWidth && height > sDisplayResolution.landscapeScreenHeight);
				boolean isOrIsOver = withinPortraitScreenRes || withinLandscapeScreenRes;
				if (isOrIsOver) {
					return false;
				}
			}

			return (MAX_BITMAP_WIDTH == 0 && MAX_BITMAP_HEIGHT == 0) || (width <= MAX_BITMAP_WIDTH && height <= MAX_BITMAP_HEIGHT);
		}
	}
}
