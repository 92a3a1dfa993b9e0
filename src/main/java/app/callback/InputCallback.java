/*
 * Listener receiving either a cancellation or the entered text.
 */
package app.callback;

public interface InputCallback {

    void onCancel();

    void onInput(String text);

}
