/*
 * Plays clips through a Phone and checks what the service hands to the Speaker, read as
 * interleaved 16-bit left and right samples, two per frame. Clips with known sample values make
 * each output frame predictable: a ramp or constant levels. Filters are turned off where a test
 * compares samples exactly. Helpers choose a file in the spinner and wait for it to load, press
 * the screen's buttons, and count the frames played. After each test the phone is switched off so
 * that its playback ends before the next.
 */
package one.blackb.demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import one.blackb.demo.host.Phone;
import one.blackb.demo.host.Speaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Bundled clips are loaded from this resource prefix, named without .wav.
     */
    private static final String RAW = "android.resource://one.blackb.demo/raw/";

    private Phone phone;

    @After
    public void switchOff() throws InterruptedException {
        if (phone != null)
            phone.off();
    }

    private int state() {
        return phone.service.getState();
    }

    /**
     * Selecting the matching item is enough to load it. If no item matches, the selection stays as
     * it was and the wait below times out.
     */
    private void choose(String name) throws InterruptedException {
        Spinner files = phone.activity.findViewById(R.id.file_spinner);
        for (int i = 0; i < files.getCount(); i++) {
            if (files.getItemAtPosition(i).equals(name))
                files.setSelection(i);
        }
        // Bundled clips end in their resource name without the extension, and user files in their
        // full file name, so either ending counts.
        String source = name.replace(".wav", "");
        Phone.waitFor(() -> phone.service.getDataSource().endsWith(name) || phone.service.getDataSource().endsWith(source));
        // Ends on PREPARED for a playable file, or on another state such as IDLE when loading
        // fails.
        Phone.waitFor(() -> state() != SoundPlayerService.STATE_PREPARING);
    }

    private void press(int button) {
        phone.activity.findViewById(button).performClick();
    }

    private String playLabel() {
        return ((Button) phone.activity.findViewById(R.id.play_pause_button)).getText().toString();
    }

    private static int frames() {
        // Two samples per frame, one for each ear.
        return Speaker.played().length / 2;
    }

    /** The frames played once the speaker has got the last buffer that was on its way. */
    private static int framesWhenQuiet() throws InterruptedException {
        int frames;
        do {
            frames = frames();
            Thread.sleep(300);
        } while (frames() != frames);
        return frames;
    }

    /** Plays the chosen clip from its start and gives the left and right samples of one of its frames. */
    private short[] playFrame(int frame) throws InterruptedException {
        // Counting from the frames already played lets one clip be played several times in a test.
        // The stop at the end rewinds it, so the next call starts again from frame 0.
        int start = framesWhenQuiet();
        press(R.id.play_pause_button);
        // Waits until the wanted frame has been played, so the index below lies within the array.
        Phone.waitFor(() -> state() == SoundPlayerService.STATE_STARTED && frames() > start + frame);
        short[] out = Speaker.played();
        press(R.id.stop_button);
        Phone.waitFor(() -> state() == SoundPlayerService.STATE_STOPPED);
        return new short[]{out[2 * (start + frame)], out[2 * (start + frame) + 1]};
    }

    private void filters(boolean volume, boolean delay) {
        phone.service.setUseVolumeFilter(volume);
        phone.service.setUseDelayFilter(delay);
    }

    private int colourOfSources() {
        View screen = phone.activity.getWindow().getDecorView();
        // Draws the whole window into a bitmap and reads the pixel at the centre of the sources
        // view, whose window position comes from getLocationInWindow.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        View sources = phone.activity.findViewById(R.id.channels_image);
        int[] at = new int[2];
        sources.getLocationInWindow(at);
        return shot.getPixel(at[0] + sources.getWidth() / 2, at[1] + sources.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void choosingASourceLoadsItAndShowsItsChannels() throws Exception {
        // Six channels of 800 frames, each sample 1000 times its channel's index; the clip has to
        // exist before Phone.start reads the folder.
        Clips.wav("six.wav", 6, 800, (f, c) -> 1000 * c);
        phone = Phone.start();

        choose("engine_and_rain.wav");
        assertEquals(RAW + "engine_and_rain", phone.service.getDataSource());
        assertEquals(SoundPlayerService.STATE_PREPARED, state());
        // 0xFF1E88E5 is also the centre colour that a view set to two channels draws in the next
        // test; the six-channel clip gives 0xFFF4511E instead.
        assertEquals(0xFF1E88E5, colourOfSources());

        choose("six.wav");
        assertEquals(new File(Phone.demosDir(), "six.wav").getPath(), phone.service.getDataSource());
        assertEquals(SoundPlayerService.STATE_PREPARED, state());
        assertEquals(0xFFF4511E, colourOfSources());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSourcesViewTakesItsChannelsBeforeLayoutAndDrawsOnACanvasOfItsOwn() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).create().get();
        SoundSourcesRotation sources = screen.findViewById(R.id.channels_image);
        sources.setChannelsCount(2);

        // A view drawn by the hardware renderer records on a canvas of its own, with nothing saved.
        sources.layout(0, 0, 40, 40);
        Bitmap own = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        sources.draw(new Canvas(own));
        assertEquals(0xFF1E88E5, own.getPixel(20, 20));
    }

    @Test
    public void aFileWithNoAudioTrackIsReportedAndTheServiceGoesBackToIdle() throws Exception {
        // The text file has no RIFF header, so the media framework gets no track for it.
        Clips.text("notes.txt");
        phone = Phone.start();

        choose("notes.txt");
        Phone.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(SoundPlayerService.STATE_IDLE, state());
    }

    @Test
    public void choosingWhilePlayingStopsLoadsAndPlaysTheNewSource() throws Exception {
        phone = Phone.start();
        press(R.id.play_pause_button);
        Phone.waitFor(() -> state() == SoundPlayerService.STATE_STARTED);

        choose("engine_and_rain.wav");
        Phone.waitFor(() -> state() == SoundPlayerService.STATE_STARTED);
        assertEquals(RAW + "engine_and_rain", phone.service.getDataSource());
    }

    @Test
    public void playGivesTheSpeakerEveryFrameOnceAndThenStartsAgain() throws Exception {
        // Every sample equals its frame number, 0 to 2999, so each output value says where in the
        // clip it came from.
        Clips.wav("ramp.wav", 2, 3000, (f, c) -> f);
        phone = Phone.start();
        choose("ramp.wav");
        filters(false, false);

        press(R.id.play_pause_button);
        Phone.waitFor(() -> state() == SoundPlayerService.STATE_STARTED);
        assertEquals("Pause", playLabel());
        // 3100 frames run past the clip's end. Frame 3050, for example, must hold 50, which shows
        // that the clip starts over at frame 0 with no frame lost or repeated.
        Phone.waitFor(() -> frames() > 3100);
        short[] out = Speaker.played();
        for (int f = 0; f < 3100; f++) {
            // The delta of 1 lets each sample differ from its frame number by one.
            assertEquals("left of frame " + f, f % 3000, out[2 * f], 1);
            assertEquals("right of frame " + f, f % 3000, out[2 * f + 1], 1);
        }
    }

    /** Starts the phone on a 2 s ramp, each sample its frame's number, and plays its first quarter. */
    private void playLongRamp() throws Exception {
        // 16000 frames at 8000 Hz last 2 s. The wait below for 2000 frames, a quarter of a second,
        // leaves pausing and stopping mid-clip.
        Clips.wav("long.wav", 2, 16000, (f, c) -> f);
        phone = Phone.start();
        choose("long.wav");
        filters(false, false);

        press(R.id.play_pause_button);
        Phone.waitFor(() -> state() == SoundPlayerService.STATE_STARTED && frames() > 2000);
    }

    @Test
    public void pauseKeepsThePositionAndPlayResumesThere() throws Exception {
        playLongRamp();
        press(R.id.play_pause_button);
        Phone.waitFor(() -> state() == SoundPlayerService.STATE_PAUSED);
        assertEquals("Play", playLabel());
        int paused = framesWhenQuiet();
        // The left sample of the last frame before the pause, which in the ramp equals that
        // frame's number.
        short last = Speaker.played()[2 * paused - 2];

        press(R.id.play_pause_button);
        Phone.waitFor(() -> frames() > paused + 100);
        assertEquals("Pause", playLabel());
        // The first frame after resuming lies later in the ramp than the last one before the
        // pause, so playback did not start over.
        assertTrue(Speaker.played()[2 * paused] > last);
    }

    @Test
    public void stopThenPlayStartsFromTheBeginning() throws Exception {
        playLongRamp();
        press(R.id.stop_button);
        Phone.waitFor(() -> state() == SoundPlayerService.STATE_STOPPED);
        assertEquals("Play", playLabel());
        int stopped = framesWhenQuiet();

        press(R.id.play_pause_button);
        Phone.waitFor(() -> frames() > stopped + 100);
        // Frame 0 of the ramp holds 0.
        assertEquals(0, Speaker.played()[2 * stopped], 1);
    }

    @Test
    public void theMixModeSumsAtOneInChannelsOrKeepsTheLargerSample() throws Exception {
        // Left is 8000 and right 2000 in every frame.
        Clips.wav("dc.wav", 2, 2000, (f, c) -> c == 0 ? 8000 : 2000);
        phone = Phone.start();
        choose("dc.wav");
        filters(false, false);

        short[] normal = playFrame(100);
        // The normal mode gives each ear (8000 + 2000) / 2 = 5000.
        assertEquals(5000, normal[0], 1);
        assertEquals(5000, normal[1], 1);

        phone.service.setMixmode(SoundPlayerService.MIX_MODE_OR);
        short[] or = playFrame(100);
        assertEquals(8000, or[0], 1);
        assertEquals(8000, or[1], 1);
    }

    @Test
    public void theVolumeFilterAndTheHeadingSetTheBalanceBetweenTheEars() throws Exception {
        Clips.wav("left.wav", 2, 2000, (f, c) -> c == 0 ? 8000 : 0);
        phone = Phone.start();
        choose("left.wav");

        // With both filters off, the left-only clip reaches both ears equally. The volume filter
        // alone then makes the left ear louder with the head straight ahead.
        filters(false, false);
        short[] flat = playFrame(100);
        assertEquals(flat[0], flat[1]);

        filters(true, false);
        short[] ahead = playFrame(100);
        assertTrue(ahead[0] > ahead[1]);

        // The head turns 57° to the left channel's side: that channel is now nearer the right ear.
        Head.turn(phone, 0, 0, 1, 101, 0.01f);
        // Waits until the turn shows on screen before playing.
        Phone.waitFor(() -> Head.degrees(phone.activity.findViewById(R.id.angle)) == -57);
        short[] turned = playFrame(100);
        assertTrue(turned[1] > turned[0]);
    }

    @Test
    public void theLowFrequencyChannelOfASixChannelSourceReachesBothEarsUnfiltered() throws Exception {
        // Six channels where only the fourth, index 3, carries 6000; the others are silent.
        Clips.wav("lfe.wav", 6, 2000, (f, c) -> c == 3 ? 6000 : 0);
        phone = Phone.start();
        choose("lfe.wav");

        // The filters keep the service's setting here, and frame 0 gives each ear 1000, a sixth of
        // 6000.
        short[] out = playFrame(0);
        assertEquals(1000, out[0], 1);
        assertEquals(1000, out[1], 1);
    }

    @Test
    public void aSourceOfAnotherChannelCountIsReportedAndStops() throws Exception {
        // A one-channel clip loads, but playing it ends in STOPPED with one toast.
        Clips.wav("mono.wav", 1, 2000, (f, c) -> 1000);
        phone = Phone.start();
        choose("mono.wav");

        press(R.id.play_pause_button);
        Phone.waitFor(() -> state() == SoundPlayerService.STATE_STOPPED);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void leavingWhilePlayingKeepsPlayingAndComingBackShowsTheSource() throws Exception {
        phone = Phone.start();
        choose("engine_and_rain.wav");
        press(R.id.play_pause_button);
        Phone.waitFor(() -> state() == SoundPlayerService.STATE_STARTED);

        // Unlike leaving with a clip only loaded, as in StartTest, leaving while playing records
        // no stop of the service. More than 1000 further frames reach the speaker while the
        // activity is stopped.
        phone.screen.pause().stop();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        int left = frames();
        Phone.waitFor(() -> frames() > left + 1000);

        phone.screen.restart().resume();
        // Coming back binds again, and both the spinner and the service still show the playing
        // clip.
        Phone.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size() == 1);
        assertEquals("engine_and_rain.wav", ((Spinner) phone.activity.findViewById(R.id.file_spinner)).getSelectedItem());
        assertEquals(RAW + "engine_and_rain", phone.service.getDataSource());
    }

    @Test
    public void leavingWhileAChoiceStopsThePlayerLeavesTheScreenAloneUntilItComesBack() throws Exception {
        phone = Phone.start();
        press(R.id.play_pause_button);
        Phone.waitFor(() -> state() == SoundPlayerService.STATE_STARTED);

        // The choice tells the service to stop, and the user leaves before it reports that it has.
        ((Spinner) phone.activity.findViewById(R.id.file_spinner)).setSelection(1, false);
        shadowMainLooper().idle();
        phone.screen.pause();
        Phone.waitFor(() -> state() == SoundPlayerService.STATE_STOPPED);

        phone.screen.resume();
        // After resuming, the activity completes what the choice began and the new source plays.
        Phone.waitFor(() -> state() == SoundPlayerService.STATE_STARTED);
    }

    @Test
    public void audioFocusLossPausesAndGainResumes() throws Exception {
        phone = Phone.start();
        press(R.id.play_pause_button);
        Phone.waitFor(() -> state() == SoundPlayerService.STATE_STARTED);
        ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
        // The listener of the latest audio focus request is called directly, playing the system's
        // part.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Phone.waitFor(() -> state() == SoundPlayerService.STATE_PAUSED);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Phone.waitFor(() -> state() == SoundPlayerService.STATE_STARTED);
        // A permanent loss pauses just as a transient one does, and also abandons focus with the
        // same listener.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Phone.waitFor(() -> state() == SoundPlayerService.STATE_PAUSED);
        assertSame(focus, audio.getLastAbandonedAudioFocusListener());
    }
}
