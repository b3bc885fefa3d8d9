/*
 * Integrates gyroscope angular-rate samples into an orientation quaternion on a background looper
 * thread, and can measure a constant bias to subtract from later samples. Each public entry point
 * posts its work to the worker, so the quaternion and the calibration fields are only changed
 * there, in posting order. Results travel back through a handler on the constructing thread, which
 * calls the listeners and saves the bias to private preferences. While calibration is pending,
 * samples are summed instead of integrated; after that, each sample is offset by the stored bias.
 */
package one.blackb.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.badlogic.gdx.math.Quaternion;

import java.util.Arrays;

public class GyroscopeProcessor {

    /**
     * Bound to the looper of the thread that builds this object, so listener calls and the
     * preference write run on that thread.
     */
    Handler handler = new Handler();
    private LooperThread worker = new LooperThread("GyroWorker");
    private float gyroValues[] = new float[3];
    private Quaternion q = new Quaternion(0,0,0,1);
    private boolean needCalibrate = false;
    /**
     * Holds the running sum of rate times delta while calibrating, and afterwards the negated mean
     * rate that is added to each sample.
     */
    private float[] calibrationData = new float[3];
    private float totalCalibrationTime;
    private OnCalibrationProgressListener onCalibrationProgressListener = null;
    private OnQuaternionReadyListener onQuaternionReadyListener = null;
    Context context;

    public GyroscopeProcessor(Context context){
        worker.start();
        this.context = context;
        Arrays.fill(calibrationData, 0);

        // A missing key yields zero, so without a saved calibration samples pass through
        // unchanged.
        SharedPreferences settings = context.getSharedPreferences("gyrodata", Context.MODE_PRIVATE);
        calibrationData[0] = settings.getFloat("x", 0);
        calibrationData[1] = settings.getFloat("y", 0);
        calibrationData[2] = settings.getFloat("z", 0);
    }

    public void reset(){
        worker.post(new Runnable() {
            @Override
            public void run() {
                q.set(0,0,0,1);
            }
        });
    }

    public void setOnCalibrationProgressListener(
            OnCalibrationProgressListener onCalibrationProgressListener){
        this.onCalibrationProgressListener = onCalibrationProgressListener;
    }


    public void setOnQuaternionReadyListener(
            OnQuaternionReadyListener onQuaternionReadyListener){
        this.onQuaternionReadyListener = onQuaternionReadyListener;
    }

    /**
     * The calibration fields are reset on the worker, like the reset of q, behind samples already
     * posted.
     */
    public void calibrate(){
        worker.post(new Runnable() {
            @Override
            public void run() {
                totalCalibrationTime = 0;
                Arrays.fill(calibrationData, 0);
                needCalibrate = true;
            }
        });
        // Also returns q to the identity, queued after the calibration reset.
        reset();
    }

    /**
     * Ends the worker thread once the samples already posted have run.
     */
    public void quit(){
        worker.quit();
    }


    public void processGyroscopeData(final float gyroData[], final float delta){
        worker.post(new Runnable() {
            @Override
            public void run() {
                if (needCalibrate)
                    processCalibrate(gyroData, delta);
                else
                    process(gyroData, delta);

            }
        });
    }

    private void processCalibrate(float[] gyroData, float delta) {
        // Sums the rotation per axis; a rate of 0.02 over a delta of 0.01 adds 0.0002.
        calibrationData = add(calibrationData, multiply(gyroData, delta));
        totalCalibrationTime += delta;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCalibrationProgressListener != null)
                    onCalibrationProgressListener
                            .onCalibrationProgress(totalCalibrationTime, 10);
            }
        });

        // Ends on the first sample that takes the summed delta past 10, the same total the
        // progress callback reports against. For a steady x rate of 0.02 over a total of 10.01,
        // the sum is 0.2002 and the bias becomes -0.02.
        if (totalCalibrationTime > 10){
            // The negated mean rate becomes the bias offset added to each sample
            calibrationData = multiply(calibrationData, -1f / totalCalibrationTime);
            needCalibrate = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The bias is saved whether or not a progress listener is set.
                    SharedPreferences settings = context.getSharedPreferences("gyrodata",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putFloat("x", calibrationData[0]);
                    editor.putFloat("y", calibrationData[1]);
                    editor.putFloat("z", calibrationData[2]);
                    // Writes synchronously on the handler thread before the finish callback fires.
                    editor.commit();
                    if (onCalibrationProgressListener != null)
                        onCalibrationProgressListener.onCalibrationFinished();

                }
            });

        }

    }

    private void process(float[] gyroData, float delta) {
        // add returns a new array, so the caller's sample array is left as it was.
        float[] calibratedData = add(gyroData, calibrationData);

        // Integrate the angular rate: q += 0.5 * q * omega * dt
        Quaternion q = new Quaternion(this.q);
        q.mul(new Quaternion(calibratedData[0], calibratedData[1], calibratedData[2], 0));
        q.mul(0.5f);
        q.mul(delta);
        this.q.add(q);
        // The additive step lengthens q slightly, so normalizing keeps it a unit rotation.
        this.q.nor();

        // A copy taken here is sent, because the worker keeps changing this.q.
        final Quaternion ready = new Quaternion(this.q);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onQuaternionReadyListener != null)
                    onQuaternionReadyListener.onQuaternionReady(ready);
            }
        });

    }

    public interface OnCalibrationProgressListener {
        void onCalibrationProgress(float time, float total);
        void onCalibrationFinished();
    }

    public interface OnQuaternionReadyListener{
        void onQuaternionReady(Quaternion q);
    }

    private float[] multiply(float[] values, float factor) {
        float[] val = new float[values.length];
        for(int i=0; i<values.length; i++)
            val[i] = values[i] * factor;
        return val;
    }

    /**
     * Sizes the result by the first array, so the second must be at least as long.
     */
    private float[] add(float[] first, float[] second) {
        float[] val = new float[first.length];
        for(int i=0; i<first.length; i++)
            val[i] = first[i] + second[i];
        return val;
    }

}
