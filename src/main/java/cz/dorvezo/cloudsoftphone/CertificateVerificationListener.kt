package cz.dorvezo.cloudsoftphone

/** Told when the certificate of [url] is not trusted; [handler] can add an exception for it. */
fun interface CertificateVerificationListener {
    fun onCertificateVerificationFailed(handler: CertificateExceptionHandler, url: String, reason: String)
}
