/*
 * Listener with one hook for a cancelled choice and one for a confirmed choice.
 */
package app.callback;

public interface ConfirmCallback {

    void onCancel();

    void onConfirm();

}
