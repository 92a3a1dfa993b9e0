// Stand-in for mobile-ffmpeg: com.arthenica.mobileffmpeg.Config (its native ffmpeg can't load
// here). b(executionId, arguments) runs Debian's ffmpeg program (/usr/bin/ffmpeg) with the same
// arguments and returns its exit code (0 on success).
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Config {

    /**
     * Blocks until ffmpeg ends. Its console output is dropped and its input is empty, so it never
     * waits for an answer (an "overwrite?" question is answered no). If it can't be started the
     * result is 1; if the waiting thread is interrupted, ffmpeg is stopped and the result is 255.
     */
    static int b(long executionId, String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("/usr/bin/ffmpeg");
        command.addAll(Arrays.asList(arguments));
        Process process;
        try {
            process = new ProcessBuilder(command)
                    .redirectInput(new File("/dev/null"))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (IOException e) {
            return 1;
        }
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return 255;
        }
    }
}
