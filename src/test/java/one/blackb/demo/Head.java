package one.blackb.demo;

import one.blackb.demo.host.Phone;

import org.robolectric.shadows.SensorEventBuilder;

import static org.robolectric.Shadows.shadowOf;

/** Turns the phone: gyroscope samples at a steady rate, each a given time after the last. */
final class Head {

    private static long time = 0;

    static void turn(Phone phone, float x, float y, float z, int samples, float secondsApart) {
        for (int i = 0; i < samples; i++) {
            time += (long) (secondsApart * 1e9);
            shadowOf(phone.sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(phone.gyroscope).setValues(new float[]{x, y, z}).setTimestamp(time).build());
        }
    }

    static int degrees(android.widget.TextView angle) {
        return Integer.parseInt(angle.getText().toString().replace("°", ""));
    }
}
