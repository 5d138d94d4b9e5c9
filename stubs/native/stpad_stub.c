/*
 * Stand-in for the pad's native driver library libSTPadJava.so (the "STPadJava" library that
 * driver/Native/STPadNativeDriver loads through JNA). It emulates one Delta pad (model 21 on USB,
 * 22 on a COM port, 23 on IP; 640 x 480 colour display, 6400 x 4800 sensor, pen scroll, NFC)
 * and exports the API functions the driver calls, each working on this file's own state.
 * APIEnumerate finds it with no port given, on COM1 (or STPAD_STUB_COM) and on any "IP=" entry.
 *
 * Pen input comes from the caller:
 *  - STPAD_STUB_STROKES names a file played after capture starts: one "x y pressure" line per
 *    sample in sensor units, an empty line lifts the pen;
 *  - tests call STStubPen, STStubButton, STStubScroll and STStubUnplug.
 * Events go to the callback set by APISetCallback: 1 new signature data, 2 button, 3 pad
 * reset, 4 pen-scroll position. The lock is never held while calling back.
 *
 * Build: gcc -shared -fPIC -O2 -pthread -o stubs/native/lib/libSTPadJava.so stubs/native/stpad_stub.c
 */
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>

#define EXPORT __attribute__((visibility("default")))
#define WINDOWS 10
#define BUTTONS 16
#define STORES 11

typedef struct { int32_t x, y, width, height; } Rect;
typedef struct { int32_t x, y, pressure, timestamp; } SigPoint;
typedef struct { int32_t width, height, bitsPerPixel, size; void *data; } Image;
typedef struct { int32_t major, minor, release, build; } InitInfo;

/* the native image of PadInfo, in the field order of NativePadInfo.java */
typedef struct {
	int64_t serialNumber;
	int32_t deviceId, comNumber, modelNumber, status, majorVersion, minorVersion, capabilities;
	int32_t viewWidth, viewHeight, screenWidth, screenHeight, physicalWidth, physicalHeight;
	int32_t colorDepth, displayMemoryCount, bufferStoreCount, permanentStoreCount, areaWidth;
	int32_t areaHeight, pressureLevels, refreshRate, frameCount, ledMask, lineCount, columnCount;
	int32_t buttonCount, sensorDisplayWidth, sensorDisplayHeight, sensorDisplayX, sensorDisplayY;
	wchar_t firmwareString[32];
	wchar_t deviceName[32];
} PadRecord;

typedef void (*Callback)(int32_t event);

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static InitInfo version = { 8, 0, 23, 1 };
static PadRecord pad;
static int listed, opened, reading, generation;
static Callback callback;
static int led, sampleRate = 250, nfcMode, backlight, penScroll, phaseOut;
static int scrollX, scrollY;
static Rect scrollArea;
static unsigned char hashes[STORES][16];
static int protect[STORES];
static Rect buttons[BUTTONS];
static int buttonUsed[BUTTONS], buttonState[BUTTONS];
static Rect windows[WINDOWS];
static int windowUsed[WINDOWS];
static SigPoint *points[WINDOWS];
static int pointCount[WINDOWS], pointRead[WINDOWS], pointCapacity[WINDOWS];
static int sampleClock;

static void describe_pad(int comNumber, const wchar_t *name)
{
	memset(&pad, 0, sizeof pad);
	pad.serialNumber = 4711;
	pad.comNumber = comNumber;
	pad.modelNumber = comNumber == -2 ? 23 : comNumber > 0 ? 22 : 21; /* Ethernet, serial, USB */
	pad.majorVersion = 1;
	pad.minorVersion = 7;
	pad.capabilities = 0x4000 | 0x10000;
	pad.viewWidth = 640;
	pad.viewHeight = 1440;
	pad.screenWidth = 640;
	pad.screenHeight = 480;
	pad.physicalWidth = 128000; /* micrometres */
	pad.physicalHeight = 96000;
	pad.colorDepth = 16;
	pad.displayMemoryCount = 3;
	pad.bufferStoreCount = 3;    /* image stores used as display buffers */
	pad.permanentStoreCount = 8;
	pad.areaWidth = 6400;
	pad.areaHeight = 4800;
	pad.pressureLevels = 2048;
	pad.refreshRate = 250;
	pad.ledMask = 7;
	pad.buttonCount = BUTTONS;
	pad.sensorDisplayWidth = 640;
	pad.sensorDisplayHeight = 480;
	swprintf(pad.firmwareString, 32, L"%ld", (long) pad.serialNumber);
	wcsncpy(pad.deviceName, name, 31);
}

static int check_open(int id)
{
	if (!listed || id != 0)
		return -8;
	return opened ? 0 : -5;
}

static void fire(int event)
{
	Callback cb;
	pthread_mutex_lock(&lock);
	cb = opened ? callback : NULL;
	pthread_mutex_unlock(&lock);
	if (cb)
		cb(event);
}

/* queues a sample (sensor units) in every signature window that holds it; lock held */
static int add_point(int x, int y, int pressure)
{
	int added = 0;
	int dx = x * pad.sensorDisplayWidth / pad.areaWidth, dy = y * pad.sensorDisplayHeight / pad.areaHeight;
	int time = sampleClock++ * 1000 / sampleRate;
	for (int w = 0; w < WINDOWS && reading; w++) {
		Rect r = windows[w];
		if (!windowUsed[w] || dx < r.x || dy < r.y || dx >= r.x + r.width || dy >= r.y + r.height)
			continue;
		if (pointCount[w] == pointCapacity[w]) {
			pointCapacity[w] = pointCapacity[w] ? 2 * pointCapacity[w] : 256;
			points[w] = realloc(points[w], pointCapacity[w] * sizeof(SigPoint));
		}
		points[w][pointCount[w]++] = (SigPoint) { x, y, pressure, time };
		added = 1;
	}
	return added;
}

static void clear_window(int w)
{
	pointCount[w] = pointRead[w] = 0;
}

static void *play_strokes(void *arg)
{
	int run = (int) (intptr_t) arg, x, y, p, added = 0;
	char line[128];
	FILE *file = fopen(getenv("STPAD_STUB_STROKES"), "r");
	if (!file)
		return NULL;
	while (fgets(line, sizeof line, file)) {
		pthread_mutex_lock(&lock);
		if (run != generation) {
			pthread_mutex_unlock(&lock);
			break;
		}
		if (sscanf(line, "%d %d %d", &x, &y, &p) == 3)
			added |= add_point(x, y, p);
		else
			sampleClock += 10;
		pthread_mutex_unlock(&lock);
	}
	fclose(file);
	if (added)
		fire(1);
	return NULL;
}

EXPORT int APIInit(void **buffer, int length)
{
	if (buffer && length > 0)
		buffer[0] = &version;
	return 0;
}

EXPORT int APIExit(void)
{
	return 0;
}

EXPORT int APIEnumerate(const wchar_t **names, int speed)
{
	int port = getenv("STPAD_STUB_COM") ? atoi(getenv("STPAD_STUB_COM")) : 1;
	wchar_t com[16], host[32];
	(void) speed;
	pthread_mutex_lock(&lock);
	listed = 0;
	if (!names || !names[0]) {
		describe_pad(-1, L"");
		listed = 1;
	}
	swprintf(com, 16, L"COM%d", port);
	for (int i = 0; names && names[i] && !listed; i++) {
		if (wcscmp(names[i], com) == 0) {
			describe_pad(port, L"");
			listed = 1;
		} else if (swscanf(names[i], L"IP=%31l[^:]:", host) == 1) {
			describe_pad(-2, host);
			listed = 1;
		}
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

EXPORT int APIGetPadList(void **list, int *count)
{
	pthread_mutex_lock(&lock);
	if (list && *count > 0 && listed)
		list[0] = &pad;
	*count = listed;
	pthread_mutex_unlock(&lock);
	return 0;
}

EXPORT int APIOpenPad(int id, void *options)
{
	int ret;
	(void) options;
	pthread_mutex_lock(&lock);
	ret = check_open(id);
	if (ret == 0) {
		ret = -6;
	} else if (ret == -5) {
		opened = 1;
		reading = 0;
		penScroll = scrollX = scrollY = 0;
		memset(buttonUsed, 0, sizeof buttonUsed);
		memset(windowUsed, 0, sizeof windowUsed);
		for (int w = 0; w < WINDOWS; w++)
			clear_window(w);
		ret = 0;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

EXPORT int APISetCallback(int id, Callback cb)
{
	pthread_mutex_lock(&lock);
	int ret = check_open(id);
	if (ret == 0)
		callback = cb;
	pthread_mutex_unlock(&lock);
	return ret;
}

EXPORT int APIClosePad(int id)
{
	pthread_mutex_lock(&lock);
	int ret = check_open(id);
	if (ret == 0) {
		opened = reading = 0;
		callback = NULL;
		generation++;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

/* operations that only need an open pad */
#define OPEN_ONLY(call, ...) \
	EXPORT int call { \
		pthread_mutex_lock(&lock); \
		int ret = check_open(id); \
		if (ret == 0) { __VA_ARGS__; } \
		pthread_mutex_unlock(&lock); \
		return ret; \
	}

OPEN_ONLY(APISetLED(int id, int mode), if (mode < 0 || mode > 3) ret = -3; else led = mode)
OPEN_ONLY(APIGetDisplay(int id, int *selected, int *active), *selected = 0; *active = 1)
OPEN_ONLY(APISetDisplay(int id, int shown, int other, int x, int y, Rect *clip),
	(void) shown; (void) other; (void) x; (void) y; (void) clip)
OPEN_ONLY(APIEraseDisplay(int id, int color, Rect *rect), (void) color; (void) rect)
OPEN_ONLY(APIDrawImage(int id, int x, int y, Image *image),
	(void) x; (void) y; if (!image || image->width <= 0 || image->height <= 0) ret = -3)
OPEN_ONLY(APIInvertImage(int id, Rect *rect), if (!rect) ret = -3)
OPEN_ONLY(APICopyDisplay(int id, int src, int dst, int x, int y, Rect *rect),
	(void) x; (void) y; (void) rect; if (src < 0 || dst < 0) ret = -3)
OPEN_ONLY(APIStoreImage(int id, int store, int x, int y, int flag, Image *image, unsigned char *hash),
	(void) x; (void) y; (void) flag;
	if (store < 0 || store >= STORES || !image) ret = -3; else memcpy(hashes[store], hash, 4)) /* the library's hash has 4 bytes */
OPEN_ONLY(APIGetImageHash(int id, int store, unsigned char *hash),
	if (store < 0 || store >= STORES) ret = -3; else memcpy(hash, hashes[store], 16))
OPEN_ONLY(APIDrawStoredImage(int id, int store, int a, int flags, int x, Rect *rect),
	(void) a; (void) flags; (void) x; (void) rect; if (store < 0 || store >= STORES) ret = -3)
OPEN_ONLY(APISetSlideshow(int id, int mode, int a, int b, unsigned char *list),
	(void) a; (void) b; (void) list; if (mode < 0 || mode > 3) ret = -3)
OPEN_ONLY(APISetImageProtect(int id, int store, int on),
	if (store == -1) { for (int s = 0; s < STORES; s++) protect[s] = on; }
	else if (store < 0 || store >= STORES) ret = -3; else protect[store] = on)
OPEN_ONLY(APIClearAllButtons(int id), memset(buttonUsed, 0, sizeof buttonUsed))
OPEN_ONLY(APIRestartSignWindow(int id, int window, int unused),
	(void) unused; if (window < 0 || window >= WINDOWS) ret = -3; else clear_window(window))
OPEN_ONLY(APIEraseSignatureWindow(int id, int color, int zero), (void) color; (void) zero)
OPEN_ONLY(APISetSignatureDrawMode(int id, int a, int b, int mode, int color),
	(void) a; (void) b; (void) mode; (void) color)
OPEN_ONLY(APISetSampleRate(int id, int *rate), if (*rate == -1) *rate = sampleRate; else sampleRate = *rate)
OPEN_ONLY(APIStopRead(int id), if (!reading) ret = -17; else { reading = 0; generation++; })
OPEN_ONLY(APISetNFCReader(int id, int *mode),
	if (*mode == -1) *mode = nfcMode; else if (*mode < 0 || *mode > 3) ret = -3; else nfcMode = *mode)
OPEN_ONLY(APISetDisplayBacklight(int id, int *value), backlight = *value)
OPEN_ONLY(APIFactorySettings(int id, int mode, int size, int flag, void *file),
	(void) size; (void) flag; (void) file; if (mode != 13 && mode != 4) ret = -3)
OPEN_ONLY(APIRSAEncrypt(int id, int fn, int scheme, unsigned char *a, int al, unsigned char *b, int bl,
		unsigned char *out, int *outLen),
	(void) fn; (void) scheme; (void) a; (void) al; (void) b; (void) bl; (void) out; (void) outLen; ret = -1000)

EXPORT int APIGetImageProtect(int id, int store, int *on)
{
	pthread_mutex_lock(&lock);
	int ret = check_open(id);
	if (ret == 0 && store == -1) {
		*on = 0; /* the mask of protected stores */
		for (int s = 0; s < STORES; s++)
			if (protect[s])
				*on |= 1 << s;
	} else if (ret == 0) {
		if (store < 0 || store >= STORES)
			ret = -3;
		else
			*on = protect[store];
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

EXPORT int APIAdvancedButton(int id, int style, int query, Rect *rect, int *value)
{
	pthread_mutex_lock(&lock);
	int ret = check_open(id);
	int button = style == 2 || style == 6;
	if (ret == 0 && button && (query < 0 || query >= BUTTONS)) {
		ret = -3;
	} else if (ret == 0) {
		switch (style) {
		case 2: buttons[query] = *rect; buttonUsed[query] = 1; buttonState[query] = 0; break;
		case 6: buttonUsed[query] = 0; break;
		case 8: penScroll = *value; break;
		case 9: *value = penScroll; break;
		case 10: scrollArea = *rect; break;
		case 11: scrollX = rect->x; scrollY = rect->y; break;
		case 12: rect->x = scrollX; rect->y = scrollY; break;
		case 13: phaseOut = *value; break;
		default: ret = -3;
		}
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

EXPORT int APIIsButtonPressed(int id, int *states, int *length)
{
	pthread_mutex_lock(&lock);
	int ret = check_open(id);
	if (ret == 0 && !states) {
		*length = BUTTONS;
	} else if (ret == 0) {
		for (int b = 0; b < BUTTONS && b < *length; b++) {
			states[b] = buttonUsed[b] ? buttonState[b] : 0;
			if (buttonState[b] == 4)
				buttonState[b] = 0; /* a release is reported once */
		}
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

EXPORT int APISetSignatureWindow(int id, Rect *rect, int window)
{
	pthread_mutex_lock(&lock);
	int ret = check_open(id);
	if (ret == 0 && (window < 0 || window >= WINDOWS)) {
		ret = -3;
	} else if (ret == 0) {
		windowUsed[window] = rect != NULL;
		if (rect)
			windows[window] = *rect;
		clear_window(window);
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

EXPORT int APIStartRead(int id, unsigned char *custom, int hashAlgorithm, int zero, int flags)
{
	int any = 0, ret, run = 0;
	(void) custom; (void) hashAlgorithm; (void) zero; (void) flags;
	pthread_mutex_lock(&lock);
	ret = check_open(id);
	for (int w = 0; w < WINDOWS; w++)
		any |= windowUsed[w];
	if (ret == 0 && !any) {
		ret = -15;
	} else if (ret == 0 && reading) {
		ret = -12;
	} else if (ret == 0) {
		reading = 1;
		sampleClock = 0;
		run = ++generation;
		for (int w = 0; w < WINDOWS; w++)
			clear_window(w);
	}
	pthread_mutex_unlock(&lock);
	if (ret == 0 && getenv("STPAD_STUB_STROKES")) {
		pthread_t thread;
		if (pthread_create(&thread, NULL, play_strokes, (void *) (intptr_t) run) == 0)
			pthread_detach(thread);
	}
	return ret;
}

EXPORT int APIGetReadPoints(int id, int *newPoints, int *total, int window)
{
	pthread_mutex_lock(&lock);
	int ret = check_open(id);
	if (ret == 0 && (window < 0 || window >= WINDOWS)) {
		ret = -3;
	} else if (ret == 0) {
		*newPoints = pointCount[window] - pointRead[window];
		*total = pointCount[window];
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

EXPORT int APIGetSignatureData(int id, SigPoint *out, int *count, int readIndex, int window)
{
	(void) readIndex;
	pthread_mutex_lock(&lock);
	int ret = check_open(id);
	if (ret == 0 && (window < 0 || window >= WINDOWS)) {
		ret = -3;
	} else if (ret == 0) {
		int n = pointCount[window] - pointRead[window];
		if (n > *count)
			n = *count;
		memcpy(out, points[window] + pointRead[window], n * sizeof(SigPoint));
		pointRead[window] += n;
		*count = n;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

/* test controls: a pen sample in sensor units (pressure < 0 lifts the pen) */
EXPORT void STStubPen(int x, int y, int pressure)
{
	pthread_mutex_lock(&lock);
	int added = 0;
	if (pressure < 0)
		sampleClock += 10;
	else
		added = add_point(x, y, pressure);
	pthread_mutex_unlock(&lock);
	if (added)
		fire(1);
}

/* test controls: a hotspot changes its state (1 clicked, 4 released) */
EXPORT void STStubButton(int button, int state)
{
	pthread_mutex_lock(&lock);
	if (button >= 0 && button < BUTTONS)
		buttonState[button] = state;
	pthread_mutex_unlock(&lock);
	fire(2);
}

/* test controls: the pen scrolls the display to (x, y) */
EXPORT void STStubScroll(int x, int y)
{
	pthread_mutex_lock(&lock);
	scrollX = x;
	scrollY = y;
	pthread_mutex_unlock(&lock);
	fire(4);
}

/* test controls: the pad resets, as when it is unplugged */
EXPORT void STStubUnplug(void)
{
	fire(3);
}
