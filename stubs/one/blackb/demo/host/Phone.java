/*
 * Stand-in for the phone that runs the app under Robolectric: the host's part and no more. It puts
 * a gyroscope in the sensor manager, hands the media framework the bundled clips and the WAV files
 * in BlackBoneDemos (read from their own headers and data) with a pass-through decoder for raw PCM,
 * creates SoundPlayerService and lets the activity's own startService/bindService reach it, then
 * starts MainActivity as tapping the app's icon does.
 */
package one.blackb.demo.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaFormat;
import android.os.Environment;

import one.blackb.demo.MainActivity;
import one.blackb.demo.R;
import one.blackb.demo.SoundPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

public final class Phone {

    public final ActivityController<MainActivity> screen;
    public final MainActivity activity;
    public final SoundPlayerService service;
    public final SensorManager sensors;
    public final Sensor gyroscope;

    private Phone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Speaker.clear();

        sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);

        // The decoder passes raw PCM through; its buffers hold whole frames of 1, 2 and 6 channels.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(4800, 4800, (in, out) -> out.put(in)));
        for (Field raw : R.raw.class.getFields()) {
            try (InputStream in = app.getResources().openRawResource(raw.getInt(null))) {
                addMedia("android.resource://" + app.getPackageName() + "/raw/" + raw.getName(), in.readAllBytes());
            }
        }
        File[] files = demosDir().listFiles();
        if (files != null) {
            for (File file : files)
                addMedia(Environment.getExternalStorageDirectory() + File.separator + "BlackBoneDemos" + File.separator + file.getName(),
                        Files.readAllBytes(file.toPath()));
        }

        Intent intent = new Intent(app, SoundPlayerService.class);
        service = Robolectric.buildService(SoundPlayerService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundPlayerService.class), service.onBind(intent));

        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        waitFor(() -> service.getState() == SoundPlayerService.STATE_PREPARED);
    }

    /** Starts the app as tapping its icon does; returns once the service has loaded the first clip. */
    public static Phone start() throws Exception {
        return new Phone();
    }

    /** Switches the phone off: the app's playback ends, as it would with the app's process. */
    public void off() throws InterruptedException {
        waitFor(() -> {
            service.stop();
            int state = service.getState();
            return state == SoundPlayerService.STATE_IDLE || state == SoundPlayerService.STATE_PREPARED
                    || state == SoundPlayerService.STATE_STOPPED;
        });
    }

    /** The phone's external storage: one folder for the whole run, as a phone keeps its storage. */
    private static File storage;

    /** The folder on external storage that the app lists after its bundled clips. */
    public static File demosDir() {
        if (storage == null)
            storage = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        return new File(storage, "BlackBoneDemos");
    }

    /** Copies the files of a folder into BlackBoneDemos, as a user copies files onto the phone. */
    public static void copyToDemos(File folder) throws IOException {
        demosDir().mkdirs();
        File[] files = folder.listFiles();
        if (files == null)
            throw new IOException("not a folder: " + folder);
        for (File file : files)
            Files.copy(file.toPath(), new File(demosDir(), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Runs the main looper, where the service's workers post their results, with its clock keeping
     * up with real time, until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        shadowMainLooper().idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the phone did not get there in time");
            Thread.sleep(2);
            shadowMainLooper().idleFor(Duration.ofMillis(2));
        }
    }

    /**
     * Hands a 16-bit PCM WAV file to the media framework as one raw audio track, with the rate, the
     * channel count and the samples of its own header and data. Anything else gets no track.
     */
    private static void addMedia(String source, byte[] wav) {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 12 || !chunk(wav, 0).equals("RIFF") || !chunk(wav, 8).equals("WAVE"))
            return;
        int channels = 0;
        int rate = 0;
        for (int p = 12; p + 8 <= wav.length; ) {
            String id = chunk(wav, p);
            int size = b.getInt(p + 4);
            if (id.equals("fmt ") && b.getShort(p + 22) == 16) {
                channels = b.getShort(p + 10);
                rate = b.getInt(p + 12);
            } else if (id.equals("data") && channels > 0) {
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(source),
                        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels),
                        Arrays.copyOfRange(wav, p + 8, Math.min(wav.length, p + 8 + size)));
                return;
            }
            p += 8 + size + (size & 1);
        }
    }

    private static String chunk(byte[] data, int at) {
        return new String(data, at, 4, StandardCharsets.US_ASCII);
    }
}
