package pl.draletec.skyforcereloaded;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import java.nio.ByteBuffer;

/**
 * Activity that picks the game and panel sizes from the display width, then hosts the surface
 * view.
 */
public class game extends Activity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// call base method and send savedInstanceState for process
		super.onCreate(savedInstanceState);
		
		// prepare object
		mGlobals = new Globals();
		
		// prepare fullscreen mode
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		WindowManager wmgr = getWindow().getWindowManager();
		Display d = wmgr.getDefaultDisplay();
		mGlobals.hwWidth = d.getWidth();
		mGlobals.hwHeight = d.getHeight();
		
		// log
		Log.i("skyforce", "width: " + mGlobals.hwWidth + ", height: " + mGlobals.hwHeight);
		
		// check screen size and select game are size according to it
		if (mGlobals.hwWidth >= 240 && mGlobals.hwWidth < 320) {
			mGlobals.bitmapWidth = 240;
			mGlobals.bitmapHeight = 320;
			mGlobals.panelItemWidth = 0;
			mGlobals.panelItemHeight = 0;
		}
		else if (mGlobals.hwWidth >= 320 && mGlobals.hwWidth < 480) {
			mGlobals.bitmapWidth = 320;
			mGlobals.bitmapHeight = 424;
			mGlobals.panelItemWidth = 320;
			mGlobals.panelItemHeight = 54;
		}
		else if (mGlobals.hwWidth == 480) {
			mGlobals.bitmapWidth = 480;
			mGlobals.bitmapHeight = 640;
			mGlobals.panelItemWidth = 480;
			mGlobals.panelItemHeight = 128;
		}
		else if (mGlobals.hwWidth == 540) {
			mGlobals.bitmapWidth = 240;
			mGlobals.bitmapHeight = 320;
			mGlobals.panelItemWidth = 540;
			mGlobals.panelItemHeight = 240;
		}
		else if (mGlobals.hwWidth == 600) {
			mGlobals.bitmapWidth = 240;
			mGlobals.bitmapHeight = 320;
			mGlobals.panelItemWidth = 600;
			mGlobals.panelItemHeight = 160;
		}
		else if (mGlobals.hwWidth == 720) {
			mGlobals.bitmapWidth = 240;
			mGlobals.bitmapHeight = 320;
			mGlobals.panelItemWidth = 720;
			mGlobals.panelItemHeight = 193;
		}
		else if (mGlobals.hwWidth == 768) {
			mGlobals.bitmapWidth = 240;
			mGlobals.bitmapHeight = 320;
			mGlobals.panelItemWidth = 768;
			mGlobals.panelItemHeight = 256;
		}
		else if (mGlobals.hwWidth == 800) {
			mGlobals.bitmapWidth = 240;
			mGlobals.bitmapHeight = 320;
			mGlobals.panelItemWidth = 800;
			mGlobals.panelItemHeight = 214;
		}
		else
			System.exit(0);
		
		// prepare screen bitmap and its pixel buffer
		mGlobals.screen = Bitmap.createBitmap(mGlobals.bitmapWidth,
				mGlobals.bitmapHeight, Bitmap.Config.RGB_565);
		// RGB_565 takes 2 bytes per pixel, e.g. 240 * 320 * 2 = 153600 bytes.
		mGlobals.screenBuffer = ByteBuffer.allocateDirect(
				mGlobals.bitmapWidth * mGlobals.bitmapHeight * 2).asShortBuffer();

		// prepare panel
		if (mGlobals.panelItemWidth > 0) {
			mGlobals.panel = Bitmap.createBitmap(mGlobals.panelItemWidth,
					mGlobals.panelItemHeight * mGlobals.panelItems, Bitmap.Config.RGB_565);

			// Holds all stacked items, e.g. width 800 gives 800 * 214 * 3 * 2 = 1027200 bytes.
			mGlobals.panelBuffer = ByteBuffer.allocateDirect(mGlobals.panelItemWidth * 
					mGlobals.panelItemHeight * mGlobals.panelItems * 2).asShortBuffer();
		}

		// create and assign view class
		mView = new MySurfaceView(this, mGlobals);
		setContentView(mView);
	}
	
	// automatically called when some parameters of the device will be changed
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// call base method
		super.onConfigurationChanged(newConfig);
	}
	
	// save state method
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// call superclass method, which saves the window and its views
		super.onSaveInstanceState(outState);
		
		// update savegame
		mView.saveState();
	}
	
	// automatically called on android activity pause
	@Override
	protected void onPause() {
		// call superclass method
		super.onPause();
		
		// call pause callback on view class
		mView.onPause();
	}

	// automatically called on android activity resume
	@Override
	protected void onResume() {
		// call superclass method
		super.onResume();
		
		// call resume callback on view class
		mView.onResume();
	}

	// automatically called on android activity destroy
	@Override
	protected void onDestroy() {
		// call destroy callback on view class
		mView.onDestroy();
		
		// call superclass method		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// In game, BACK sends the same event as MENU, while in the menu it passes through to
			// the default handling.
			nativeTouch(3, KeyEvent.KEYCODE_MENU, 0);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mGlobals.menuMode == false) {
				nativeTouch(3, KeyEvent.KEYCODE_MENU, 0);
				return true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && mGlobals.keyCENTER == false) {
			mGlobals.keyCENTER = true;
			nativeTouch(5, 1, 0);
		}
		
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && mGlobals.keyDOWN == false) {
			mGlobals.keyDOWN = true;
			nativeTouch(6, 1, 0);
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && mGlobals.keyUP == false) {
			mGlobals.keyUP = true;
			nativeTouch(7, 1, 0);
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && mGlobals.keyLEFT == false) {
			mGlobals.keyLEFT = true;
			nativeTouch(8, 1, 0);
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && mGlobals.keyRIGHT == false) {
			mGlobals.keyRIGHT = true;
			nativeTouch(9, 1, 0);
		}
		
		// call superclass method	
		return super.onKeyDown(keyCode, msg);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In the menu, releasing BACK ends the process.
			if (mGlobals.menuMode == true)
				System.exit(0);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// do nothing
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && mGlobals.keyCENTER == true) {
			mGlobals.keyCENTER = false;
			nativeTouch(5, 0, 0);
		}
		
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && mGlobals.keyDOWN == true) {
			mGlobals.keyDOWN = false;
			nativeTouch(6, 0, 0);
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && mGlobals.keyUP == true) {
			mGlobals.keyUP = false;
			nativeTouch(7, 0, 0);
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && mGlobals.keyLEFT == true) {
			mGlobals.keyLEFT = false;
			nativeTouch(8, 0, 0);
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && mGlobals.keyRIGHT == true) {
			mGlobals.keyRIGHT = false;
			nativeTouch(9, 0, 0);
		}
		
		// call superclass method	
		return super.onKeyUp(keyCode, msg);
	}

	// android function dispatchTouchEvent
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Action codes: 0 up, 1 down, 2 move. The trackball uses 4 for move and 10 for its button,
		// and the D-pad keys use 5 to 9.
		if (ev.getAction() == MotionEvent.ACTION_UP)
			nativeTouch(0, ev.getX(), ev.getY());
		else if (ev.getAction() == MotionEvent.ACTION_DOWN)
			nativeTouch(1, ev.getX(), ev.getY());
		else if (ev.getAction() == MotionEvent.ACTION_MOVE)
			nativeTouch(2, ev.getX(), ev.getY());
		// Blocks the UI thread 20 ms after each touch event, limiting how often touches reach the
		// native side.
		try {
			Thread.sleep(20); }
		catch (InterruptedException e) {
		}
		return true;
	}
	
	// android function onTrackballEvent
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		int action_tb = event.getAction();
		int curr_position_x = (int)(event.getRawX() * event.getXPrecision());
		int curr_position_y = (int)(event.getRawY() * event.getYPrecision());
		if (action_tb == MotionEvent.ACTION_MOVE)
			nativeTouch(4, curr_position_x, curr_position_y);
		else if (action_tb == MotionEvent.ACTION_DOWN)
			nativeTouch(10, 1, 0);
		else if (action_tb == MotionEvent.ACTION_UP)
			nativeTouch(10, 0, 0);
		try {
			Thread.sleep(20); }
		catch (InterruptedException e) {
		}
		return true;
	}

	// static lib methods
	static {
		// Loaded when this class initializes, before the view is created, so the view's native
		// methods resolve against the same library.
		System.loadLibrary("skyforcereloaded");
	}
	
	private static native void nativeTouch(int action, float x, float y);
	
	// variables
    private MySurfaceView mView;
    private Globals mGlobals;
}

//vim: set sw=4 ai cindent:
