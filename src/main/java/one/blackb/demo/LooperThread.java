/*
 * Runs a named thread with its own message loop so other threads can queue runnables onto it. The
 * loop's handler exists only after run has prepared the looper; until then post refuses work. An
 * optional callback is posted to the constructing thread's looper once the thread is ready.
 */
package one.blackb.demo;

import android.os.Handler;
import android.os.Looper;

public class LooperThread extends Thread {

    private Handler mainHandler = new Handler();

    private String name = "Thread";

    private Runnable onReady = null;

    private Handler mHandler = null;

    public LooperThread(String name){
        this.name = name;
    }

    public LooperThread(String name, Runnable onReady){
        this.name = name;
        this.onReady = onReady;
    }

    @Override
    public void run() {
        setName(name);
        Looper.prepare();

        mHandler = new Handler();

        if (onReady != null)
            mainHandler.post(onReady);

        Looper.loop();
    }

    /**
     * Returns false and drops the runnable when the looper is not yet prepared.
     */
    public boolean post(Runnable runnable){
        boolean result = false;
        if (mHandler != null) {
            this.mHandler.post(runnable);
            result =true;
        }

        return result;
    }

    /**
     * Ends the looper once the runnables already posted have run.
     */
    public void quit(){
        post(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        });
    }
}
