/*
 * Declares a no-argument callback for signalling that a resource download has finished.
 */
package taldato.dianbao.state;

public interface ResourceDownloadedCallback {
    void OnResourceDownloaded();
}
