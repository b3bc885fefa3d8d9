/*
 * Checks how the app comes up from Phone.start, and what leaving and returning do when a clip is
 * only loaded. On start the spinner shows the first bundled clip, the button reads Play, the
 * heading is 0° and the service has prepared that clip from its raw resource.
 */
package one.blackb.demo;

import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import one.blackb.demo.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsTheScreenAndLoadsTheFirstClip() throws Exception {
        Phone phone = Phone.start();
        MainActivity a = phone.activity;
        // The first bundled clip is chosen with no selection by the user.
        assertEquals("shooting_around.wav", ((Spinner) a.findViewById(R.id.file_spinner)).getSelectedItem());
        assertEquals("Play", ((Button) a.findViewById(R.id.play_pause_button)).getText().toString());
        assertEquals("0°", ((TextView) a.findViewById(R.id.angle)).getText().toString());
        assertNotNull(a.findViewById(R.id.channels_image));
        assertEquals(SoundPlayerService.STATE_PREPARED, phone.service.getState());
        assertEquals("android.resource://one.blackb.demo/raw/shooting_around", phone.service.getDataSource());
    }

    @Test
    public void leavingWhileLoadedStopsTheServiceAndComingBackRebinds() throws Exception {
        Phone phone = Phone.start();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertNull(app.getNextStoppedService());

        // With nothing playing, stopping the activity both stops the service and unbinds its one
        // connection.
        phone.screen.pause().stop();
        Intent stopped = app.getNextStoppedService();
        assertEquals(SoundPlayerService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(1, app.getUnboundServiceConnections().size());
        assertEquals(0, app.getBoundServiceConnections().size());

        // Restarting binds again, and the spinner keeps the clip it had before leaving.
        phone.screen.restart().resume();
        Phone.waitFor(() -> app.getBoundServiceConnections().size() == 1);
        assertEquals("shooting_around.wav", ((Spinner) phone.activity.findViewById(R.id.file_spinner)).getSelectedItem());
    }
}
