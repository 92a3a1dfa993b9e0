/*
 * A Handler that reads a URL from each message's data bundle and passes it to the WebViewCallback
 * given at construction.
 */
package browser;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.callback.WebViewCallback;

public class BrowserHandler extends Handler {

    private WebViewCallback controller;


    BrowserHandler(WebViewCallback controller) {
        try {
            this.controller = controller;
        } catch (ClassCastException castException) {
            throw new ClassCastException(controller + " must implement BrowserController");
        }

    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Bundle data = msg.getData();
        // Bundle.getString returns null when the "url" key is missing, and that null is forwarded
        // as is.
        String url = data.getString("url");
        controller.onUrlChanged(url);
    }

}
