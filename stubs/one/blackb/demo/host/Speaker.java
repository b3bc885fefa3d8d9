/*
 * Stand-in for the phone's speaker: a shadow of AudioTrack that keeps the 16-bit samples the app
 * writes with write(short[], int, int), at the pace a speaker plays them (Robolectric's own shadow
 * only sees byte[] and ByteBuffer writes and drops short[] ones).
 */
package one.blackb.demo.host;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {

    private static short[] played = new short[0];
    private static int count = 0;

    @RealObject private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        synchronized (Speaker.class) {
            if (count + sizeInShorts > played.length)
                played = Arrays.copyOf(played, Math.max(2 * played.length, count + sizeInShorts));
            System.arraycopy(audioData, offsetInShorts, played, count, sizeInShorts);
            count += sizeInShorts;
        }
        int frames = sizeInShorts / track.getChannelCount();
        try {
            Thread.sleep(frames * 1000L / track.getSampleRate());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }

    /** The interleaved samples played so far. */
    public static synchronized short[] played() {
        return Arrays.copyOf(played, count);
    }

    public static synchronized void clear() {
        played = new short[0];
        count = 0;
    }
}
