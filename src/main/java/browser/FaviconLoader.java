/*
 * Loads a bookmark's favicon off the UI thread and shows it in an ImageView. doInBackground reads
 * a PNG cached in the app cache directory; if none exists, it downloads the URL directly. If no
 * image results, it tries a public favicon service, and any bitmap it downloads is saved to the
 * cache. It records the cache path on the bookmark and returns the fallback bitmap when nothing
 * decodes. onPostExecute then sets the image and notifies the optional Handler.
 */
package browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import model.Bookmark;

public class FaviconLoader extends AsyncTask<String, Void, Bitmap> {

    private ImageView imageView;

    private Context context;
    private Bitmap fallback;

    private Bookmark bookmark;
    private Handler callback;

    public FaviconLoader(Context context, ImageView imageView, Bookmark bookmark, Bitmap fallback, Handler callback) {
        this.imageView = imageView;
        this.bookmark = bookmark;
        this.context = context;
        this.fallback = fallback;
        this.callback = callback;
    }


    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first argument is used, so execute must be given at least one URL.
        String url = urls[0];
        Bitmap bm = null;
        // The cache name is the URL's hashCode in decimal, which can be negative (for example
        // "-1234.png"), and two URLs with equal hashes share one file.
        String hex = String.valueOf(url.hashCode());
        File file = new File(context.getCacheDir(), hex + ".png");
        if (!file.exists()) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    if (input != null) {
                        try {
                            // decodeStream returns null for data that is not an image, which
                            // leaves bm null and sends control to the fallback service.
                            bm = BitmapFactory.decodeStream(input);
                        } finally {
                            input.close();
                        }
                    }
                } finally {
                    connection.disconnect();
                }

                if (bm != null) {
                    FileOutputStream out = new FileOutputStream(file);
                    // Saving as PNG (the quality value is ignored for this lossless format) lets
                    // later calls take the decodeFile branch.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    Log.i("Browser", "Downloaded: " + url);
                }
            } catch (Exception e) {
                // ignored, the fallback below is tried
            }
        } else {
            // If the cached file fails to decode, bm stays null and the fallback service is still
            // tried.
            bm = BitmapFactory.decodeFile(file.getPath());
        }
        // fallback to google
        if (bm == null) {
            try {
                // The full page URL is appended without encoding as the domain_url parameter.
                InputStream input = new URL("https://www.google.com/s2/favicons?domain_url=" + url).openStream();
                if (input != null) {
                    try {
                        bm = BitmapFactory.decodeStream(input);
                    } finally {
                        input.close();
                    }
                }

                if (bm != null) {
                    FileOutputStream out = new FileOutputStream(file);
                    bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                }
            } catch (Exception e) {
                // ignored, the fallback bitmap is returned
            }

        }
        // The path is stored even when no file was written, so it may point to a file that does
        // not exist.
        bookmark.setFaviconPath(file.getPath());
        return (bm == null) ? fallback : bm;
    }


    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // onPostExecute runs on the UI thread, which is why the ImageView can be updated here.
        imageView.setImageBitmap(bitmap);
        if (callback != null) {
            // Sends an empty message with what set to 32769 once the image is set, so the
            // Handler's owner can react on its own thread.
            callback.sendEmptyMessage(32769);
        }
    }

}
