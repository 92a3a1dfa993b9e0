package host;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * A phone with an SD card: Robolectric's context reports one external files folder; this shadow
 * adds the app's folder on a second volume, as a device with a card inserted does.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class SdCard extends ShadowContextImpl {
  @Implementation
  protected File[] getExternalFilesDirs(String type) {
    File card = new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile(), "sdcard1/Android/data/com.security.videovault/files");
    card.mkdirs();
    return new File[] {getExternalFilesDir(type), card};
  }
}
