package cz.dorvezo.cloudsoftphone

/** Accepts a certificate that failed verification for [url], so the next connection trusts it. */
interface CertificateExceptionHandler {
    fun addCertificateException(url: String, certificate: String)
}
