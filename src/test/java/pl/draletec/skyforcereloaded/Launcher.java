/*
 * Runs the game interactively by running itself as a JUnit test under Robolectric's runner; main
 * hands that one test to JUnitCore, prints any failure traces and exits with the result. run
 * builds a Host from the screen property, reads one event per line and dispatches it to Host.
 * After each line, and every 5 ms during a wait, report prints the pages, vibrations and wake-lock
 * changes seen since the last call. At end of input it closes the host as a user leaving would.
 */
package pl.draletec.skyforcereloaded;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The start: launches the game under Robolectric as Android would, on a display of the size that
 * the system property screen gives (WxH), and plays the events of the file that events names, or
 * of standard input, one a line: touch down|move|up X Y, key down|up NAME, ball move|down|up X Y,
 * tilt X Y Z, wait MS, screen FILE.png, sound FILE.wav, pause, resume. Prints what the game asks
 * of the system: pages opened, vibrations, the screen light. The game's own System.exit ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * indexOf maps down, up and move to 0, 1 and 2, the values of MotionEvent's ACTION_DOWN,
	 * ACTION_UP and ACTION_MOVE and of KeyEvent's ACTION_DOWN and ACTION_UP; any other word gives
	 * -1.
	 */
	private static final List<String> ACTIONS = Arrays.asList("down", "up", "move");
	private Host host;
	/**
	 * The last wake-lock state printed, so only changes are reported.
	 */
	private boolean light;

	@Test
	public void run() throws Exception {
		// Defaults to 320x480 when the property is not set.
		String[] screen = System.getProperty("screen", "320x480").split("x");
		String events = System.getProperty("events", "");
		BufferedReader in = events.isEmpty() ? new BufferedReader(new InputStreamReader(System.in))
				: Files.newBufferedReader(Paths.get(events));
		host = new Host(Integer.parseInt(screen[0]), Integer.parseInt(screen[1]));
		// report runs after every line, as the loop's update step.
		for (String line; (line = in.readLine()) != null; report()) {
			// A blank line splits into one empty word and falls to the empty case below.
			String[] w = line.trim().split("\\s+");
			switch (w[0]) {
			case "touch": host.touch(ACTIONS.indexOf(w[1]), number(w[2]), number(w[3])); break;
			case "ball": host.ball(ACTIONS.indexOf(w[1]), number(w[2]), number(w[3])); break;
			case "key":
				// The name is looked up as a KeyEvent constant: key down DPAD_LEFT sends
				// KEYCODE_DPAD_LEFT.
				host.key(ACTIONS.indexOf(w[1]), KeyEvent.class.getField("KEYCODE_" + w[2]).getInt(null));
				break;
			case "tilt": host.tilt(number(w[1]), number(w[2]), number(w[3])); break;
			case "wait":
				for (long end = System.currentTimeMillis() + Long.parseLong(w[1]);
						System.currentTimeMillis() < end; Thread.sleep(5))
					report();
				break;
			case "screen":
				try (OutputStream out = new FileOutputStream(w[1])) {
					host.screen().compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			// Writes every sample recorded since launch, at the rate a new Globals gives as
			// audioPlayRate.
			case "sound": wav(w[1], Host.played(), new Globals().audioPlayRate); break;
			case "pause": host.controller.pause(); break;
			case "resume": host.controller.resume(); break;
			case "": break;
			default: throw new IllegalArgumentException("unknown event: " + line);
			}
		}
		host.close();
		report();
	}

	private static float number(String s) {
		return Float.parseFloat(s);
	}

	/** Prints, as it happens, each page opened, vibration and change of the screen light. */
	private void report() {
		// Runs the main looper's pending tasks first, so work the game posted there has happened
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Drains every started activity, printing each page once.
		for (Intent intent; (intent = shadowOf(host.activity).getNextStartedActivity()) != null; )
			System.out.println("page " + intent.getDataString());
		Vibrator vibrator = (Vibrator)host.activity.getSystemService(Context.VIBRATOR_SERVICE);
		if (shadowOf(vibrator).getMilliseconds() != 0) {
			System.out.println("vibrate " + shadowOf(vibrator).getMilliseconds() + " ms");
			// Reset so the same vibration is not printed again on the next call.
			ShadowVibrator.reset();
		}
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// Null until the game has created its wake lock.
		if (lock != null && lock.isHeld() != light) {
			light = lock.isHeld();
			System.out.println(light ? "screen light held" : "screen light released");
		}
	}

	/** Writes 16-bit mono samples as a WAV file. */
	private static void wav(String file, byte[] samples, int rate) throws Exception {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// The 44-byte PCM header: RIFF size 36 + data, a 16-byte fmt chunk, format 1, one channel,
		// the rate, bytes per second rate * 2 (88200 at 44100 Hz), block align 2 and 16 bits per
		// sample.
		header.put("RIFF".getBytes()).putInt(36 + samples.length).put("WAVEfmt ".getBytes())
				.putInt(16).putShort((short)1).putShort((short)1).putInt(rate).putInt(rate * 2)
				.putShort((short)2).putShort((short)16).put("data".getBytes()).putInt(samples.length);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(header.array());
			out.write(samples);
		}
	}
}
