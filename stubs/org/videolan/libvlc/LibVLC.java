// Stand-in for libVLC: org.videolan.libvlc.LibVLC (media engine whose native code can't load
// here). It only keeps the options it was made with; media and players take it as their engine.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {

    private final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    @Override
    public String toString() {
        return "LibVLC" + options;
    }
}
