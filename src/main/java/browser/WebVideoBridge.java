/*
 * Receives calls from page JavaScript through methods marked @JavascriptInterface and turns them
 * into broadcasts limited to the app's own package, tagged with the index of the page they came
 * from. lastUrl suppresses repeats: extractUrl and showElement send only when the URL differs,
 * ignoring case, from the last one sent or from the one given to setLastUrl.
 */
package browser;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebVideoBridge {
    private final Context context;
    private final int webpageIndex;
    /**
     * Starts empty, so the first non-empty URL always passes the repeat check.
     */
    private String lastUrl = "";

    WebVideoBridge(Context context, int webpageIndex) {
        this.context = context;
        this.webpageIndex = webpageIndex;
    }

    public void setLastUrl(String url) {
        this.lastUrl = url;
    }

    @JavascriptInterface
    public void extractUrl(String url, String content) {
        // Both values must be non-empty. The URL is recorded before sending, so an identical
        // second call sends nothing.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(content) && !this.lastUrl.equalsIgnoreCase(url)) {
            this.lastUrl = url;
            Intent intent = new Intent("com.security.videovault.url.extract.start");
            intent.setPackage("com.security.videovault");
            intent.putExtra("url", this.lastUrl);
            intent.putExtra("content", content);
            intent.putExtra("webpage_index", this.webpageIndex);
            this.context.sendBroadcast(intent);
        }
    }

    @JavascriptInterface
    public void notFoundContent() {
        // Sent on every call, with no repeat check and no page index.
        this.context.sendBroadcast(new Intent("com.security.videovault.media.capture.failed").setPackage("com.security.videovault"));
    }

    @JavascriptInterface
    public void showElement(String url, String title) {
        // Unlike extractUrl, an empty title is allowed. Only the URL is checked against lastUrl,
        // which both methods share.
        if (!TextUtils.isEmpty(url) && !this.lastUrl.equalsIgnoreCase(url)) {
            this.lastUrl = url;
            Intent intent = new Intent("com.security.videovault.media.captured");
            intent.setPackage("com.security.videovault");
            intent.putExtra("url", this.lastUrl);
            intent.putExtra("title", title);
            intent.putExtra("webpage_index", this.webpageIndex);
            this.context.sendBroadcast(intent);
        }
    }

    @JavascriptInterface
    public void showToast(String message) {
        Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
    }
}
