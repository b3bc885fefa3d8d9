/*
 * Plays one audio file as positional stereo. A worker thread extracts and decodes the audio track
 * and folds each two- or six-channel frame into one left and one right sample, using per-channel
 * delay and volume filters that depend on the head angle. A writer thread then feeds the result to
 * an AudioTrack. The head angle comes from gyroscope events, which GyroscopeProcessor turns into
 * quaternions handed back to this service. Clients bind, call setDataSource, wait for
 * STATE_PREPARED, then call play, pause or stop; most transitions are posted to the handler and
 * reported through setState. Filter settings persist in the "filtersdata" preferences, and a
 * completed pass restarts playback.
 */
package one.blackb.demo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.badlogic.gdx.math.Quaternion;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 3D sound player.
 *
 */
public class SoundPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {
	
	/**
	 * Logs at error level and prefixes the current thread's name, so messages from the main,
	 * worker and writer threads can be told apart.
	 */
	private static void log(String message) {
		Log.e("[---PlayerService---]", Thread.currentThread().getName() + ": " + message);			
	}

	/**
	 * MIX_MODE_NORMAL scales each channel by 1/channelsCount and sums; MIX_MODE_OR keeps full
	 * level and combines same-signed values by taking the larger magnitude (see addDoubleSamples).
	 */
	public static final int MIX_MODE_NORMAL = 0;
	public static final int MIX_MODE_OR = 1;

	/**
	 * Normal sequence is INIT, IDLE, PREPARING, PREPARED, STARTED, then STOPPED, PAUSED or
	 * PLAYBACK_COMPLITED; setState acts on STARTED and PLAYBACK_COMPLITED specially.
	 */
	public static final int STATE_INIT = 0;
	public static final int STATE_IDLE = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_PREPARED = 3;
	public static final int STATE_STARTED = 4;
	public static final int STATE_STOPPED = 5;
	public static final int STATE_PAUSED = 6;
	public static final int STATE_PLAYBACK_COMPLITED = 7;

	/**
	 * Returned from onBind; its getService hands bound clients this instance directly.
	 */
	private SoundPlayerBinder binder = new SoundPlayerBinder();

	/**
	 * Service binder.
	 *
	 */
	public class SoundPlayerBinder extends Binder {
		
		/**
		 * Returns SoundPlayerService object for calling service's methods.
		 */
		SoundPlayerService getService() {
			return SoundPlayerService.this;
		}
    }	

	/**
	 * System sensor manager
	 */
	private SensorManager mSensorManager;

	/**
	 * Gyroscope event listener
	 */
	private SensorEventListener mSensorListener = new SensorEventListener() {
          public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
              // Reuses one three-element array for every gyroscope event instead of allocating per
              // event.
              System.arraycopy(event.values, 0, gyroscopeValues, 0, gyroscopeValues.length);
              // Converts the nanosecond timestamp gap to seconds. The first event has no previous
              // timestamp (lastGyroscopeTimestamp is -1), so it only records the time and is not
              // processed.
              float dT = (event.timestamp - lastGyroscopeTimestamp) * NS2S;
              if(lastGyroscopeTimestamp != -1)
				gyroscopeProcessor.processGyroscopeData(gyroscopeValues, dT);
			  lastGyroscopeTimestamp = event.timestamp;
            }
          }

          public void onAccuracyChanged(Sensor sensor, int accuracy) {
          }
        };

	/**
	 * External quaternion listener
	 */
	GyroscopeProcessor.OnQuaternionReadyListener extOnQuaternionReadyListener = null;
	
	/**
	 * Internal quaternion listener
	 */
	GyroscopeProcessor.OnQuaternionReadyListener onQuaternionReadyListener = new GyroscopeProcessor.OnQuaternionReadyListener(){
		public void onQuaternionReady(Quaternion q){		
			// Reads the rotation in degrees around the negative Z axis and rounds it to whole
			// degrees; values above 180 are shifted down, so 350 becomes -10 and the head angle
			// lies in -179..180.
			float angleAround = q.getAngleAround(0, 0, -1);
			int angle = Math.round(angleAround);
			if(angle > 180)
				angle = angle - 360;
			setAngle(angle);
			
			// Forwarded after the head angle is updated, so an outside observer sees the same
			// quaternion the mixer used.
			if(extOnQuaternionReadyListener != null)
				extOnQuaternionReadyListener.onQuaternionReady(q);
		}
	};

	/**
	 * Reset gyroscope processor
	 */
	public void resetGyroscopeProcessor(){
		log("resetGyroscopeProcessor");		
		gyroscopeProcessor.reset();
	}

	/**
	 * Start gyroscope-sensor calibration
	 */
	public void calibrateGyroscope(){
		log("calibrateGyroscope");
		gyroscopeProcessor.calibrate();
	}

	/**
	 * Set quaternion listener.
	 */
	public void setOnQuaternionReadyListener(GyroscopeProcessor.OnQuaternionReadyListener ql){
		log("setOnQuaternionReadyListener");
		extOnQuaternionReadyListener = ql;
		gyroscopeProcessor.setOnQuaternionReadyListener( onQuaternionReadyListener );
	}

	/**
	 * Set gyroscope sensor calibration progress listener
	 */
	public void setOnCalibrationProgressListener(GyroscopeProcessor.OnCalibrationProgressListener listener){
		log("setOnCalibrationProgressListener");
		gyroscopeProcessor.setOnCalibrationProgressListener(listener);
	}

	/**
	 * Decoder pipeline objects. They are created and released on the worker thread; audioTrack is
	 * also written on the writer thread.
	 */
	private AudioTrack audioTrack;
	private MediaCodec codec;
	private MediaExtractor extractor;
	private MediaFormat iformat;
	private MediaFormat oformat;
	private LooperThread writer;
	private LooperThread worker;
	/**
	 * Current player state; changed through setState so the wake lock and listeners follow every
	 * change.
	 */
	private int state = STATE_INIT;	
	private OnStateChangedListener stateListener = null;
	private OnErrorListener errorListener = null;
	private OnChannelsCountListener channelsCountListener = null;
	private boolean haveAudioFocus = false;
	/**
	 * Created with the service, so it runs posted work on the thread that created the service, the
	 * main thread for a service; worker code posts every listener call and most state changes
	 * through it.
	 */
	private Handler handler = new Handler();
	private PowerManager.WakeLock wakeLock = null;
	private GyroscopeProcessor gyroscopeProcessor;
	private float[] gyroscopeValues = new float[3];
	private long lastGyroscopeTimestamp = -1;		// last frames timestamp for gyroscope data processing
	
	/**
	 * Multiplies a nanosecond difference to get seconds.
	 */
	private static final float NS2S = 1.0f / 1000000000.0f;	
	/**
	 * Path or URI string of the current source, parsed with Uri.parse in prepare.
	 */
	private String cPath = "";
	private int trackId = -1;
	/**
	 * Set by stop or by an unsupported channel count to end the decode loop with STATE_STOPPED.
	 */
	private boolean terminate = false;
	/**
	 * Set by pause to end the decode loop with STATE_PAUSED while keeping the extractor position.
	 */
	private boolean pause = false;
	/**
	 * Head angle in degrees, written by setAngle and read once per decoded buffer in process.
	 */
	private float headAngle = 0;
	private SampleAccumilator sampleAccumilator = null;
	private int mixmode = MIX_MODE_NORMAL; 
	
	/**
	 * Number of output buffers posted to the writer thread and not yet written to the track.
	 */
	private final AtomicInteger buffersWriten = new AtomicInteger(0);

	private static final int GYRO_TYPE = Sensor.TYPE_GYROSCOPE;
	private static final int MAGNETIC_TYPE = Sensor.TYPE_MAGNETIC_FIELD;	
	
	/**
	 * Filter defaults, replaced in onCreate by any values saved in preferences and passed to the
	 * filters on every processed sample.
	 */
	private boolean useVolumeFilter = true;
	private float earAngle = 30.0f;
	private float earCoefficient = 0.25f;

	private boolean useDelayFilter = true;
	private float headRadius = 0.075f;
	private float distanceCoeficient = 20.0f;

	/**
	 * On service created
	 */
   	@Override
    public void onCreate() { 	
		log("onCreate");	

		super.onCreate();

		// The writer thread only calls audioTrack.write, so a blocking write never stalls decoding
		// on the worker thread.
		writer = new LooperThread( "WriterThread" );
		writer.start();		
		
		// The worker thread runs prepare and process in posted order, so a new source or pass
		// never overlaps a running one; it is handed a runnable that moves the state to
		// STATE_IDLE.
		worker = new LooperThread( "WorkerThread", new Runnable(){ public void run(){ setState(STATE_IDLE); } } );
		worker.start();
		
		// Built before the sensor listener is registered, because the listener calls it on the
		// first pair of gyroscope events.
		gyroscopeProcessor = new GyroscopeProcessor( this );
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		
		// Power manager to hold wake lock mechanism (for background working)
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE); 
        // A partial wake lock keeps the CPU running with the screen off; setState holds it only in
        // STATE_STARTED.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SpeindWakeLock"); 
        
        // Filters settings
        SharedPreferences settings  = getSharedPreferences("filtersdata", MODE_PRIVATE);
        // Each setting falls back to the field's initial value when nothing has been saved yet.
        mixmode = settings.getInt("mixmode", mixmode);
        useVolumeFilter = settings.getBoolean("useVolumeFilter", useVolumeFilter);
        earAngle = settings.getFloat("earAngle", earAngle);
        earCoefficient = settings.getFloat("earCoefficient", earCoefficient);
        useDelayFilter = settings.getBoolean("useDelayFilter", useDelayFilter);
        headRadius = settings.getFloat("headRadius", headRadius);
        distanceCoeficient = settings.getFloat("distanceCoeficient", distanceCoeficient);
        
		// Only the gyroscope is registered, at the fastest rate, so onSensorChanged receives
		// gyroscope events from this registration.
		mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(GYRO_TYPE), SensorManager.SENSOR_DELAY_FASTEST);
	}

	/**
	 * On service destroy
	 */
	@Override
	public void onDestroy() {
		log("OnDestroy");

		// Sensor updates and the gyroscope processor are shut down first so no new head angles
		// arrive during teardown.
		mSensorManager.unregisterListener(mSensorListener);
		gyroscopeProcessor.quit();

		if(wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		
		// When playing, stop only raises the terminate flag; the worker's running pass then ends
		// and posts STATE_STOPPED. When paused, stop switches straight to STATE_STOPPED.
		if(state != STATE_STOPPED && state != STATE_IDLE)
			stop();
		
		freeAudioFocus();
		
		// Releases the player's objects once any running pass has ended, then ends the threads.
		worker.post(new Runnable(){ public void run(){
			if(audioTrack != null)
				audioTrack.release();
			if(extractor != null)
				extractor.release();
			writer.quit();
		}});
		worker.quit();
		
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		log("onBind");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		log("onUnbind");
		return super.onUnbind(intent);
	}

	@Override
   	public int onStartCommand(Intent intent, int flags, int startId) {
   		// START_NOT_STICKY tells the system not to recreate the service after killing it; the
   		// service is meant to be bound.
   		return START_NOT_STICKY;  
  	}
	
	/**
	 * Prepare
	 */
	private void prepare(){
		// Runs on the worker thread; each result, error or success, is posted to the handler so
		// listeners and setState run on the main thread.
		log("prepare");
		
		extractor = new MediaExtractor();
		
		try{
			// A failure here reports the exception message and returns the player to STATE_IDLE;
			// the extractor object is kept until the next setDataSource releases it.
			extractor.setDataSource(getApplication(), Uri.parse(cPath), null);
		}
		catch(final Exception e){
	        handler.post(new Runnable(){ public void run(){
	        	if(errorListener != null)
	        		errorListener.onError(e.getMessage());
	        	setState(STATE_IDLE);
	        } });
	        return;
		}
				
		trackId = -1;		
		// Picks the first track whose MIME type starts with "audio"; because the loop breaks
		// there, iformat is left holding that track's format for process.
		for (int i = 0; i < extractor.getTrackCount(); i++) {
		    iformat = extractor.getTrackFormat(i);
		    if (iformat.getString(MediaFormat.KEY_MIME).startsWith("audio")) {		    	
		    	trackId = i;
		    	break;
		    }
		}
		
		if(trackId == -1){
	        handler.post(new Runnable(){ public void run(){
	        	if(errorListener != null)
	        		errorListener.onError("Звуковая дорожка не найдена.");
	        	setState(STATE_IDLE);
	        } });
		}else{	        
			// These come from the container's format; the channel count is reported now and again
			// later from the decoder's output format.
			final int sampleRate = iformat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			final int channelsCount = iformat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);	
			
			handler.post(new Runnable(){ public void run(){
				if(channelsCountListener != null)
					channelsCountListener.onChannelsCount(channelsCount);        	
			} });
			
			// The track is always stereo 16-bit PCM, since mixing reduces every frame to one left
			// and one right sample; its buffer is the minimum size for that layout.
			audioTrack = new AudioTrack(
					AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, 
					AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT), 
					AudioTrack.MODE_STREAM
			);
					
	        handler.post(new Runnable(){ public void run(){ setState(STATE_PREPARED); } });
	    } 
	}
	
	/**
	 * Processing
	 */
	private void process(){		
		// Runs on the worker thread and blocks it until the pass ends; the terminate and pause
		// flags set from other threads end the loop.
		log("process");

		// Clears a request left from an earlier pass so the new pass does not end at once.
		terminate = false;
		
		final String mime = iformat.getString(MediaFormat.KEY_MIME);
		try {
			codec = MediaCodec.createDecoderByType(mime);
		} catch (final IOException e) {
			handler.post(new Runnable(){ public void run(){
	        	if(errorListener != null)
	        		errorListener.onError(e.getMessage());
	        	setState(STATE_IDLE);
	        } });
			return;
		}
		
		// A new decoder is created and configured for each pass, so the loop below sees a fresh
		// output-format change and rebuilds the filters.
		codec.configure(iformat, null, null, 0);
		codec.start();
		audioTrack.play();		
		extractor.selectTrack(trackId);
		// On resume the state is still STATE_PAUSED here, because STATE_STARTED is posted
		// afterwards, so the extractor continues where it stopped; every other start rewinds to
		// the beginning.
		if(state != STATE_PAUSED){
			extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
		}else{
			sampleAccumilator = null;
		}
		
		ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
		ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
		
		handler.post(new Runnable(){ public void run(){ setState(STATE_STARTED); } });
		
		boolean extractorEOF = false;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

		// Processing		
		float level = 1.0f;
											
		// Base angle in degrees for each source channel index, negative toward the left; stereo
		// uses only the first two entries, -30 and 30.
		List<Float> channelBaseAngles = Arrays.asList( -30f, 30f, 0f, 0f, -110f, 110f);	// для 5+1
		ArrayList<DelayFilter> delayFilters = null;
		ArrayList<AmplitudePhaseFilter> amplitudePhaseFilters = null;
		while (!terminate && !pause) {
		    if (!extractorEOF) {
		        // Both dequeue calls wait at most 1000 microseconds, so the loop rechecks
		        // terminate and pause about every millisecond even when the codec is idle.
		        int inputBufIndex = codec.dequeueInputBuffer(1000);		        
		        if (inputBufIndex >= 0) {
		            ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];		 
		            int sampleSize = extractor.readSampleData(dstBuf, 0);
		            if (sampleSize < 0) {
		                // An empty input buffer flagged end-of-stream tells the decoder no more
		                // input follows; the loop then keeps draining output until that flag comes
		                // out.
		                codec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		                extractorEOF = true;
		                log("extractorEOF");	                
		            } else {
		                long presentationTimeUs = extractor.getSampleTime();		 
		                codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0);
		                extractor.advance();
		            }
		        }
		    }
		 
		    int outputBufIndex = codec.dequeueOutputBuffer(info, 1000);		    		    
		    switch (outputBufIndex) {
		    
		    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: 
		    	codecOutputBuffers = codec.getOutputBuffers();		    	
		        break;
		        
		    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
		    	// The default branch below needs oformat and sampleAccumilator, which are first
		    	// set here, so it depends on this change arriving before the first decoded buffer.
		    	oformat = codec.getOutputFormat();
		    	
		        final int sampleRate = oformat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		        // The track was created with the container's rate, so the decoder's actual output
		        // rate is applied here.
		        audioTrack.setPlaybackRate(sampleRate);		    
		        
		        final int channelsCount = oformat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);		        
		        log("!!! " + channelsCount);
		        		        
		        // Only two or six channels are supported; terminate ends the loop, so the pass
		        // finishes as STATE_STOPPED after the error is reported.
		        if(channelsCount != 2 && channelsCount != 6){
		        	terminate = true;
			        handler.post(new Runnable(){ public void run(){
			        	if(errorListener != null)
			        		errorListener.onError("Неподдерживаемое число каналов.");
			        } });
			        break;
		        }					        
		        
		        // For stereo level becomes 0.5 and for six channels about 0.167, so summing every
		        // channel in MIX_MODE_NORMAL stays within one sample's range.
		        level /= channelsCount;
		        
				handler.post(new Runnable(){ public void run(){
					if(channelsCountListener != null)
						channelsCountListener.onChannelsCount(channelsCount);        	
				} });				
		        
		        // Kept when not null; on resume it was cleared in the branch above, so a new one
		        // is built.
		        if(sampleAccumilator == null)
		        	sampleAccumilator = new SampleAccumilator(channelsCount);

		        // Two filters per channel, left at index j*2 and right at j*2+1. They start at
		        // angle 0, which needs no delay, and adapt on their first sample.
		        delayFilters = new ArrayList<DelayFilter>();
		        amplitudePhaseFilters = new ArrayList<AmplitudePhaseFilter>();
		        for(int i=0; i<channelsCount; i++){
		        	delayFilters.add( new DelayFilter(0, sampleRate, headRadius, distanceCoeficient, DelayFilter.LEFT) );
		        	delayFilters.add( new DelayFilter(0, sampleRate, headRadius, distanceCoeficient, DelayFilter.RIGHT) );
		        	amplitudePhaseFilters.add( new AmplitudePhaseFilter(0, earCoefficient, earAngle, AmplitudePhaseFilter.LEFT) );
		        	amplitudePhaseFilters.add( new AmplitudePhaseFilter(0, earCoefficient, earAngle, AmplitudePhaseFilter.RIGHT) );		        	
		        }		        
		        
		        break;
		        
		    case MediaCodec.INFO_TRY_AGAIN_LATER:
		        break;
		        
		    default: 
		    	ByteBuffer outBuffer = codecOutputBuffers[outputBufIndex];
		        // Copies the decoded bytes out, so the codec buffer can be returned before mixing
		        // finishes.
		        final byte[] chunk = new byte[info.size];		 
		        outBuffer.get(chunk);		 
		        ((Buffer) outBuffer).clear();
		        
		        // base is 65536, so sampleToFloat maps a full-scale sample to about plus or minus
		        // 0.5, and floatToSample maps 0.5 back to 32767.
		        final int base = 0x8000 * 2;		        
		        // Decoded PCM is read as 16-bit samples in native byte order, interleaved by
		        // channel.
		        ShortBuffer sourceSamples = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder()).asShortBuffer();		        
		        final int sourceSamplesCount = sourceSamples.remaining();
		        final int sourceChannelsCount = oformat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		        // Counts whole frames, including the part-frame carried in the accumulator: six
		        // channels with four samples carried plus twenty new gives (4 + 20) / 6 = 4
		        // frames, and each frame makes two output shorts.
		        final int samplesCount = (sampleAccumilator.sampleCounter % sourceChannelsCount + sourceSamplesCount) / sourceChannelsCount; 		        
		        final short[] destinationSamples = new short[ samplesCount * 2 ];
		        int destinationSamplesIndex = 0;		        
		        
		        // Read once per buffer, so every frame in this buffer is mixed with the same head
		        // angle.
		        float angle = headAngle;
		        float chanelAngle;		        
		        float L, R, TL, TR;
		        int j;		        
		        for(int i=0; i<sourceSamplesCount; i++){
		        	sampleAccumilator.addSample( sourceSamples.get(i) );
		        	
		        	// A frame is mixed only once every channel's sample has arrived; part-frames
		        	// wait in the accumulator for the next buffer.
		        	if(sampleAccumilator.isChunkReady()){
		        		L = 0;
		        		R = 0;
		        		for(j=0; j<sourceChannelsCount; j++){
		        			// Angle of this channel relative to the head: for a channel at 30 with
		        			// the head turned to 20 the filters get 10.
		        			chanelAngle = channelBaseAngles.get(j) - angle;		        			
			        		TL = (mixmode == MIX_MODE_NORMAL ? level : 1) * sampleToFloat( sampleAccumilator.chunk.get(j), base); 
			        		TR = TL;
			        		
			        		// In a six-channel source, index 3 skips both filters and reaches both
			        		// ears unchanged.
			        		if(!(sourceChannelsCount == 6 && j == 3)){
			        			if(useDelayFilter){
			        				TL = delayFilters.get( j*2 + 0 ).processSample(TL, chanelAngle, headRadius, distanceCoeficient);
			        				TR = delayFilters.get( j*2 + 1 ).processSample(TR, chanelAngle, headRadius, distanceCoeficient);
			        			}			        			
			        			if(useVolumeFilter){
			        				TL = amplitudePhaseFilters.get( j*2 + 0 ).processSample(TL, chanelAngle, earCoefficient, earAngle);
			        				TR = amplitudePhaseFilters.get( j*2 + 1 ).processSample(TR, chanelAngle, earCoefficient, earAngle);
			        			}		        			
			        		}
			        		
		        			L = addDoubleSamples(L, TL);
		        			R = addDoubleSamples(R, TR);
		        		}
		        		
		        		// floatToSample gives an int, and the cast keeps its low 16 bits; values
		        		// within plus or minus 0.5 map into the short range.
		        		destinationSamples[destinationSamplesIndex + 0] = (short) floatToSample(L, base);
		        		destinationSamples[destinationSamplesIndex + 1] = (short) floatToSample(R, base);
		        		
		        		destinationSamplesIndex += 2;
		        	}
		        }
		        
		        // The codec buffer goes back before the write is queued, since the samples were
		        // already copied into destinationSamples.
		        codec.releaseOutputBuffer(outputBufIndex, false);						        
		        
		        // Captures destinationSamples, which is allocated anew per buffer, so the next
		        // decode cannot overwrite data the writer has not yet written.
		        writer.post(new Runnable(){ public void run(){
					audioTrack.write(destinationSamples, 0, destinationSamples.length);
					buffersWriten.decrementAndGet();
				}});
		        
		        // Keeps at most one buffer queued on the writer thread, so decoding does not run
		        // far ahead of playback. The counter is changed from both threads, so it is atomic.
		        buffersWriten.incrementAndGet();						        
		        while(buffersWriten.get() > 1) SystemClock.sleep(5);
		        
		        break;
		    }		 
		 
		    // All decoded frames have been rendered, we can stop playing now
		    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
		        break;
		    }
		}
		
		// Waits for the writer's last buffer, so that no write reaches the track once it is stopped
		// or released.
		while(buffersWriten.get() > 0) SystemClock.sleep(5);
		// flush discards anything still buffered in the track before it stops, so a stopped or
		// paused track starts clean on the next pass.
		audioTrack.flush();
		audioTrack.stop();
		codec.stop();
		codec.release();		
		// Cleared so setDataSource does not release this decoder a second time.
		codec = null;
		
		// terminate means stop: the accumulator is dropped and the next play rewinds. pause keeps
		// the extractor position. Otherwise the file ended, and setState will call play to start
		// again from the beginning.
		if(terminate){
			terminate = false;
			sampleAccumilator = null;
			handler.post(new Runnable(){ public void run(){ setState(STATE_STOPPED); } });
		}
		else if(pause){
			pause = false;
			handler.post(new Runnable(){ public void run(){ setState(STATE_PAUSED); } });
		}else{
			sampleAccumilator = null;
			handler.post(new Runnable(){ public void run(){ setState(STATE_PLAYBACK_COMPLITED); } });
		}
	}
	
	/**
	 * Get state
	 */
	public int getState(){
		log("getState");
		return state;
	}

	/**
	 * Get data source
	 */
	public String getDataSource(){
		return cPath;
	}

	/**
	 * Set data source
	 */
	public void setDataSource(final String path){
		log("setDatasource: " + path);		
		
		// Ignored in every other state, including while playing or already preparing; PREPARING is
		// set at once on the calling thread so repeated calls are rejected.
		if(state == STATE_IDLE || state == STATE_STOPPED || state == STATE_PREPARED){
			setState(STATE_PREPARING);
			worker.post(new Runnable(){ public void run(){
								
				// Objects from the previous source are released on the worker thread, after any
				// pass it was running has ended.
				if(audioTrack != null){
					audioTrack.release();
					audioTrack = null;
				}
				
				if(codec != null){
					codec.release();
					codec = null;
				}
				
				if(extractor != null){
					extractor.release();
					extractor = null;
				}
					
				cPath = path;			
				prepare();
			}});
		}
	}

	/**
	 * Set processing state
	 */
	private void setState(int newSate){

		// A repeated state is neither logged nor reported to the listener.
		if(state != newSate){

			log("setState: " + newSate);

			state = newSate;

			// The wake lock is held only while STARTED and released on every other state.
			if(state == STATE_STARTED){
				if(!wakeLock.isHeld()){
					log("wakeLock.acquire()");
					wakeLock.acquire();
				}
			}
			else{
				if(wakeLock.isHeld()){
					log("wakeLock.release()");
					wakeLock.release();
				}
			}

			if(stateListener != null)
				stateListener.onStateChanged(state);

			// Restarts playback when a pass completes; because the state is not PAUSED, process
			// rewinds to the beginning, so the file repeats until stop or pause.
			if(state == STATE_PLAYBACK_COMPLITED)
				play();
		}
	}

	/**
	 * Run processing
	 */
	public void play(){
		log("play");

		// Focus is requested before the state check, so it is requested even when play is ignored.
		requestAudioFocus();

		// From PAUSED the next pass resumes where it stopped; from the other listed states it
		// starts from the beginning.
		if(state == STATE_PREPARED || state == STATE_STOPPED || state == STATE_PLAYBACK_COMPLITED || state == STATE_PAUSED){
			worker.post(new Runnable(){ public void run(){
				process();
			}});
		}
	}

	/**
	 * Stop processing
	 */
	public void stop(){
		log("stop");
		// While STARTED the flag is read by the worker's loop, which posts STATE_STOPPED when it
		// ends; in every other state except PAUSED nothing happens.
		if(state == STATE_STARTED)
			terminate = true;
		else if(state == STATE_PAUSED)
			setState(STATE_STOPPED);
	}

	/**
	 * Pause processing
	 */
	public void pause(){
		log("pause");
		// Has effect only while STARTED; the worker's loop ends and posts STATE_PAUSED.
		if(state == STATE_STARTED)
			pause = true;
	}
	
	/**
	 * Mix two samples
	 */
	private float addDoubleSamples(float sample1, float sample2){
		float res = 0;
		// In OR mode two values of the same sign give the larger magnitude: 0.3 and 0.2 give 0.3,
		// -0.3 and -0.2 give -0.3. Opposite signs or a zero add: 0.3 and -0.2 give 0.1. Any other
		// mode returns 0.
		if(mixmode == MIX_MODE_OR){
	    		// if both positive/negative:
	    		if(sample1 * sample2 > 0){
	    			if(sample1 > 0)
	    				res = Math.max(sample1, sample2);		// +
	    			else
	    				res = Math.min(sample1, sample2);		// -
	    		}
	    		else
	    			res = (sample1 + sample2);
		}
		else if(mixmode == MIX_MODE_NORMAL)
			res = (sample1 + sample2);
		
		return res;
	}
	
	/**
	 * Set head angle
	 */
	public void setAngle(float angle){
		// Read by process at the start of each decoded buffer, so a new angle takes effect with
		// the next buffer.
		headAngle = angle;
	}
	
	/**
	 * Set mixing mode between 3D-sound channels
	 * @param mode MIX_MODE_NORMAL or MIX_MODE_OR
	 */
	public void setMixmode(int mode){
		// commit writes the value synchronously before returning; the running pass picks up the
		// new mode on its next frame. The other setters below persist their values the same way.
		mixmode = mode;
		
		SharedPreferences settings  = getSharedPreferences("filtersdata", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt("mixmode", mixmode);
	    editor.commit();
	}
	
	/**
	 * Get mixing mode
	 */
	public int getMixmode(){
		return mixmode;
	}	
	
	/**
	 * Set use ear dependence filter
	 */
	public void setUseVolumeFilter(boolean use){
		useVolumeFilter = use;
		
		SharedPreferences settings  = getSharedPreferences("filtersdata", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("useVolumeFilter", useVolumeFilter );
	    editor.commit();
	}
	
	/**
	 * Get use ear dependence filter
	 */
	public boolean getUseVolumeFilter(){
		return useVolumeFilter;
	}
	
	
	/**
	 * Set ear angle filter parameter 
	 */
	public void setEarAngle(int angle){
		// Stored as a float but accepted and returned as whole degrees; getEarAngle truncates.
		earAngle = angle;
		
		SharedPreferences settings  = getSharedPreferences("filtersdata", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putFloat("earAngle", earAngle);
	    editor.commit();
	}
	
	/**
	 * Get ear angle filter parameter
	 */
	public int getEarAngle(){
		return (int) earAngle;
	}
	
	
	/**
	 * Set ear coefficient
	 */
	public void setEarCoefficient(float c){
		earCoefficient = c;
		
		SharedPreferences settings  = getSharedPreferences("filtersdata", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putFloat("earCoefficient", earCoefficient);
	    editor.commit();
	}
	
	/**
	 * Get ear coefficient
	 */
	public float getEarCoefficient(){
		return earCoefficient;
	}
	
	/**
	 * Set use transmission delay filter
	 */
	public void setUseDelayFilter(boolean use){
		useDelayFilter = use;
		
		SharedPreferences settings  = getSharedPreferences("filtersdata", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("useDelayFilter", useDelayFilter);
	    editor.commit();
	}
	
	/**
	 * Get use transmission delay filter
	 */
	public boolean getUseDelayFilter(){
		return useDelayFilter;
	}
	
	
	/**
	 * Set head radius (used by transmission delay filter)
	 */
	public void setHeadRadius(float hr){
		headRadius = hr;
		
		SharedPreferences settings  = getSharedPreferences("filtersdata", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putFloat("headRadius", headRadius);
	    editor.commit();
	}
	
	/**
	 * Get head radius (used by transmission delay filter)
	 */
	public float getHeadRadius(){
		return headRadius;
	}
	
	
	/**
	 * Set distance coefficient (used by transmission delay filter)
	 */
	public void setDistanceCoefficient(float dc){
		distanceCoeficient = dc;
		
		SharedPreferences settings  = getSharedPreferences("filtersdata", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putFloat("distanceCoeficient", distanceCoeficient );
	    editor.commit();
	}
	
	/**
	 * Get distance coefficient (used by transmission delay filter)
	 */
	public float getDistanceCoefficient(){
		return distanceCoeficient;
	}
	
	/**
	 * Set state listener
	 */
	public void setOnStateChangedListener(OnStateChangedListener listener){
		log("setOnStateChangedListener");
		// The new listener is told the current state at once, so it does not have to wait for the
		// next change.
		stateListener = listener;
		if(stateListener != null)
			stateListener.onStateChanged(state);
	}

	/**
	 * Handler of OnStateChanged event
	 */
	public interface OnStateChangedListener{
		void onStateChanged(int state);
	}
	
	/**
	 * Set error listener
	 */
	public void setOnErrorListener(OnErrorListener listener){
		errorListener = listener;
	}

	/**
	 * Handler of OnError event
	 */
	public interface OnErrorListener{
		void onError(String message);
	}
	
	/**
	 * Set channels count listener
	 */
	public void setOnChannelsCountListener(OnChannelsCountListener listener){
		channelsCountListener = listener;
	}

	/**
	 * Handler of actual channels count event
	 */
	public interface OnChannelsCountListener{
		void onChannelsCount(int channelsCount);
	}
	
	
	/**
	 * Convert sample to float value
	 */
	private float sampleToFloat(int sampleVal, int base){
		float res;
		// Positive samples are divided by 65535 and negative ones by 65536 when base is 65536,
		// giving 32767 about 0.5 and -32768 exactly -0.5.
		if(sampleVal > 0)
			res = (float)sampleVal / (float)(base - 1);
		else
			res = (float)sampleVal / (float)base;		
		return res; 
	}


	/**
	 * Convert float value to sample
	 */
	private int floatToSample(float val, int base){		
		// Uses base - 1 for positive values and base for others, the reverse of sampleToFloat, so
		// 0.5 gives 32767 and -0.5 gives -32768.
		return val > 0  ? (int) ( (base-1) * val ) : (int) ( (base+0) * val );
	}
	
	
	/**
	 * Audio focus change listener
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		log("onAudioFocusChange");
		// A transient loss pauses playback; an AUDIOFOCUS_GAIN resumes it only if it is paused.
		// Codes not listed here, such as a loss that allows ducking, are ignored.
		if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){					
			log("audio focus pause");			
			if(state == STATE_STARTED)
				pause();
			haveAudioFocus = false;
		}
		else if(focusChange == AudioManager.AUDIOFOCUS_GAIN){
			log("audio focus play");
			haveAudioFocus = true;
			if(state == STATE_PAUSED)
				play();
		}
		else if(focusChange == AudioManager.AUDIOFOCUS_LOSS){
			log("audio focus stop");
			// Permanent loss gives up focus as well, so the next play must request it again.
			freeAudioFocus();
			pause();
		}		
	}


	/**
	 * Request audio focus
	 */
	private void requestAudioFocus(){
		log("requestAudioFocus");
		
		// Asks only when focus is not already held; the flag becomes true only when the request is
		// granted.
		if(!haveAudioFocus){
		    AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int result = audioMgr.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
				haveAudioFocus = true;
				log("requestAudioFocus OK!!!");
			}
		}
	}


	/**
	 * Free audio focus
	 */
	private void freeAudioFocus(){
		log("freeAudioFocus");
		
		if(haveAudioFocus){
		    AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioMgr.abandonAudioFocus(this);
			haveAudioFocus = false;
		}
	}	
	
	/**
	 * Transmission delay filter
	 *
	 */
	private class DelayFilter{
		
		/**
		 * Speed of sound in metres per second, used to turn the path difference into a delay.
		 */
		private final float V = 340.29f;	// sound speed
		private float D = 0.075f;		// head radius
		private float K = 20f;			// distance coefficient
		
		public static final int LEFT = -1;		// left ear
		public static final int RIGHT = 1;		// right ear		
		
		private int sampleRate;		
		private float angle;		
		private int ear;
				
		/**
		 * Index of the oldest stored sample, which is the next one read and overwritten.
		 */
		private int bufferPointer = 0;
		/**
		 * Null when this ear needs no delay; otherwise its length is the delay in samples.
		 */
		private float[] samplesBuffer = null;
		
		/**
		 * Constructor
		 * @param angle
		 * @param sampleRate
		 * @param d head radius
		 * @param k distance coefficient
		 * @param ear LEFT or RIGHT
		 */
		public DelayFilter(float angle, int sampleRate, float d, float k, int ear) {
			this.angle = angle;
			this.ear = ear;
			D = d;
			K = k;
			this.sampleRate = sampleRate;
			
			int delaySamplesCount = getDelaySamplesCount(ear);
			if(delaySamplesCount > 0){
				samplesBuffer = new float[delaySamplesCount];
				Arrays.fill(samplesBuffer, 0);
			}
		}
	
		private int getDelaySamplesCount(int ear){			
			float K2 = K*K;
			
			// Difference between the distances from a source at angle to two points spaced by the
			// head radius, scaled by D. With K 20 and angle 90 this gives D * (21 - 19), 0.15 m
			// for D 0.075.
			float delta = D * (
					(float) Math.sqrt(K2 + 2*K*(float)Math.sin( Math.toRadians( angle ) ) + 1) - 
					(float) Math.sqrt(K2 - 2*K*Math.sin( Math.toRadians( angle ) ) + 1)
			);
			
			float delay = sampleRate * delta / V;						
						
			// Converts the delay to samples and keeps it positive only for the ear that should
			// lag: at 44100 Hz, 0.15 m gives about 19.4, rounded to 19, so the left ear gets 19
			// and the right ear gets -19, meaning no buffer.
			return -ear * Math.round(delay);
		}
		
		/**
		 * Get processed (filtered) sample
		 */
		private float processSample(float sample, float angle, float nd, float nk){
			setData(angle, nd, nk);
			float delayed;
			// A ring buffer of length n returns the sample stored n calls earlier, with zeros
			// until it first fills.
			if(samplesBuffer != null){
				delayed = samplesBuffer[bufferPointer]; 
				samplesBuffer[bufferPointer] = sample;
				bufferPointer = (bufferPointer + 1) % samplesBuffer.length; 
			}else{
				delayed = sample;
			}
			return delayed;
		}
		
		/**
		 * Set new filter parameters
		 */
		private void setData(float angle, float nd, float nk){
			// The delay is recomputed only when a parameter changes; within a buffer the angle is
			// fixed, so this happens at most once per buffer.
			if(this.angle != angle || D != nd || K != nk){
				this.angle = angle;
				D = nd;
				K = nk;				
				
				int delaySamplesCount = getDelaySamplesCount(ear);
				if(delaySamplesCount > 0){
					if(samplesBuffer != null){
						
						float[] newSamplesBuffer = new float[delaySamplesCount];
						Arrays.fill(newSamplesBuffer, 0);
						int d;
						
						// Shrinking keeps the newest samples in oldest-first order: going from 5
						// to 3 skips the 2 oldest.
						if(samplesBuffer.length > delaySamplesCount){
							d = samplesBuffer.length - delaySamplesCount; 
							for(int i=0; i<delaySamplesCount; i++){
								newSamplesBuffer[i] = samplesBuffer[ (i + d + bufferPointer) % samplesBuffer.length ];
							}
							samplesBuffer = newSamplesBuffer;
							bufferPointer = 0;							
						}
						else if(samplesBuffer.length < delaySamplesCount){
							d = delaySamplesCount - samplesBuffer.length; 
							for(int i=0; i<samplesBuffer.length; i++){
								newSamplesBuffer[i + d] = samplesBuffer[ (bufferPointer + i) % samplesBuffer.length ];
							}
							samplesBuffer = newSamplesBuffer;
							bufferPointer = 0;		
						}						
					}
					else{
						samplesBuffer = new float[delaySamplesCount];
						Arrays.fill(samplesBuffer, 0);
						bufferPointer = 0;
					}
				}
				else{
					// No delay for this ear, so stored samples are dropped and any later buffer
					// starts from zeros.
					samplesBuffer = null;
					bufferPointer = 0;
				}
			}
		}
		
	}
	
	
	/**
	 * Volume phase filter
	 *
	 */
	private class AmplitudePhaseFilter{
		public static final int LEFT = -1;
		public static final int RIGHT = 1;

		private float koef;
		private float angle;
		private int ear;
		float EC, EA;
		
		public AmplitudePhaseFilter(float angle, float ec, float ea, int ear) {
			this.angle = angle;
			this.ear = ear;
			EC = ec;
			EA = ea; 
			
			koef = getMultiplier();
		}
	
		public float processSample(float sample, float angle, float ec, float ea){
			if(this.angle != angle || EC != ec || EA != ea){
				this.angle = angle;
				EC = ec;
				EA = ea; 
				koef = getMultiplier();
			}
			
			return koef * sample;
		}
		
		private float getMultiplier(){
			// Weight from (EC/(2+EC)) to 1: with EC 0.25, EA 30 and a channel at -30, the left ear
			// gets (1.25 + cos 0) / 2.25 = 1 and the right ear gets (1.25 + cos 60) / 2.25, about
			// 0.78.
			float res = (1.0f + EC +(float) Math.cos(Math.toRadians( EA - ear*angle ) ) ) / (2 + EC);			
			return res;
		}
		
	}
	
	
	/**
	 * Input audio samples (serialised interleaved format) to 3D-sound chunk (contais one sample per one channel)
	 */
	private class SampleAccumilator{
		public ArrayList<Short> chunk = new ArrayList<Short>();
		private int channelsCount;
		private int sampleCounter;
		
		public SampleAccumilator(int channelsCount){
			this.channelsCount = channelsCount;
			
			for(int i=0; i<channelsCount; i++)
				chunk.add((short) 0);
			
			sampleCounter = 0;
		}
		
		/**
		 * Add one sample (new chank is ready if has @channelsCount samples accumulated)
		 */
		public void addSample(short sample){
			// The counter restarts only when the next sample arrives, so isChunkReady stays true
			// after a frame completes until then.
			if( sampleCounter == channelsCount)
				sampleCounter = 0;
			
			chunk.set( sampleCounter, sample );
			sampleCounter++;
		}
		
			
		/**
		 * Return true if chunk (containing @channelsCount samples) is ready
		 */
		public boolean isChunkReady(){
			return sampleCounter == channelsCount;
		}
	}


}
