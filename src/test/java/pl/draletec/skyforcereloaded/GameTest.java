/*
 * Drives the launched game through Host and checks its effects from outside: display pixels read
 * between frames, the ship found by its colour, the save file, started activities, the vibrator,
 * the wake lock, played samples and sensor listeners. Each test builds one Host, sends touch, key,
 * trackball or tilt input, then waits a counted number of posted frames before reading, because
 * the game draws on its own thread. The After hook closes whatever Host a test left open, so the
 * game and audio threads have ended before the next test starts.
 */
package pl.draletec.skyforcereloaded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;

/**
 * What the game does after launch, through the real game and MySurfaceView with the engine
 * stand-in, on a 480x800 display unless a test says otherwise: the game area is 480x640 at rows 32
 * to 671 and the panel below it, the ship a 40-pixel square that starts at (220, 592) on the
 * display.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	// data.pak's colours, as RGB565 keeps them
	static final int MENU_BG = 0xFF213052, PLAY_BG = 0xFF000021, SHIP = 0xFFFFDB00,
			PLAY_BUTTON = 0xFF218221, MENU_PANEL = 0xFF844100, PLAY_PANEL = 0xFF007173;
	/**
	 * Key actions passed with a key code to host.key; press sends both, one after the other.
	 */
	static final int DOWN = KeyEvent.ACTION_DOWN, UP = KeyEvent.ACTION_UP;

	/**
	 * Set by each test; a test that closes its host itself sets this to null so close() below does
	 * not close it twice.
	 */
	Host host;

	@After
	public void close() throws Exception {
		// Null when the test already closed its host, as the sound test does.
		if (host != null)
			host.close();
	}

	int pixel(int x, int y) {
		// Reads a copy taken under the holder's lock, so the pixel never comes from a frame half
		// drawn.
		return host.screen().getPixel(x, y);
	}

	/** The display's top left corner of the ship. */
	Point ship() {
		Bitmap screen = host.screen();
		int width = screen.getWidth();
		// Scans row by row, so the first SHIP pixel met is the square's top-left corner; index 592
		// * 480 + 220 gives (220, 592).
		int[] pixels = new int[width * screen.getHeight()];
		screen.getPixels(pixels, 0, width, 0, 0, width, screen.getHeight());
		for (int i = 0; i < pixels.length; i++)
			if (pixels[i] == SHIP)
				return new Point(i % width, i / width);
		// Null when no pixel has the ship's colour.
		return null;
	}

	void press(int keyCode) throws Exception {
		host.key(DOWN, keyCode);
		host.key(UP, keyCode);
		// Both events go out before any frame passes; two frames give the game time to take them
		// and draw the result.
		host.frames(2);
	}

	void tap(int x, int y) throws Exception {
		host.touch(MotionEvent.ACTION_DOWN, x, y);
		host.touch(MotionEvent.ACTION_UP, x, y);
		// Down and up are sent together as one tap; three frames pass before the test reads what
		// the tap did.
		host.frames(3);
	}

	File saveFile() {
		// The file the saving tests read back, in the application's data folder.
		return new File(host.activity.getApplicationInfo().dataDir, "save.dat");
	}

	@Test
	public void gameDataAndSaveFolderReachTheEngine() throws Exception {
		host = new Host(480, 800);
		host.frames(2);
		assertEquals(MENU_BG, pixel(0, 32));
		assertEquals(MENU_PANEL, pixel(0, 672));
		// Saving the instance state writes the ship's position as text: 220 560 is the start in
		// game-area rows, 592 on the display less the 32-row offset.
		host.controller.saveInstanceState(new Bundle());
		assertEquals("220 560\n", new String(Files.readAllBytes(saveFile().toPath())));
	}

	@Test
	public void drawsTheGameAreaAboveThePanelItemOfTheEngine() throws Exception {
		host = new Host(480, 800);
		host.frames(2);
		// Row 31 lies above the game area and is never drawn on, so it keeps the bitmap's initial
		// transparent pixel; (479, 671) is the area's last pixel.
		assertEquals(Color.TRANSPARENT, pixel(479, 31));
		assertEquals(MENU_BG, pixel(479, 671));
		assertEquals(MENU_PANEL, pixel(0, 799));
		// Entering play changes both the game area's background and the panel's colour.
		press(KeyEvent.KEYCODE_MENU);
		assertEquals(PLAY_BG, pixel(0, 32));
		assertEquals(PLAY_PANEL, pixel(479, 672));
	}

	@Test
	public void scalesTheGameAreaToTheWidthFrom540On() throws Exception {
		host = new Host(800, 1280);
		host.frames(2);
		// the PLAY button, (40, 80) to (200, 120) of the 240x320 area, is scaled by 10/3
		assertEquals(MENU_BG, pixel(132, 265));
		assertEquals(PLAY_BUTTON, pixel(134, 268));
		// 320 rows times 10/3 reach 1066.7, so the area fills rows 0 to 1065 with no top margin
		// here, and with the 214-row panel item the two fill all 1280 rows.
		assertEquals(MENU_BG, pixel(799, 1065));
		assertEquals(MENU_PANEL, pixel(0, 1066));
	}

	@Test
	public void redrawsThePanelOnNewPanelResumeOrSurface() throws Exception {
		host = new Host(480, 800);
		host.frames(70);
		// Red surviving two frames after seventy shows that, once settled, the game no longer
		// redraws the whole display each frame.
		assertEquals(Color.RED, paintAndDraw());
		press(KeyEvent.KEYCODE_MENU);
		// The new panel that comes with play brings a full redraw, which clears (0, 0) back to
		// transparent.
		assertEquals(Color.TRANSPARENT, pixel(0, 0));
		assertEquals(Color.RED, paintAndDraw());
		// Pause and resume also bring a full redraw.
		host.controller.pause().resume();
		host.frames(2);
		assertEquals(Color.TRANSPARENT, pixel(0, 0));
		host.frames(60);
		assertEquals(Color.RED, paintAndDraw());
		// Running the surface callbacks again, as for a new surface, brings one more full redraw.
		host.createSurface();
		host.frames(2);
		assertEquals(Color.TRANSPARENT, pixel(0, 0));
	}

	/** Paints a pixel outside the game area and panel, and returns it after two frames. */
	int paintAndDraw() throws Exception {
		host.frames(3);
		// Painting under the holder's lock keeps the red pixel between two of the game's frames,
		// never inside one.
		host.holder.lock.lock();
		host.holder.display.setPixel(0, 0, Color.RED);
		host.holder.lock.unlock();
		host.frames(2);
		return pixel(0, 0);
	}

	@Test
	public void touchesReachTheEngineAtTheirDisplayPoints() throws Exception {
		host = new Host(480, 800);
		// The display point (240, 232) is (240, 200) in the game area, whose rows start at 32 and
		// which is not scaled at this width.
		host.touch(MotionEvent.ACTION_DOWN, 240, 232);
		host.frames(2);
		assertEquals(MENU_BG, pixel(0, 32));
		// The menu press acts on release: the down left the menu shown, the up starts play.
		host.touch(MotionEvent.ACTION_UP, 240, 232);
		host.frames(2);
		assertEquals(PLAY_BG, pixel(0, 32));
		host.touch(MotionEvent.ACTION_DOWN, 100, 500);
		host.frames(2);
		// The ship centres on the touch, so its 40-pixel square's corner is 20 up and left: (100,
		// 500) gives (80, 480).
		assertEquals(new Point(80, 480), ship());
		host.touch(MotionEvent.ACTION_MOVE, 300, 300);
		host.frames(2);
		assertEquals(new Point(280, 280), ship());
	}

	@Test
	public void dpadKeysReachTheEngineOnceOnPressAndOnRelease() throws Exception {
		host = new Host(480, 800);
		// DPAD_CENTER acts on its down alone, unlike a touch.
		host.key(DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		host.frames(2);
		assertEquals(PLAY_BG, pixel(0, 32));
		press(KeyEvent.KEYCODE_MENU);
		host.key(DOWN, KeyEvent.KEYCODE_DPAD_CENTER); // held: no second press
		host.frames(2);
		assertEquals(MENU_BG, pixel(0, 32));
		// Releasing first lets the next press count as a new one.
		host.key(UP, KeyEvent.KEYCODE_DPAD_CENTER);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(PLAY_BG, pixel(0, 32));

		host.key(DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		host.frames(3);
		host.key(UP, KeyEvent.KEYCODE_DPAD_LEFT);
		host.frames(2);
		// The ship moved left while the key was held and stops once it is released, so the release
		// also reached the engine.
		int stopped = ship().x;
		assertTrue(stopped < 220);
		host.frames(2);
		assertEquals(stopped, ship().x);
		host.key(DOWN, KeyEvent.KEYCODE_DPAD_UP);
		host.frames(2);
		assertTrue(ship().y < 592);
		// dispatchKeyEvent returns true for SEARCH both down and up, so the activity takes the key
		// as handled.
		assertTrue(host.key(DOWN, KeyEvent.KEYCODE_SEARCH));
		assertTrue(host.key(UP, KeyEvent.KEYCODE_SEARCH));
	}

	@Test
	public void menuKeyAndBackInPlaySendTheMenuEvent() throws Exception {
		host = new Host(480, 800);
		press(KeyEvent.KEYCODE_MENU);
		assertEquals(PLAY_BG, pixel(0, 32));
		// In play BACK goes back to the menu.
		host.key(DOWN, KeyEvent.KEYCODE_BACK);
		host.frames(2);
		assertEquals(MENU_BG, pixel(0, 32));
		host.key(DOWN, KeyEvent.KEYCODE_BACK); // in the menu BACK is the system's
		host.frames(2);
		assertEquals(MENU_BG, pixel(0, 32));
	}

	@Test
	public void trackballMovesAndButtonReachTheEngine() throws Exception {
		host = new Host(480, 800);
		// The button's down and up come first; the move of (-30, -50) then shifts the ship from
		// (220, 592) to (190, 542).
		host.ball(MotionEvent.ACTION_DOWN, 0, 0);
		host.ball(MotionEvent.ACTION_UP, 0, 0);
		host.ball(MotionEvent.ACTION_MOVE, -30, -50);
		host.frames(2);
		assertEquals(new Point(190, 542), ship());
	}

	@Test
	public void tiltReachesTheEngineScaledAndTruncated() throws Exception {
		host = new Host(480, 800);
		press(KeyEvent.KEYCODE_MENU);
		// The tilt is scaled by 6.4 before it reaches the engine: 0.15 * 6.4 is 0.96.
		host.tilt(0.15f, 0.15f, 9.81f); // 0.96 is truncated to 0
		host.frames(3);
		assertEquals(new Point(220, 592), ship());
		host.tilt(-1.5f, 0, 9.81f); // tilted right: -9.6 gives 9 pixels a frame
		host.frames(3);
		// Each frame adds the truncated 9, so x only ever moves in whole steps of 9; how many
		// frames pass before the read can vary.
		int moved = ship().x - 220;
		assertTrue(moved > 0 && moved % 9 == 0);
	}

	@Test
	public void webLinkRequestsOpenTheirPageOnce() throws Exception {
		host = new Host(480, 800);
		// (240, 360) on the display is (240, 328) in the game area.
		tap(240, 360);
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.studio.example/redirect/full_version.html", intent.getDataString());
		// A second null read shows each request starts exactly one activity.
		assertNull(shadowOf(host.activity).getNextStartedActivity());
		tap(240, 488);
		assertEquals("http://www.studio.example/MoreGames",
				shadowOf(host.activity).getNextStartedActivity().getDataString());
		assertNull(shadowOf(host.activity).getNextStartedActivity());
	}

	@Test
	public void vibratesForTheEnginesTimeOncePerEdgeContact() throws Exception {
		host = new Host(480, 800);
		ShadowVibrator vibrator = shadowOf((Vibrator)host.activity.getSystemService(Context.VIBRATOR_SERVICE));
		press(KeyEvent.KEYCODE_MENU);
		// Holding right in play drives the ship into the right edge within forty frames.
		host.key(DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		host.frames(40);
		assertEquals(30, vibrator.getMilliseconds());
		// Clears the recorded vibration; five more frames against the edge record none, so
		// touching the edge vibrates only once.
		ShadowVibrator.reset();
		host.frames(5);
		assertEquals(0, vibrator.getMilliseconds());
		// Release and press again to make a new contact with the edge, which vibrates again.
		host.key(UP, KeyEvent.KEYCODE_DPAD_RIGHT);
		host.frames(2);
		host.key(DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		host.frames(3);
		assertEquals(30, vibrator.getMilliseconds());
	}

	@Test
	public void screenLightIsHeldInPlayAndReleasedInPairs() throws Exception {
		host = new Host(480, 800);
		host.frames(2);
		// The wake lock the game created; it exists but is not held in the menu.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertFalse(lock.isHeld());
		press(KeyEvent.KEYCODE_MENU);
		host.frames(3);
		assertTrue(lock.isHeld());
		// Held once, not once per frame of play.
		assertEquals(1, shadowOf(lock).getTimesHeld());
		// Back to the menu releases it, and play takes it again, so each acquire is paired with a
		// release.
		press(KeyEvent.KEYCODE_MENU);
		host.frames(3);
		assertFalse(lock.isHeld());
		press(KeyEvent.KEYCODE_MENU);
		assertTrue(lock.isHeld());
	}

	@Test
	public void soundStreamsEngineSamplesThenSilenceAndReleasesTheTrack() throws Exception {
		host = new Host(480, 800);
		press(KeyEvent.KEYCODE_MENU);
		// Polls for up to five seconds until any non-zero sample has been played.
		for (long end = System.currentTimeMillis() + 5000; loudest(0) == 0; Thread.sleep(10))
			assertTrue("no sound in play", System.currentTimeMillis() < end);
		// Closing here stops the audio thread; the field is nulled so the After hook does not
		// close again.
		host.close();
		host = null;
		// The minimum buffer in bytes for 44100 Hz mono 16-bit, used as a count of samples at the
		// end.
		int size = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// played().length / 2 is the sample count, so this checks that the last size samples are
		// all silent.
		assertEquals(0, loudest(Host.played().length / 2 - size));
		// The track that wrote last has been released by the time the host is closed.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, Host.Speaker.last.getState());
	}

	/** The loudest sample played from the given one on. */
	static int loudest(int from) {
		// Little-endian because Speaker records each sample's low byte before its high byte.
		ShortBuffer samples = ByteBuffer.wrap(Host.played()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		int loudest = 0;
		for (int i = from; i < samples.limit(); i++)
			loudest = Math.max(loudest, Math.abs(samples.get(i)));
		return loudest;
	}

	@Test
	public void pauseStopsBothThreadsAndSensorsAndResumeMakesThemAnew() throws Exception {
		host = new Host(480, 800);
		// The game's view is the content frame's first child and is the one registered as the
		// sensor listener.
		MySurfaceView view = (MySurfaceView)((ViewGroup)host.activity.findViewById(android.R.id.content)).getChildAt(0);
		press(KeyEvent.KEYCODE_MENU);
		assertTrue(shadowOf(host.sensors).hasListener(view));
		// Pausing releases the audio track at once.
		host.controller.pause();
		assertEquals(AudioTrack.STATE_UNINITIALIZED, Host.Speaker.last.getState());
		// Once both threads have ended, no frame is posted for 100 ms.
		Host.awaitThreads();
		int frames = host.holder.frames;
		Thread.sleep(100);
		assertEquals(frames, host.holder.frames);
		assertFalse(shadowOf(host.sensors).hasListener(view));
		// Resume makes new threads: a key now moves the ship again and the view listens to the
		// sensor again.
		host.controller.resume();
		host.key(DOWN, KeyEvent.KEYCODE_DPAD_UP);
		host.frames(2);
		assertTrue(ship().y < 592);
		assertTrue(shadowOf(host.sensors).hasListener(view));
	}

	@Test
	public void savesOnSavedStateAndDestroyAndTheNextLaunchRestores() throws Exception {
		host = new Host(480, 800);
		press(KeyEvent.KEYCODE_MENU);
		// The ship's corner moves to (80, 480) on the display, saved as 80 448 once the 32-row
		// offset is taken off.
		host.touch(MotionEvent.ACTION_DOWN, 100, 500);
		host.frames(2);
		Bundle state = new Bundle();
		host.controller.saveInstanceState(state);
		assertEquals("80 448\n", new String(Files.readAllBytes(saveFile().toPath())));
		// The view hierarchy's state is saved alongside the file.
		assertTrue(state.containsKey("android:viewHierarchyState"));
		host.touch(MotionEvent.ACTION_DOWN, 300, 300);
		host.frames(2);
		// Destroy saves too: the touch at (300, 300) puts the corner at (280, 280), saved as 280
		// 248.
		host.controller.pause().stop().destroy();
		Host.awaitThreads();
		assertEquals("280 248\n", new String(Files.readAllBytes(saveFile().toPath())));
		// A new launch reads the file, and on entering play the ship is where it was saved.
		host = new Host(480, 800);
		press(KeyEvent.KEYCODE_MENU);
		assertEquals(new Point(280, 280), ship());
	}
}
