package pl.draletec.skyforcereloaded;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Hosts the drawing surface, feeds accelerometer data to the native game, and owns the game and
 * audio threads, which are recreated on every resume.
 */
class MySurfaceView extends SurfaceView implements SensorEventListener, SurfaceHolder.Callback {
	// public methods
	public MySurfaceView(Context context, Globals globals) {
		super(context);

		mSensor = null;
		mGlobals = globals;
		mGlobals.myContext = context;
		mGlobals.surfaceHolder = getHolder();
		mGlobals.surfaceHolder.addCallback(this);
		
		// try to get save game directory
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			// Gives the native side the app data directory for save files; if the package is not
			// found the native default stays.
			ai = pm.getApplicationInfo("pl.draletec.skyforcereloaded", PackageManager.GET_META_DATA);

			// prepare path
			nativeInitPathForSave(ai.dataDir);
		}
		catch (PackageManager.NameNotFoundException e) {
			// use default
		}
		
		// load data.pak file to buffer
		byte[] buffer;
		AssetManager am = context.getAssets();
		InputStream fb;
		try {
			fb = am.open("data.pak");
			mGlobals.data_size = fb.available();
			buffer = new byte[mGlobals.data_size];
			fb.read(buffer, 0, mGlobals.data_size);
			fb.close();
			
			// A direct buffer lets native code read the data in place; the size is passed
			// separately to nativeInit.
			mGlobals.data_pak_buffer = ByteBuffer.allocateDirect(mGlobals.data_size);
			mGlobals.data_pak_buffer.put(buffer, 0, mGlobals.data_size);
		} catch (IOException e) {
		}
		
		// prepare wake lock
		mGlobals.mPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		mGlobals.mWakeLock = mGlobals.mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MGS");
		
		mGlobals.audioBufferSize = AudioTrack.getMinBufferSize(mGlobals.audioPlayRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mGlobals.audioBuffer = new short[mGlobals.audioBufferSize];
		// Must run before the audio thread starts in onResume, which writes buffers of this same
		// size.
		nativeSoundInit(mGlobals.audioBufferSize, mGlobals.audioPlayRate);

		// prepare vibrator
		mGlobals.vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		
		// prepare sensors
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> accelerometers = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (!accelerometers.isEmpty())
			mSensor = accelerometers.get(0);
		
		// init libSkyForceReloaded
		nativeInit(mGlobals.data_pak_buffer, mGlobals.data_size, mGlobals.hwWidth, mGlobals.hwHeight,
				mGlobals.bitmapWidth, mGlobals.bitmapHeight);
		
		// let's load panel to buffer
		if (mGlobals.panelItemWidth > 0) {
			nativeLoadPanel(mGlobals.panelBuffer, mGlobals.panelItemWidth);
			// copyPixelsFromBuffer reads from the current position, so rewind after the native
			// fill.
			mGlobals.panelBuffer.position(0);
			mGlobals.panel.copyPixelsFromBuffer(mGlobals.panelBuffer);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Scales m/s² to integers, truncating toward zero: 9.81 * 6.4 = 62.78 becomes 62.
			mGlobals.xCurrent = (int)(event.values[0] * 6.4f);
			mGlobals.yCurrent = (int)(event.values[1] * 6.4f);
			mGlobals.zCurrent = (int)(event.values[2] * 6.4f);
		}
	}

	// public methods
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only the height follows layout changes; hwWidth stays the display width read in
		// onCreate.
		mGlobals.hwHeight = h;
	}
	
	public void saveState() {
		synchronized(mGlobals.lock) {
			// call savegame
			nativeSave();
		}
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		mGlobals.surfaceReady = true;
		// A new surface has no prior content, so clear it and redraw the panel for the next 60
		// frames.
		mGlobals.drawPanel = 60;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mGlobals.drawPanel = 60;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void onPause() {
		synchronized(mGlobals.lock) {
			// Pause the native game first; kill only clears a flag, so the game thread may finish its
			// current iteration afterwards. The audio thread is waited for, so that it never shares
			// the buffer with the next one.
			nativePause(1);
			
			// kill audio thread
			mAudio.kill();
			try {
				mAudio.join(); }
			catch (InterruptedException e) {
			}
			
			// kill game thread
			mGameUpdater.kill();
			
			// unregister sensor listener
			if (mSensor != null)
				sensorManager.unregisterListener(this, mSensor);
		}
	}
	
	public void onResume() {
		synchronized(mGlobals.lock) {
			mGlobals.drawPanel = 60;
			
			// register sensor listener
			if (mSensor != null)
				sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
			
			// start game updater thread
			mGameUpdater = new MyGameUpdater(mGlobals);
			mGameUpdater.start();
			
			// start audio thread
			mAudio = new AudioThread(mGlobals);
			mAudio.start();
			
			// resume game
			nativePause(0);
		}
	}
	
	public void onDestroy() {
		// save state
		saveState();
		
		// State is saved before the native game is released.
		synchronized(mGlobals.lock) {
			// release native game
			nativeDone();
		}		
	}

	// game updater thread
	public class MyGameUpdater extends Thread {
		public MyGameUpdater(Globals globals) {
			mGlobals = globals;
			running = true;
			setName("GameUpdaterThread");
		}

		// private methods
		private void handleVibra() {
			int duration = nativeCheckVibraDuration();
			// The value is a vibration length in milliseconds; zero or less means no vibration.
			if (duration > 0)
				mGlobals.vibrator.vibrate(duration);
		}
		
		private void handlePowerSaving() {
			int requestScreenLight = nativeScreenLightState();
			// screenLock records whether the wake lock is held, so acquire and release stay
			// paired. 1 asks for the light, 0 drops it, and any other value changes nothing.
			if (requestScreenLight == 1 && !mGlobals.screenLock) {
				mGlobals.screenLock = true;
				mGlobals.mWakeLock.acquire();
			}
			else if (requestScreenLight == 0 && mGlobals.screenLock) {
				mGlobals.screenLock = false;
				mGlobals.mWakeLock.release();
			}
		}
		
		private void openWWW(int OpenWWW) {
			if (OpenWWW == 1) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.studio.example/redirect/full_version.html"));
				mGlobals.myContext.startActivity(intent);
				
				// Clearing the request stops the same page from opening again on the next frame.
				nativeClearURL();
			}
			else if (OpenWWW == 2) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.studio.example/MoreGames"));
				mGlobals.myContext.startActivity(intent);
				
				nativeClearURL();
			}
		}
		
		private void openDashboard(int OpenDB) {
		}
		
		private void setAchievement(int index) {
		}
		
		private void checkScores() {
		}
		
		// public methods
		public void kill() {
			// for thread
			running = false;
		}
		
		// overrides
		@Override
		public void run() {
			// prepare rectangle copy
			Canvas c;
			long lastTimeFPS = 0;
			long currTimeFPS = 0;
			
			// Poll every 5 ms until surfaceCreated marks the surface ready.
			while (true) {
				synchronized (mGlobals.lock) {
					if (mGlobals.surfaceReady) break; }
				try {
					Thread.sleep(5); }
				catch (InterruptedException e) {
				}
			}
			
			// prepare objects used by game updater
			Rect rectCopySrc = new Rect(0, 0, 0, 0);
			Rect rectPanelCopySrc = new Rect(0, 0, 0, 0);
			Rect rectCopyDest = new Rect(0, 0, 0, 0);
			Rect rectPanelCopyDest = new Rect(0, 0, 0, 0);

			// request garbage collection before the loop starts
			System.gc();

			// if thread should be running then do my business
			while (running) {
				// yield until at least 32 ms have passed since the last frame
				currTimeFPS = System.currentTimeMillis();
				// Spaces frames at least 32 ms apart, at most about 31 frames per second (1000 /
				// 32 = 31.25).
				while (currTimeFPS - lastTimeFPS < 32) {
					Thread.yield();
					currTimeFPS = System.currentTimeMillis();
				}
				lastTimeFPS = currTimeFPS;
				
				// make stuff for libSkyForceReloaded
				synchronized(mGlobals.lock) {
					// run one game frame
					int currPanel = nativeProcess(mGlobals.screenBuffer);
			
					// is this is a new panel?
					if (currPanel != mGlobals.lastPanel) {
						// A panel change forces a clear and panel redraw on the next two rendered
						// frames.
						mGlobals.drawPanel = 2;
						mGlobals.lastPanel = currPanel;
					}
			
					// check OpenWWW
					openWWW(nativeCheckURL());
			
					// check OpenDB
					openDashboard(nativeCheckURL());

					// set achievement
					setAchievement(nativeGetAchievement());

					// checkLeaderboard
					checkScores();

					// send accelerometer data
					nativeSetAccelerometer(mGlobals.xCurrent, mGlobals.yCurrent, mGlobals.zCurrent);
					
					// save information if we are on menu or in game
					if (nativeMenuMode() == 1)
						mGlobals.menuMode = true;
					else
						mGlobals.menuMode = false;
					
					// handle vibra
					handleVibra();
					
					// handle power saving
					handlePowerSaving();
					
					// clear c after call Draw method
					c = null;
				}
				
				// render stuff
				try {
					// lock canvas and get object
					c = mGlobals.surfaceHolder.lockCanvas(null);
					if (c != null) {
						// copy main game window
						synchronized (mGlobals.surfaceHolder) {
							// clear canvas while the panel has to be redrawn
							int scaledWidth = 0;
							int scaledHeight = 0;
							// The panel area is cleared only while a panel redraw is pending.
							if (mGlobals.drawPanel > 0)
								c.drawColor(0, PorterDuff.Mode.CLEAR);
							
							// copy game screen to bitmap
							mGlobals.screenBuffer.position(0);
							mGlobals.screen.copyPixelsFromBuffer(mGlobals.screenBuffer);

							// on screen widths 800, 768, 720, 600 and 540 scale game area
							// to 800x1066, 768x1024, 720x960, 600x800 or 540x720
							if (mGlobals.hwWidth == 800) {
								scaledWidth = 800;
								scaledHeight = 1066;
								rectPanelCopySrc.set(0, 0, mGlobals.bitmapWidth, mGlobals.bitmapHeight);
								rectPanelCopyDest.set(0, 0, scaledWidth, scaledHeight);
							}
							else if (mGlobals.hwWidth == 768) {
								scaledWidth = 768;
								scaledHeight = 1024;
								rectPanelCopySrc.set(0, 0, mGlobals.bitmapWidth, mGlobals.bitmapHeight);
								rectPanelCopyDest.set(0, 0, scaledWidth, scaledHeight);
							}
							else if (mGlobals.hwWidth == 720) {
								scaledWidth = 720;
								scaledHeight = 960;
								rectPanelCopySrc.set(0, 0, mGlobals.bitmapWidth, mGlobals.bitmapHeight);
								rectPanelCopyDest.set(0, 0, scaledWidth, scaledHeight);
							}
							else if (mGlobals.hwWidth == 600) {
								scaledWidth = 600;
								scaledHeight = 800;
								rectPanelCopySrc.set(0, 0, mGlobals.bitmapWidth, mGlobals.bitmapHeight);
								rectPanelCopyDest.set(0, 0, scaledWidth, scaledHeight);
							}
							else if (mGlobals.hwWidth == 540) {
								scaledWidth = 540;
								scaledHeight = 720;
								rectPanelCopySrc.set(0, 0, mGlobals.bitmapWidth, mGlobals.bitmapHeight);
								rectPanelCopyDest.set(0, 0, scaledWidth, scaledHeight);
							}
							
							// draw scaler or draw only in main window
							if (scaledWidth > 0)
								c.drawBitmap(mGlobals.screen, rectPanelCopySrc, rectPanelCopyDest, null);
							else {
								// Places the game area just above the panel, e.g. a 480x800
								// display gives 800 - 640 - 128 = 32.
								int top = mGlobals.hwHeight - mGlobals.bitmapHeight - mGlobals.panelItemHeight;
								rectCopySrc.set(0, 0, mGlobals.bitmapWidth, mGlobals.bitmapHeight);
								rectCopyDest.set(0, top, mGlobals.bitmapWidth, top + mGlobals.bitmapHeight);
								c.drawBitmap(mGlobals.screen, rectCopySrc, rectCopyDest, null);
							}

							// copy current panel item below the game area
							if (mGlobals.panelItemWidth > 0) {
								// Selects one item from the stacked panel bitmap, e.g. item 1 at
								// width 800 covers rows 214 to 428.
								int startY = mGlobals.lastPanel * mGlobals.panelItemHeight;
								int endY = startY + mGlobals.panelItemHeight;
								rectPanelCopySrc.set(0, startY, mGlobals.panelItemWidth, endY);
								
								// If the panel does not fit below the scaled area, it is squeezed
								// into the rows left after scaledHeight. Otherwise it sits flush
								// at the bottom.
								if (mGlobals.panelItemHeight + scaledHeight > mGlobals.hwHeight)
									rectPanelCopyDest.set(0, scaledHeight, mGlobals.hwWidth, mGlobals.hwHeight);
								else
									rectPanelCopyDest.set(0, mGlobals.hwHeight - mGlobals.panelItemHeight,
											mGlobals.hwWidth, mGlobals.hwHeight);
								
								c.drawBitmap(mGlobals.panel, rectPanelCopySrc, rectPanelCopyDest, null);
								// Counts down only where a panel exists, so with no panel
								// drawPanel stays positive and the canvas is cleared every frame.
								mGlobals.drawPanel--;
							}
						}
					}
				}
				finally {
					// Do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null)
						mGlobals.surfaceHolder.unlockCanvasAndPost(c);
				}
			}
		}

		// private variables
		private Globals mGlobals;
		private boolean running;
	}

	public class AudioThread extends Thread {
		public AudioThread(Globals globals) {
			mGlobals = globals;
			running = true;
			setName("AudioThread");
		}
		
		// public methods
		public void kill() {
			// for thread
			running = false;
		}
		
		@Override
		public void run() {
			// Each thread owns its own track and releases it on exit.
			audioTrack = new AudioTrack(
					AudioManager.STREAM_MUSIC,
					mGlobals.audioPlayRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					mGlobals.audioBufferSize,
					AudioTrack.MODE_STREAM);
			audioTrack.play();
			
			while (running) {
				// synthesize wave
				nativeSoundUpdate(mGlobals.audioBuffer, mGlobals.audioBufferSize);
				// In stream mode write blocks until the data is queued, which paces the synthesis
				// loop.
				audioTrack.write(mGlobals.audioBuffer, 0, mGlobals.audioBufferSize);
			}
			
			// Writes one buffer of silence before stopping, so the last synthesized samples do not
			// replay.
			Arrays.fill(mGlobals.audioBuffer, (short)0);
			audioTrack.write(mGlobals.audioBuffer, 0, mGlobals.audioBufferSize);
			audioTrack.stop();
			audioTrack.release();
		}
		
		private AudioTrack audioTrack;
		private boolean running;
		private Globals mGlobals;
	}
	
	// static lib methods	
	private static native void nativeSoundInit(int buffer_size, int rate);
	private static native void nativeSoundUpdate(short[] buffer, int buffer_size);
	private static native void nativeInit(ByteBuffer data_game, int data_game_size,
			int hwWidth, int hwHeight, int bitmapWidth, int bitmapHeight);
	private static native void nativeDone();
	private static native int nativeProcess(ShortBuffer buffer);
	private static native void nativeLoadPanel(ShortBuffer buffer, int width);
	private static native void nativePause(int pause);
	private static native void nativeSave();
	private static native int nativeCheckVibraDuration();
	private static native int nativeScreenLightState();
	private static native int nativeCheckURL();
	private static native void nativeInitPathForSave(String path);
	private static native void nativeSetAccelerometer(int x, int y, int z);
	private static native int nativeGetAchievement();
	private static native int nativeGetLeaderboard();
	private static native int nativeGetScore();
	private static native int nativeClearURL();
	private static native int nativeMenuMode();
	
	// variables
	private Globals mGlobals;
	private MyGameUpdater mGameUpdater;
	private AudioThread mAudio;
	private SensorManager sensorManager;
	private Sensor mSensor;
}
