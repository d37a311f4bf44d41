package fi.selbenix.maggio.library.standalone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fi.ostnyland.epaper";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ostranyland";
  public static final int VERSION_CODE = 60000219;
  public static final String VERSION_NAME = "5.0.219.119";
  public static final boolean DISABLE_CERTIFICATE_PINNING = false;
  public static final boolean IS_ALPHA_BUILD = false;
}
