package app.media2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import t1.f_2;
import t1.g0_2;
import t1.j0_2;
import t1.k_2;
import t1.l0_2;
import t1.z_2;

import u1.f0_2;
import u1.q_2;
import u1.u_2;

public class PlaylistFiles {

    /**
     * Returns 0 when the parser yields null. Otherwise it adds field a of each segment whose k()
     * is true; when f() or i() is false the sum stays 0.
     */
    public static float totalDuration(File file) throws IOException, z_2, g0_2 {
        u_2 pl = readPlaylist(file);
        if (pl == null)
            return 0;
        float total = 0;
        if (pl.f()) {
            q_2 media = pl.d();
            if (media.i()) {
                List<f0_2> segments = media.f();
                for (int i = 0; i < segments.size(); i++) {
                    f0_2 segment = segments.get(i);
                    if (segment.k()) {
                        total += segment.e().a;
                    }
                }
            }
        }
        return total;
    }

    /**
     * The stream is closed even if parsing throws. The result is null only when a() returns null.
     */
    public static u_2 readPlaylist(File file) throws IOException, z_2, g0_2 {
        u_2 pl = null;
        try (FileInputStream in = new FileInputStream(file)) {
            j0_2 parser = new j0_2(in, k_2.EXT_M3U, f_2.UTF_8);
            pl = parser.a();
        }
        return pl;
    }

    /**
     * A null playlist writes nothing. An existing file is truncated, not appended to.
     */
    public static void writePlaylist(u_2 pl, String path) throws IOException, z_2, g0_2 {
        if (pl == null)
            return;
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            l0_2 writer = new l0_2(out, k_2.EXT_M3U, f_2.UTF_8);
            writer.a(pl);
        }
    }
}
