/*
 * Drives the gyroscope through Head and checks what MainActivity and SoundPlayerService make of
 * it. The heading shows both as text and as the rotation of the sources view, and a tap re-zeroes
 * it. Calibration stores the negated drift in the "gyrodata" preferences, where a newly created
 * service finds it.
 */
package one.blackb.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.badlogic.gdx.math.Quaternion;

import one.blackb.demo.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeadTrackingTest {

    @Test
    public void gyroscopeTurnsTheHeadingAndATapReZeroesIt() throws Exception {
        Phone phone = Phone.start();
        TextView angle = phone.activity.findViewById(R.id.angle);
        View sources = phone.activity.findViewById(R.id.channels_image);

        // One second at 1 rad/s around z: the first sample only sets the clock.
        Head.turn(phone, 0, 0, 1, 101, 0.01f);
        // 100 intervals of 0.01 s at 1 rad/s give 1 rad, about 57.3°. The view's rotation reads
        // -302.7, which is 57.3 - 360, while the text shows -57.
        Phone.waitFor(() -> Math.abs(sources.getRotation() + 302.7f) < 0.2f);
        assertEquals(-57, Head.degrees(angle));
        assertEquals("ox: 0", ((TextView) phone.activity.findViewById(R.id.message1)).getText().toString());
        assertEquals("oy: 0", ((TextView) phone.activity.findViewById(R.id.message2)).getText().toString());
        assertEquals("oz: 57", ((TextView) phone.activity.findViewById(R.id.message3)).getText().toString());

        // After the tap, a zero-rate sample gives the service a reading to report the re-zeroed
        // heading from.
        sources.performClick();
        Head.turn(phone, 0, 0, 0, 1, 0.01f);
        Phone.waitFor(() -> Head.degrees(angle) == 0);
        // The rotation may land on any multiple of 360, so only its remainder is checked.
        assertEquals(0f, sources.getRotation() % 360, 0.01f);
    }

    @Test
    public void calibrationSavesTheBiasAndClosesItself() throws Exception {
        Phone phone = Phone.start();
        shadowOf(phone.activity).clickMenuItem(R.id.calibrate);
        PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(dialog.isShowing());
        TextView timer = dialog.getContentView().findViewById(R.id.timer);
        TextView message = dialog.getContentView().findViewById(R.id.message);
        assertEquals(View.GONE, timer.getVisibility());

        dialog.getContentView().findViewById(R.id.start_button).performClick();
        assertEquals(phone.activity.getString(R.string.calibrate_wait_message), message.getText().toString());
        assertEquals(View.VISIBLE, timer.getVisibility());

        // A phone lying still that drifts by (0.02, -0.01, 0.04) rad/s, a sample every half second.
        Head.turn(phone, 0.02f, -0.01f, 0.04f, 5, 0.5f);
        // The dialog must still be open when the countdown shows 8 s. The 17 further samples, 8.5
        // s of sensor time, end it.
        Phone.waitFor(() -> timer.getText().toString().equals("8 s"));
        assertTrue(dialog.isShowing());
        Head.turn(phone, 0.02f, -0.01f, 0.04f, 17, 0.5f);
        Phone.waitFor(() -> !dialog.isShowing());

        SharedPreferences saved = phone.activity.getSharedPreferences("gyrodata", Context.MODE_PRIVATE);
        // Each saved axis is the drift with its sign flipped, within 1e-5.
        assertEquals(-0.02f, saved.getFloat("x", 0), 1e-5f);
        assertEquals(0.01f, saved.getFloat("y", 0), 1e-5f);
        assertEquals(-0.04f, saved.getFloat("z", 0), 1e-5f);

        // The same drift no longer turns the heading, also for a service created anew.
        Head.turn(phone, 0.02f, -0.01f, 0.04f, 20, 0.5f);
        SoundPlayerService again = Robolectric.buildService(SoundPlayerService.class).create().get();
        AtomicReference<Quaternion> head = new AtomicReference<>();
        again.setOnQuaternionReadyListener(head::set);
        Head.turn(phone, 0.02f, -0.01f, 0.04f, 21, 0.5f);
        TextView angle = phone.activity.findViewById(R.id.angle);
        // Quaternion.getAngle is in degrees. Uncorrected, a drift of length about 0.046 rad/s over
        // the 10 s of these samples would turn the head about 26°, so staying under 0.5° shows
        // that the new service uses the saved bias.
        Phone.waitFor(() -> head.get() != null && head.get().getAngle() < 0.5f);
        assertEquals(0, Head.degrees(angle));
        assertFalse(dialog.isShowing());
    }
}
