/*
 * Exercises the parameters dialog opened from the menu. Its up and down buttons step the values of
 * the running SoundPlayerService, and a checkbox and a spinner set a filter and the mix mode. The
 * values persist for a service created later. Further tests check that the buttons stop at each
 * bound and that Back closes the dialog on top before it finishes the activity.
 */
package one.blackb.demo;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import one.blackb.demo.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParametersTest {

    /**
     * Clicking the menu item shows the dialog, and the application's latest popup is taken to be
     * it.
     */
    private static PopupWindow open(Phone phone, int item) {
        shadowOf(phone.activity).clickMenuItem(item);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Returns the field's text after the click, so callers see what the dialog shows for the new
     * value.
     */
    private static String click(View dialog, int button, int field) {
        dialog.findViewById(button).performClick();
        return ((TextView) dialog.findViewById(field)).getText().toString();
    }

    @Test
    public void eachControlReachesTheMixerAndIsSavedForANewService() throws Exception {
        Phone phone = Phone.start();
        SoundPlayerService s = phone.service;
        View d = open(phone, R.id.parameters).getContentView();

        // One step of the ear angle is one degree: 30° becomes 31°.
        assertEquals("30°", ((TextView) d.findViewById(R.id.earAngle_editText)).getText().toString());
        assertEquals("31°", click(d, R.id.earAngle_up_button, R.id.earAngle_editText));
        assertEquals("0.30", click(d, R.id.earCoefficient_up_button, R.id.earCoefficient_editText));
        // The head radius is shown in centimetres. One step down takes 7.5 to 7.0, which the
        // service holds as 0.070 metres.
        assertEquals("7.5", ((TextView) d.findViewById(R.id.headRadius_editText)).getText().toString());
        assertEquals("7.0", click(d, R.id.headRadius_down_button, R.id.headRadius_editText));
        assertEquals("19", click(d, R.id.distanceCoefficient_down_button, R.id.distanceCoefficient_editText));
        ((CheckBox) d.findViewById(R.id.useVolumeFilter_checkbox)).performClick();
        ((Spinner) d.findViewById(R.id.mixmode_spinner)).setSelection(SoundPlayerService.MIX_MODE_OR);
        // The spinner's choice reaches the service only once the looper runs, so the test waits
        // for it before checking.
        Phone.waitFor(() -> s.getMixmode() == SoundPlayerService.MIX_MODE_OR);

        // The running service has each value, and a service created anew reads them back.
        SoundPlayerService again = Robolectric.buildService(SoundPlayerService.class).create().get();
        for (SoundPlayerService service : new SoundPlayerService[]{s, again}) {
            assertEquals(31, service.getEarAngle());
            assertEquals(0.30f, service.getEarCoefficient(), 1e-6f);
            assertEquals(0.070f, service.getHeadRadius(), 1e-6f);
            assertEquals(19f, service.getDistanceCoefficient(), 0f);
            // The checkbox click turned the volume filter off, while the delay filter keeps its
            // default of on.
            assertFalse(service.getUseVolumeFilter());
            assertTrue(service.getUseDelayFilter());
            assertEquals(SoundPlayerService.MIX_MODE_OR, service.getMixmode());
        }

        d.findViewById(R.id.site_button).performClick();
        Intent site = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http", site.getData().getScheme());
    }

    @Test
    public void theButtonsKeepEachValueWithinItsBounds() throws Exception {
        Phone phone = Phone.start();
        SoundPlayerService s = phone.service;
        View d = open(phone, R.id.parameters).getContentView();

        // Each value is first set on the service, so the press starts at the bound: 90° is the ear
        // angle's upper limit and 0° its lower, 0.5 cm is the head radius's lower limit and 0 the
        // distance coefficient's.
        s.setEarAngle(90);
        assertEquals("90°", click(d, R.id.earAngle_up_button, R.id.earAngle_editText));
        s.setEarAngle(0);
        assertEquals("0°", click(d, R.id.earAngle_down_button, R.id.earAngle_editText));
        s.setHeadRadius(0.005f);
        assertEquals("0.5", click(d, R.id.headRadius_down_button, R.id.headRadius_editText));
        s.setDistanceCoefficient(0);
        assertEquals("0", click(d, R.id.distanceCoefficient_down_button, R.id.distanceCoefficient_editText));
        // The service itself stays at the bound, not just the text.
        assertEquals(0f, s.getDistanceCoefficient(), 0f);
        assertEquals(0, s.getEarAngle());
    }

    @Test
    public void backClosesCalibrationThenParametersThenTheScreen() throws Exception {
        Phone phone = Phone.start();
        PopupWindow parameters = open(phone, R.id.parameters);
        PopupWindow calibration = open(phone, R.id.calibrate);
        assertFalse("one dialog at a time", parameters.isShowing());
        assertTrue(calibration.isShowing());

        // The first Back closes only the calibration dialog and the second closes the reopened
        // parameters dialog. Only a third, with no dialog shown, finishes the activity.
        phone.activity.onBackPressed();
        assertFalse(calibration.isShowing());
        assertFalse(phone.activity.isFinishing());

        parameters = open(phone, R.id.parameters);
        assertTrue(parameters.isShowing());
        phone.activity.onBackPressed();
        assertFalse(parameters.isShowing());
        assertFalse(phone.activity.isFinishing());

        phone.activity.onBackPressed();
        assertTrue(phone.activity.isFinishing());
    }
}
