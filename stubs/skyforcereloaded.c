/*
 * Stand-in for the game's native engine (libskyforcereloaded.so), which is not in this
 * repository. It is a plain placeholder game written from its Java callers in game.java and
 * MySurfaceView.java, just enough for the Java shell to run: a menu with three buttons and a
 * square ship that keys, touches, the trackball and tilt move. Colours come from data.pak.
 */
#include <ctype.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define VIEW(name) JNICALL Java_pl_draletec_skyforcereloaded_MySurfaceView_##name

/* palette entries of data.pak, one RGB colour a line in this order */
enum { MENU_BG, PLAY_BG, SHIP, BUTTON, TEXT = BUTTON + 3, PANEL, COLOURS = PANEL + 3 };

/* held D-pad arrows, in the order of their action codes 6 to 9 */
enum { DOWN, UP, LEFT, RIGHT };

/* the three menu buttons and the requests they make */
enum { PLAY, FULL_VERSION, MORE_GAMES, BUTTONS };
static const char *words[BUTTONS] = { "PLAY", "FULL", "MORE" };

/* 3x5 pixel font, one glyph per letter, rows top first, each row three bits */
static const char letters[] = "PLAYFUMORE";
static const uint16_t glyphs[] = { 0x7BE4, 0x4927, 0x2BED, 0x5A92, 0x79A4, 0x5B6F, 0x5FED, 0x7B6F,
		0x6BAD, 0x79A7 };

/* game state; nativeInit starts it afresh */
static struct {
	int hwWidth, hwHeight, bitmapWidth, bitmapHeight, panelHeight;
	uint16_t palette[COLOURS];
	int menu, paused, url, vibra, contact;
	int x, y; /* the ship's top left corner in the game area */
	int held[4];
	int ax, ay, az; /* accelerometer, m/s² * 6.4 */
} g;

/* kept apart from the game state: set before nativeInit */
static char *savePath;
static int soundRate, soundPhase;

static int ship(void) { return g.bitmapWidth / 12; }

static int clamp(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

static void place(int x, int y) {
	g.x = clamp(x, 0, g.bitmapWidth - ship());
	g.y = clamp(y, 0, g.bitmapHeight - ship());
}

static int buttonTop(int i) { return g.bitmapHeight / 4 + i * g.bitmapHeight / 5; }

/* the button at a point of the game area, or -1 */
static int buttonAt(int x, int y) {
	for (int i = 0; i < BUTTONS; i++)
		if (x >= g.bitmapWidth / 6 && x < g.bitmapWidth * 5 / 6
				&& y >= buttonTop(i) && y < buttonTop(i) + g.bitmapHeight / 8)
			return i;
	return -1;
}

static char *saveFile(void) {
	static char name[4096];
	if (savePath == NULL)
		return NULL;
	snprintf(name, sizeof name, "%s/save.dat", savePath);
	return name;
}

static void fill(uint16_t *px, int x, int y, int w, int h, uint16_t colour) {
	for (int row = y; row < y + h; row++)
		for (int col = x; col < x + w; col++)
			px[row * g.bitmapWidth + col] = colour;
}

/* one word centred on (cx, cy), each font pixel a scale-sized square */
static void drawWord(uint16_t *px, const char *word, int cx, int cy, int scale) {
	int x = cx - (4 * (int)strlen(word) - 1) * scale / 2;
	for (; *word; word++, x += 4 * scale) {
		uint16_t bits = glyphs[strchr(letters, *word) - letters];
		for (int i = 0; i < 15; i++)
			if (bits & (0x4000 >> i))
				fill(px, x + i % 3 * scale, cy - 5 * scale / 2 + i / 3 * scale, scale, scale,
						g.palette[TEXT]);
	}
}

static void draw(uint16_t *px) {
	if (g.menu) {
		int height = g.bitmapHeight / 8;
		fill(px, 0, 0, g.bitmapWidth, g.bitmapHeight, g.palette[MENU_BG]);
		for (int i = 0; i < BUTTONS; i++) {
			fill(px, g.bitmapWidth / 6, buttonTop(i), g.bitmapWidth * 2 / 3, height,
					g.palette[BUTTON + i]);
			drawWord(px, words[i], g.bitmapWidth / 2, buttonTop(i) + height / 2,
					height / 8 > 0 ? height / 8 : 1);
		}
	}
	else {
		fill(px, 0, 0, g.bitmapWidth, g.bitmapHeight, g.palette[PLAY_BG]);
		fill(px, g.x, g.y, ship(), ship(), g.palette[SHIP]);
	}
}

/* held arrows and tilt move the ship; a move stopped by an edge vibrates once per contact */
static void move(void) {
	int step = g.bitmapWidth / 60;
	int x = g.x + (g.held[RIGHT] - g.held[LEFT]) * step - g.ax;
	int y = g.y + (g.held[DOWN] - g.held[UP]) * step + g.ay;
	place(x, y);
	int blocked = g.x != x || g.y != y;
	if (blocked && !g.contact)
		g.vibra = 30;
	g.contact = blocked;
}

static void readPalette(const char *data, jlong size) {
	jlong k = 0;
	for (int i = 0; i < COLOURS && k < size; k++) {
		unsigned rgb = 0;
		int digits = 0;
		for (; k < size && digits < 6 && isxdigit((unsigned char)data[k]); k++, digits++)
			rgb = rgb * 16 + (data[k] <= '9' ? data[k] - '0' : (data[k] | 32) - 'a' + 10);
		if (digits == 6)
			g.palette[i++] = (rgb >> 8 & 0xF800) | (rgb >> 5 & 0x07E0) | (rgb >> 3 & 0x001F);
		while (k < size && data[k] != '\n')
			k++;
	}
}

JNIEXPORT void VIEW(nativeInitPathForSave)(JNIEnv *env, jclass cls, jstring path) {
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
	free(savePath);
	savePath = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT void VIEW(nativeInit)(JNIEnv *env, jclass cls, jobject data, jint size, jint hwWidth,
		jint hwHeight, jint bitmapWidth, jint bitmapHeight) {
	memset(&g, 0, sizeof g);
	g.hwWidth = hwWidth;
	g.hwHeight = hwHeight;
	g.bitmapWidth = bitmapWidth;
	g.bitmapHeight = bitmapHeight;
	g.menu = 1;
	if (data != NULL && size > 0)
		readPalette((*env)->GetDirectBufferAddress(env, data), size);
	place((bitmapWidth - ship()) / 2, bitmapHeight - 2 * ship());
	int x, y;
	char *name = saveFile();
	FILE *f = name ? fopen(name, "r") : NULL;
	if (f != NULL) {
		if (fscanf(f, "%d %d", &x, &y) == 2)
			place(x, y);
		fclose(f);
	}
}

JNIEXPORT void VIEW(nativeDone)(JNIEnv *env, jclass cls) {
	free(savePath);
	savePath = NULL;
}

JNIEXPORT void VIEW(nativeSave)(JNIEnv *env, jclass cls) {
	char *name = saveFile();
	FILE *f = name ? fopen(name, "w") : NULL;
	if (f != NULL) {
		fprintf(f, "%d %d\n", g.x, g.y);
		fclose(f);
	}
}

/* stacks three panel items of equal height, each a solid colour */
JNIEXPORT void VIEW(nativeLoadPanel)(JNIEnv *env, jclass cls, jobject buffer, jint width) {
	uint16_t *px = (*env)->GetDirectBufferAddress(env, buffer);
	g.panelHeight = (int)((*env)->GetDirectBufferCapacity(env, buffer) / width / 3);
	for (int i = 0; i < 3 * width * g.panelHeight; i++)
		px[i] = g.palette[PANEL + i / (width * g.panelHeight)];
}

/* one frame into the game area; returns the panel index, 0 in the menu and 1 in play */
JNIEXPORT jint VIEW(nativeProcess)(JNIEnv *env, jclass cls, jobject buffer) {
	if (!g.menu && !g.paused)
		move();
	draw((*env)->GetDirectBufferAddress(env, buffer));
	return !g.menu;
}

JNIEXPORT void VIEW(nativePause)(JNIEnv *env, jclass cls, jint pause) { g.paused = pause; }

JNIEXPORT void VIEW(nativeSetAccelerometer)(JNIEnv *env, jclass cls, jint x, jint y, jint z) {
	g.ax = x;
	g.ay = y;
	g.az = z;
}

JNIEXPORT jint VIEW(nativeMenuMode)(JNIEnv *env, jclass cls) { return g.menu; }

JNIEXPORT jint VIEW(nativeScreenLightState)(JNIEnv *env, jclass cls) { return !g.menu; }

JNIEXPORT jint VIEW(nativeCheckURL)(JNIEnv *env, jclass cls) { return g.url; }

JNIEXPORT jint VIEW(nativeClearURL)(JNIEnv *env, jclass cls) { return g.url = 0; }

JNIEXPORT jint VIEW(nativeCheckVibraDuration)(JNIEnv *env, jclass cls) {
	int ms = g.vibra;
	g.vibra = 0;
	return ms;
}

JNIEXPORT jint VIEW(nativeGetAchievement)(JNIEnv *env, jclass cls) { return 0; }

JNIEXPORT void VIEW(nativeSoundInit)(JNIEnv *env, jclass cls, jint size, jint rate) {
	soundRate = rate;
}

/* in play a square wave, 220 Hz with the ship at the bottom up to 880 Hz at the top */
JNIEXPORT void VIEW(nativeSoundUpdate)(JNIEnv *env, jclass cls, jshortArray buffer, jint size) {
	jshort *samples = (*env)->GetShortArrayElements(env, buffer, NULL);
	int span = g.bitmapHeight - ship() + 1;
	int pitch = 220 + 660 * (span - 1 - g.y) / span;
	for (int i = 0; i < size; i++) {
		if (g.menu || g.paused || soundRate <= 0)
			samples[i] = 0;
		else {
			soundPhase = (soundPhase + pitch) % soundRate;
			samples[i] = soundPhase < soundRate / 2 ? 4000 : -4000;
		}
	}
	(*env)->ReleaseShortArrayElements(env, buffer, samples, 0);
}

/* display pixels to game-area pixels, through the placement that MySurfaceView draws with */
static void toArea(float x, float y, int *ax, int *ay) {
	if (g.hwWidth >= 540) {
		*ax = (int)(x * g.bitmapWidth / g.hwWidth);
		*ay = (int)(y * g.bitmapHeight / (g.hwWidth * 4 / 3));
	}
	else {
		*ax = (int)x;
		*ay = (int)y - (g.hwHeight - g.bitmapHeight - g.panelHeight);
	}
}

/* action codes: 0 up, 1 down, 2 move, 3 menu key, 4 trackball move, 5-9 D-pad centre, down, up,
 * left, right, 10 trackball button */
JNIEXPORT void JNICALL Java_pl_draletec_skyforcereloaded_game_nativeTouch(JNIEnv *env,
		jclass cls, jint action, jfloat x, jfloat y) {
	int ax, ay;
	toArea(x, y, &ax, &ay);
	if (action == 3 && x == 82)
		g.menu = !g.menu;
	else if (action >= 6 && action <= 9)
		g.held[action - 6] = x == 1;
	else if (g.menu) {
		int button = action == 0 ? buttonAt(ax, ay) : -1;
		if (button == PLAY || ((action == 5 || action == 10) && x == 1))
			g.menu = 0;
		else if (button > PLAY)
			g.url = button;
	}
	else if (action == 1 || action == 2)
		place(ax - ship() / 2, ay - ship() / 2);
	else if (action == 4)
		place(g.x + (int)x, g.y + (int)y);
}
