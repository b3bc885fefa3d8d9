/*
 * Writes test inputs into the Phone's BlackBoneDemos folder: 16-bit PCM WAV files whose samples
 * come from a lambda, and a file of plain text. Phone reads that folder only when it starts, so
 * each clip must be written before Phone.start().
 */
package one.blackb.demo;

import one.blackb.demo.host.Phone;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Files that a user copies into BlackBoneDemos: 16-bit PCM WAV at 8000 Hz, and one that isn't audio. */
final class Clips {

    interface Sample {
        int at(int frame, int channel);
    }

    static void wav(String name, int channels, int frames, Sample sample) throws IOException {
        // The 44-byte header comes before two bytes per channel per frame, so 2 channels of 3000
        // frames make 44 + 12000 = 12044 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * channels * frames).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * channels * frames).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) channels).putInt(8000)
                .putInt(8000 * 2 * channels).putShort((short) (2 * channels)).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * channels * frames);
        for (int f = 0; f < frames; f++)
            for (int c = 0; c < channels; c++)
                b.putShort((short) sample.at(f, c));
        Phone.demosDir().mkdirs();
        Files.write(new File(Phone.demosDir(), name).toPath(), b.array());
    }

    static void text(String name) throws IOException {
        Phone.demosDir().mkdirs();
        Files.write(new File(Phone.demosDir(), name).toPath(), "not a sound".getBytes());
    }
}
