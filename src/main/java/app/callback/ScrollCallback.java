/*
 * Listener for cancellation or a scroll step given as deltaY and top.
 */
package app.callback;

public interface ScrollCallback {

    void onCancel();

    void onScroll2(int deltaY, int top);
}
