/*
 * Collects the primary and secondary certificate stubs, in that order, into one shared array.
 */
package app.certs;

public abstract class KnownCertificates {
    public static final CertificateStub[] certificates = {Certificates.primary, Certificates.secondary};
}
