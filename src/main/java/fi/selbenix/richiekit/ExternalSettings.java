/*
 * Keeps certificate pinning enabled and marks the build as non-alpha.
 */
package fi.selbenix.richiekit;

public class ExternalSettings {
  public static void set() {
    UrlDownloadQueueSettings.INSTANCE.setCertificatePinningDisabled(false);
    AlphaBuildSettings.INSTANCE.setIsAlphaBuild(false);
  }
}
