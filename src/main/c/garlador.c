/*
 * garlador: the native library behind co.garlador.garlador.JNI (its static native_* methods).
 *  - frame files: the RGBA frame of the capture size saved as a 24-bit BMP named "<dir>/<index>"
 *  - capture size: the view size times a scale (0 picks DEFAULT_SCALE)
 *  - GIF writer: looping GIF89a, median-cut palette over the analysed frames (5-6-5 histogram),
 *    one global colour table, LZW-coded frames streamed to disk with their delays
 *  - OpenGL ES capture: glReadPixels on the game's render thread when a frame was asked for;
 *    GL is looked up with dlopen/dlsym so the library loads where there is no GPU
 *  - debug log lines go to the static Java method JNI.log(String) while debug is on
 * Pixels are in Skia's N32 byte order: R,G,B,A on Android, B,G,R,A elsewhere (Robolectric).
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <time.h>

#ifdef __ANDROID__
enum { RI = 0, GI = 1, BI = 2 };
#else
enum { RI = 2, GI = 1, BI = 0 };
#endif
#define DEFAULT_SCALE 0.5
#define FN(name) JNICALL Java_co_garlador_garlador_JNI_native_1##name

/* ---------------------------------------------------------------- log */
static volatile int g_debug;
static jclass g_cls;
static jmethodID g_log;

static void bind_logger(JNIEnv *env, jclass cls) {
    if (g_log) return;
    g_cls = (*env)->NewGlobalRef(env, cls);
    g_log = (*env)->GetStaticMethodID(env, cls, "log", "(Ljava/lang/String;)V");
    if (!g_log) (*env)->ExceptionClear(env);
}

static void lg(JNIEnv *env, const char *fmt, ...) {
    char buf[512];
    va_list ap;
    jstring s;
    if (!g_debug || !g_log || (*env)->ExceptionCheck(env)) return;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    if (!(s = (*env)->NewStringUTF(env, buf))) { (*env)->ExceptionClear(env); return; }
    (*env)->CallStaticVoidMethod(env, g_cls, g_log, s);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, s);
}

static void throw_(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) { return JNI_VERSION_1_6; }

JNIEXPORT void FN(setDebugLogger)(JNIEnv *env, jclass cls) { bind_logger(env, cls); }

JNIEXPORT void FN(setDebug)(JNIEnv *env, jclass cls, jboolean on) {
    bind_logger(env, cls);
    g_debug = on;
    lg(env, "garlador: native debug log on");
}

/* ---------------------------------------------------------------- capture size */
static double g_scale = DEFAULT_SCALE;
static volatile int g_w, g_h; /* frame size: what getSize reports and saveFrame expects */

static double pick_scale(double s) { return s > 0 && s <= 1 ? s : s > 1 ? 1 : DEFAULT_SCALE; }

static void set_size(int w, int h, double scale) {
    int sw = (int)(w * scale + 0.5), sh = (int)(h * scale + 0.5);
    g_w = w > 0 && h > 0 ? (sw > 0 ? sw : 1) : 0;
    g_h = w > 0 && h > 0 ? (sh > 0 ? sh : 1) : 0;
}

JNIEXPORT void FN(initializeScreenCapture)(JNIEnv *env, jclass cls, jdouble scale) {
    g_scale = pick_scale(scale);
    lg(env, "garlador: view capture scale %.3f", g_scale);
}

JNIEXPORT void FN(setUnscaledDimensions)(JNIEnv *env, jclass cls, jint w, jint h) {
    set_size(w, h, g_scale);
    lg(env, "garlador: view %dx%d, frames %dx%d", w, h, g_w, g_h);
}

JNIEXPORT jintArray FN(getSize)(JNIEnv *env, jclass cls) {
    jint s[2] = { g_w, g_h };
    jintArray a = (*env)->NewIntArray(env, 2);
    if (a) (*env)->SetIntArrayRegion(env, a, 0, 2, s);
    return a;
}

/* ---------------------------------------------------------------- frame files (BMP) */
static void put32(uint8_t *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

static jboolean save_frame(JNIEnv *env, jbyteArray bytes, jstring dir, jint index, int flip) {
    int w = g_w, h = g_h, row = (w * 3 + 3) & ~3, ok;
    size_t size = 54 + (size_t)row * h;
    uint8_t *bmp, *px;
    const char *d;
    char *path;
    FILE *f;
    if (w <= 0 || h <= 0 || !bytes || !dir || (*env)->GetArrayLength(env, bytes) < (jlong)w * h * 4) {
        lg(env, "garlador: frame %d not saved (size %dx%d)", index, w, h);
        return JNI_FALSE;
    }
    if (!(bmp = calloc(1, size))) return JNI_FALSE;
    bmp[0] = 'B'; bmp[1] = 'M';
    put32(bmp + 2, size); put32(bmp + 10, 54); put32(bmp + 14, 40);
    put32(bmp + 18, w); put32(bmp + 22, h); /* positive height: rows stored bottom-up */
    bmp[26] = 1; bmp[28] = 24;
    put32(bmp + 34, (uint32_t)row * h); put32(bmp + 38, 2835); put32(bmp + 42, 2835);
    px = (*env)->GetPrimitiveArrayCritical(env, bytes, NULL);
    if (!px) { free(bmp); return JNI_FALSE; }
    for (int r = 0; r < h; r++) { /* file row r is image row h-1-r, i.e. source row r when flipped */
        const uint8_t *s = px + (size_t)(flip ? r : h - 1 - r) * w * 4;
        uint8_t *o = bmp + 54 + (size_t)r * row;
        for (int x = 0; x < w; x++, s += 4, o += 3) { o[0] = s[BI]; o[1] = s[GI]; o[2] = s[RI]; }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, bytes, px, JNI_ABORT);
    d = (*env)->GetStringUTFChars(env, dir, NULL);
    path = d ? malloc(strlen(d) + 16) : NULL;
    if (path) sprintf(path, "%s/%d", d, (int)index);
    if (d) (*env)->ReleaseStringUTFChars(env, dir, d);
    f = path ? fopen(path, "wb") : NULL;
    ok = f && fwrite(bmp, 1, size, f) == size;
    if (f && fclose(f)) ok = 0;
    if (!ok) lg(env, "garlador: could not write frame %s", path ? path : "?");
    free(path);
    free(bmp);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean FN(saveFrame)(JNIEnv *env, jclass cls, jbyteArray bytes, jstring dir, jint index) {
    return save_frame(env, bytes, dir, index, 0);
}

JNIEXPORT jboolean FN(saveFrameFlip)(JNIEnv *env, jclass cls, jbyteArray bytes, jstring dir, jint index,
                                     jboolean flip) {
    return save_frame(env, bytes, dir, index, flip);
}

/* ---------------------------------------------------------------- GIF */
typedef struct { uint64_t n, r, g, b; } Bin;
typedef struct { int lo, hi, ch; double score; } Box;
static struct {
    FILE *f;
    int w, h, frames, started, err;
    Bin *bins;      /* 5-6-5 histogram of the analysed frames, with colour sums */
    int16_t *lut;   /* 5-6-5 key -> palette index, -1 until known */
    uint8_t *idx;   /* one frame of palette indices */
    uint8_t pal[768];
    int npal;
} G;

#define KEY(p) ((((p)[RI] & 0xF8) << 8) | (((p)[GI] & 0xFC) << 3) | ((p)[BI] >> 3))
static int chv(int key, int c) { return c == 0 ? (key >> 11) << 3 : c == 1 ? ((key >> 5) & 63) << 2 : (key & 31) << 3; }
static int cut_ch;
static int cmp_key(const void *a, const void *b) { return chv(*(const int *)a, cut_ch) - chv(*(const int *)b, cut_ch); }

static void gif_reset(void) {
    if (G.f) fclose(G.f);
    free(G.bins); free(G.lut); free(G.idx);
    memset(&G, 0, sizeof G);
}

static void box_stats(const int *keys, Box *bx) {
    int mn[3] = { 255, 255, 255 }, mx[3] = { 0, 0, 0 };
    uint64_t n = 0;
    for (int i = bx->lo; i < bx->hi; i++) {
        n += G.bins[keys[i]].n;
        for (int c = 0; c < 3; c++) {
            int v = chv(keys[i], c);
            if (v < mn[c]) mn[c] = v;
            if (v > mx[c]) mx[c] = v;
        }
    }
    bx->ch = 0;
    for (int c = 1; c < 3; c++) if (mx[c] - mn[c] > mx[bx->ch] - mn[bx->ch]) bx->ch = c;
    double span = mx[bx->ch] - mn[bx->ch];
    bx->score = bx->hi - bx->lo > 1 ? span * span * sqrt((double)n) : -1;
}

/* Median cut over the histogram; with nothing analysed, a fixed 3-3-2 palette. */
static void build_palette(void) {
    static Box box[256];
    int *keys = malloc(65536 * sizeof(int)), m = 0, nb = 1;
    for (int k = 0; keys && k < 65536; k++) if (G.bins[k].n) keys[m++] = k;
    if (m == 0) {
        for (int i = 0; i < 256; i++) {
            G.pal[i * 3] = (i >> 5) * 255 / 7; G.pal[i * 3 + 1] = ((i >> 2) & 7) * 255 / 7; G.pal[i * 3 + 2] = (i & 3) * 255 / 3;
        }
        G.npal = 256;
        free(keys);
        return;
    }
    box[0] = (Box){ 0, m, 0, 0 };
    box_stats(keys, &box[0]);
    while (nb < 256) {
        int best = 0, s;
        uint64_t tot = 0, acc;
        for (int i = 1; i < nb; i++) if (box[i].score > box[best].score) best = i;
        Box *bx = &box[best];
        if (bx->score < 0) break;
        cut_ch = bx->ch;
        qsort(keys + bx->lo, bx->hi - bx->lo, sizeof(int), cmp_key);
        for (int i = bx->lo; i < bx->hi; i++) tot += G.bins[keys[i]].n;
        for (s = bx->lo + 1, acc = G.bins[keys[bx->lo]].n; s < bx->hi - 1 && acc * 2 < tot; s++) acc += G.bins[keys[s]].n;
        box[nb] = (Box){ s, bx->hi, 0, 0 };
        bx->hi = s;
        box_stats(keys, bx);
        box_stats(keys, &box[nb++]);
    }
    for (int i = 0; i < nb; i++) {
        uint64_t n = 0, r = 0, g = 0, b = 0;
        for (int j = box[i].lo; j < box[i].hi; j++) {
            Bin *e = &G.bins[keys[j]];
            n += e->n; r += e->r; g += e->g; b += e->b;
            G.lut[keys[j]] = i;
        }
        G.pal[i * 3] = (r + n / 2) / n; G.pal[i * 3 + 1] = (g + n / 2) / n; G.pal[i * 3 + 2] = (b + n / 2) / n;
    }
    G.npal = nb;
    free(keys);
}

/* Palette index of a 5-6-5 key: the box it was analysed in, else the nearest colour. */
static int lookup(int key) {
    if (G.lut[key] >= 0) return G.lut[key];
    int r = chv(key, 0) | chv(key, 0) >> 5, g = chv(key, 1) | chv(key, 1) >> 6, b = chv(key, 2) | chv(key, 2) >> 5;
    int best = 0, bd = 1 << 30;
    for (int i = 0; i < G.npal; i++) {
        int dr = r - G.pal[i * 3], dg = g - G.pal[i * 3 + 1], db = b - G.pal[i * 3 + 2];
        int d = 2 * dr * dr + 4 * dg * dg + 3 * db * db;
        if (d < bd) { bd = d; best = i; }
    }
    return G.lut[key] = best;
}

static void put16(FILE *f, int v) { fputc(v & 255, f); fputc(v >> 8 & 255, f); }

static void gif_start(void) {
    build_palette();
    free(G.bins); G.bins = NULL;
    fwrite("GIF89a", 1, 6, G.f);
    put16(G.f, G.w); put16(G.f, G.h);
    fputc(0xF7, G.f); fputc(0, G.f); fputc(0, G.f); /* global table of 256, 8-bit colour */
    fwrite(G.pal, 1, 768, G.f);
    fwrite("\x21\xFF\x0BNETSCAPE2.0\x03\x01\x00\x00\x00", 1, 19, G.f); /* loop forever */
    G.started = 1;
}

/* GIF LZW: minimum code size 8, variable width 9..12, clear when the table is full. */
typedef struct { FILE *f; uint32_t acc; int nbits, len; uint8_t blk[256]; } Bits;

static void put_code(Bits *b, int code, int width) {
    b->acc |= (uint32_t)code << b->nbits;
    for (b->nbits += width; b->nbits >= 8; b->nbits -= 8, b->acc >>= 8) {
        b->blk[++b->len] = b->acc & 255;
        if (b->len == 255) { b->blk[0] = 255; fwrite(b->blk, 1, 256, b->f); b->len = 0; }
    }
}

#define HBITS 14
static void lzw(FILE *f, const uint8_t *px, int n) {
    static int32_t hkey[1 << HBITS];
    static uint16_t hval[1 << HBITS];
    Bits b = { f, 0, 0, 0, { 0 } };
    int width = 9, next = 258, cur = px[0];
    fputc(8, f);
    memset(hkey, 0xFF, sizeof hkey);
    put_code(&b, 256, width);
    for (int i = 1; i < n; i++) {
        int32_t k = cur << 8 | px[i];
        uint32_t h = ((uint32_t)k * 2654435761u) >> (32 - HBITS);
        while (hkey[h] >= 0 && hkey[h] != k) h = (h + 1) & ((1 << HBITS) - 1);
        if (hkey[h] == k) { cur = hval[h]; continue; }
        put_code(&b, cur, width);
        hkey[h] = k;
        hval[h] = next;
        if (next >= 1 << width) width++;
        if (next++ == 4095) {
            put_code(&b, 256, width);
            memset(hkey, 0xFF, sizeof hkey);
            width = 9; next = 258;
        }
        cur = px[i];
    }
    put_code(&b, cur, width);
    if (next >= 1 << width && width < 12) width++; /* the decoder adds an entry after the last code */
    put_code(&b, 257, width);
    if (b.nbits > 0) put_code(&b, 0, 8 - b.nbits);
    if (b.len) { b.blk[0] = b.len; fwrite(b.blk, 1, b.len + 1, f); }
    fputc(0, f);
}

/* colorTable: GifColorTable's value; the only table is the dynamic one built from the analysed frames. */
JNIEXPORT void FN(initializeGif)(JNIEnv *env, jclass cls, jint w, jint h, jstring path, jint colorTable) {
    const char *p;
    gif_reset();
    if (w <= 0 || h <= 0 || !path || !(p = (*env)->GetStringUTFChars(env, path, NULL))) return;
    G.f = fopen(p, "wb");
    if (!G.f) lg(env, "garlador: cannot open GIF %s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    G.w = w; G.h = h;
    G.bins = calloc(65536, sizeof(Bin));
    G.lut = malloc(65536 * sizeof(int16_t));
    G.idx = malloc((size_t)w * h);
    if (!G.f || !G.bins || !G.lut || !G.idx) { gif_reset(); return; }
    memset(G.lut, 0xFF, 65536 * sizeof(int16_t));
    lg(env, "garlador: GIF %dx%d, colour table %d", w, h, colorTable);
}

/* The frame's pixels, or NULL after throwing (adding: the encoder counts a failed frame) or
 * logging (analysing: the encoder's first pass expects no exception). */
static uint8_t *gif_pixels(JNIEnv *env, jbyteArray data, int quiet) {
    const char *err = !G.f ? "GIF not initialized" :
        !data || (*env)->GetArrayLength(env, data) < (jlong)G.w * G.h * 4 ? "GIF frame smaller than the GIF" : NULL;
    if (err) {
        if (quiet) lg(env, "garlador: %s", err);
        else throw_(env, G.f ? "java/lang/IllegalArgumentException" : "java/lang/IllegalStateException", err);
        return NULL;
    }
    return (*env)->GetPrimitiveArrayCritical(env, data, NULL);
}

JNIEXPORT void FN(analyzeGifFrame)(JNIEnv *env, jclass cls, jbyteArray data) {
    uint8_t *px;
    if (G.started) { lg(env, "garlador: palette already fixed, frame not analysed"); return; }
    if (!(px = gif_pixels(env, data, 1))) return;
    for (size_t i = 0, n = (size_t)G.w * G.h; i < n; i++) {
        const uint8_t *p = px + i * 4;
        Bin *e = &G.bins[KEY(p)];
        e->n++; e->r += p[RI]; e->g += p[GI]; e->b += p[BI];
    }
    (*env)->ReleasePrimitiveArrayCritical(env, data, px, JNI_ABORT);
}

JNIEXPORT void FN(addGifFrame)(JNIEnv *env, jclass cls, jbyteArray data, jint delayMs) {
    int n = G.w * G.h, cs = delayMs < 0 ? 0 : delayMs > 655350 ? 65535 : (delayMs + 5) / 10;
    uint8_t *px;
    if (!(px = gif_pixels(env, data, 0))) return;
    if (!G.started) gif_start();
    for (int i = 0; i < n; i++) G.idx[i] = lookup(KEY(px + (size_t)i * 4));
    (*env)->ReleasePrimitiveArrayCritical(env, data, px, JNI_ABORT);
    const uint8_t gce[8] = { 0x21, 0xF9, 4, 0x04, cs & 255, cs >> 8, 0, 0 };
    fwrite(gce, 1, 8, G.f);
    fputc(0x2C, G.f); put16(G.f, 0); put16(G.f, 0); put16(G.f, G.w); put16(G.f, G.h); fputc(0, G.f);
    lzw(G.f, G.idx, n);
    G.frames++;
    if (ferror(G.f)) G.err = 1;
}

JNIEXPORT jboolean FN(persistGif)(JNIEnv *env, jclass cls) {
    int ok;
    if (!G.f) return JNI_FALSE;
    if (G.started) fputc(0x3B, G.f);
    ok = G.started && G.frames > 0 && !G.err && !ferror(G.f);
    if (fclose(G.f)) ok = 0;
    G.f = NULL;
    lg(env, "garlador: GIF of %d frames %s", G.frames, ok ? "written" : "failed");
    gif_reset();
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- OpenGL ES capture */
#define GL_VIEWPORT 0x0BA2
#define GL_RGBA 0x1908
#define GL_UNSIGNED_BYTE 0x1401
typedef void (*GetIntegervFn)(unsigned, int *);
typedef void (*ReadPixelsFn)(int, int, int, int, unsigned, unsigned, void *);
static struct {
    pthread_mutex_t mu;
    pthread_cond_t cv;
    void *lib;
    GetIntegervFn getIntegerv;
    ReadPixelsFn readPixels;
    double scale;
    int want, fresh, vw, vh, fw, fh; /* asked for a frame, have an unread one, its sizes */
    uint8_t *raw;                    /* last glReadPixels result, bottom-up RGBA */
    size_t cap;
    jobject obj;                     /* render-thread init callback */
    jmethodID init;
} C = { .mu = PTHREAD_MUTEX_INITIALIZER, .cv = PTHREAD_COND_INITIALIZER, .scale = DEFAULT_SCALE };

JNIEXPORT void FN(initCapture)(JNIEnv *env, jclass cls, jdouble scale, jstring name) {
    const char *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    int v3 = s && !strcmp(s, "OpenGLES3");
    if (s) (*env)->ReleaseStringUTFChars(env, name, s);
    pthread_mutex_lock(&C.mu);
    C.scale = pick_scale(scale);
    if (!C.lib && v3) C.lib = dlopen("libGLESv3.so", RTLD_NOW);
    if (!C.lib) C.lib = dlopen("libGLESv2.so", RTLD_NOW);
    if (C.lib) {
        C.getIntegerv = (GetIntegervFn)dlsym(C.lib, "glGetIntegerv");
        C.readPixels = (ReadPixelsFn)dlsym(C.lib, "glReadPixels");
    }
    g_w = g_h = 0; /* known once the game has rendered */
    pthread_mutex_unlock(&C.mu);
    if (!C.readPixels) lg(env, "garlador: no OpenGL ES library, capture off");
    else lg(env, "garlador: %s capture, scale %.3f", v3 ? "OpenGLES3" : "OpenGLES2", C.scale);
}

JNIEXPORT void FN(setRenderThreadInitMethod)(JNIEnv *env, jclass cls, jobject obj, jstring name) {
    const char *s;
    if (C.obj) (*env)->DeleteGlobalRef(env, C.obj);
    C.obj = NULL;
    C.init = NULL;
    if (!obj || !name || !(s = (*env)->GetStringUTFChars(env, name, NULL))) return;
    C.init = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), s, "()V");
    if (!C.init) { (*env)->ExceptionClear(env); lg(env, "garlador: no method %s()", s); }
    else C.obj = (*env)->NewGlobalRef(env, obj);
    (*env)->ReleaseStringUTFChars(env, name, s);
}

/* Called by the game on its render thread, with its GL context current. */
JNIEXPORT void FN(initRenderThread)(JNIEnv *env, jclass cls) {
    if (C.obj && C.init) (*env)->CallVoidMethod(env, C.obj, C.init);
    else lg(env, "garlador: render thread init before setRenderThreadInitMethod");
}

/* Called on the capture thread once it has a context shared with the game's. */
JNIEXPORT void FN(initBackgroundCaptureThread)(JNIEnv *env, jclass cls) {
    lg(env, "garlador: background capture thread ready");
}

/* Called by the game on its render thread after each frame: keeps the size, reads a frame if asked. */
JNIEXPORT void FN(notifyRenderComplete)(JNIEnv *env, jclass cls) {
    int vp[4] = { 0, 0, 0, 0 };
    if (!C.readPixels || !C.getIntegerv) return;
    C.getIntegerv(GL_VIEWPORT, vp);
    if (vp[2] <= 0 || vp[3] <= 0) return;
    pthread_mutex_lock(&C.mu);
    set_size(vp[2], vp[3], C.scale);
    if (C.want) {
        size_t need = (size_t)vp[2] * vp[3] * 4;
        if (C.cap < need) {
            free(C.raw);
            C.cap = (C.raw = malloc(need)) ? need : 0;
        }
        if (C.raw) {
            C.readPixels(vp[0], vp[1], vp[2], vp[3], GL_RGBA, GL_UNSIGNED_BYTE, C.raw);
            C.vw = vp[2]; C.vh = vp[3]; C.fw = g_w; C.fh = g_h; C.fresh = 1;
        }
        C.want = 0;
        pthread_cond_broadcast(&C.cv);
    }
    pthread_mutex_unlock(&C.mu);
}

JNIEXPORT void FN(signalCaptureSemaphore)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&C.mu);
    C.want = 1;
    pthread_mutex_unlock(&C.mu);
}

/* Scales the last read frame into buffer (top-down, N32 order) and returns it; null when none. */
JNIEXPORT jbyteArray FN(readFrame)(JNIEnv *env, jclass cls, jbyteArray buffer) {
    jbyteArray ret = NULL;
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    ts.tv_nsec += 100000000; /* wait up to 100 ms for a frame asked for */
    if (ts.tv_nsec >= 1000000000) { ts.tv_sec++; ts.tv_nsec -= 1000000000; }
    pthread_mutex_lock(&C.mu);
    while (!C.fresh && C.want) if (pthread_cond_timedwait(&C.cv, &C.mu, &ts)) break;
    if (C.fresh) {
        uint8_t *d;
        if (!buffer || (*env)->GetArrayLength(env, buffer) < (jlong)C.fw * C.fh * 4) {
            pthread_mutex_unlock(&C.mu);
            throw_(env, "java/lang/ArrayIndexOutOfBoundsException", "frame buffer smaller than the frame");
            return NULL;
        }
        if ((d = (*env)->GetPrimitiveArrayCritical(env, buffer, NULL))) {
            for (int y = 0; y < C.fh; y++) {
                const uint8_t *row = C.raw + (size_t)(C.vh - 1 - (2 * y + 1) * C.vh / (2 * C.fh)) * C.vw * 4;
                for (int x = 0; x < C.fw; x++, d += 4) {
                    const uint8_t *s = row + (size_t)((2 * x + 1) * C.vw / (2 * C.fw)) * 4;
                    d[RI] = s[0]; d[GI] = s[1]; d[BI] = s[2]; d[3] = 255;
                }
            }
            (*env)->ReleasePrimitiveArrayCritical(env, buffer, d - (size_t)C.fw * C.fh * 4, 0);
            ret = buffer;
        }
        C.fresh = 0;
    }
    pthread_mutex_unlock(&C.mu);
    return ret;
}

JNIEXPORT void FN(resetCaptureBuffers)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&C.mu);
    free(C.raw);
    C.raw = NULL;
    C.cap = 0;
    C.want = C.fresh = 0;
    pthread_mutex_unlock(&C.mu);
}
