/*
 * Static helpers for the browser. They turn a page URL and its headers into a sanitized file name
 * and hand it either to download probing or to an in-app broadcast. They also classify URLs and
 * MIME types by substring tests for HLS, m3u8 and downloadable media or documents. The host and
 * directory helpers parse with java.net.URI and pass URISyntaxException on to the caller.
 */
package browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.security.videovault.application.VideoVaultApplication;

import java.net.URI;
import java.net.URISyntaxException;

import app.media2.FileStorage;
import app.media2.NetworkHelper;
import app.media2.TimeFormatter;

public class BrowserUtils {


    static void startDownload(
            Context context, String url, String contentDisposition, String mimetype, int index) {

        // Does nothing, with no error, without a context, URL or MIME type, so no probe starts.
        if (context == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(mimetype)) {
            return;
        }

        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

        if (TextUtils.isEmpty(filename)) {
            // guessFileName can yield an empty name, so a fixed prefix plus
            // TimeFormatter.randomString(17) keeps the name non-empty.
            filename = ("unknown") + TimeFormatter.randomString(17);
        } else {
            filename = FileStorage.getInstance(context).sanitizeFileName(filename);
        }
        final String name = filename;
        NetworkHelper.probeWebpage(context, url, name, index);
    }

    public static boolean isHlsMimeType(String mimetype) {
        if (TextUtils.isEmpty(mimetype)) {
            return false;
        }
        boolean hls = false;
        // Lowercasing makes the match case-insensitive, and contains rather than equals also
        // accepts parameters; for example, "Audio/X-MpegURL; charset=UTF-8" matches.
        mimetype = mimetype.toLowerCase();

        String[] prefix = {"application/vnd.apple.mpegurl", "audio/x-mpegurl", "application/x-mpegurl"};
        for (String pre : prefix) {
            if (mimetype.contains(pre)) {
                hls = true;
                break;
            }
        }
        return hls;
    }

    public static boolean isM3u8Url(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if ((url.lastIndexOf(".") > 0)
                && url.substring(url.lastIndexOf(".")).contains("m3u8")) {
            return true;
        } else {
            return false;
        }
    }


    static void broadcastCapturedMedia(
            Activity activity, final String url, final String cookie,
            String contentDisposition, String mimetype, int index) {

        if (activity == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(mimetype)) {
            return;
        }


        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

        if (TextUtils.isEmpty(filename)) {
            filename = ("unknown") + TimeFormatter.randomString(17);
        } else {
            filename = FileStorage.getInstance(activity).sanitizeFileName(filename);
        }

        final String name = filename;
        // Only MIME types accepted by isDownloadableMime are broadcast; all others are dropped
        // without notice.
        if (BrowserUtils.isDownloadableMime(mimetype)) {
            Intent intent = new Intent("com.security.videovault.media.captured");
            // setPackage limits delivery of the broadcast to receivers in that one package.
            intent.setPackage("com.security.videovault");
            intent.putExtra("url", url);
            intent.putExtra("title", name);
            intent.putExtra("mime-type", mimetype);
            intent.putExtra("webpage_index", index);
            activity.sendBroadcast(intent);
        }
    }


    public static String getHostName(String url) throws URISyntaxException {
        // Parse the URL
        URI uri = new URI(url);

        // Get the host and remove `www.`
        String domain = uri.getHost();
        // A URI without a host, such as a relative path, returns the input unchanged.
        if (domain == null) {
            return url;
        }
        return domain.startsWith("www.")
                ? domain.substring(4)
                : domain;
    }


    public static String getDirectoryUrl(String url) throws URISyntaxException {
        // Parse the URL
        URI uri = new URI(url);

        // Keep scheme, host and the path up to its last slash
        String scheme = uri.getScheme();
        String domain = uri.getHost();
        String path = uri.getPath();

        if (scheme != null && domain != null && path != null) {
            int lastSlash = path.lastIndexOf("/");
            if (lastSlash < 0) {
                lastSlash = 0;
            }
            // Query and fragment are dropped; a port is kept.
            return scheme + "://" + domain + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + path.substring(0, lastSlash);
        }

        return url;
    }


    static boolean hasMediaEntry(String webPage) {
        if (TextUtils.isEmpty(webPage)) {
            return false;
        }
        // A page counts as having media when the application returns a non-empty extractor for it.
        String guidePage = VideoVaultApplication.getInstance().getExtractorFor(webPage);
        return !TextUtils.isEmpty(guidePage);
    }

    public static boolean isDownloadableMime(String mime) {

        if (TextUtils.isEmpty(mime)) {
            return false;
        }

        // These substring tests are case-sensitive, so "video/mp4" matches but "Video/MP4" does
        // not.
        return mime.contains("video")
                || mime.contains("image")
                || mime.contains("pdf")
                || mime.contains("audio")
                || mime.contains("msword")
                || mime.contains("wordprocessingml.document")
                || mime.contains("excel")
                || mime.contains("spreadsheetml.sheet")
                || mime.contains("ms-powerpoint")
                || mime.contains("presentationml.presentation")
                || mime.contains("application/rtf")
                || mime.contains("application/x-rar-compressed")
                ;
    }

}
