/*
 * Listener reporting a failure as an integer code plus a result string.
 */
package app.callback;

public interface ErrorCallback {
     void onError(int code, String result);
}
