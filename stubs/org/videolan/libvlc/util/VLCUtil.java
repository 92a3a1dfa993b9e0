// Stand-in for libVLC: org.videolan.libvlc.util.VLCUtil (native code can't load here).
package org.videolan.libvlc.util;

import android.net.Uri;

import org.videolan.libvlc.LibVLC;

public class VLCUtil {

    /**
     * Nothing is decoded here, so there is no frame: null, on which the caller falls back to its
     * own thumbnail source.
     */
    public static byte[] getThumbnail(LibVLC libVLC, Uri uri, int width, int height) {
        return null;
    }
}
