/*
 * Listener receiving cancellation or a chosen result string with its path.
 */
package app.callback;

public interface SelectionCallback {

    void onCancel();

    void onSelected(String result, String path);
}
