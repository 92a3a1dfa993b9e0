package host;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * ContentResolver.loadThumbnail decodes the provider's file descriptor with ImageDecoder. Robolectric's
 * legacy ImageDecoder shadow decodes streams, bytes and assets but has no file descriptor route on
 * SDK 31+ (the native call answers null and decodeBitmap fails with a NullPointerException); this
 * shadow reads the descriptor as the stream the legacy shadow already decodes.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 31)
public class ThumbnailDecoder extends ShadowImageDecoder {
  @Implementation
  protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source)
      throws IOException {
    return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, source);
  }
}
