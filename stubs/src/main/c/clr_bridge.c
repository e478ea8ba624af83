/*
 * Stand-in for the native bridge osu_touch_grass_clr_bridge.dll, which hosts the embedded game
 * (.NET and OpenGL, neither of which can be had here). It implements the NativeClrBridge entry
 * points the mod calls: the game "runs" until told to stop, every input, sound and API call is
 * recorded as one line, and API requests the game sends wait in a queue. standin.EmbeddedGame is
 * the game's side: it queues requests, takes the recorded lines, and through its static fields a
 * test may refuse the next canary or texture, or hold the first frame back.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdarg.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;
static volatile int first_frame;
static volatile int stop_requested;
static int next_texture = 1;
static int texture_w;

/* Recorded lines and queued requests: plain growable arrays under the lock. */
static char **lines;
static int line_count, line_cap;
typedef struct { char *data; int len; } blob;
static blob *queue;
static int queue_head, queue_count, queue_cap;

static void record(const char *fmt, ...) __attribute__((format(printf, 1, 2)));
static void record(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    char *line = NULL;
    if (vasprintf(&line, fmt, ap) < 0) line = NULL;
    va_end(ap);
    if (!line) return;
    pthread_mutex_lock(&lock);
    if (line_count == line_cap) {
        line_cap = line_cap ? line_cap * 2 : 64;
        lines = realloc(lines, sizeof(char *) * line_cap);
    }
    lines[line_count++] = line;
    pthread_mutex_unlock(&lock);
}

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

/* Copies a Java string into a malloc'd C string ("" for null). */
static char *cstr(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    char *out = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return out;
}

/* standin.EmbeddedGame's static field, or NULL when that class is not on the class path. */
static jclass game_side(JNIEnv *env, const char *field, const char *sig, jfieldID *id) {
    jclass c = (*env)->FindClass(env, "standin/EmbeddedGame");
    if (!c) { (*env)->ExceptionClear(env); return NULL; }
    *id = (*env)->GetStaticFieldID(env, c, field, sig);
    if (!*id) { (*env)->ExceptionClear(env); return NULL; }
    return c;
}

/* Reads and clears a one-shot refusal reason; NULL when none is set. */
static char *take_refusal(JNIEnv *env) {
    jfieldID id;
    jclass c = game_side(env, "refuseCanary", "Ljava/lang/String;", &id);
    if (!c) return NULL;
    jstring reason = (jstring) (*env)->GetStaticObjectField(env, c, id);
    if (!reason) return NULL;
    (*env)->SetStaticObjectField(env, c, id, NULL);
    return cstr(env, reason);
}

static jboolean flag(JNIEnv *env, const char *field, int clear) {
    jfieldID id;
    jclass c = game_side(env, field, "Z", &id);
    if (!c) return JNI_FALSE;
    jboolean v = (*env)->GetStaticBooleanField(env, c, id);
    if (clear) (*env)->SetStaticBooleanField(env, c, id, JNI_FALSE);
    return v;
}

#define BRIDGE(ret, name) JNIEXPORT ret JNICALL Java_com_zalnerex_clrbridge_NativeClrBridge_##name

BRIDGE(jstring, hello)(JNIEnv *env, jclass cls, jstring cfg, jstring asm_) {
    char *a = cstr(env, cfg), *b = cstr(env, asm_), buf[4096];
    snprintf(buf, sizeof buf, "OK %s %s", a, b);
    free(a); free(b);
    return str(env, buf);
}

BRIDGE(jstring, createSharedOnRenderThread)(JNIEnv *env, jclass cls) {
    char *reason = take_refusal(env);
    if (reason) {
        jstring r = str(env, reason);
        free(reason);
        return r;
    }
    return str(env, "OK");
}

BRIDGE(jstring, makeShareCurrentOnBridgeThread)(JNIEnv *env, jclass cls) { return str(env, "OK"); }

BRIDGE(void, setEnv)(JNIEnv *env, jclass cls, jstring name, jstring value) {
    char *n = cstr(env, name), *v = cstr(env, value);
    setenv(n, v, 1);
    record("setEnv %s=%s", n, v);
    free(n); free(v);
}

BRIDGE(jint, allocateSharedTexture)(JNIEnv *env, jclass cls, jstring cfg, jstring asm_, jint w, jint h) {
    if (flag(env, "refuseTexture", 1)) return -1;
    pthread_mutex_lock(&lock);
    int id = next_texture++;
    texture_w = w;
    pthread_mutex_unlock(&lock);
    record("allocateSharedTexture %d %dx%d", id, w, h);
    return id;
}

/* Shows the first frame (unless held back), then runs until stopOsuFramework. */
BRIDGE(jstring, runOsuFramework)(JNIEnv *env, jclass cls, jstring cfg, jstring asm_) {
    if (texture_w <= 0) {
        /* No shared texture: standalone, with no window to show, so it ends at once. */
        char *a = cstr(env, cfg), *b = cstr(env, asm_), buf[4096];
        snprintf(buf, sizeof buf, "OK %s %s", a, b);
        free(a); free(b);
        return str(env, buf);
    }
    pthread_mutex_lock(&lock);
    stop_requested = 0;
    first_frame = 0;
    pthread_mutex_unlock(&lock);
    while (flag(env, "holdFirstFrame", 0) && !stop_requested) usleep(10000);
    first_frame = 1;
    record("runOsuFramework running");
    pthread_mutex_lock(&lock);
    while (!stop_requested) pthread_cond_wait(&stopped, &lock);
    pthread_mutex_unlock(&lock);
    record("runOsuFramework exited");
    return str(env, "OK");
}

BRIDGE(jint, isFirstFrameRendered)(JNIEnv *env, jclass cls) { return first_frame; }

BRIDGE(jint, stopOsuFramework)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    stop_requested = 1;
    pthread_cond_broadcast(&stopped);
    pthread_mutex_unlock(&lock);
    return 0;
}

BRIDGE(jint, pushMouseMove)(JNIEnv *env, jclass cls, jfloat x, jfloat y) { record("pushMouseMove %.2f %.2f", x, y); return 0; }
BRIDGE(jint, pushMouseButton)(JNIEnv *env, jclass cls, jint b, jboolean down) { record("pushMouseButton %d %d", b, down); return 0; }
BRIDGE(jint, pushMouseScroll)(JNIEnv *env, jclass cls, jfloat dx, jfloat dy) { record("pushMouseScroll %.2f %.2f", dx, dy); return 0; }
BRIDGE(jint, pushKey)(JNIEnv *env, jclass cls, jint key, jboolean down) { record("pushKey %d %d", key, down); return 0; }
BRIDGE(jint, setMasterVolume)(JNIEnv *env, jclass cls, jfloat v) { record("setMasterVolume %.4f", v); return 0; }
BRIDGE(jint, setMasterBalance)(JNIEnv *env, jclass cls, jfloat b) { record("setMasterBalance %.4f", b); return 0; }

BRIDGE(jint, pushText)(JNIEnv *env, jclass cls, jstring text) {
    char *t = cstr(env, text);
    record("pushText %s", t);
    free(t);
    return 0;
}

BRIDGE(jint, deliverApiResponse)(JNIEnv *env, jclass cls, jbyteArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    char *buf = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) buf);
    buf[n] = 0;
    record("deliverApiResponse %s", buf);
    free(buf);
    return 0;
}

/* The next queued request: its length, -1 when none, -2 (and dropped) when it doesn't fit. */
BRIDGE(jint, pollApiOutbound)(JNIEnv *env, jclass cls, jbyteArray buffer) {
    pthread_mutex_lock(&lock);
    if (queue_count == 0) { pthread_mutex_unlock(&lock); return -1; }
    blob b = queue[queue_head];
    queue_head = (queue_head + 1) % queue_cap;
    queue_count--;
    pthread_mutex_unlock(&lock);
    int rc = b.len;
    if (b.len > (*env)->GetArrayLength(env, buffer)) rc = -2;
    else (*env)->SetByteArrayRegion(env, buffer, 0, b.len, (const jbyte *) b.data);
    free(b.data);
    return rc;
}

/* ---- standin.EmbeddedGame: the game's side ---- */

JNIEXPORT void JNICALL Java_standin_EmbeddedGame_queueRequest(JNIEnv *env, jclass cls, jbyteArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    blob b = { malloc(n ? n : 1), n };
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) b.data);
    pthread_mutex_lock(&lock);
    if (queue_count == queue_cap) {
        int cap = queue_cap ? queue_cap * 2 : 16;
        blob *q = malloc(sizeof(blob) * cap);
        for (int i = 0; i < queue_count; i++) q[i] = queue[(queue_head + i) % queue_cap];
        free(queue);
        queue = q;
        queue_cap = cap;
        queue_head = 0;
    }
    queue[(queue_head + queue_count++) % queue_cap] = b;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jobjectArray JNICALL Java_standin_EmbeddedGame_takeLines0(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jobjectArray out = (*env)->NewObjectArray(env, line_count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < line_count; i++) {
        (*env)->SetObjectArrayElement(env, out, i, str(env, lines[i]));
        free(lines[i]);
    }
    line_count = 0;
    pthread_mutex_unlock(&lock);
    return out;
}
