/*
 * Drives a demo player screen that binds to SoundPlayerService, offers two bundled clips plus any
 * file in the BlackBoneDemos folder on external storage, and shows head orientation from gyroscope
 * quaternions. onResume fills the file spinner, then starts and binds the service.
 * onServiceConnected wires the listeners and matches the spinner to the service's current source.
 * Spinner selections and state reports cooperate through the needSetDataSource flag, so a new
 * source is only handed to the service when it is idle, prepared or stopped. onPause detaches the
 * service's listeners, unbinds, and stops the service only in those states, so in any other state,
 * such as started (playing), it keeps running. The options menu opens one of two dialogs, for
 * calibration or for audio parameters, and only one is shown at a time.
 */
package one.blackb.demo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.badlogic.gdx.math.Quaternion;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    /**
     * Logs at error level, prefixing each message with the current thread's name, so callbacks
     * from other threads are told apart from UI-thread calls in the log.
     */
    private static void log(String s) {
        Log.e("[---MainActivity---]", Thread.currentThread().getName() + ": " + s);
    }

    /**
     * Ends with a separator, so appending a bare file name from the spinner gives a full path,
     * e.g. "<storage>/BlackBoneDemos/song.wav".
     */
    private static final String DEMOS_DIR = Environment.getExternalStorageDirectory() + File.separator + "BlackBoneDemos" + File.separator;

    private Spinner fileSpinner;
    private TextView angle;
    private TextView message1;
    private TextView message2;
    private TextView message3;
    /**
     * Custom view that draws the sound sources; it is rotated from gyroscope data and told the
     * channel count by the service.
     */
    private SoundSourcesRotation channelsImage;
    private ServiceConnection sConn;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Null until onServiceConnected and reset in onPause and onServiceDisconnected; every handler
     * checks it before use, because the views can be clicked while no service is bound.
     */
    private SoundPlayerService soundPlayerService;
    /**
     * Set when a file should be loaded but the service is in a state where setDataSource is not
     * called yet; the state listener loads the pending file once the service reports idle, prepared
     * or stopped, then clears the flag.
     */
    private boolean needSetDataSource = false;
    /**
     * Calibration (cw) and parameters (pw) dialogs; non-null means the dialog is showing, and both
     * are set back to null whenever they are dismissed so they can be opened again.
     */
    private DialogWindow cw = null;
    private DialogWindow pw = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log("onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        fileSpinner = (Spinner) findViewById(R.id.file_spinner);

        final Button play_pause_button = (Button) findViewById(R.id.play_pause_button);
        final Button stop_button = (Button) findViewById(R.id.stop_button);

        channelsImage = (SoundSourcesRotation) findViewById(R.id.channels_image);
        // Tapping the rotation view resets the gyroscope processor in the service, which is how
        // the user re-zeroes the heading.
        channelsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soundPlayerService != null)
                    soundPlayerService.resetGyroscopeProcessor();
            }
        });


        angle = (TextView) findViewById(R.id.angle);
        message1 = (TextView) findViewById(R.id.message1);
        message2 = (TextView) findViewById(R.id.message2);
        message3 = (TextView) findViewById(R.id.message3);

        // Bound with flag 0 in onResume, so it only connects because startService has already
        // created the service.
        sConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                log("onServiceConnected");
                soundPlayerService = ((SoundPlayerService.SoundPlayerBinder) binder).getService();
                soundPlayerService.setOnQuaternionReadyListener(onQuaternionReadyListener);
                // The service reports how many channels the current source has, and the view
                // redraws its source layout to match.
                soundPlayerService.setOnChannelsCountListener(new SoundPlayerService.OnChannelsCountListener() {
                    public void onChannelsCount(int channelsCount) {
                        channelsImage.setChannelsCount(channelsCount);
                    }
                });
                // The service reports a source it can't play, and the screen shows its message.
                soundPlayerService.setOnErrorListener(new SoundPlayerService.OnErrorListener() {
                    public void onError(String message) {
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
                // Finds the spinner entry whose built path equals the service's current source, so
                // that after rebinding (for example on return from the background) the spinner
                // shows what is already loaded.
                String cPath = soundPlayerService.getDataSource();
                log("cPath: " + cPath);
                if (!"".equals(cPath)) {
                    int cnt = fileSpinner.getCount();
                    for (int i = 0; i < cnt; i++) {
                        String path = DEMOS_DIR + fileSpinner.getItemAtPosition(i);
                        if (i < 2)
                            path = "android.resource://" + getPackageName() + "/raw/" + fileSpinner.getItemAtPosition(i).toString().replace(".wav", "");
                        if (path.equals(cPath)) {
                            fileSpinner.setSelection(i);
                            break;
                        }
                    }
                } else {
                    // The service has no source yet, so the spinner's current choice is loaded on
                    // the next report of idle, prepared or stopped.
                    needSetDataSource = true;
                }
                // Rebuilds the path from the spinner's current selection each time, using the same
                // rule as above, so a pending load always uses the latest choice.
                soundPlayerService.setOnStateChangedListener(new SoundPlayerService.OnStateChangedListener() {
                    @Override
                    public void onStateChanged(int state) {
                        String path = DEMOS_DIR + fileSpinner.getSelectedItem();
                        if (fileSpinner.getSelectedItemPosition() < 2)
                            path = "android.resource://" + getPackageName() + "/raw/" + fileSpinner.getSelectedItem().toString().replace(".wav", "");
                        switch (state) {
                            case SoundPlayerService.STATE_STARTED:
                                if(play_pause_button!=null)
                                    play_pause_button.setText(R.string.pause);
                                break;
                            case SoundPlayerService.STATE_IDLE:
                            case SoundPlayerService.STATE_PREPARED:
                                // When idle or prepared, a pending file is loaded but not started.
                                if (needSetDataSource) {
                                    soundPlayerService.setDataSource(path);
                                    needSetDataSource = false;
                                }
                                break;
                            case SoundPlayerService.STATE_STOPPED:
                                // When stopped, a pending file is loaded and then played; the play
                                // call is posted 100 ms later instead of being made inside this
                                // callback.
                                if (needSetDataSource) {
                                    soundPlayerService.setDataSource(path);
                                    needSetDataSource = false;
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            soundPlayerService.play();
                                        }
                                    }, 100);
                                }
                            // The stopped case deliberately has no break, so it also resets the
                            // button label to play, like paused and completed.
                            case SoundPlayerService.STATE_PAUSED:
                            case SoundPlayerService.STATE_PLAYBACK_COMPLITED:
                                if(play_pause_button!=null)
                                    play_pause_button.setText(R.string.play);
                                break;
                        }
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                soundPlayerService = null;
            }
        };

        // The service may be null when clicked, so the click is then ignored.
        if (play_pause_button != null) {
            play_pause_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (soundPlayerService != null) {
                        int state = soundPlayerService.getState();
                        // Started pauses; prepared, stopped, completed and paused play; any other
                        // state (such as idle) does nothing.
                        if (state == SoundPlayerService.STATE_STARTED) {
                            soundPlayerService.pause();
                        } else if (state == SoundPlayerService.STATE_STOPPED || state == SoundPlayerService.STATE_PREPARED
                                || state == SoundPlayerService.STATE_PLAYBACK_COMPLITED || state == SoundPlayerService.STATE_PAUSED) {
                            soundPlayerService.play();
                        }

                    }
                }
            });
        }

        if (stop_button != null) {
            stop_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    // Stop is only sent while started; in every other state the click is
                    // ignored.
                    if (soundPlayerService != null && soundPlayerService.getState() == SoundPlayerService.STATE_STARTED) {
                        soundPlayerService.stop();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        log("onResume");

        // The two bundled clips always come first, at positions 0 and 1; the path-building code
        // elsewhere relies on this order.
        ArrayList<String> filenames = new ArrayList<>();
        filenames.add("shooting_around.wav");
        filenames.add("engine_and_rain.wav");

        File sd = new File(DEMOS_DIR);
        // Creates the demo folder if it is missing, so users have a place to copy their own files.
        sd.mkdirs();
        File[] sdDirList = sd.listFiles();
        // listFiles returns null if the folder can't be read or isn't a directory; then only the
        // two bundled entries are listed.
        if (sdDirList != null) {
            for (File aSdDirList : sdDirList) {
                filenames.add(aSdDirList.getName());
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, filenames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fileSpinner.setAdapter(adapter);
        // Rebuilt on every resume, so files added to the folder while the app was away show up.
        fileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                log("!!! " + getPackageName() + " " + position);
                if (soundPlayerService != null) {
                    String path;
                    String cPath = soundPlayerService.getDataSource();
                    if (position < 2)
                        path = "android.resource://" + getPackageName() + "/raw/" + fileSpinner.getSelectedItem().toString().replace(".wav", "");
                    else
                        path = DEMOS_DIR + fileSpinner.getSelectedItem();
                    // Does nothing if the chosen file is already the service's source, which also
                    // covers the selection set by onServiceConnected.
                    if (!path.equals(cPath)) {

                        int state = soundPlayerService.getState();
                        // When idle, stopped or prepared, the source is replaced at once.
                        if (state == SoundPlayerService.STATE_IDLE || state == SoundPlayerService.STATE_STOPPED
                                || state == SoundPlayerService.STATE_PREPARED) {
                            soundPlayerService.setDataSource(path);
                            needSetDataSource = false;
                        } else {
                            // In any other state the player is stopped first and the new file is
                            // loaded by the state listener when it next reports idle, prepared or
                            // stopped.
                            soundPlayerService.stop();
                            needSetDataSource = true;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Drops any pending load when the spinner has no selection.
                needSetDataSource = false;
            }
        });

        // startService keeps the service alive after unbinding in onPause, so playback can
        // continue while the activity is hidden.
        Intent intent = new Intent(this, SoundPlayerService.class);
        startService(intent);
        bindService(intent, sConn, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();

        log("onPause");

        boolean needStop = false;

        if (soundPlayerService != null) {
            // Detached before unbinding so the service stops calling into this activity's views
            // and its cleared service field while it is paused; onServiceConnected sets them again.
            soundPlayerService.setOnQuaternionReadyListener(null);
            soundPlayerService.setOnStateChangedListener(null);
            soundPlayerService.setOnChannelsCountListener(null);
            soundPlayerService.setOnErrorListener(null);
            int state = soundPlayerService.getState();
            // Only when stopped, idle or prepared is the service stopped after unbinding; otherwise
            // it keeps running.
            if (state == SoundPlayerService.STATE_STOPPED || state == SoundPlayerService.STATE_IDLE
                    || state == SoundPlayerService.STATE_PREPARED) {
                needStop = true;
            }
        }

        // The field is cleared right away instead of waiting for onServiceDisconnected, which is
        // not called on a normal unbind.
        unbindService(sConn);
        soundPlayerService = null;

        if (needStop) {
            Intent intent = new Intent(this, SoundPlayerService.class);
            stopService(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Opening calibration closes the parameters dialog first, so at most one dialog is
            // shown.
            case R.id.calibrate:
                if(pw!=null){
                    pw.dismiss();
                    pw = null;
                }
                // If the calibration dialog is already showing, the menu item does nothing more.
                if(cw==null) {
                    cw = new DialogWindow(this, R.id.main, R.layout.calibration_dialog);
                    final Button startButton = (Button) cw.findViewById(R.id.start_button);
                    final TextView message = (TextView) cw.findViewById(R.id.message);
                    final TextView timer = (TextView) cw.findViewById(R.id.timer);
                    if (startButton != null) {
                        startButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                message.setText(R.string.calibrate_wait_message);
                                startButton.setVisibility(View.GONE);
                                timer.setVisibility(View.VISIBLE);
                                // The wait message and timer are shown even if no service is
                                // bound, in which case calibration does not start.
                                if (soundPlayerService != null)
                                    soundPlayerService.calibrateGyroscope();
                            }
                        });
                    }
                    cw.show();
                    // The progress listener is only registered if the service is bound when the
                    // dialog opens.
                    if (soundPlayerService != null) {
                        soundPlayerService.setOnCalibrationProgressListener(new GyroscopeProcessor.OnCalibrationProgressListener() {
                            @Override
                            public void onCalibrationProgress(float progress, float total) {
                                // Checks cw because the dialog may already have been closed with
                                // Back while calibration runs.
                                if (cw != null) {
                                    // Shows the remaining time rounded to a whole number, e.g.
                                    // progress 2.4 of total 5 gives 3.
                                    timer.setText(String.format(getString(R.string.secounds), Math.round(total - progress)));
                                }
                            }

                            @Override
                            public void onCalibrationFinished() {
                                // Closes the dialog by itself when calibration ends, unless the
                                // user already closed it.
                                if (cw != null) {
                                    cw.dismiss();
                                    cw = null;
                                }
                            }
                        });
                    }
                }

                return true;
            case R.id.parameters:
                // Opening parameters closes the calibration dialog first, so at most one dialog is
                // shown.
                if(cw!=null){
                    cw.dismiss();
                    cw = null;
                }
                if(pw==null){
                    pw = new DialogWindow(this,R.id.main,R.layout.parameters_dialog);
                    final Button site_button = (Button) pw.findViewById(R.id.site_button);
                    final Spinner mixmode = (Spinner) pw.findViewById(R.id.mixmode_spinner);
                    final CheckBox useDelayFilter = (CheckBox) pw.findViewById(R.id.useDelayFilter_checkbox);
                    final CheckBox useVolumeFilter = (CheckBox) pw.findViewById(R.id.useVolumeFilter_checkbox);
                    final EditText earAngle_editText = (EditText) pw.findViewById(R.id.earAngle_editText);
                    final Button earAngle_up_button = (Button) pw.findViewById(R.id.earAngle_up_button);
                    final Button earAngle_down_button = (Button) pw.findViewById(R.id.earAngle_down_button);
                    final EditText earCoefficient_editText = (EditText) pw.findViewById(R.id.earCoefficient_editText);
                    final Button earCoefficient_up_button = (Button) pw.findViewById(R.id.earCoefficient_up_button);
                    final Button earCoefficient_down_button = (Button) pw.findViewById(R.id.earCoefficient_down_button);
                    final EditText headRadius_editText = (EditText) pw.findViewById(R.id.headRadius_editText);
                    final Button headRadius_up_button = (Button) pw.findViewById(R.id.headRadius_up_button);
                    final Button headRadius_down_button = (Button) pw.findViewById(R.id.headRadius_down_button);
                    final EditText distanceCoefficient_editText = (EditText) pw.findViewById(R.id.distanceCoefficient_editText);
                    final Button distanceCoefficient_up_button = (Button) pw.findViewById(R.id.distanceCoefficient_up_button);
                    final Button distanceCoefficient_down_button = (Button) pw.findViewById(R.id.distanceCoefficient_down_button);

                    if (site_button != null) {
                        site_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Uri uri = Uri.parse("http://demo-vendor.example");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        });
                    }
                    if (mixmode != null) {
                        ArrayList<String> items = new ArrayList<>();
                        items.add(getString(R.string.mixmode_normal));
                        items.add(getString(R.string.mixmode_or));
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mixmode.setAdapter(adapter);
                        // The spinner position is used directly as the mix mode value: 0 for the
                        // normal entry, 1 for the other.
                        if(soundPlayerService!=null)
                            mixmode.setSelection(soundPlayerService.getMixmode());
                        mixmode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                if (soundPlayerService != null)
                                    soundPlayerService.setMixmode(position);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                    }
                    if (useVolumeFilter != null) {
                        if(soundPlayerService!=null)
                            useVolumeFilter.setChecked(soundPlayerService.getUseVolumeFilter());
                        useVolumeFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (soundPlayerService != null)
                                    soundPlayerService.setUseVolumeFilter(isChecked);
                            }
                        });
                    }
                    if (useDelayFilter != null) {
                        if(soundPlayerService!=null)
                            useDelayFilter.setChecked(soundPlayerService.getUseDelayFilter());
                        useDelayFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (soundPlayerService != null)
                                    soundPlayerService.setUseDelayFilter(isChecked);
                            }
                        });
                    }
                    // Each control is filled from the service's current value when the dialog
                    // opens; if no service is bound the fields stay as laid out.
                    if(earAngle_editText!=null&&soundPlayerService!=null)
                        earAngle_editText.setText(String.format(getString(R.string.degree),soundPlayerService.getEarAngle()));
                    if(earAngle_down_button!=null)
                        earAngle_down_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(earAngle_editText!=null&&soundPlayerService!=null){
                                    int a = soundPlayerService.getEarAngle();
                                    // The buttons change the ear angle one degree per click and
                                    // never move it below 0 or above 90.
                                    if(a>0)
                                        a--;
                                    soundPlayerService.setEarAngle(a);
                                    earAngle_editText.setText(String.format(getString(R.string.degree),a));
                                }
                            }
                        });
                    if(earAngle_up_button!=null)
                        earAngle_up_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(earAngle_editText!=null&&soundPlayerService!=null){
                                    int a = soundPlayerService.getEarAngle();
                                    if(a<90)
                                        a++;
                                    soundPlayerService.setEarAngle(a);
                                    earAngle_editText.setText(String.format(getString(R.string.degree),a));
                                }
                            }
                        });
                    if(earCoefficient_editText!=null&&soundPlayerService!=null)
                        earCoefficient_editText.setText(String.format("%.2f",soundPlayerService.getEarCoefficient()));
                    if(earCoefficient_down_button!=null)
                        earCoefficient_down_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(earCoefficient_editText!=null&&soundPlayerService!=null){
                                    // The coefficient is handled in hundredths to avoid float
                                    // drift, so each click changes it by 0.05; e.g. 0.73 becomes
                                    // 73, and up gives 78, stored as 0.78.
                                    int a = (int)Math.round(100.0*soundPlayerService.getEarCoefficient());
                                    if(a>0)
                                        a-=5;
                                    soundPlayerService.setEarCoefficient(a/100f);
                                    earCoefficient_editText.setText(String.format("%.2f",a/100f));
                                }
                            }
                        });
                    if(earCoefficient_up_button!=null)
                        earCoefficient_up_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(earCoefficient_editText!=null&&soundPlayerService!=null){
                                    int a = (int)Math.round(100.0*soundPlayerService.getEarCoefficient());
                                    a+=5;
                                    soundPlayerService.setEarCoefficient(a/100f);
                                    earCoefficient_editText.setText(String.format("%.2f",a/100f));
                                }
                            }
                        });
                    // The head radius is shown as value times 100 with one decimal, e.g. 0.0875
                    // rounds to 88 thousandths and is shown as "8.8".
                    if(headRadius_editText!=null&&soundPlayerService!=null)
                        headRadius_editText.setText(String.format("%.1f", Math.round(soundPlayerService.getHeadRadius()*1000)/10f));
                    if(headRadius_down_button!=null)
                        headRadius_down_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(headRadius_editText!=null&&soundPlayerService!=null){
                                    // Each click moves the radius by 5 thousandths (0.5 on the
                                    // display); the down button doesn't go below 5 thousandths.
                                    int a = Math.round(soundPlayerService.getHeadRadius()*1000);
                                    if(a>5)
                                        a-=5;
                                    soundPlayerService.setHeadRadius(a/1000f);
                                    headRadius_editText.setText(String.format("%.1f",a/10f));
                                }
                            }
                        });
                    if(headRadius_up_button!=null)
                        headRadius_up_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(headRadius_editText!=null&&soundPlayerService!=null){
                                    int a = Math.round(soundPlayerService.getHeadRadius()*1000);
                                    a+=5;
                                    soundPlayerService.setHeadRadius(a/1000f);
                                    headRadius_editText.setText(String.format("%.1f",a/10f));
                                }
                            }
                        });
                    // The display truncates with a cast, while the buttons below round the stored
                    // value before changing it by 1.
                    if(distanceCoefficient_editText!=null&&soundPlayerService!=null)
                        distanceCoefficient_editText.setText(String.format("%d",(int)soundPlayerService.getDistanceCoefficient()));
                    if(distanceCoefficient_down_button!=null)
                        distanceCoefficient_down_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(distanceCoefficient_editText!=null&&soundPlayerService!=null){
                                    // The down button does not go below 0.
                                    int a = Math.round(soundPlayerService.getDistanceCoefficient());
                                    if(a>0)
                                        a--;
                                    soundPlayerService.setDistanceCoefficient(a);
                                    distanceCoefficient_editText.setText(String.format("%d",a));
                                }
                            }
                        });
                    if(distanceCoefficient_up_button!=null)
                        distanceCoefficient_up_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(distanceCoefficient_editText!=null&&soundPlayerService!=null){
                                    int a = Math.round(soundPlayerService.getDistanceCoefficient());
                                    a++;
                                    soundPlayerService.setDistanceCoefficient(a);
                                    distanceCoefficient_editText.setText(String.format("%d",a));
                                }
                            }
                        });
                    pw.show();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the calibration dialog first, then the parameters dialog, and only leaves
        // the screen when neither is showing.
        if (cw != null) {
            cw.dismiss();
            cw = null;
        }else if (pw != null) {
            pw.dismiss();
            pw = null;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Given to the service in onServiceConnected and removed in onPause; each quaternion updates
     * the rotated image and the angle readouts.
     */
    GyroscopeProcessor.OnQuaternionReadyListener onQuaternionReadyListener = new GyroscopeProcessor.OnQuaternionReadyListener() {
        @Override
        public void onQuaternionReady(Quaternion q) {
            // The angle around the negative z axis is used, and the image is rotated by its
            // negative, so the sources turn against the head's turn and stay fixed in space.
            float t = q.getAngleAround(0, 0, -1);
            channelsImage.setRotation(-t);
            message1.setText(String.format("ox: %d", Math.round(q.getAngleAround(1, 0, 0))));
            message2.setText(String.format("oy: %d", Math.round(q.getAngleAround(0, 1, 0))));
            message3.setText(String.format("oz: %d", Math.round(q.getAngleAround(0, 0, 1))));
            int a = Math.round(t);
            // getAngleAround returns degrees from 0 to 360, and this maps them to -180 to 180;
            // e.g. 270 is shown as -90.
            if (a > 180)
                a -= 360;
            angle.setText(String.format(getString(R.string.degree), a));
        }
    };

}
