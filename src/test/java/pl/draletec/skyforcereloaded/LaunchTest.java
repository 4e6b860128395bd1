/*
 * Checks, for eight display sizes, the sizes that launch stores in the activity's mGlobals, read
 * by reflection, and that its window is fullscreen. Each row launches a Host, reads the Globals
 * and closes the host before asserting, so a failing row leaves no game thread running.
 */
package pl.draletec.skyforcereloaded;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.WindowManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/** Launch: each branch of the width table gives its game area and panel item sizes. */
	@Test
	public void picksGameAreaAndPanelFromDisplayWidth() throws Exception {
		// The 240x320 display gets no panel item; from 540 wide on the game area stays 240x320 and
		// the panel item takes the display's width.
		int[][] table = { // display width, height; game area width, height; panel item width, height
				{ 240, 320, 240, 320, 0, 0 }, { 320, 480, 320, 424, 320, 54 },
				{ 480, 800, 480, 640, 480, 128 }, { 540, 960, 240, 320, 540, 240 },
				{ 600, 1024, 240, 320, 600, 160 }, { 720, 1280, 240, 320, 720, 193 },
				{ 768, 1024, 240, 320, 768, 256 }, { 800, 1280, 240, 320, 800, 214 } };
		// Read by reflection from the activity, after launch has filled it in.
		Field field = game.class.getDeclaredField("mGlobals");
		field.setAccessible(true);
		for (int[] row : table) {
			Host host = new Host(row[0], row[1]);
			Globals g = (Globals)field.get(host.activity);
			host.close();
			assertArrayEquals(row, new int[] { g.hwWidth, g.hwHeight, g.bitmapWidth, g.bitmapHeight,
					g.panelItemWidth, g.panelItemHeight });
			assertNotEquals(0, host.activity.getWindow().getAttributes().flags
					& WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
}
