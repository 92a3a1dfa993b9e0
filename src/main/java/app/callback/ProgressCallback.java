/*
 * Listener for named progress updates, success with a path, or a failure message.
 */
package app.callback;

public interface ProgressCallback {

    void onProgress(String name, int progress);

    void onSuccess(String name, String path);

    void onFailure(String error);

}
