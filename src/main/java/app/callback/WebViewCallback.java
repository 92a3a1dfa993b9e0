/*
 * Contract between a web view host and its owner. Navigation events such as form posts and title,
 * URL and progress changes are passed in, while back handling, the custom view and the favicon are
 * queried from the implementer.
 */
package app.callback;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

public interface WebViewCallback {

    void onFormSubmit(String url, String post);

    void onClose();

    void onStop();

    void onReload();

    void onRefresh();

    void update();

    boolean handleBack();

    void onHideCustomView();

    View getCustomView();


    Bitmap getFavicon();

    void onTitleChanged(String title);

    void onWindowRequest(boolean isDialog, Message resultMsg);

    void onProgressChanged(int newProgress);

    void onWebViewReady(WebView web);

    void onUrlChanged(String url);
}
