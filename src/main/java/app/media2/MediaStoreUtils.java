/*
 * Helpers that move media through Android's MediaStore: one copies a stream into a pending
 * Downloads entry and then publishes it, two fill a MediaItem with duration, size and a saved
 * thumbnail (one probes a local file through LibVLC, the other queries a content URI), and two
 * update an existing entry's relative path or display name. The thumbnail paths come from
 * FileStorage and are written with ImageUtils.saveBitmap.
 */
package app.media2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Size;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Set;

import app.media.VlcPlayer;
import model.MediaItem;
import model.MediaSlot;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.util.VLCUtil;

public class MediaStoreUtils {
    /**
     * Writes the stream into Download/MagicalGate under the chosen volume. Returns null if the
     * insert or the copy fails. Closes the caller's stream on success.
     */
    public static Uri saveToDownloads(Context context, InputStream in, String filename, String prefix) {
        Uri itemUri  = null;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        String mimeType;

        // Takes everything after the first dot, so "clip.part.bin" gives "part.bin" and the
        // fallback type becomes "application/part.bin"; with no dot indexOf is -1 and the whole
        // name is used.
        String ext = filename.substring(filename.indexOf(".")+1);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        if(FileStorage.getInstance(context).hasExtension(filename, ".mp4")) {
            mimeType = "video/*";
        } else if(FileStorage.getInstance(context).hasExtension(filename, ".mp3")) {
            mimeType = "audio/*";
        } else if(FileStorage.getInstance(context).hasExtension(filename, ".jpg") || FileStorage.getInstance(context).hasExtension(filename, ".png")) {
            mimeType = "image/*";
        } else {
            mimeType = "application/"+ext;
        }
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // The prefix is appended straight onto the folder name, so it needs a leading separator if
        // it is meant to be a subfolder.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS+ File.separator+"MagicalGate"+prefix);
        // IS_PENDING 1 keeps the entry hidden from other apps while its bytes are written; it is
        // cleared only after a complete copy.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        String targetVolume = "external_primary";
        int storageNumber = PrefsHelper.getInt2(context, "MagicalGate", "DownloadPath", 0);
        // Setting value 1 selects secondary storage; if no other volume exists the target stays
        // the primary one.
        if(storageNumber == 1) {
            Set<String> volumeNames = MediaStore.getExternalVolumeNames(context);
            // use the first volume other than the primary external storage
            for (String volumeName : volumeNames) {
                if (!"external_primary".equals(volumeName)) {
                    targetVolume = volumeName;
                    break;
                }
            }
        }

        OutputStream out = null;
        try {
            itemUri  = resolver.insert(MediaStore.Downloads.getContentUri(targetVolume), values);
            if (itemUri  == null) {
                return null;
            }
            // The buffer is filled in 4096-byte reads, and the loop ends when read returns -1 at
            // end of stream.
            InputStream inputStream = new BufferedInputStream(in);

            byte[] oneBytes = new byte[4096];
            out = resolver.openOutputStream(itemUri , "w");
            if (out != null) {
                int read;
                while ((read = inputStream.read(oneBytes)) > 0) {
                    out.write(oneBytes, 0, read);
                }
            }
            if (out != null) {
                out.flush();
                out.close();
            }
            inputStream.close();
            in.close();

            // Reusing the cleared values means the update touches only IS_PENDING and leaves name,
            // type and path as inserted.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(itemUri , values, null, null);

        } catch (IOException e) {
            e.printStackTrace();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (itemUri != null) {
                resolver.delete(itemUri, null, null);
                itemUri = null;
            }
        }
        return itemUri;
    }

    // Crops black or transparent borders found along the centre lines of the bitmap.
    private static Bitmap trimBorders(Bitmap bitmap, int width, int height) {
        int top = 0;
        int left = 0;
        for (int j = 0; j < height/2; j++) {
            int p = bitmap.getPixel(width/2, j);
            int p2 = bitmap.getPixel(width/2, height-j-1);
            if ((p != 0 && p != 0xff000000) || (p2 != 0 && p2 != 0xff000000)) {
                break;
            }
            top = j;
        }
        for (int i = 0; i < width/2; i++) {
            int p = bitmap.getPixel(i, height/2);
            int p2 = bitmap.getPixel(width-i-1, height/2);
            if ((p != 0 && p != 0xff000000) || (p2 != 0 && p2 != 0xff000000)) {
                break;
            }
            left = i;
        }
        // Crops only when both borders stop more than 10 pixels before the centre; for 100x80 with
        // top 9 and left 0 the checks 9 < 30 and 0 < 40 pass, giving a 100x62 bitmap starting at
        // row 9.
        if (left < width/2 - 10 && top < height/2 - 10) {
            bitmap = Bitmap.createBitmap(bitmap, left, top, width - left*2, height - top*2);
        }
        return bitmap;
    }

    /**
     * Builds the item from LibVLC metadata; the thumb path holds the "audio" or "video" marker
     * until a thumbnail is saved, and stays that way if no bitmap can be produced.
     */
    public static MediaItem createVideoThumbnail(Context context, String filepath, String name, boolean useFileName) {
        MediaItem item = new MediaItem();
        String url = ImageDownloader.Scheme.FILE.wrap(filepath);
        LibVLC libVLC = VlcPlayer.getLibVlc();
        Media media = new Media(libVLC, Uri.parse(url));
        media.parse();
        MediaSlot slot = new MediaSlot(media);
        // Length is read in milliseconds, so 125000 becomes 125.0 seconds.
        item.setDuration((float) slot.getLength()/1000.f);
        int videoWidth  = slot.getWidth();
        int videoHeight = slot.getHeight();
        // When LibVLC reports no size, 320x240 is used both for the stored size and for the
        // thumbnail request.
        if (videoWidth == 0 || videoHeight == 0) {
            videoWidth = 320;
            videoHeight = 240;
        }
        ArrayList<Integer> videoSize = new ArrayList<Integer>();
        videoSize.add(videoWidth);
        videoSize.add(videoHeight);
        item.setVideoSize(videoSize);
        if(FileStorage.getInstance(context).hasExtension(filepath, ".mp3")) {
            item.setThumbPath("audio");
            item.setType("audio");
        }
        // Checked after the mp3 test, so the mp4 markers win if both matched.
        if(FileStorage.getInstance(context).hasExtension(filepath, ".mp4")) {
            item.setThumbPath("video");
            item.setType("video");
        }

        Bitmap bmp = null;
        byte[] data = VLCUtil.getThumbnail(libVLC, media.getUri(), videoWidth, videoHeight);
        if (data == null) {
            try {
                bmp = ImageUtils.createVideoThumbnail(filepath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bmp == null)
                return item;
        } else {
            // The VLC buffer is copied as ARGB_8888 at the requested size; copyPixelsFromBuffer
            // throws if the data holds fewer than width*height*4 bytes.
            bmp = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(ByteBuffer.wrap(data));
            bmp = trimBorders(bmp, videoWidth, videoHeight);
        }
        String thumbPath = FileStorage.getInstance(context).getThumbPath(name + ".jpg", useFileName);
        ImageUtils.saveBitmap(bmp, false, false, false, thumbPath, context);
        item.setThumbPath(thumbPath);
        if(bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
        return item;
    }

    /**
     * Returns a bare item for extensions other than mp4, mp3, jpg and png; otherwise fills it from
     * the content URI's row and saves a thumbnail made by the ContentResolver.
     */
    public static MediaItem loadMediaInfo(Context context, Uri uri, String name, String fileName) {
        MediaItem item = new MediaItem();
        String[] projection = null;
        if(FileStorage.getInstance(context).hasExtension(fileName, ".mp4")) {
            projection = new String[]{
                    MediaStore.Video.VideoColumns.DURATION,
                    MediaStore.Video.VideoColumns.WIDTH,
                    MediaStore.Video.VideoColumns.HEIGHT
            };
            item.setThumbPath("video");
            item.setType("video");
        } else if(FileStorage.getInstance(context).hasExtension(fileName, ".mp3")) {
            projection = new String[]{
                    MediaStore.Audio.AudioColumns.DURATION };
            item.setThumbPath("audio");
            item.setType("audio");
        } else if(FileStorage.getInstance(context).hasExtension(fileName, ".jpg") || FileStorage.getInstance(context).hasExtension(fileName, ".png")) {
            projection = new String[]{
                    MediaStore.Images.ImageColumns.WIDTH,
                    MediaStore.Images.ImageColumns.HEIGHT};
            item.setThumbPath("image");
            item.setType("image");
        } else {
            return item;
        }

        Cursor cur2  = context.getContentResolver().query(uri, projection, null, null, null);
        if(cur2 == null) {
            if(cur2 != null)
                cur2.close();
            return item;
        }

        try (Cursor   cur = cur2) {
            // The Video column constants resolve to the shared MediaColumns names, so these
            // lookups also find the audio duration and the image width and height.
            int durCol = cur.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
            int videoWidthCol = cur.getColumnIndex(MediaStore.Video.Media.WIDTH);
            int videoHeightCol = cur.getColumnIndex(MediaStore.Video.Media.HEIGHT);
            // Each row overwrites the item, so with several rows the last one wins.
            while (cur.moveToNext()) {
                if(FileStorage.getInstance(context).hasExtension(fileName, ".mp4") || FileStorage.getInstance(context).hasExtension(fileName, ".mp3")) {
                    item.setDuration((float) cur.getInt(durCol)/ 1000.f);
                }

                if(FileStorage.getInstance(context).hasExtension(fileName, ".mp4") || FileStorage.getInstance(context).hasExtension(fileName, ".jpg") || FileStorage.getInstance(context).hasExtension(fileName, ".png")) {
                    int videoWidth = cur.getInt(videoWidthCol);
                    int videoHeight = cur.getInt(videoHeightCol);
                    ArrayList<Integer> videoSize = new ArrayList<Integer>();
                    videoSize.add(videoWidth);
                    videoSize.add(videoHeight);
                    // The size is stored before the 320x240 fallback below, so the item keeps 0x0
                    // when the provider reports none, while the thumbnail request still uses
                    // 320x240.
                    item.setVideoSize(videoSize);

                    if (videoWidth == 0 || videoHeight == 0) {
                        videoWidth = 320;
                        videoHeight = 240;
                    }
                    ContentResolver cr = context.getContentResolver();
                    Size sz = new Size(videoWidth, videoHeight);
                    try {
                        Bitmap bmp = cr.loadThumbnail(uri, sz, null);

                        String thumbPath = FileStorage.getInstance(context).getThumbPath(name + ".jpg", false);
                        ImageUtils.saveBitmap(bmp, false, false, false, thumbPath, context);
                        item.setThumbPath(thumbPath);
                        if(!bmp.isRecycled()) {
                            bmp.recycle();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return item;
    }


    public static boolean updateRelativePath(Context context, String uri, String filePath) {
        String DOWNLOAD_RELATIVE_PATH =  Environment.DIRECTORY_DOWNLOADS+ File.separator+"MagicalGate"; // Relative Path
        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        ContentValues values = new ContentValues();
        int startIdx = filePath.indexOf(DOWNLOAD_RELATIVE_PATH);
        int lastIdx = filePath.lastIndexOf("/");
        // The relative path runs from the Download subfolder up to the last slash; a path ending
        // "Download/<folder>/clips/a.mp4" gives "Download/<folder>/clips". If the folder name is
        // absent, startIdx is -1 and substring throws.
        String relativePath = filePath.substring(startIdx, lastIdx);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // True only if the provider reports at least one updated row.
        return contentResolver.update(Uri.parse(uri), values, null, null) > 0;
    }

    public static boolean renameDownload(Context context, String uri, String filename) {
        boolean result = false;
        try {
            ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            contentResolver.update(Uri.parse(uri), values, null, null);
            // True means the update call did not throw, not that any row was changed.
            result = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
