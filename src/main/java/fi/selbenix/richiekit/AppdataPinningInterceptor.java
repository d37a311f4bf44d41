/*
 * Rejects requests to one pinned host unless its TLS chain links up, by key identifiers, to a
 * preinstalled Android root whose SHA-256 fingerprint is in a fixed table and whose table entry
 * lists an OID found in one extension of the leaf certificate. When an instance is constructed,
 * the device CA store is scanned once. Each table entry whose fingerprint matches a system root
 * gets that root's subject key identifier stored on it, and only those entries form
 * mSystemCertificateMetadata. Per request, intercept reads the handshake, and
 * getPotentialFingerprints turns the leaf's OIDs into candidate fingerprints.
 * isCertificateChainValid then walks authority-to-subject key identifiers up the chain, and
 * isMatchingRootCertificateFound compares the last certificate against the system entries.
 */
package fi.selbenix.richiekit;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import okhttp3.Connection;
import okhttp3.Handshake;
import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * Interceptor that validates that the API at appdata.selbenix.fi doesn't use fake certificates.
 */
class AppdataPinningInterceptor implements Interceptor {
    /**
     * Pairs a root certificate's SHA-256 fingerprint with the OIDs accepted for it; the subject
     * key identifier is filled in later from the matching device certificate and is the only
     * mutable part.
     */
    static class EvRootCertMetadata {
        private final byte[] fingerprint;
        private final String[] oids;

        /**
         * Stays null until getSystemCertificateMetadata finds the matching device root; because
         * the table entries are static, this value is shared by every interceptor instance and the
         * most recent scan wins.
         */
        private byte[] subjectKeyIdentifier;

        EvRootCertMetadata(byte[] fingerprint, String[] oids) {
            this.fingerprint = fingerprint;
            this.oids = oids;
        }

        boolean fingerprintMatches(byte[] fingerprint) {
            return Arrays.equals(this.fingerprint, fingerprint);
        }

        /**
         * Returns true as soon as any OID in the given list equals any stored OID, and false for
         * an empty list. Example: stored {a, b} and given [c, b] match on b.
         */
        boolean containsAnyOid(List<String> oids) {
            for (String metadataOid : this.oids) {
                for (String oid : oids) {
                    if (oid.equals(metadataOid)) {
                        return true;
                    }
                }
            }

            return false;
        }

        void subjectKeyIdentifier(byte[] subjectKeyIdentifier) {
            this.subjectKeyIdentifier = subjectKeyIdentifier;
        }

        /**
         * Throws instead of returning null, so using an entry that was never paired with a device
         * root fails loudly; entries placed in mSystemCertificateMetadata always have it set.
         */
        byte[] subjectKeyIdentifier() {
            if (subjectKeyIdentifier == null) {
                throw new IllegalStateException("subject key identifier is null");
            }

            return subjectKeyIdentifier;
        }
    }

    /**
     * Callback that receives each OID in the order searchObjectForIdentifiers meets it.
     */
    interface ObjectIdentifierSearchRunnable {
        void onFoundObjectIdentifier(String oid);
    }

    /**
     * Fixed table of root fingerprints and their accepted OIDs. An entry takes part in a check
     * only if its fingerprint also matches a preinstalled device root, and it contributes a
     * candidate only if the leaf carries one of its OIDs.
     */
    private static final List<EvRootCertMetadata> EV_ROOT_CERT_METADATA = Arrays.asList(
        new EvRootCertMetadata(new byte[]{}, new String[]{"", ""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{"", ""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{"", ""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{"", ""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{"", ""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{"", ""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{"", ""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{"", ""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""}),
        new EvRootCertMetadata(new byte[]{}, new String[]{""})
    );

    /**
     * Built once per instance at construction, so roots added to or removed from the device
     * afterwards are not seen; an empty list makes every check for the pinned host fail.
     */
    private final List<EvRootCertMetadata> mSystemCertificateMetadata = getSystemCertificateMetadata();

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Requests to any other host pass through without any certificate check.
        if (!"appdata.selbenix.fi".equals(chain.request().url().host())) {
            return chain.proceed(chain.request());
        }

        // Runs before proceed, using the already established connection; chain.connection() is
        // only non-null in an OkHttp network interceptor, so when registered as an application
        // interceptor every request to this host fails with "no connection".
        if (!isCertificateValid(chain.connection())) {
            throw new IOException("certificate validation failed");
        }

        return chain.proceed(chain.request());
    }

    /**
     * Each missing piece ends in an IOException, while a chain that is present but does not match
     * returns false, which intercept also turns into an IOException.
     */
    private boolean isCertificateValid(Connection connection) throws IOException {
        if (connection == null) {
            throw new IOException("no connection");
        }

        final Handshake handshake = connection.handshake();
        if (handshake == null) {
            throw new IOException("no handshake");
        }

        final List<Certificate> peerCertificates = handshake.peerCertificates();
        if (peerCertificates == null || peerCertificates.isEmpty()) {
            throw new IOException("no certificates");
        }

        final List<byte[]> potentialFingerprints = getPotentialFingerprints(peerCertificates);

        return isCertificateChainValid(peerCertificates, potentialFingerprints);
    }

    /**
     * Index 0 is the server's own certificate; its extension value is DER wrapped in an octet
     * string, which parseObjectIdentifiers unwraps. A leaf without the extension throws, and a
     * leaf whose OIDs match no table entry gives an empty list, after which the chain check cannot
     * succeed.
     */
    private static List<byte[]> getPotentialFingerprints(List<Certificate> peerCertificates) throws IOException {
        final X509Certificate certificate = (X509Certificate) peerCertificates.get(0);
        final byte[] extensionValue = certificate.getExtensionValue("");
        if (extensionValue == null) {
            throw new IOException("extension not found");
        }

        final List<String> oids = parseObjectIdentifiers(extensionValue);

        List<byte[]> potentialFingerprints = new ArrayList<>();
        for (EvRootCertMetadata metadata : EV_ROOT_CERT_METADATA) {
            if (metadata.containsAnyOid(oids)) {
                potentialFingerprints.add(metadata.fingerprint);
            }
        }

        return potentialFingerprints;
    }

    /**
     * Walks the chain in the order the server sent it. For [leaf, intermediate, top], the leaf's
     * authority key identifier must equal the intermediate's subject key identifier, then the
     * intermediate's must equal the top's, and the top then goes to the root comparison. With a
     * single certificate the loop is skipped and the leaf itself goes to the root comparison.
     */
    private boolean isCertificateChainValid(List<Certificate> peerCertificates, List<byte[]> potentialFingerprints) {
        X509Certificate current = (X509Certificate) peerCertificates.get(0);

        if (peerCertificates.size() > 1) {
            for (int i = 1; i < peerCertificates.size(); i++) {
                final X509Certificate next = (X509Certificate) peerCertificates.get(i);

                final byte[] authorityKeyIdentifier = getCertificateAuthorityKeyIdentifier(current);
                final byte[] nextSubjectKeyIdentifier = getCertificateSubjectKeyIdentifier(next);

                // Arrays.equals treats two nulls as equal, so a link where neither identifier
                // could be read counts as matching here.
                if (!Arrays.equals(authorityKeyIdentifier, nextSubjectKeyIdentifier)) {
                    // mismatch!
                    return false;
                }

                current = next;
            }
        }

        // After the loop, current is the last certificate sent, and its authority key identifier,
        // not its own subject identifier, is what must name a system root.
        return isMatchingRootCertificateFound(current, potentialFingerprints);
    }

    /**
     * Succeeds when some system entry's subject key identifier equals the given certificate's
     * authority key identifier and that entry's fingerprint is also among the candidates from the
     * leaf's OIDs. A null authority key identifier never matches, since every system entry holds a
     * non-null identifier.
     */
    private boolean isMatchingRootCertificateFound(X509Certificate rootCertificate, List<byte[]> potentialFingerprints) {
        final byte[] authorityKeyIdentifier = getCertificateAuthorityKeyIdentifier(rootCertificate);

        boolean matchFound = false;

        for (EvRootCertMetadata systemMetadata : mSystemCertificateMetadata) {
            if (Arrays.equals(authorityKeyIdentifier, systemMetadata.subjectKeyIdentifier())) {
                // Key identifier matches system cert, check if fingerprint is a match
                for (byte[] potentialFingerprint : potentialFingerprints) {
                    if (Arrays.equals(potentialFingerprint, systemMetadata.fingerprint)) {
                        matchFound = true;
                        break;
                    }
                }
            }
        }

        return matchFound;
    }

    /**
     * Hashes the full DER encoding, the same form the table fingerprints are compared against; any
     * failure is logged and yields null, which the caller skips.
     */
    private static byte[] getCertificateSha256Fingerprint(X509Certificate certificate) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(certificate.getEncoded());
            return digest.digest();

        } catch (Exception e) {
            Log.error(e);
            return null;
        }
    }

    /**
     * Reads only the first DER object; readObject returns null for empty input, which
     * searchObjectForIdentifiers then ignores because it matches neither branch.
     */
    private static ASN1Primitive getDerObject(byte[] bytes) throws IOException {
        try (
            final ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes)
        ) {
            try (
                final ASN1InputStream inputStream = new ASN1InputStream(byteStream)
            ) {
                return inputStream.readObject();
            }
        }
    }

    /**
     * Collects every OID reachable through the nested sequences, in the order met, with duplicates
     * kept.
     */
    static List<String> parseObjectIdentifiers(byte[] octets) throws IOException {
        final List<String> objectIdentifiers = new ArrayList<>();

        final ASN1Primitive rootSequence = getDerObject(octets);
        searchObjectForIdentifiers(rootSequence, new ObjectIdentifierSearchRunnable() {
            @Override
            public void onFoundObjectIdentifier(String oid) {
                objectIdentifiers.add(oid);
            }
        });

        return objectIdentifiers;
    }

    private static void searchObjectForIdentifiers(ASN1Primitive primitive, ObjectIdentifierSearchRunnable runnable) throws IOException {
        // An octet string's contents are parsed as DER and searched in turn; this is how the outer
        // wrapper returned by getExtensionValue is opened.
        if (primitive instanceof DEROctetString) {
            final byte[] octets = ((DEROctetString) primitive).getOctets();
            final ASN1Primitive derObject = getDerObject(octets);
            searchObjectForIdentifiers(derObject, runnable);
            return;
        }

        // Only nested sequences are descended into and only direct OID elements are reported;
        // tagged objects, strings and octet strings inside a sequence are skipped. Example:
        // SEQUENCE{ SEQUENCE{ OID x, SEQUENCE{ OID y } } } yields [x, y].
        if (primitive instanceof ASN1Sequence) {
            final ASN1Sequence sequence = (ASN1Sequence) primitive;
            for (int i = 0; i < sequence.size(); i++) {
                final ASN1Encodable objectAt = sequence.getObjectAt(i);
                if (objectAt instanceof ASN1Sequence) {
                    searchObjectForIdentifiers((ASN1Sequence) objectAt, runnable);
                } else if (objectAt instanceof ASN1ObjectIdentifier) {
                    runnable.onFoundObjectIdentifier(objectAt.toString());
                }
            }
        }
    }

    /**
     * Returns the key identifier field of the authority key identifier extension, or null when the
     * extension is absent, fails to parse, or lacks that field.
     */
    private static byte[] getCertificateAuthorityKeyIdentifier(X509Certificate certificate) {
        final byte[] extensionValue = certificate.getExtensionValue("");
        if (extensionValue != null) {
            try {
                final AuthorityKeyIdentifier keyIdentifier = AuthorityKeyIdentifier.getInstance(ASN1OctetString.getInstance(extensionValue).getOctets());
                return keyIdentifier.getKeyIdentifier();
            } catch (Exception e) {
                Log.error(e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Uses the same unwrapping as the authority identifier: getExtensionValue yields an octet
     * string whose contents hold the subject key identifier, and the method returns null on
     * absence or a parse error.
     */
    private static byte[] getCertificateSubjectKeyIdentifier(X509Certificate certificate) {
        final byte[] extensionValue = certificate.getExtensionValue("");
        if (extensionValue != null) {
            try {
                final SubjectKeyIdentifier keyIdentifier = SubjectKeyIdentifier.getInstance(ASN1OctetString.getInstance(extensionValue).getOctets());
                return keyIdentifier.getKeyIdentifier();
            } catch (Exception e) {
                Log.error(e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Any exception, such as the store being unavailable outside Android, is logged, and the
     * entries gathered so far are returned, possibly none.
     */
    private static List<EvRootCertMetadata> getSystemCertificateMetadata() {
        final List<EvRootCertMetadata> metadata = new ArrayList<>();

        try {
            final KeyStore androidCaStore = KeyStore.getInstance("AndroidCAStore");
            if (androidCaStore != null) {

                // AndroidCAStore is loaded without an input stream or password
                androidCaStore.load(null, null);

                final Enumeration<String> aliases = androidCaStore.aliases();
                while (aliases.hasMoreElements()) {
                    final String alias = aliases.nextElement();
                    // Android names preinstalled roots with a system prefix and user-added ones
                    // with a user prefix, so only preinstalled roots are considered.
                    if (alias.contains("system")) {
                        final X509Certificate certificate = (X509Certificate) androidCaStore.getCertificate(alias);

                        // Check if this root certificate is known to have OIDs in the certificate we are trying to validate

                        final byte[] sha256Fingerprint = getCertificateSha256Fingerprint(certificate);
                        if (sha256Fingerprint != null) {
                            EvRootCertMetadata found = null;

                            // Find metadata for this certificate in our EV_ROOT_CERT_METADATA mapping
                            for (EvRootCertMetadata fingerprintMetadata : EV_ROOT_CERT_METADATA) {
                                // The first fingerprint match wins; table entries that no device
                                // root matches never get a subject key identifier and stay out of
                                // the result.
                                if (fingerprintMetadata.fingerprintMatches(sha256Fingerprint)) {
                                    found = fingerprintMetadata;
                                    break;
                                }
                            }

                            if (found != null) {
                                // A root without a readable subject key identifier is dropped,
                                // since the chain check can only reach roots through that
                                // identifier.
                                final byte[] subjectKeyIdentifier = getCertificateSubjectKeyIdentifier(certificate);
                                if (subjectKeyIdentifier != null) {
                                    // Store the system certificate's subject key identifier on the shared metadata
                                    found.subjectKeyIdentifier(subjectKeyIdentifier);
                                    // If two aliases hash to the same fingerprint, the same entry
                                    // is added twice and keeps the identifier from the later one.
                                    metadata.add(found);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.error(e);
        }

        return metadata;
    }
}
