/*
 * Listener receiving a new width and height through onSizeChanged.
 */
package app.callback;

public interface SizeCallback {
     void onSizeChanged(int w, int h);
}
