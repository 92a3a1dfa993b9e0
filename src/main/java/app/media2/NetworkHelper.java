/*
 * Probes URLs over HTTP to learn their content type and size, then reports the result to the app
 * with a broadcast Intent. It also holds helpers for header serialization, user-agent choice, file
 * names and connectivity checks. Each probe method builds request headers (cookies from the
 * WebView CookieManager, plus caller headers and a Referer where given) and turns on redirects. It
 * sets a user agent from userAgentFor and issues a GET through its own AsyncHttpClient. The
 * handler reads only the response headers, broadcasts an Intent limited to the app's own package,
 * then cancels the client. Headers put into the Intent are flattened by serializeHeaders and can
 * be rebuilt by deserializeHeaders.
 */
package app.media2;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;
import com.security.videovault.application.VideoVaultApplication;

import browser.BrowserUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

public class NetworkHelper {
    /**
     * Intent action for results sent by probeMedia.
     */
    public static final String BROADCAST_URL_DOWNLOAD = "com.security.videovault.download.downloadable.url";
    /**
     * Intent action for results sent by probeDownloadable and probeWebpage.
     */
    public static final String BROADCAST_URL_BROWSER = "com.security.videovault.browser.downloadable.url";

    /**
     * Sits between a header's name and its value in the serialized form.
     */
    public static final String HEADER_SEPARATOR_1 = "###///";
    /**
     * Sits between whole headers in the serialized form; it contains HEADER_SEPARATOR_1 inside it,
     * so parsing must split on this one first.
     */
    public static final String HEADER_SEPARATOR_2 = "####////";

    /**
     * Joins name, separator 1 and value for each header, with separator 2 between headers and none
     * after the last. Example: [A:1, B:2] gives "A###///1####////B###///2". A null or empty list
     * gives "".
     */
    public static String serializeHeaders(ArrayList<Header> headers) {
        String strHeaders = "";
        if (headers != null && headers.size() > 0) {
            for (int i = 0; i < headers.size() - 1; i++) {
                Header header = headers.get(i);
                strHeaders += header.getName() + HEADER_SEPARATOR_1 + header.getValue() + HEADER_SEPARATOR_2;
            }
            strHeaders += headers.get(headers.size() - 1).getName() + HEADER_SEPARATOR_1 + headers.get(headers.size() - 1).getValue();
        }
        return strHeaders;
    }

    /**
     * Reverses serializeHeaders: it splits on separator 2 before separator 1, because separator 1
     * also matches inside separator 2. Pieces that do not split into exactly two parts are
     * dropped. This includes a header with an empty value, since String.split drops the trailing
     * empty string. Null or empty input gives an empty list.
     */
    public static ArrayList<Header> deserializeHeaders(String strHeaders) {
        ArrayList<Header> list = new ArrayList<Header>();
        if (TextUtils.isEmpty(strHeaders)) {
            return list;
        }
        String headers[] = strHeaders.split(HEADER_SEPARATOR_2);
        for (String header: headers) {
            if (!TextUtils.isEmpty(header)) {
                String components[] = header.split(HEADER_SEPARATOR_1);
                if (components.length == 2) {
                    BasicHeader requestHeader = new BasicHeader(components[0], components[1]);
                    list.add(requestHeader);
                }
            }
        }
        return list;
    }

    public static String decodeUnicodeEscapes(String src) {
        int decIdx = src.indexOf("\\u");
        // The upper bound keeps substring(decIdx + 2, decIdx + 6) inside the string.
        while (decIdx > -1 && decIdx <= (src.length() - 6)) {
            char char16 = (char) Integer.parseInt(src.substring(decIdx + 2, decIdx + 6), 16);
            String tail = src.substring(decIdx + 6);
            src = src.substring(0, decIdx) + char16;
            src += tail;
            decIdx = src.indexOf("\\u");
        }
        return src;
    }

    public static String fileNameWithoutExtension(String url) {
        url = url.substring(url.lastIndexOf('/') + 1);

        int dotIndex = url.lastIndexOf('.');
        // With no dot (-1), or only a leading dot (0, as in ".cache"), the whole name is kept.
        if (dotIndex <= 0) {
            dotIndex = url.length();
        }
        url = url.substring(0, dotIndex);

        return url;
    }

    /**
     * Picks the User-Agent for a request from the "MagicalGate" preferences. An empty result tells
     * callers to keep the client's default agent.
     */
    public static String userAgentFor(String url) {
        String userAgent = "";
        String hostName = "";

        // On first run the stored "userAgentString" is returned, whatever mode is set.
        if (VideoVaultApplication.getInstance().isFirstRun()) {
            return PrefsHelper.getString2(VideoVaultApplication.getInstance(), "MagicalGate", "userAgentString", "");
        }

        // The mode defaults to 0. Any value outside 0 to 4 matches no case and returns "".
        int userAgentMode = PrefsHelper.getInt2(VideoVaultApplication.getInstance(), "MagicalGate", "UserAgent", 0);
        switch (userAgentMode) {

            // Mode 0 asks the application for a per-host agent. If the URL cannot be parsed, or no
            // agent is stored for that host, it falls back to the fixed mobile string below.
            case 0: {
                try {
                    hostName = BrowserUtils.getHostName(url);
                } catch (URISyntaxException e1) {
                    e1.printStackTrace();
                }
                if (!TextUtils.isEmpty(hostName)){
                    userAgent = VideoVaultApplication.getInstance().getUserAgentFor(hostName);
                }
                if (TextUtils.isEmpty(userAgent)){
                    userAgent = "Mozilla/5.0 (Linux; U; Android 4.2.2; ja-jp; SOL22 Build/10.3.1.D.0.220) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";

                }
                break;
            }
            // Mode 1 returns the same stored string used on first run.
            case 1:
                userAgent = PrefsHelper.getString2(VideoVaultApplication.getInstance(), "MagicalGate", "userAgentString", "");
                break;

            // Modes 2 and 3 return fixed desktop browser strings.
            case 2:
                userAgent = "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)";
                break;

            case 3:
                userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36";
                break;
            // Mode 4 returns the user's custom string, which may be "".
            case 4:
                userAgent = PrefsHelper.getString2(VideoVaultApplication.getInstance(), "MagicalGate", "CustomUserAgent", "");
                break;
        }
        return userAgent;
    }

    /**
     * Sends a header-only probe for a media candidate found while browsing. The result goes out as
     * a BROADCAST_URL_BROWSER Intent carrying the page index and the serialized caller headers.
     * Nothing is returned; the result arrives later on the client's callback.
     */
    public static void probeDownloadable(final Context context, final String url, final String referer, final String title, final int downloadIndex, final ArrayList<Header> originalHeaders) {
        // A new client per call, so canceling all of its requests affects only this probe.
        final AsyncHttpClient client = new AsyncHttpClient(true, 80, 443);
        List<Header> headerList = new ArrayList<Header>();

        String cookieHeader = "";
        // Cookies are added only when the caller's headers lack one. They are read for the referer
        // when one is given, else for the URL itself.
        if (!VideoVaultApplication.getInstance().hasCookieHeader(originalHeaders)) {
            if (!TextUtils.isEmpty(referer)) {
                cookieHeader = CookieManager.getInstance().getCookie(referer);
            } else {
                cookieHeader = CookieManager.getInstance().getCookie(url);
            }
        }
        if (!TextUtils.isEmpty(cookieHeader)) {
            headerList.add(new BasicHeader("Cookie", cookieHeader));
        }

        // Header order in the request is Cookie, then caller headers, then Referer.
        if (originalHeaders != null) {
            headerList.addAll(originalHeaders);
        }

        if (!TextUtils.isEmpty(referer)) {
            headerList.add(new BasicHeader("Referer", referer));
        }

        Header[] headers = headerList.toArray(new Header[0]);

        // Only onPreProcessResponse and the success and failure callbacks act. The other members
        // are empty bodies or fixed returns the interface requires.
        ResponseHandlerInterface responseHandler = new ResponseHandlerInterface() {

            // Only the response headers are inspected; the request is cancelled afterwards.
            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                Header[] allHeaders = response.getAllHeaders();
                String mimeType = "";
                long fileSize = 0;
                boolean isDownloadable = false;
                for (Header header : allHeaders) {
                    String headerName = header.getName();
                    // HLS types count as downloadable at once. Otherwise the type counts if it
                    // contains any content type the application lists for the referer (default
                    // {"video"}), or if isDownloadableMime accepts it. Example: "video/mp4"
                    // contains "video", so it is true.
                    if (headerName.equalsIgnoreCase("Content-Type")) {
                        mimeType = header.getValue();
                        if (BrowserUtils.isHlsMimeType(mimeType)) {
                            isDownloadable = true;
                        } else {
                            // The lookup key here is the referer, not the URL being probed.
                            String additionalTypes[] = VideoVaultApplication.getInstance().getContentTypes(referer);
                            if (additionalTypes.length <= 0){
                                additionalTypes = new String[]{"video"};
                            }
                            for (String type : additionalTypes) {
                                if (mimeType.contains(type)) {
                                    isDownloadable = true;
                                    break;
                                }
                            }

                            if (BrowserUtils.isDownloadableMime(mimeType)) {
                                isDownloadable = true;
                            }
                        }
                    } else if ("Content-Length".equalsIgnoreCase(headerName)) {
                        // If there is no Content-Length header, fileSize stays 0. A non-numeric
                        // value throws NumberFormatException out of this callback.
                        fileSize = Long.parseLong(header.getValue());
                    }
                }

                // setPackage keeps the broadcast inside the app. If there are several Content-Type
                // headers, the last one sets mime-type, but an earlier match keeps downloadable
                // true.
                Intent intent = new Intent(BROADCAST_URL_BROWSER);
                intent.setPackage("com.security.videovault");
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                intent.putExtra("mime-type", mimeType);
                intent.putExtra("downloadable", isDownloadable);
                intent.putExtra("webpage_index", downloadIndex);
                intent.putExtra("file_size", fileSize);
                intent.putExtra("original_headers", serializeHeaders(originalHeaders));

                context.sendBroadcast(intent);

                // Cancels with interruption, so the body is not read once the headers have been
                // handled.
                client.cancelAllRequests(true);
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {

            }

            @Override
            public void sendProgressMessage(int bytesWritten, int bytesTotal) {

            }

            @Override
            public void sendCancelMessage() {

            }

            @Override
            public void sendFinishMessage() {

            }

            @Override
            public void sendStartMessage() {

            }

            @Override
            public void sendRetryMessage(int retryNo) {

            }

            @Override
            public void sendSuccessMessage(int statusCode, Header[] headers, byte[] binaryData) {
                // Success and failure also cancel, so the client's requests end on either outcome.
                client.cancelAllRequests(true);
            }

            @Override
            public void sendFailureMessage(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                client.cancelAllRequests(true);
            }

            @Override
            public void sendResponseMessage(HttpResponse response) throws IOException {

            }

            @Override
            public void setRequestHeaders(Header[] requestHeaders) {

            }

            @Override
            public Header[] getRequestHeaders() {
                return new Header[0];
            }

            @Override
            public void setRequestURI(URI requestURI) {

            }

            @Override
            public URI getRequestURI() {
                return null;
            }

            @Override
            public void setUseSynchronousMode(boolean value) {

            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            public void setUsePoolThread(boolean value) {

            }

            public boolean getUsePoolThread() {
                return false;
            }
        };

        // Redirects are followed, so the headers inspected come from the final target.
        client.setEnableRedirects(true);

        String UA = userAgentFor(url);
        if (!TextUtils.isEmpty(UA)) {
            client.setUserAgent(UA);
        }

        // With no headers, the overload without a header array is used.
        if (headers.length == 0) {
            client.get(context, url, responseHandler);
        } else {
            client.get(context, url, headers, null, responseHandler);
        }
    }

    /**
     * Probes a page link the same way as probeDownloadable. It uses only the URL's cookies, no
     * caller headers and no Referer. It broadcasts without file size or original headers.
     */
    public static void probeWebpage(final Context context, final String url, final String title, final int downloadIndex){
        final AsyncHttpClient client = new AsyncHttpClient(true, 80, 443);
        List<Header> headerList = new ArrayList<Header>();

        String cookieHeader = CookieManager.getInstance().getCookie(url);

        if (!TextUtils.isEmpty(cookieHeader)) {
            headerList.add(new BasicHeader("Cookie", cookieHeader));
        }

        Header[] headers = headerList.toArray(new Header[0]);

        ResponseHandlerInterface responseHandler = new ResponseHandlerInterface() {
            @Override
            public void sendResponseMessage(HttpResponse response) {

            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                Header[] allHeaders = response.getAllHeaders();
                String mimeType = "";
                boolean isDownloadable = false;
                for (Header header : allHeaders) {
                    String headerName = header.getName();
                    if (headerName.equalsIgnoreCase("Content-Type")) {
                        mimeType = header.getValue();
                        // Unlike the media probes, HTML counts as downloadable here. HLS and the
                        // application's configured types are not checked.
                        if (BrowserUtils.isDownloadableMime(mimeType) || mimeType.contains("text/html")) {
                            isDownloadable = true;
                        }
                    }
                }

                Intent intent = new Intent(BROADCAST_URL_BROWSER);
                intent.setPackage("com.security.videovault");
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                intent.putExtra("mime-type", mimeType);
                intent.putExtra("webpage_index", downloadIndex);
                intent.putExtra("downloadable", isDownloadable);

                context.sendBroadcast(intent);

                client.cancelAllRequests(true);
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {

            }

            @Override
            public void sendProgressMessage(int bytesWritten, int bytesTotal) {

            }

            @Override
            public void sendCancelMessage() {

            }

            @Override
            public void sendFinishMessage() {

            }

            @Override
            public void sendStartMessage() {

            }

            @Override
            public void sendRetryMessage(int retryNo) {

            }

            @Override
            public void sendSuccessMessage(int statusCode, Header[] headers, byte[] binaryData) {
                client.cancelAllRequests(true);
            }

            @Override
            public void sendFailureMessage(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                client.cancelAllRequests(true);
            }

            @Override
            public void setRequestHeaders(Header[] requestHeaders) {

            }

            @Override
            public Header[] getRequestHeaders() {
                return new Header[0];
            }

            @Override
            public void setRequestURI(URI requestURI) {

            }

            @Override
            public URI getRequestURI() {
                return null;
            }

            @Override
            public void setUseSynchronousMode(boolean value) {

            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            public void setUsePoolThread(boolean value) {

            }

            public boolean getUsePoolThread() {
                return false;
            }
        };

        client.setEnableRedirects(true);

        String UA = userAgentFor(url);
        if (!TextUtils.isEmpty(UA)) {
            client.setUserAgent(UA);
        }

        if (headers.length == 0) {
            client.get(context, url, responseHandler);
        } else {
            client.get(context, url, headers, null, responseHandler);
        }
    }

    /**
     * Probes a media URL and broadcasts BROADCAST_URL_DOWNLOAD with only url, mime-type,
     * downloadable and file_size. The content-type rules match probeDownloadable, but the
     * configured types are looked up by the URL itself.
     */
    public static void probeMedia(final Context context, final String url) {
        final AsyncHttpClient client = new AsyncHttpClient(true, 80, 443);
        List<Header> headerList = new ArrayList<Header>();

        String cookieHeader = CookieManager.getInstance().getCookie(url);

        if (!TextUtils.isEmpty(cookieHeader)) {
            headerList.add(new BasicHeader("Cookie", cookieHeader));
        }

        Header[] headers = headerList.toArray(new Header[0]);

        ResponseHandlerInterface responseHandler = new ResponseHandlerInterface() {
            @Override
            public void sendResponseMessage(HttpResponse response) {

            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                Header[] allHeaders = response.getAllHeaders();
                String mimeType = "";
                long fileSize = 0;
                boolean isDownloadable = false;
                for (Header header : allHeaders) {
                    String headerName = header.getName();
                    if (headerName.equalsIgnoreCase("Content-Type")) {
                        mimeType = header.getValue();

                        if (BrowserUtils.isHlsMimeType(mimeType)) {
                            isDownloadable = true;
                        } else {
                            // Keyed by the probed URL, since this method has no referer.
                            String additionalTypes[] = VideoVaultApplication.getInstance().getContentTypes(url);
                            if (additionalTypes.length <= 0){
                                additionalTypes = new String[]{"video"};
                            }
                            for (String type : additionalTypes) {
                                if (mimeType.contains(type)) {
                                    isDownloadable = true;
                                    break;
                                }
                            }

                            if (BrowserUtils.isDownloadableMime(mimeType)) {
                                isDownloadable = true;
                            }
                        }
                    } else if ("Content-Length".equalsIgnoreCase(headerName)) {
                        fileSize = Long.parseLong(header.getValue());
                    }
                }

                Intent intent = new Intent(BROADCAST_URL_DOWNLOAD);
                intent.setPackage("com.security.videovault");
                intent.putExtra("url", url);
                intent.putExtra("mime-type", mimeType);
                intent.putExtra("downloadable", isDownloadable);
                intent.putExtra("file_size", fileSize);

                context.sendBroadcast(intent);
                client.cancelAllRequests(true);
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {

            }

            @Override
            public void sendProgressMessage(int bytesWritten, int bytesTotal) {

            }

            @Override
            public void sendCancelMessage() {

            }

            @Override
            public void sendFinishMessage() {

            }

            @Override
            public void sendStartMessage() {

            }

            @Override
            public void sendRetryMessage(int retryNo) {

            }

            @Override
            public void sendSuccessMessage(int statusCode, Header[] headers, byte[] binaryData) {
                client.cancelAllRequests(true);
            }

            @Override
            public void sendFailureMessage(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                client.cancelAllRequests(true);
            }

            @Override
            public void setRequestHeaders(Header[] requestHeaders) {

            }

            @Override
            public Header[] getRequestHeaders() {
                return new Header[0];
            }

            @Override
            public void setRequestURI(URI requestURI) {

            }

            @Override
            public URI getRequestURI() {
                return null;
            }

            @Override
            public void setUseSynchronousMode(boolean value) {

            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            public void setUsePoolThread(boolean value) {

            }

            public boolean getUsePoolThread() {
                return false;
            }
        };

        client.setEnableRedirects(true);

        String UA = userAgentFor(url);
        if (!TextUtils.isEmpty(UA)) {
            client.setUserAgent(UA);
        }

        if (headers.length == 0) {
            // The request runs with the application instance as its context. The caller's context
            // is still the one that sends the broadcast.
            client.get(VideoVaultApplication.getInstance(), url, responseHandler);
        } else {
            client.get(VideoVaultApplication.getInstance(), url, headers, null, responseHandler);
        }
    }

    /**
     * True only when at least one connected network is named "MOBILE" and no connected network has
     * any other name. Example: mobile plus Wi-Fi gives false. A null manager gives false.
     */
    public static boolean isOnlyMobileConnected(Context context){
        boolean isMobileConnected = false;
        boolean isWifiConnected = false;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager != null) {
            NetworkInfo[] info = manager.getAllNetworkInfo();
            for (NetworkInfo anInfo : info) {
                // A network counts if either isConnected() or a CONNECTED state says so.
                if (anInfo.isConnected() || anInfo.getState() == NetworkInfo.State.CONNECTED) {
                    if (anInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                        isMobileConnected = true;
                    } else {
                        isWifiConnected = true;
                    }
                }
            }
        }
        return isMobileConnected && !isWifiConnected;
    }

    /**
     * Negates URLUtil.isValidUrl, which checks the URL's scheme prefix.
     */
    public static boolean isInvalidUrl(String url){
        return !URLUtil.isValidUrl(url);
    }

    /**
     * The local holds the answer to "no network", so it starts true. It turns false at the first
     * network in CONNECTED state. A null manager gives true.
     */
    public static boolean isNoNetworkConnected(Context context){
        boolean connected = true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo[] info = manager.getAllNetworkInfo();
            for (NetworkInfo anInfo : info) {
                if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                    connected = false;
                    break;
                }
            }
        }
        return connected;
    }

    /**
     * True only when the active network exists, is of mobile type and is CONNECTED. No active
     * network gives false.
     */
    public static boolean isMobileDataActive(Context context){
        ConnectivityManager manager =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetwork = manager.getActiveNetworkInfo();
        return mobileNetwork != null && mobileNetwork.getType() == ConnectivityManager.TYPE_MOBILE && mobileNetwork.getState() == NetworkInfo.State.CONNECTED;
    }
}
