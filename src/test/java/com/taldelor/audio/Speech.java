/*
 * Generates test speech once per run with a shell pipeline, keeps it as 8 kHz 16-bit samples and
 * gives each caller its own copy.
 */
package com.taldelor.audio;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Speech for tests: espeak-ng output resampled by sox to 8 kHz mono signed 16-bit. */
public final class Speech {
    private static short[] speech;

    public static synchronized short[] get() throws Exception {
        if (speech == null) {
            File raw = File.createTempFile("speech", ".raw"); // java.io.tmpdir is under target/
            // The pipeline's console output is thrown away, and only its exit status and the file
            // it writes are checked.
            Process p = new ProcessBuilder("sh", "-c", "espeak-ng --stdout 'Hello, this is a test of the voice channel. "
                    + "One, two, three, four, five.' | sox -t wav - -t raw -r 8000 -c 1 -b 16 -e signed-integer -L '" + raw + "'")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) throw new IllegalStateException("espeak-ng | sox failed: " + p.exitValue());
            byte[] b = Files.readAllBytes(raw.toPath());
            raw.delete();
            // Fewer than 16000 bytes means less than one second of 8 kHz 16-bit audio.
            if (b.length < 16000) throw new IllegalStateException("no speech generated");
            speech = new short[b.length / 2];
            // The bytes are read as little-endian, the order the -L flag asks the pipeline to
            // write.
            ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(speech);
        }
        // Returns a copy, so a caller that changes its samples leaves the cached speech intact.
        return speech.clone();
    }
}
