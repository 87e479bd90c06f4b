/*
 * Stand-in for Ravoxium's native host library (libravoxium_host), which loads the native emulator
 * cores and renders their frames; neither can be had here. It implements every NativeBridge
 * native: init loads the core library it is given (a stand-in core, ravoxium_core.c) and opens the
 * game file, each step draws a 320x240 frame from the game's bytes and the
 * pressed buttons and makes one frame of audio, and save/load state write the session's counters to
 * a file in the config dir. It emulates no console.
 */
#include <dlfcn.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define W 320
#define H 240
#define RATE 44100
#define FPS 60
#define SAMPLES (RATE / FPS * 2)

static unsigned char *game;
static long game_size;
static char config_dir[1024];
static char last_error[1100];
static char core_log[4096];
static char trace[256];
static jint frame[W * H];
static jshort audio[SAMPLES];
static jint port_mask[2];
static jfloat axes[4];
static long frames;
static jlong session;
static void *core;
static int started, direct, present_skip, present_aspect, present_zoom, present_vsync, presented;

#define FN(ret, name) JNIEXPORT ret JNICALL Java_fr_galnotia_ravoxium_core_NativeBridge_##name

static void log_line(const char *line) {
    size_t used = strlen(core_log);
    if (used + strlen(line) + 2 < sizeof core_log) {
        strcat(core_log, line);
        strcat(core_log, "\n");
    }
}

static jintArray ints(JNIEnv *env, const jint *values, jsize n) {
    jintArray out = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, out, 0, n, values);
    return out;
}

FN(jstring, nativeCoreLog)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, core_log); }

FN(void, nativeSetVariable)(JNIEnv *env, jclass c, jstring key, jstring value) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    char line[512];
    snprintf(line, sizeof line, "set %s=%s", k, v);
    log_line(line);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

FN(jlong, nativeBeginSession)(JNIEnv *env, jclass c) { return ++session; }

FN(jboolean, nativeInit)(JNIEnv *env, jclass c, jstring soname, jstring path, jstring cfg) {
    const char *s = (*env)->GetStringUTFChars(env, soname, NULL);
    void *loaded = dlopen(s, RTLD_NOW);
    if (loaded == NULL) snprintf(last_error, sizeof last_error, "Cannot load the core %s: %s", s, dlerror());
    (*env)->ReleaseStringUTFChars(env, soname, s);
    if (loaded == NULL) return JNI_FALSE;
    if (core != NULL) dlclose(core);
    core = loaded;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    if (f == NULL) {
        snprintf(last_error, sizeof last_error, "Cannot open game file: %s", p);
        (*env)->ReleaseStringUTFChars(env, path, p);
        return JNI_FALSE;
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    free(game);
    fseek(f, 0, SEEK_END);
    game_size = ftell(f);
    fseek(f, 0, SEEK_SET);
    game = malloc(game_size > 0 ? game_size : 1);
    game_size = (long) fread(game, 1, game_size, f);
    fclose(f);
    if (game_size <= 0) {
        snprintf(last_error, sizeof last_error, "The game file is empty.");
        return JNI_FALSE;
    }
    config_dir[0] = 0;
    if (cfg != NULL) {
        const char *d = (*env)->GetStringUTFChars(env, cfg, NULL);
        snprintf(config_dir, sizeof config_dir, "%s", d);
        (*env)->ReleaseStringUTFChars(env, cfg, d);
    }
    s = (*env)->GetStringUTFChars(env, soname, NULL);
    char line[512];
    snprintf(line, sizeof line, "core %s started", s);
    log_line(line);
    (*env)->ReleaseStringUTFChars(env, soname, s);
    frames = 0;
    last_error[0] = 0;
    started = 1;
    return JNI_TRUE;
}

FN(jstring, nativeLastError)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, last_error); }
FN(jint, nativeSampleRate)(JNIEnv *env, jclass c) { return RATE; }
FN(jdouble, nativeFrameRate)(JNIEnv *env, jclass c) { return FPS; }

FN(void, nativeSetPortInput)(JNIEnv *env, jclass c, jint port, jint mask, jfloat lx, jfloat ly, jfloat rx, jfloat ry) {
    port_mask[port & 1] = mask;
    axes[0] = lx; axes[1] = ly; axes[2] = rx; axes[3] = ry;
}

FN(jstring, nativeInputTrace)(JNIEnv *env, jclass c) {
    snprintf(trace, sizeof trace, "p0=%d p1=%d lx=%.2f ly=%.2f rx=%.2f ry=%.2f",
             port_mask[0], port_mask[1], axes[0], axes[1], axes[2], axes[3]);
    return (*env)->NewStringUTF(env, trace);
}

FN(jboolean, nativeStep)(JNIEnv *env, jclass c, jint mask, jfloat lx, jfloat ly, jfloat rx, jfloat ry) {
    if (!started) {
        snprintf(last_error, sizeof last_error, "No game is running.");
        return JNI_FALSE;
    }
    port_mask[0] = mask;
    axes[0] = lx; axes[1] = ly; axes[2] = rx; axes[3] = ry;
    int input = port_mask[0] | port_mask[1];
    for (int y = 0; y < H; y++)
        for (int x = 0; x < W; x++) {
            unsigned char b = game[((y >> 3) * (W >> 3) + (x >> 3) + frames + input * 31) % game_size];
            frame[y * W + x] = (jint) (0xFF000000u | (b << 16) | ((b ^ input) << 8) | (unsigned char) (b + frames));
        }
    for (int i = 0; i < SAMPLES; i++)
        audio[i] = (jshort) ((game[(frames * SAMPLES + i) % game_size] - 128) * 64);
    frames++;
    if (!present_skip) presented++;
    return JNI_TRUE;
}

FN(jintArray, nativeFrameSize)(JNIEnv *env, jclass c) {
    jint size[2] = { started ? W : 0, started ? H : 0 };
    return ints(env, size, 2);
}

FN(jintArray, nativeFramebuffer)(JNIEnv *env, jclass c) {
    return frames > 0 ? ints(env, frame, W * H) : NULL;
}

FN(jshortArray, nativeAudio)(JNIEnv *env, jclass c) {
    jsize n = frames > 0 ? SAMPLES : 0;
    jshortArray out = (*env)->NewShortArray(env, n);
    (*env)->SetShortArrayRegion(env, out, 0, n, audio);
    return out;
}

FN(void, nativeFlushBattery)(JNIEnv *env, jclass c) { log_line("battery flushed"); }
FN(void, nativeSetSurface)(JNIEnv *env, jclass c, jobject surface) { log_line("surface attached"); }
FN(void, nativeClearSurface)(JNIEnv *env, jclass c) { log_line("surface cleared"); }
FN(void, nativeSetDirectEnabled)(JNIEnv *env, jclass c, jboolean on) { direct = on; }
FN(void, nativeSetPresentSkip)(JNIEnv *env, jclass c, jboolean on) { present_skip = on; }
FN(jint, nativePresentMode)(JNIEnv *env, jclass c) { return direct ? 2 : 1; }
FN(jint, nativePresentedFrameCount)(JNIEnv *env, jclass c) { return presented; }
FN(void, nativeSetPresentAspect)(JNIEnv *env, jclass c, jint idx) { present_aspect = idx; }
FN(void, nativeSetPresentZoom)(JNIEnv *env, jclass c, jint idx) { present_zoom = idx; }
FN(void, nativeSetPresentVsync)(JNIEnv *env, jclass c, jboolean on) { present_vsync = on; }

FN(jlongArray, nativePresentStats)(JNIEnv *env, jclass c) {
    jlong stats[3] = { frames, presented, frames - presented };
    jlongArray out = (*env)->NewLongArray(env, 3);
    (*env)->SetLongArrayRegion(env, out, 0, 3, stats);
    return out;
}

FN(jintArray, nativeCaptureThumbnail)(JNIEnv *env, jclass c) {
    if (frames == 0) return NULL;
    static jint thumb[(W / 4) * (H / 4)];
    for (int y = 0; y < H / 4; y++)
        for (int x = 0; x < W / 4; x++) thumb[y * (W / 4) + x] = frame[(y * 4) * W + x * 4];
    return ints(env, thumb, (W / 4) * (H / 4));
}

static FILE *state_file(int slot, const char *mode) {
    char path[1100];
    if (!started || config_dir[0] == 0) return NULL;
    snprintf(path, sizeof path, "%s/state%d.sav", config_dir, slot);
    return fopen(path, mode);
}

FN(jboolean, nativeSaveState)(JNIEnv *env, jclass c, jint slot) {
    FILE *f = state_file(slot, "wb");
    if (f == NULL) return JNI_FALSE;
    int ok = fwrite(&frames, sizeof frames, 1, f) == 1 && fwrite(port_mask, sizeof port_mask, 1, f) == 1;
    return fclose(f) == 0 && ok;
}

FN(jboolean, nativeLoadState)(JNIEnv *env, jclass c, jint slot) {
    FILE *f = state_file(slot, "rb");
    if (f == NULL) return JNI_FALSE;
    int ok = fread(&frames, sizeof frames, 1, f) == 1 && fread(port_mask, sizeof port_mask, 1, f) == 1;
    fclose(f);
    return ok;
}

FN(void, nativeShutdown)(JNIEnv *env, jclass c, jlong token) {
    if (token != session) return;
    started = 0;
    free(game);
    game = NULL;
    game_size = 0;
    frames = 0;
}
