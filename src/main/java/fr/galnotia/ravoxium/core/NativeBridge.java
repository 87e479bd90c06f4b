/*
 * JNI entry points of the native host library "ravoxium_host", which NativeLibResolver
 * .ensureHostLoaded loads. Every call is static and acts on the one running native session.
 */
package fr.galnotia.ravoxium.core;

import android.view.Surface;

/**
 * Every method is a static native with no Java body, so calling one before the host library is
 * loaded throws UnsatisfiedLinkError; EngineLoader.statusFor relies on this, probing with
 * nativeSampleRate and catching that error.
 */
public final class NativeBridge {
    private NativeBridge() {}

    public static native String nativeCoreLog();
    public static native void nativeSetVariable(String key, String value);
    /**
     * Returns a session handle as a long, the value nativeShutdown takes back to end that session.
     */
    public static native long nativeBeginSession();
    public static native boolean nativeInit(String coreLibrary, String gamePath, String configDir);
    public static native String nativeLastError();
    public static native int nativeSampleRate();
    public static native double nativeFrameRate();
    /**
     * Takes the same button mask and four stick axes as nativeStep, with a port number added.
     */
    public static native void nativeSetPortInput(int port, int buttonMask, float lx, float ly, float rx, float ry);
    public static native String nativeInputTrace();
    public static native boolean nativeStep(int buttonMask, float lx, float ly, float rx, float ry);
    public static native int[] nativeFrameSize();
    public static native int[] nativeFramebuffer();
    public static native short[] nativeAudio();
    public static native void nativeFlushBattery();
    public static native void nativeSetSurface(Surface surface);
    public static native void nativeClearSurface();
    public static native void nativeSetDirectEnabled(boolean direct);
    public static native void nativeSetPresentSkip(boolean skip);
    public static native int nativePresentMode();
    public static native int nativePresentedFrameCount();
    public static native void nativeSetPresentAspect(int idx);
    public static native void nativeSetPresentZoom(int idx);
    public static native void nativeSetPresentVsync(boolean on);
    public static native long[] nativePresentStats();
    public static native int[] nativeCaptureThumbnail();
    /**
     * EmulatorEngine.saveState and loadState also take a slot, and MainActivity only ever passes
     * slot 0.
     */
    public static native boolean nativeSaveState(int slot);
    public static native boolean nativeLoadState(int slot);
    public static native void nativeShutdown(long session);
}
