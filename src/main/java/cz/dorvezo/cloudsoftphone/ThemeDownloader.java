package cz.dorvezo.cloudsoftphone;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Pointer;

/**
 * Java side of a native theme downloader. The native code calls back into the private methods
 * marked JNI. Callbacks with no listener set are dropped.
 */
public class ThemeDownloader extends Pointer implements CertificateExceptionHandler {
    protected CertificateVerificationListener verificationListener;
    protected DownloadCompleteListener completeListener;
    protected DownloadProgressListener progressListener;

    // Constructor that initializes the native ThemeDownloader
    public ThemeDownloader() {
        // The native object must exist before cancel, downloadTheme or addCertificateException can
        // be called.
        construct();
    }

    // Initialize the native part (for JNI)
    @JNI
    private native void construct();

    // Cancel the ongoing download
    @JNI
    public native void cancel();

    // Called when the download is complete
    @JNI
    private void onDownloadComplete(boolean success) {
        if (completeListener != null) {
            completeListener.onComplete(success);
        }
    }

    // Called with download progress updates
    @JNI
    private void onDownloadProgress(int progress) {
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }

    // Starts downloading a theme
    @JNI
    public native void downloadTheme(String url, int version);

    // Adds a certificate exception
    @JNI
    @Override
    public native void addCertificateException(String url, String certificate);

    /**
     * Passes this downloader, which is also the CertificateExceptionHandler, so the listener can
     * add an exception on the same instance.
     */
    @JNI
    public void onCertificateVerificationFailed(String url, String reason) {
        if (verificationListener != null) {
            verificationListener.onCertificateVerificationFailed(this, url, reason);
        }
    }

    // Listener interface for when a download completes
    public interface DownloadCompleteListener {
        void onComplete(boolean success);
    }

    // Listener interface for tracking download progress
    public interface DownloadProgressListener {
        void onProgress(int progress);
    }
}
