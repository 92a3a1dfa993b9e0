/*
 * Decodes, scales, crops, rotates and saves bitmaps for the app's media screens. Decoding goes
 * through BitmapFactory, with the sample size chosen in one of two ways: decodeSampled doubles it
 * after each failure, and compressAndSaveImage picks it from a size table. scaleAndCrop calls
 * scaleBitmap to resize first and then cuts out a centered region. EXIF orientation turns images
 * upright, through readRotation and orientationToDegrees when fitting to the screen and through an
 * inline switch when saving thumbnails. The scaling helpers recycle the bitmap passed in whenever
 * they produce a new one, so callers must not reuse it afterwards.
 */
package app.media2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.security.videovault.application.VideoVaultApplication;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * this method is to scale given image to the given size.
     */
    static Bitmap scaleAndCrop(Bitmap bitmap, int newWidth, int newHeight) {

        // A recycled bitmap can't be read, so it is treated the same as null.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        // get the dimensions of the bitmap
        int width = bitmap.getWidth();

        int height = bitmap.getHeight();

        Bitmap bitmapCrop = null;
        Bitmap bitmapScaled = null;
        // Both sides must be positive, which also keeps the ratio divisions below from dividing by
        // zero.
        if (width > 0 && height > 0) {
            // The ratio uses integer division, so 250x2 gives 125 and is rejected, while 300x200
            // gives 1.
            float whRatio = 0;
            if (width > height) {
                whRatio = width / height;
            } else {
                whRatio = height / width;
            }

            if (whRatio > 100) {
                return null; // Image is bad and not useful at all
            }
        } else {
            return null;
        }

        // The shorter side is matched to its target and the longer side scaled in proportion. For
        // a 400x200 source and a 100x100 target, finalWidth = 400*100/200 = 200 and finalHeight
        // stays 100.
        boolean crop = false;
        int finalWidth = newWidth;
        int finalHeight = newHeight;

        if (width > height) {
            crop = true;
            finalWidth = (width * finalHeight) / height;
        } else if (height > width) {
            crop = true;
            finalHeight = (height * finalWidth) / width;
        } else {
            // no crop
        }

        // scaleBitmap recycles the source when it makes a new bitmap, so from here on only
        // bitmapScaled or the return value may be used.
        bitmapScaled = scaleBitmap(bitmap, finalWidth, finalHeight);
        // A square source needs no crop. The original is returned only if scaling failed and left
        // it untouched.
        if (!crop) {
            return bitmapScaled != null ? bitmapScaled : bitmap;
        }

        if (bitmapScaled == null || bitmapScaled.isRecycled()) {
            return bitmapScaled != null ? bitmapScaled : bitmap;
        }

        try {
            Matrix matrix = new Matrix();
            // An identity scale makes createBitmap copy only the chosen region without resizing it
            // again.
            matrix.postScale(1f, 1f);

            int startX = 0;
            int startY = 0;
            // Centers the crop along the longer axis. For the 200x100 scaled image, startX = (200
            // - 100) / 2 = 50, so columns 50 to 149 are kept.
            if (finalWidth > finalHeight) {
                startX = finalWidth - newWidth;
                startX = startX / 2;
            } else if (finalHeight > finalWidth) {
                startY = finalHeight - newHeight;
                startY = startY / 2;
            }

            // Offsets or a region falling outside the scaled bitmap would make createBitmap throw,
            // so the uncropped scaled bitmap is returned instead.
            if (startX < 0 || startY < 0) {
                return bitmapScaled;
            }

            if (startX + newWidth > bitmapScaled.getWidth()) {
                return bitmapScaled;
            }

            if (startY + newHeight > bitmapScaled.getHeight()) {
                return bitmapScaled;
            }

            Bitmap resizedBitmap = Bitmap.createBitmap(bitmapScaled, startX, startY, newWidth, newHeight, matrix, true);

            // createBitmap may return the same instance when the region covers the whole bitmap,
            // and recycling it then would destroy the result.
            if (resizedBitmap != bitmapScaled) {
                bitmapScaled.recycle();
            }

            bitmapCrop = resizedBitmap;

        } catch (Exception e) {
            e.printStackTrace();
            bitmapCrop = null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            bitmapCrop = null;
        }

        return bitmapCrop;
    }

    /**
     * CLoses the stream quietly.
     *
     * @param closeable
     */
    public static void closeQuietly(Closeable closeable) {
        // A null argument is ignored, and an IOException on close is printed and swallowed.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decode the bitmap efficiently.
     *
     * @param context
     * @param path
     * @param power
     * @return
     */
    private static Bitmap decodeSampled(Context context, String path, int power, boolean external) {
        // A negative power would give a sample size below 1, so it is rejected up front.
        if (TextUtils.isEmpty(path) || power < 0) {
            return null;
        }

        Bitmap loadedBitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The sample size is 2 to the power given: power 0 decodes at full size, and power 3
            // reads every eighth pixel on each axis.
            options.inSampleSize = (int) Math.pow(2, power);
            options.inJustDecodeBounds = false;

            ParcelFileDescriptor fileDescriptor = null;
            // With external set, path is parsed as a content URI and opened read-only through the
            // ContentResolver. Otherwise it is read as a file path.
            if (external) {
                fileDescriptor = context.getContentResolver().openFileDescriptor(Uri.parse(path), "r");
                try {
                    loadedBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
                } finally {
                    // The descriptor is closed whether or not decoding succeeded.
                    closeQuietly(fileDescriptor);
                }
            } else {
                loadedBitmap = BitmapFactory.decodeFile(path, options);
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // After a failure the decode is retried with power one higher. Starting from 0 this
            // allows six attempts, at sample sizes 1 to 32, before null is returned. A decoder
            // that returns null without throwing is not retried.
            if (power > 4) {
                return null;
            } else {
                loadedBitmap = decodeSampled(context, path, ++power, external);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (power > 4) {
                return null;
            } else {
                loadedBitmap = decodeSampled(context, path, ++power, external);
            }
        }
        return loadedBitmap;
    }

    /**
     * Compresses the image and saves it.
     *
     * @param originalImagePath
     * @param barcode
     * @return
     */
    public static String compressAndSaveImage(String barcode, String originalImagePath, int scale, int quality) {
        Bitmap bmp = null;
        FileOutputStream out = null;
        String compressedFile = null;
        BufferedInputStream resizeStream = null;

        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
            o.inJustDecodeBounds = true;
            resizeStream = new BufferedInputStream(new FileInputStream(originalImagePath));

            Bitmap b = BitmapFactory.decodeStream(resizeStream, null, o);
            if(b!=null) {
                b.recycle();
            }

            // The stream has been consumed by the bounds pass, so a fresh stream is opened for the
            // real decode.
            resizeStream.close();

            int img_width = o.outWidth;
            int img_height = o.outHeight;

            // CLock wise
            int angleOfRotation = 0;
            ExifInterface intf = new ExifInterface(originalImagePath);

            // Images with no orientation tag default to normal, and flipped orientations leave the
            // angle at 0. The 270 case maps to -90, which is the same turn.
            int orientation = intf.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angleOfRotation = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    angleOfRotation = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    angleOfRotation = -90;
                    break;
            }

            // The longer side picks a base divisor that is multiplied by scale. For example,
            // 2500x1800 with scale 2 gives inSampleSize 10.
            int maxDimen = Math.max(img_width, img_height);

            BitmapFactory.Options ot = new BitmapFactory.Options();

            if (maxDimen > 3000) {
                ot.inSampleSize = 6 * scale;

            } else if (maxDimen > 2000) {

                ot.inSampleSize = 5 * scale;

            } else if (maxDimen > 1500) {

                ot.inSampleSize = 4 * scale;

            } else if (maxDimen > 1000) {
                ot.inSampleSize = 3 * scale;
            } else if (maxDimen > 400) {

                ot.inSampleSize = 2 * scale;
            } else {
                ot.inSampleSize = scale;
            }

            ot.inJustDecodeBounds = false;

            resizeStream = new BufferedInputStream(new FileInputStream(originalImagePath));
            bmp = BitmapFactory.decodeStream(resizeStream, null, ot);

            resizeStream.close();

            if (bmp != null) {

                // The thumbnail's storage location depends on whether the application's URL filter
                // is non-empty. The file is named barcode plus ".jpg".
                boolean external = !TextUtils.isEmpty(VideoVaultApplication.getInstance().getUrlFilter());
                File file = new File(FileStorage.getInstance(VideoVaultApplication.getInstance()).getThumbPath(barcode + ".jpg", external));

                out = new FileOutputStream(file);

                // The rotation is applied to the pixels before compression, because the JPEG
                // written here carries no orientation tag from the source.
                if (angleOfRotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(angleOfRotation);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                            bmp.getHeight(), matrix, false);
                }

                // quality is the JPEG quality passed straight to compress, on its 0 to 100 scale.
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);

                // The absolute path is returned only after a bitmap was decoded and written.
                // Otherwise the result stays null.
                compressedFile = file.getAbsolutePath();
            }

        } catch (Exception ex) {

            ex.printStackTrace();
            compressedFile = null;
        } finally {
            // Both streams are closed on every path, including after an exception.
            closeQuietly(resizeStream);
            closeOutputStream(out);
            closeQuietly(out);
        }
        return compressedFile;
    }

    /**
     * Closes the output stream.
     *
     * @param out
     */
    public static void closeOutputStream(OutputStream out) {
        // Like closeQuietly, this ignores null and swallows a failing close.
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Gets the bitmap of the image specified.
     *
     * @param originalImagePath
     * @return
     */
    public static Bitmap loadScaledBitmap(String originalImagePath, int width, int height) {
        if (TextUtils.isEmpty(originalImagePath)) {
            return null;
        }

        Bitmap bmp = null;
        try {
            // The file is decoded at full resolution, so a large image can raise OutOfMemoryError,
            // which is caught below.
            BitmapFactory.Options ot = new BitmapFactory.Options();
            ot.inSampleSize = 1;
            ot.inJustDecodeBounds = false;
            Bitmap temp = BitmapFactory.decodeFile(originalImagePath, ot);

            // scaleAndCrop recycles temp when it produces a new bitmap, so temp must not be used
            // after this call.
            bmp = scaleAndCrop(temp, width, height);

            if (bmp == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            bmp = null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            bmp = null;
        }
        return bmp;
    }

    /**
     * Gets the screen dimensions with height and width.
     *
     * @return int array
     */
    public static int[] getScreenSize(final Context context) {
        if (context == null) {
            return null;
        }

        // The result is [width, height] in pixels of the default display, as reported by
        // Display.getSize.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int[] widthHeight = new int[2];
        Point size = new Point();
        display.getSize(size);
        widthHeight[0] = size.x;
        widthHeight[1] = size.y;
        return widthHeight;
    }

    /**
     * Creates the thumbnail image from the video file.
     *
     * @param
     * @return {@link Bitmap}
     */
    public static Bitmap createVideoThumbnail(String filePath) {
        // MINI_KIND requests the smaller of the two standard video thumbnail sizes.
        return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
    }

    /**
     * Scales the original bitmap to the given image size.
     *
     * @param bitmap
     * @param newWidth
     * @param newHeight
     * @return
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        Bitmap resizedBitmap = null;
        try {
            Matrix matrix = new Matrix();
            // Separate factors on each axis let the aspect ratio change. For example, 400x200 to
            // 200x100 gives 0.5 on both.
            float scaleWidth = ((float) newWidth) / bitmap.getWidth();
            float scaleHeight = ((float) newHeight) / bitmap.getHeight();

            matrix.postScale(scaleWidth, scaleHeight);
            resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            // The source is recycled only when a distinct bitmap was created.
            if (resizedBitmap != bitmap) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            resizedBitmap = null;
        } catch (OutOfMemoryError out) {
            out.printStackTrace();
            resizedBitmap = null;
        }
        return resizedBitmap;
    }

    public static Bitmap loadMutableResource(Context context, int resourceId) {

        Bitmap loadedBitmap = null;

        // A resourceId of -1 is treated as meaning no resource.
        if (context == null || resourceId == -1) {
            return null;
        }

        try {

            Bitmap temp = BitmapFactory.decodeResource(context.getResources(), resourceId);
            // Copying to ARGB_8888 with the mutable flag gives a bitmap that can be drawn on. If
            // decodeResource returns null, the copy call throws and the result is null.
            loadedBitmap = temp.copy(Bitmap.Config.ARGB_8888, true);

        } catch (Exception e) {
            e.printStackTrace();
            loadedBitmap = null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            loadedBitmap = null;
        }

        return loadedBitmap;
    }

    /**
     * This method loads the bitmap so as to fit into the screen.
     *
     * @param context
     * @param mediaPath
     * @param externalPath
     * @return
     */
    public static Bitmap loadScaledToScreen(Context context, String mediaPath, boolean externalPath) {

        Bitmap loadedBitmap = null;

        if (context == null || TextUtils.isEmpty(mediaPath)) {
            return null;
        }

        int[] screenDimens = getScreenSize(context);
        if (screenDimens == null) {
            return null;
        }

        int screenHeight = screenDimens[1];
        int screenWidth = screenDimens[0];

        // Decoding starts at full size, and decodeSampled downsamples on its own if memory runs
        // short.
        Bitmap temp = decodeSampled(context, mediaPath, 0, externalPath);
        if(temp==null)
        {
            return null;
        }

        int imageWidth = temp.getWidth();
        int imageHeight = temp.getHeight();

        // The smaller of the two ratios fits the whole image on screen. For example, a 1080x1920
        // screen and a 2160x2880 image give 0.5 and about 0.667, so 0.5 is used and the image
        // becomes 1080x1440. Ratios above 1 enlarge small images.
        double widthRatio = ((double) screenWidth / (double) imageWidth);
        double heightRatio = ((double) screenHeight / (double) imageHeight);

        double resizeRatio = widthRatio > heightRatio ? heightRatio : widthRatio;

        float resizeFactor = 1F * (float) resizeRatio;

        // The EXIF rotation is read from the same path that was decoded.
        float rotationFactor = readRotation(mediaPath);

        // When the fit ratio is exactly 1, the decoded bitmap is returned as it is.
        if (resizeRatio != 1) {
            try {

                Matrix matrix = new Matrix();
                // The scale is applied first and the rotation after it, so the rotation turns the
                // already-resized image.
                matrix.postScale(resizeFactor, resizeFactor);
                matrix.postRotate(rotationFactor);

                Bitmap rotateBitmap = Bitmap.createBitmap(temp, 0, 0, imageWidth, imageHeight, matrix, true);

                if (rotateBitmap != temp) {
                    temp.recycle();
                }

                loadedBitmap = rotateBitmap;

            } catch (Exception e) {
                e.printStackTrace();
                loadedBitmap = temp;
            } catch (OutOfMemoryError out) {
                out.printStackTrace();
                loadedBitmap = temp;
            }
        } else {
            loadedBitmap = temp;
        }

        return loadedBitmap;
    }

    /**
     * Gets the rotation value if rotation have been applied to the image.
     *
     * @param sourceFile
     * @return
     */
    private static float readRotation(String sourceFile) {
        // An empty path and an unreadable EXIF block both give 0 degrees.
        int rotation = 0;
        if (TextUtils.isEmpty(sourceFile)) {
            return rotation;
        }

        try {
            ExifInterface exif = new ExifInterface(sourceFile);
            rotation = ((int) orientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)));
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        return rotation;
    }

    /**
     * Saves a Bitmap object to a file.
     *
     * @param operationBitmap The Bitmap object that needs to be saved.
     * @param writeExif       Not used.
     * @param exifFromSource  Not used.
     * @param recycleBitmap   Set to true to recycle the bitmap after being saved.
     * @param destinationPath The output file path.
     * @param context         Used to reach the file storage; nothing is saved when it is null.
     */
    public static void saveBitmap(final Bitmap operationBitmap, final boolean writeExif,
                                  final boolean exifFromSource, final boolean recycleBitmap, final String destinationPath,
                                  final Context context) {
        // Nothing is written for a missing or recycled bitmap, an empty destination, or a null
        // context.
        if (operationBitmap == null || operationBitmap.isRecycled() ||
                TextUtils.isEmpty(destinationPath) || context == null) {
            return;
        }

        // The image is written to a sibling "_temp" file, which is fully written and closed before
        // moveFile is asked to place it at destinationPath.
        String filepath = destinationPath + "_temp";
        File file = new File(filepath);

        final int jpegQuality = 100; // (0 - 100)
        try {
            OutputStream outputStream = new FileOutputStream(file);
            try {
                operationBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outputStream);
                outputStream.flush();
            } finally {
                // Closing in finally releases the file even when compress or flush throws.
                outputStream.close();
            }

            // Recycling happens only after the JPEG has been written, because compress needs the
            // pixels.
            if (recycleBitmap) {
                operationBitmap.recycle();
            }

            FileStorage.getInstance(context).moveFile(file, new File(destinationPath));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales a {@link Drawable} by the given factor.
     *
     * @param drawable    The drawable to be scaled.
     * @param scaleFactor The scale factor.
     * @return Returns the scaled drawable.
     */
    public static Drawable scaleDrawable(Context context, Drawable drawable, float scaleFactor) {

        // Only bitmap-backed drawables can be resized here. Any other drawable, or null, comes
        // back unchanged.
        if (!(drawable instanceof BitmapDrawable))
            return drawable;

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // The new size is the intrinsic size times the factor, rounded. For example, 48x48 with a
        // factor of 1.5 becomes 72x72, without filtering.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.round(drawable.getIntrinsicWidth() * scaleFactor),
                Math.round(drawable.getIntrinsicHeight() * scaleFactor), false);
        // The context's resources give the new drawable the device's display density.
        return new BitmapDrawable(context.getResources(), scaled);
    }

    /**
     * Gets the orientation of the image and returns the degree of rotation.
     *
     * @param orientation The exif orientation.
     * @return Returns the rotation degrees.
     */
    private static float orientationToDegrees(int orientation) {
        // Orientations other than the three rotations, including flips and normal, map to 0
        // degrees.
        int rotationDegrees = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationDegrees = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationDegrees = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationDegrees = 270;
                break;
        }
        return rotationDegrees;
    }
}
