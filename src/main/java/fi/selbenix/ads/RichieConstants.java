/*
 * Holds the SDK version string for use within the package.
 */
package fi.selbenix.ads;

class RichieConstants {
    static final String SDK_VERSION = "119";
}
