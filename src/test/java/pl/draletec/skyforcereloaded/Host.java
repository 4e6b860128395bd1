/*
 * Builds the Android side the game runs on under Robolectric and lets tests and the launcher drive
 * it. The constructor sets the display size, makes sure an accelerometer exists, clears the
 * recorded sound, makes a new Holder, launches the activity and fires the surface callbacks. The
 * Surface shadow hands out the static holder, so the newest Host's display is the one every
 * SurfaceView draws on. The game thread draws through lockCanvas and unlockCanvasAndPost, counting
 * frames and holding the lock across each frame; the test thread waits on that count with frames
 * and reads a copy under the same lock with screen.
 */
package pl.draletec.skyforcereloaded;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part that Android's window system and devices play, under Robolectric: a display of
 * the given size whose surface draws on a bitmap, a speaker that plays the audio track's samples at
 * its rate, an accelerometer, input events sent to the activity, and the activity's lifecycle.
 * Shared by the tests and the launcher; its shadows are named in robolectric.properties.
 */
public class Host {
	/** The surface's holder: its canvas draws on the display bitmap. */
	static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		final Bitmap display;
		/**
		 * Held from lockCanvas to unlockCanvasAndPost, so a reader that takes it sees only whole
		 * frames.
		 */
		final ReentrantLock lock = new ReentrantLock();
		/**
		 * Volatile so the test thread polling in frames sees the count raised on the game thread.
		 */
		volatile int frames;

		Holder(int width, int height) {
			// A new bitmap starts fully transparent, which is what the tests read wherever the
			// game never draws.
			display = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// Stays locked until unlockCanvasAndPost, so the two calls must be paired on the same
			// thread.
			lock.lock();
			// A new canvas on the same bitmap each time, so earlier drawing stays wherever a frame
			// does not redraw.
			return new Canvas(display);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frames++;
			lock.unlock();
		}
	}

	/** Hands every SurfaceView the holder of the display launched last. */
	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** Plays 16-bit samples as a stream does, taking as long as they last, and records them. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		/**
		 * Static, so it gathers the samples of every track; the Host constructor empties it.
		 */
		static final ByteArrayOutputStream played = new ByteArrayOutputStream();
		/**
		 * The track that wrote last, so tests can check its state after a pause or close.
		 */
		static volatile AudioTrack last;
		@RealObject AudioTrack track;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			last = track;
			synchronized (played) {
				for (int i = offset; i < offset + size; i++) {
					// ByteArrayOutputStream.write keeps the low 8 bits, so each sample goes out
					// low byte then high byte, little-endian.
					played.write(data[i]);
					played.write(data[i] >> 8);
				}
			}
			try {
				// Blocks for as long as the samples last: 4410 samples at 44100 Hz sleep 100 ms;
				// the long keeps size * 1000 from overflowing.
				Thread.sleep(size * 1000L / track.getSampleRate());
			} catch (InterruptedException e) {
				// Restores the interrupt flag, so the interrupt is not lost to the thread that was
				// writing.
				Thread.currentThread().interrupt();
			}
			// Reports every sample as written.
			return size;
		}
	}

	static Holder holder;
	final ActivityController<game> controller;
	final game activity;
	final SensorManager sensors;

	/** Launches the game on a display of width x height pixels and creates its surface. */
	Host(int width, int height) {
		// At Robolectric's default density a dp is one pixel, so these qualifiers give the
		// display's pixel size.
		RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp");
		sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Added only if none exists, so several Hosts in one test share one accelerometer.
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		synchronized (Speaker.played) {
			Speaker.played.reset();
		}
		// Assigned before the activity is built, so its SurfaceView is handed this display's
		// holder.
		holder = new Holder(width, height);
		// setup() takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(game.class).setup();
		activity = controller.get();
		createSurface();
	}

	void createSurface() {
		// The callbacks the game's view registered; called created then changed with RGB_565 and
		// the display size, and called again to stand for a new surface.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGB_565, holder.display.getWidth(),
					holder.display.getHeight());
		}
	}

	void touch(int action, float x, float y) {
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	boolean key(int action, int keyCode) {
		return activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
	}

	void ball(int action, float x, float y) {
		// A trackball event's x and y are relative movements, not positions.
		activity.dispatchTrackballEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void tilt(float x, float y, float z) {
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { x, y, z }).setTimestamp(0).build());
	}

	/** Waits until the game has posted n more frames. */
	void frames(int n) throws InterruptedException {
		// Counted from now, so frames posted before the call do not count.
		int until = holder.frames + n;
		// Polls every 2 ms and fails after ten seconds without enough frames.
		for (long end = System.currentTimeMillis() + 10000; holder.frames < until; Thread.sleep(2))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no frame for 10 s");
	}

	/** The display as it is between frames. */
	Bitmap screen() {
		holder.lock.lock();
		try {
			// Copied under the lock, so the result is a whole frame and later drawing does not
			// change it.
			return holder.display.copy(Bitmap.Config.ARGB_8888, false);
		} finally {
			holder.lock.unlock();
		}
	}

	static byte[] played() {
		synchronized (Speaker.played) {
			// A snapshot of everything recorded so far.
			return Speaker.played.toByteArray();
		}
	}

	/** Leaves the game as a user does: pause, saved state, stop, destroy; then waits for its threads. */
	void close() throws InterruptedException {
		// Saved state comes between pause and stop, so the game saves there and again on destroy.
		controller.pause().saveInstanceState(new Bundle()).stop().destroy();
		awaitThreads();
	}

	/** Waits for the game and audio threads to end. */
	static void awaitThreads() throws InterruptedException {
		// Finds the threads by name and joins each; a thread that has already ended returns at
		// once.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("GameUpdaterThread") || thread.getName().equals("AudioThread"))
				thread.join();
	}
}
