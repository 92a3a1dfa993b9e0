/*
 * Listener for named download progress with an ETA string, and for completion.
 */
package app.callback;

public interface TransferCallback {

    void onDownloadComplete();

    void onDownloadProgress(String name, int progress, String eta);

}
