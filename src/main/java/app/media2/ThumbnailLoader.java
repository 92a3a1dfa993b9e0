/*
 * Shows thumbnails in ImageViews through the shared Universal Image Loader singleton. One
 * DisplayImageOptions is built in the constructor and reused for every display call. Each finished
 * load is passed to the ImageCallback along with the caller's flag. The constructor resumes the
 * singleton and stop2 stops it, so both affect every user of that loader.
 */
package app.media2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import app.callback.ImageCallback;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.security.videovault.R;

public class ThumbnailLoader {
    /**
     * Built once per instance and shared by all display calls.
     */
    private DisplayImageOptions options;

    private ImageCallback callback;

    public ThumbnailLoader(final Context context, final int defImgIndex, ImageCallback callback){
        // A new instance's field is always null here, so the options are always built; the local
        // BitmapFactory.Options below hides the field.
        if (options == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at half width and half height, e.g. a 640x360 source becomes 320x180 before
            // the resize step.
            options.inSampleSize = 2;
            options.inScaled = true;
            // defImgIndex is shown while loading, for an empty URI and on failure. RGB_565 stores
            // 2 bytes per pixel.
            this.options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(defImgIndex)
                    .showImageForEmptyUri(defImgIndex)
                    .showImageOnFail(defImgIndex)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .decodingOptions(options)
                    .preProcessor(new BitmapProcessor() {
                        @Override
                        public Bitmap process(Bitmap bitmap) {
                            // Any bitmap that is null, recycled, or not exactly the thumbnail size
                            // is scaled and cropped to it. If that yields null, a mutable copy of
                            // the default image is used instead.
                            if (bitmap == null || bitmap.isRecycled()
                                    || bitmap.getWidth() != context.getResources().getDimensionPixelSize(R.dimen.video_thumb_width)
                                    || bitmap.getHeight() != context.getResources().getDimensionPixelSize(R.dimen.video_thumb_height)) {

                                bitmap = ImageUtils.scaleAndCrop(bitmap,
                                        context.getResources().getDimensionPixelSize(R.dimen.video_thumb_width),
                                        context.getResources().getDimensionPixelSize(R.dimen.video_thumb_height));

                                if (bitmap == null) {
                                    bitmap = ImageUtils.loadMutableResource(context, defImgIndex);
                                }
                            }
                            return bitmap;
                        }
                    })
                    .build();
        }
        this.callback = callback;
        // Resumes the shared loader so display tasks run if it was paused.
        resumeLoader();
    }

    private void resumeLoader(){
        ImageLoader.getInstance().resume();
    }

    /**
     * Only a finished load reaches the callback, with iconLog passed through unchanged. Start,
     * failure and progress events are ignored.
     */
    public void display(final String path, final ImageView imageView, final boolean iconLog){
        ImageLoader.getInstance().displayImage(path, imageView, options, new SimpleImageLoadingListener(){

            @Override
            public void onLoadingStarted(String imageUri, View view){

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason){

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage){
                if (callback!= null){
                    callback.onLoaded(imageUri, view, loadedImage, iconLog);
                }
            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {

            }
        });
    }

    /**
     * Stops the shared singleton, so loads started by other users stop too.
     */
    public void stop2(){
        ImageLoader.getInstance().stop();
    }
}
