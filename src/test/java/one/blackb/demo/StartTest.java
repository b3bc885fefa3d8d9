package one.blackb.demo;

import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import one.blackb.demo.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsTheScreenAndLoadsTheFirstClip() throws Exception {
        Phone phone = Phone.start();
        MainActivity a = phone.activity;
        assertEquals("shooting_around.wav", ((Spinner) a.findViewById(R.id.file_spinner)).getSelectedItem());
        assertEquals("Play", ((Button) a.findViewById(R.id.play_pause_button)).getText().toString());
        assertEquals("0°", ((TextView) a.findViewById(R.id.angle)).getText().toString());
        assertNotNull(a.findViewById(R.id.channels_image));
        assertEquals(SoundPlayerService.STATE_PREPARED, phone.service.getState());
        assertEquals("android.resource://one.blackb.demo/raw/shooting_around", phone.service.getDataSource());
    }
}
