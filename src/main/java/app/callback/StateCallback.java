/*
 * Listener for text, index and toggle changes plus import-start and end notifications.
 */
package app.callback;

public interface StateCallback {
    void onTextChanged(String result);
    void onIndexChanged(int position);

    void onToggle(boolean direction);

    void onImportStarted();

    void onEnd();
}
