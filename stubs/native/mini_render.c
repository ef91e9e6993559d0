/*
 * Stand-in for the native engine library "mini_render" (the real renderer and script runtime are
 * not part of this repository). It keeps plain state per handle, queues the events that the real
 * engine would send (page, input, host replies, component events) for nativePollEvent, reports
 * frames through the pump bits (and each view frame it is handed as a viewFrame event) and paints
 * each frame as one solid colour. It has no script runtime, GPU or native window: eval answers
 * null, GPU and window attaches answer "not attached", so the Kotlin callers take their CPU /
 * Bitmap paths.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct event { struct event *next; char *json; } event;

typedef struct {
    int w, h, backend, debug, debug_allowed, suspended, background, dirty, depth, rotation;
    float dpr, shift, safe[4];
    event *head, *tail;
} engine;

typedef struct { int dark, down; char tap[8]; } capsule;

#define E(h) ((engine *) (intptr_t) (h))
#define ENGINE(ret, name) JNIEXPORT ret JNICALL Java_dev_quavorio_MiniEngine_##name
#define GAME(ret, name) JNIEXPORT ret JNICALL Java_dev_quavorio_MiniGame_##name

/* JSON string literal of s (with quotes), or null; the caller frees it. */
static char *quote(const char *s) {
    if (!s) return strdup("null");
    char *out = malloc(strlen(s) * 6 + 3), *o = out;
    *o++ = '"';
    for (const unsigned char *p = (const unsigned char *) s; *p; p++) {
        if (*p == '"' || *p == '\\') { *o++ = '\\'; *o++ = *p; }
        else if (*p < 0x20) o += sprintf(o, "\\u%04x", *p);
        else *o++ = *p;
    }
    *o++ = '"'; *o = 0;
    return out;
}

static void push(engine *e, const char *fmt, ...) {
    va_list a, b;
    va_start(a, fmt); va_copy(b, a);
    int n = vsnprintf(NULL, 0, fmt, a);
    event *ev = malloc(sizeof(event));
    ev->json = malloc(n + 1); ev->next = NULL;
    vsnprintf(ev->json, n + 1, fmt, b);
    va_end(a); va_end(b);
    if (e->tail) e->tail->next = ev; else e->head = ev;
    e->tail = ev;
    e->dirty = 1;
}

/* push with one Java string quoted into fmt's only %s. */
static void push_str(JNIEnv *env, engine *e, const char *fmt, jstring js) {
    const char *s = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
    char *q = quote(s);
    push(e, fmt, q);
    free(q);
    if (s) (*env)->ReleaseStringUTFChars(env, js, s);
}

static jstring poll(JNIEnv *env, engine *e) {
    event *ev = e->head;
    if (!ev) return NULL;
    e->head = ev->next;
    if (!e->head) e->tail = NULL;
    jstring s = (*env)->NewStringUTF(env, ev->json);
    free(ev->json); free(ev);
    return s;
}

static jlong create(JNIEnv *env, jstring dir, jint w, jint h, jfloat dpr) {
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    struct stat st;
    int ok = stat(d, &st) == 0 && S_ISDIR(st.st_mode);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    if (!ok) return 0;
    engine *e = calloc(1, sizeof(engine));
    e->w = w; e->h = h; e->dpr = dpr; e->backend = 1; e->debug_allowed = 1;
    return (jlong) (intptr_t) e;
}

static void destroy(jlong h) {
    engine *e = E(h);
    while (e->head) { event *n = e->head->next; free(e->head->json); free(e->head); e->head = n; }
    free(e);
}

/* View frames (nativeViewFrameRgba) not drawn yet, one viewFrame event per key and size; the next
 * pump of an engine draws them and reports them. */
static pthread_mutex_t views_lock = PTHREAD_MUTEX_INITIALIZER;
static event *views;

/* Pump bits: 1 new pixels, 0x20 events waiting. Nothing animates, so 0x10 is never set. */
static jint pump(engine *e) {
    pthread_mutex_lock(&views_lock);
    for (event *v = views, *n; v; v = n) { n = v->next; push(e, "%s", v->json); free(v->json); free(v); }
    views = NULL;
    pthread_mutex_unlock(&views_lock);
    int bits = (e->dirty && !e->suspended && !e->background) ? 1 : 0;
    if (bits) e->dirty = 0;
    return bits | (e->head ? 0x20 : 0);
}

static jint hostReply(JNIEnv *env, jlong h, jint id, jboolean ok, jstring payload) {
    char fmt[96];
    snprintf(fmt, sizeof fmt, "{\"type\":\"hostReply\",\"id\":%d,\"success\":%s,\"payload\":%%s}", id, ok ? "true" : "false");
    push_str(env, E(h), fmt, payload);
    return JNI_TRUE;
}

static jint dispatch(JNIEnv *env, jlong h, jstring name, jstring payload) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    char *qn = quote(n), fmt[512];
    snprintf(fmt, sizeof fmt, "{\"type\":\"event\",\"name\":%.400s,\"payload\":%%s}", qn);
    free(qn);
    (*env)->ReleaseStringUTFChars(env, name, n);
    push_str(env, E(h), fmt, payload);
    return 1;
}

static void setDebug(engine *e, jboolean on) { if (e->debug_allowed || !on) e->debug = on; e->dirty = 1; }
static void setDebugAllowed(engine *e, jboolean allowed) { e->debug_allowed = allowed; if (!allowed) e->debug = 0; }

/* ——— MiniEngine ——— */

ENGINE(void, nativeWarmup)(JNIEnv *env, jobject o, jint w, jint h, jfloat d, jint b, jlong m, jboolean l, jint a) {}
ENGINE(jlong, nativeCreateEx)(JNIEnv *env, jobject o, jstring dir, jstring data, jint w, jint h, jfloat dpr, jstring opts) {
    return create(env, dir, w, h, dpr);
}
ENGINE(void, nativeSetDeviceInfo)(JNIEnv *env, jobject o, jlong h, jlong mem, jboolean low, jint api) {}
ENGINE(void, nativeSetBackend)(JNIEnv *env, jobject o, jlong h, jint b) { E(h)->backend = b; }
ENGINE(void, nativePrewarmGpu)(JNIEnv *env, jobject o, jlong h) {}
ENGINE(jboolean, nativeLaunch)(JNIEnv *env, jobject o, jlong h, jstring page) {
    if (page) push_str(env, E(h), "{\"type\":\"page\",\"route\":%s}", page);
    else push(E(h), "{\"type\":\"page\",\"route\":\"index\"}");
    return JNI_TRUE;
}
ENGINE(void, nativeDestroy)(JNIEnv *env, jobject o, jlong h) { destroy(h); }
ENGINE(jboolean, nativeSuspend)(JNIEnv *env, jobject o, jlong h) {
    if (E(h)->suspended) return JNI_FALSE;
    return E(h)->suspended = 1;
}
ENGINE(jboolean, nativeResume)(JNIEnv *env, jobject o, jlong h, jstring result) {
    if (!E(h)->suspended) return JNI_FALSE;
    E(h)->suspended = 0;
    push_str(env, E(h), "{\"type\":\"resume\",\"result\":%s}", result);
    return JNI_TRUE;
}
ENGINE(void, nativeLifecycle)(JNIEnv *env, jobject o, jlong h, jint what) {
    if (what < 2) E(h)->background = what;
    push(E(h), "{\"type\":\"lifecycle\",\"what\":%d}", what);
}
ENGINE(void, nativeDeviceOrientation)(JNIEnv *env, jobject o, jlong h, jint r) { E(h)->rotation = r; E(h)->dirty = 1; }
ENGINE(jlong, nativePixelSize)(JNIEnv *env, jobject o, jlong h) {
    return ((jlong) E(h)->w << 32) | (jlong) (unsigned) E(h)->h;
}
ENGINE(jboolean, nativeResize)(JNIEnv *env, jobject o, jlong h, jint w, jint ht, jfloat dpr) {
    engine *e = E(h);
    if (w <= 0 || ht <= 0 || (e->w == w && e->h == ht && e->dpr == dpr)) return JNI_FALSE;
    e->w = w; e->h = ht; e->dpr = dpr; e->dirty = 1;
    return JNI_TRUE;
}
ENGINE(jint, nativeAttachSurface)(JNIEnv *env, jobject o, jlong h, jobject s) { return 1; }
ENGINE(void, nativeDetachSurface)(JNIEnv *env, jobject o, jlong h) {}
ENGINE(jboolean, nativeAttachCpuWindow)(JNIEnv *env, jobject o, jlong h, jobject s) { return JNI_FALSE; }
ENGINE(void, nativeDetachCpuWindow)(JNIEnv *env, jobject o, jlong h) {}
ENGINE(jint, nativeBackend)(JNIEnv *env, jobject o, jlong h) { return 1; }
ENGINE(jstring, nativeBackendReason)(JNIEnv *env, jobject o, jlong h) {
    return (*env)->NewStringUTF(env, "stand-in engine: CPU only");
}
ENGINE(jint, nativePumpEx)(JNIEnv *env, jobject o, jlong h, jlong ms) { return pump(E(h)); }
ENGINE(jint, nativeBlitToWindow)(JNIEnv *env, jobject o, jlong h) { return -1; }
ENGINE(jint, nativePixelsToBitmap)(JNIEnv *env, jobject o, jlong h, jobject bmp) {
    engine *e = E(h);
    jclass c = (*env)->GetObjectClass(env, bmp);
    jmethodID erase = (*env)->GetMethodID(env, c, "eraseColor", "(I)V");
    (*env)->CallVoidMethod(env, bmp, erase, (jint) (e->debug ? 0xFFFFF3C4 : 0xFFFFFFFF));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return -1; }
    return e->w * e->h;
}
ENGINE(jstring, nativePollEvent)(JNIEnv *env, jobject o, jlong h) { return poll(env, E(h)); }
ENGINE(void, nativePointer)(JNIEnv *env, jobject o, jlong h, jint a, jfloat x, jfloat y) { E(h)->dirty = 1; }
ENGINE(void, nativePointer2)(JNIEnv *env, jobject o, jlong h, jint a, jfloat x, jfloat y) { E(h)->dirty = 1; }
ENGINE(void, nativePointerMoveAt)(JNIEnv *env, jobject o, jlong h, jfloat x, jfloat y, jdouble t) { E(h)->dirty = 1; }
ENGINE(void, nativePointerUpAt)(JNIEnv *env, jobject o, jlong h, jfloat x, jfloat y, jdouble t) {
    push(E(h), "{\"type\":\"tap\",\"x\":%g,\"y\":%g}", x, y);
}
ENGINE(void, nativeWheel)(JNIEnv *env, jobject o, jlong h, jfloat dy, jboolean precise) { E(h)->dirty = 1; }
ENGINE(void, nativeKey)(JNIEnv *env, jobject o, jlong h, jstring name) {
    push_str(env, E(h), "{\"type\":\"input\",\"key\":%s}", name);
}
ENGINE(void, nativeTextInput)(JNIEnv *env, jobject o, jlong h, jstring text) {
    push_str(env, E(h), "{\"type\":\"input\",\"text\":%s}", text);
}
ENGINE(void, nativeSetKeyboardShift)(JNIEnv *env, jobject o, jlong h, jfloat shift) { E(h)->shift = shift; E(h)->dirty = 1; }
ENGINE(void, nativeNavigate)(JNIEnv *env, jobject o, jlong h, jstring url) {
    E(h)->depth++;
    push_str(env, E(h), "{\"type\":\"page\",\"route\":%s}", url);
}
ENGINE(jboolean, nativeSetSafeArea)(JNIEnv *env, jobject o, jlong h, jfloat t, jfloat r, jfloat b, jfloat l) {
    float v[4] = {t, r, b, l};
    if (!memcmp(v, E(h)->safe, sizeof v)) return JNI_FALSE;
    memcpy(E(h)->safe, v, sizeof v); E(h)->dirty = 1;
    return JNI_TRUE;
}
ENGINE(void, nativeSetDebug)(JNIEnv *env, jobject o, jlong h, jboolean on) { setDebug(E(h), on); }
ENGINE(jboolean, nativeDebugEnabled)(JNIEnv *env, jobject o, jlong h) { return E(h)->debug; }
ENGINE(void, nativeSetDebugAllowed)(JNIEnv *env, jobject o, jlong h, jboolean a) { setDebugAllowed(E(h), a); }
ENGINE(jboolean, nativeHostReply)(JNIEnv *env, jobject o, jlong h, jint id, jboolean ok, jstring p) { return hostReply(env, h, id, ok, p); }
ENGINE(jint, nativeDispatchEvent)(JNIEnv *env, jobject o, jlong h, jstring n, jstring p) { return dispatch(env, h, n, p); }
ENGINE(jstring, nativeEval)(JNIEnv *env, jobject o, jlong h, jstring s) { return NULL; }
ENGINE(void, nativeNativeViewEvent)(JNIEnv *env, jobject o, jlong h, jstring key, jstring name, jstring detail) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL), *n = (*env)->GetStringUTFChars(env, name, NULL);
    char *qk = quote(k), *qn = quote(n), fmt[512];
    snprintf(fmt, sizeof fmt, "{\"type\":\"nativeViewEvent\",\"key\":%.200s,\"name\":%.200s,\"detail\":%%s}", qk, qn);
    free(qk); free(qn);
    (*env)->ReleaseStringUTFChars(env, key, k); (*env)->ReleaseStringUTFChars(env, name, n);
    push_str(env, E(h), fmt, detail);
}
ENGINE(jboolean, nativeBack)(JNIEnv *env, jobject o, jlong h) {
    if (E(h)->depth == 0) return JNI_FALSE;
    E(h)->depth--;
    push(E(h), "{\"type\":\"back\",\"depth\":%d}", E(h)->depth);
    return JNI_TRUE;
}
ENGINE(jboolean, nativeViewFrameRgba)(JNIEnv *env, jobject o, jstring key, jint w, jint h, jint stride, jobject buf) {
    if (!((*env)->GetStringUTFLength(env, key) > 0 && w > 0 && h > 0 && stride >= w * 4 &&
        (*env)->GetDirectBufferCapacity(env, buf) >= (jlong) stride * h)) return JNI_FALSE;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    char *qk = quote(k);
    event *v = malloc(sizeof(event));
    v->json = malloc(strlen(qk) + 64);
    sprintf(v->json, "{\"type\":\"viewFrame\",\"key\":%s,\"width\":%d,\"height\":%d}", qk, w, h);
    free(qk);
    (*env)->ReleaseStringUTFChars(env, key, k);
    pthread_mutex_lock(&views_lock);
    event *same = views;
    while (same && strcmp(same->json, v->json)) same = same->next;
    if (same) { free(v->json); free(v); } else { v->next = views; views = v; }
    pthread_mutex_unlock(&views_lock);
    return JNI_TRUE;
}

/* ——— MiniGame ——— */

GAME(jint, nativePrecompile)(JNIEnv *env, jobject o, jstring dir, jstring out) { return 0; }
GAME(jlong, nativeCreate)(JNIEnv *env, jobject o, jstring dir, jstring data, jint w, jint h, jfloat d, jstring opts) {
    jlong e = create(env, dir, w, h, d);
    if (e) push(E(e), "{\"type\":\"launch\"}");
    return e;
}
GAME(jboolean, nativeAttachWindow)(JNIEnv *env, jobject o, jlong h, jobject s) { return JNI_FALSE; }
GAME(void, nativeDetachWindow)(JNIEnv *env, jobject o, jlong h) {}
GAME(void, nativeAudioInterruption)(JNIEnv *env, jobject o, jlong h, jboolean on) {
    push(E(h), "{\"type\":\"audioInterruption\",\"interrupted\":%s}", on ? "true" : "false");
}
GAME(jstring, nativeAudioStats)(JNIEnv *env, jobject o, jlong h) { return NULL; }
GAME(jint, nativeBlit)(JNIEnv *env, jobject o, jlong h) { return -1; }
GAME(jlong, nativeBlitPostUs)(JNIEnv *env, jobject o, jlong h) { return 0; }
GAME(jlong, nativeBlitStats)(JNIEnv *env, jobject o, jlong h) { return 0; }
GAME(jlong, nativeCapsuleCreate)(JNIEnv *env, jobject o, jstring config) { return (jlong) (intptr_t) calloc(1, sizeof(capsule)); }
GAME(void, nativeCapsuleDestroy)(JNIEnv *env, jobject o, jlong c) { free((void *) (intptr_t) c); }
/* action: 0 down, 1 move, 2 up, 3 cancel (GameCapsule); an up inside the capsule taps its left ("menu") or right ("close") half. */
GAME(jint, nativeCapsulePointer)(JNIEnv *env, jobject o, jlong c, jint action, jfloat x, jfloat y, jfloat w, jfloat h) {
    capsule *cp = (capsule *) (intptr_t) c;
    int inside = x >= 0 && y >= 0 && x < w && y < h;
    if (action == 0) cp->down = inside;
    else if (action == 2 && cp->down && inside) strcpy(cp->tap, x < w / 2 ? "menu" : "close");
    if (action == 2 || action == 3) cp->down = 0;
    return inside;
}
GAME(jintArray, nativeCapsuleRender)(JNIEnv *env, jobject o, jlong c, jint w, jint h, jfloat d) {
    if (w <= 0 || h <= 0) return NULL;
    jint *px = malloc(sizeof(jint) * w * h), color = ((capsule *) (intptr_t) c)->dark ? 0xFF3A3A3C : 0xFFF2F2F7;
    for (int i = 0; i < w * h; i++) px[i] = color;
    jintArray a = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, a, 0, w * h, px);
    free(px);
    return a;
}
GAME(void, nativeCapsuleSetDark)(JNIEnv *env, jobject o, jlong c, jboolean dark) { ((capsule *) (intptr_t) c)->dark = dark; }
GAME(jstring, nativeCapsuleTakeTap)(JNIEnv *env, jobject o, jlong c) {
    capsule *cp = (capsule *) (intptr_t) c;
    if (!cp->tap[0]) return NULL;
    jstring s = (*env)->NewStringUTF(env, cp->tap);
    cp->tap[0] = 0;
    return s;
}
GAME(jboolean, nativeDebugEnabled)(JNIEnv *env, jobject o, jlong h) { return E(h)->debug; }
GAME(void, nativeDestroy)(JNIEnv *env, jobject o, jlong h) { destroy(h); }
GAME(jint, nativeDispatchEvent)(JNIEnv *env, jobject o, jlong h, jstring n, jstring p) { return dispatch(env, h, n, p); }
GAME(jstring, nativeEval)(JNIEnv *env, jobject o, jlong h, jstring s) { return NULL; }
GAME(jboolean, nativeHostReply)(JNIEnv *env, jobject o, jlong h, jint id, jboolean ok, jstring p) { return hostReply(env, h, id, ok, p); }
GAME(void, nativeMemoryWarning)(JNIEnv *env, jobject o, jlong h, jint level) {
    push(E(h), "{\"type\":\"memoryWarning\",\"level\":%d}", level);
}
/* The capsule's box in dp as [left, top, width, height]: 87 x 32, 10 from the right edge, 4 below the safe-area top. */
static jfloatArray menuButton(JNIEnv *env, engine *e) {
    float right = e->w / (e->dpr > 0 ? e->dpr : 1) - 10, top = e->safe[0] + 4;
    float box[4] = {right - 87, top, 87, 32};
    jfloatArray a = (*env)->NewFloatArray(env, 4);
    (*env)->SetFloatArrayRegion(env, a, 0, 4, box);
    return a;
}
GAME(jfloatArray, nativeMenuButton)(JNIEnv *env, jobject o, jlong h) { return menuButton(env, E(h)); }
GAME(jlong, nativeNextWakeUs)(JNIEnv *env, jobject o, jlong h) { return 0; }
GAME(jstring, nativePollEvent)(JNIEnv *env, jobject o, jlong h) { return poll(env, E(h)); }
GAME(jint, nativePreferredFps)(JNIEnv *env, jobject o, jlong h) { return 60; }
GAME(jint, nativePump)(JNIEnv *env, jobject o, jlong h, jlong us) { return pump(E(h)); }
GAME(jstring, nativeReplay)(JNIEnv *env, jobject o, jlong h, jbyteArray data, jintArray offsets) { return NULL; }
GAME(void, nativeResize)(JNIEnv *env, jobject o, jlong h, jint w, jint ht, jfloat d, jstring opts) {
    E(h)->w = w; E(h)->h = ht; E(h)->dpr = d; E(h)->dirty = 1;
}
GAME(void, nativeSetBackground)(JNIEnv *env, jobject o, jlong h, jboolean b) { E(h)->background = b; if (!b) E(h)->dirty = 1; }
GAME(void, nativeSetDebug)(JNIEnv *env, jobject o, jlong h, jboolean on) { setDebug(E(h), on); }
GAME(void, nativeSetDebugAllowed)(JNIEnv *env, jobject o, jlong h, jboolean a) { setDebugAllowed(E(h), a); }
/* Stored in the order top, right, bottom, left, as MiniEngine's nativeSetSafeArea takes it. */
GAME(void, nativeSetSafeArea)(JNIEnv *env, jobject o, jlong h, jfloat l, jfloat t, jfloat r, jfloat b) {
    float v[4] = {t, r, b, l};
    memcpy(E(h)->safe, v, sizeof v); E(h)->dirty = 1;
}
GAME(void, nativeTouchBatch)(JNIEnv *env, jobject o, jlong h, jfloatArray pts, jint count, jlong us) {
    push(E(h), "{\"type\":\"touch\",\"count\":%d}", count);
}

/* ——— MiniWebGame: the WebView mode's native side. Events for the host and scripts for the page are two queues. ——— */

typedef struct { engine *ev, *js; } web;
#define W(h) ((web *) (intptr_t) (h))
#define WEB(ret, name) JNIEXPORT ret JNICALL Java_dev_quavorio_MiniWebGame_##name

WEB(jlong, nativeCreate)(JNIEnv *env, jobject o, jstring id, jstring version, jint w, jint h, jfloat d, jstring dir) {
    jlong e = create(env, dir, w, h, d);
    if (!e) return 0;
    web *x = calloc(1, sizeof(web));
    x->ev = E(e); x->js = calloc(1, sizeof(engine));
    push(x->ev, "{\"type\":\"launch\"}");
    return (jlong) (intptr_t) x;
}
WEB(void, nativeDestroy)(JNIEnv *env, jobject o, jlong h) { destroy((jlong) (intptr_t) W(h)->ev); destroy((jlong) (intptr_t) W(h)->js); free(W(h)); }
WEB(void, nativeResize)(JNIEnv *env, jobject o, jlong h, jint w, jint ht, jfloat d, jstring cache) { W(h)->ev->w = w; W(h)->ev->h = ht; W(h)->ev->dpr = d; }
/* A message from the page comes back to it as a script call. */
WEB(void, nativePost)(JNIEnv *env, jobject o, jlong h, jstring msg) { push_str(env, W(h)->js, "__miniOnMessage(%s)", msg); }
WEB(jboolean, nativePending)(JNIEnv *env, jobject o, jlong h) { return W(h)->js->head != NULL; }
WEB(jstring, nativeTakeJs)(JNIEnv *env, jobject o, jlong h) { return poll(env, W(h)->js); }
WEB(jstring, nativeCall)(JNIEnv *env, jobject o, jlong h, jstring req) { return (*env)->NewStringUTF(env, "{}"); }
WEB(void, nativeSetSafeArea)(JNIEnv *env, jobject o, jlong h, jfloat b, jfloat l, jfloat r, jfloat t) {
    float v[4] = {t, r, b, l};
    memcpy(W(h)->ev->safe, v, sizeof v);
}
WEB(void, nativeDispatchEvent)(JNIEnv *env, jobject o, jlong h, jstring n, jstring p) { dispatch(env, (jlong) (intptr_t) W(h)->ev, n, p); }
WEB(jstring, nativeTakeEvent)(JNIEnv *env, jobject o, jlong h) { return poll(env, W(h)->ev); }
WEB(void, nativeHostReply)(JNIEnv *env, jobject o, jlong h, jint id, jboolean ok, jstring p) { hostReply(env, (jlong) (intptr_t) W(h)->ev, id, ok, p); }
WEB(jbyteArray, nativeResource)(JNIEnv *env, jobject o, jlong h, jstring url) { return NULL; }
/* 0: the package can run in the WebView (the stand-in has no open data context check). */
WEB(jint, nativeSupport)(JNIEnv *env, jobject o, jstring feature) { return 0; }
WEB(jfloatArray, nativeMenuButton)(JNIEnv *env, jobject o, jlong h) { return menuButton(env, W(h)->ev); }
WEB(void, nativeSetDebugAllowed)(JNIEnv *env, jobject o, jlong h, jboolean a) { setDebugAllowed(W(h)->ev, a); }
WEB(void, nativeSetDebug)(JNIEnv *env, jobject o, jlong h, jboolean on) { setDebug(W(h)->ev, on); }
WEB(jboolean, nativeDebugEnabled)(JNIEnv *env, jobject o, jlong h) { return W(h)->ev->debug; }
WEB(void, nativeSetBackground)(JNIEnv *env, jobject o, jlong h, jboolean b) { W(h)->ev->background = b; }
