/*
 * Stand-in for the phone's media extractor where Robolectric's falls short: seekTo moves the read
 * position of the selected track, and selecting the track that is already selected changes nothing,
 * so the app's own loop (select, then seek to 0) runs again at the end of a track.
 */
package one.blackb.demo.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaExtractor.class)
public class LoopingExtractor extends ShadowMediaExtractor {

    @Override
    @Implementation
    protected void selectTrack(int index) {
        if (getSampleTrackIndex() != index)
            super.selectTrack(index);
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int track = getSampleTrackIndex();
        if (track < 0)
            return;
        MediaFormat format = getTrackFormat(track);
        int frameBytes = 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        long frame = timeUs * format.getInteger(MediaFormat.KEY_SAMPLE_RATE) / 1000000L;
        int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
        positions[track] = (int) (frame * frameBytes);
    }
}
