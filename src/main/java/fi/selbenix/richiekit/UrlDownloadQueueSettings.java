/*
 * Process-wide flag, kept in an enum singleton, recording whether certificate pinning is turned
 * off; it reads false until set.
 */
package fi.selbenix.richiekit;

@SuppressWarnings("ImmutableEnumChecker")
enum UrlDownloadQueueSettings
{
    INSTANCE;

    private boolean mCertificatePinningDisabled;

    public final boolean isCertificatePinningDisabled()
    {
        return mCertificatePinningDisabled;
    }

    public final void setCertificatePinningDisabled(
            final boolean disableCertificatePinning)
    {
        this.mCertificatePinningDisabled = disableCertificatePinning;
    }
}
