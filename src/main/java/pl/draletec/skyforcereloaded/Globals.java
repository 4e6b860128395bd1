package pl.draletec.skyforcereloaded;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

// This class contains global variables for entire app

class Globals {
	// various
	Context myContext;
	/**
	 * Starts at -1 so the first panel index from the game loop always differs and triggers a panel
	 * redraw.
	 */
	int lastPanel;
	int drawPanel;
	PowerManager mPowerManager;
	PowerManager.WakeLock mWakeLock;

	// game settings
	boolean enableOpenFeint;
	
	// simple battery boost
	boolean screenLock;
	
	// device data
	int hwWidth;
	int hwHeight;
	
	// game screen
	int bitmapWidth;
	int bitmapHeight;
	Bitmap screen;
	ShortBuffer screenBuffer;
	
	// info panel
	int panelItemWidth;
	int panelItemHeight;
	int panelItems;
	Bitmap panel;
	ShortBuffer panelBuffer;
	
	// audio
	int audioPlayRate;
	int audioBufferSize;
	short[] audioBuffer;
	
	// other things
	Vibrator vibrator;
	/**
	 * Held by the game thread around each frame and by the view's lifecycle calls, so pause, save
	 * and release never overlap a frame.
	 */
	Object lock;
	SurfaceHolder surfaceHolder;
	
	// surface
	boolean surfaceReady;
	
	// data.pak file
	int data_size;
	ByteBuffer data_pak_buffer;
	
	// sensor
	int xCurrent, yCurrent, zCurrent;
	
	// keyboard variables
	boolean keyUP;
	boolean keyDOWN;
	boolean keyLEFT;
	boolean keyRIGHT;
	boolean keyCENTER;
	
	// menu mode
	boolean menuMode;
	
	// constructor
	public Globals() {
		// prepare game settings
		enableOpenFeint = false;

		// init variables
		surfaceReady = false;
		// Number of rendered frames that still clear the canvas and redraw the panel; only values
		// above zero matter.
		drawPanel = 600;
		lastPanel = -1;

		bitmapWidth = 0;
		bitmapHeight = 0;

		panelItemWidth = 0;
		panelItemHeight = 0;
		// The panel bitmap stacks this many items vertically, each panelItemHeight tall; lastPanel
		// picks one.
		panelItems = 3;

		audioPlayRate = 44100;
		audioBufferSize = 0;
		screenLock = false;
		lock = new Object();

		// prepare data.pak variables
		data_size = 0;

		// sensor variables
		xCurrent = 0;
		yCurrent = 0;
		zCurrent = 0;
		
		// keyboard variables
		keyUP = false;
		keyDOWN = false;
		keyLEFT = false;
		keyRIGHT = false;
		keyCENTER = false;
		
		// menu mode
		menuMode = true;
	}
}
