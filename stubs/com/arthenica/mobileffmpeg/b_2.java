// Stand-in for mobile-ffmpeg: com.arthenica.mobileffmpeg.b_2, the obfuscated ExecuteCallback that
// a_2 calls when an execution ends.
package com.arthenica.mobileffmpeg;

public interface b_2 {
    void a(long executionId, int returnCode);
}
