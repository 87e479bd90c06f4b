/*
 * Runs a game through a native core loaded by library name. It forwards each engine call to
 * NativeBridge and turns JNI failures into return values or stored error text. init must succeed
 * first: it opens a native session, starts the core and caches the sample and frame rates. Until
 * then step, setPortInput and inputTrace do nothing, and shutdown clears the started flag and
 * passes the session token back. Static helpers, which need no instance, push core option strings
 * (language, defaults, performance profile, resolution) through nativeSetVariable and control the
 * native presenter.
 */
package fr.galnotia.ravoxium.core;

import android.view.Surface;

import java.io.File;

/** EmulatorEngine backed by native cores through NativeBridge. */
public final class NativeEngine implements EmulatorEngine {

    /**
     * setPortInput accepts ports 0 and 1 only.
     */
    public static final int MAX_PORTS = 2;

    private final SystemId system;
    private final String soname;

    /**
     * Volatile so that values written by init, step, pause or shutdown are seen by other threads
     * reading them. started becomes true only after nativeInit succeeds.
     */
    private volatile boolean started;
    private volatile boolean paused;
    /**
     * Last failure text. Once set it is only replaced by a newer message, never cleared, and while
     * started is false a non-null value makes status report FAILED.
     */
    private volatile String error;
    private volatile int frameW, frameH;
    /**
     * Defaults kept when the core reports nothing usable.
     */
    private volatile int sampleRate = 44100;
    private volatile double frameRate = 60.0;
    /** Jeton de la session courante, transmis a nativeShutdown. */
    private volatile long sessionGeneration;

    public NativeEngine(SystemId system, String soname) {
        this.system = system;
        this.soname = soname;
    }

    @Override public EngineDescriptor descriptor() { return EngineRegistry.forSystem(system); }

    @Override public EngineStatus status() {
        // READY while started. Otherwise FAILED if any error was ever recorded, else
        // NOT_INSTALLED, which includes the state after shutdown of a session that never failed.
        if (started) return EngineStatus.READY;
        return error == null ? EngineStatus.NOT_INSTALLED : EngineStatus.FAILED;
    }

    @Override public String lastError() { return error == null ? "" : error; }

    /** Journal du core natif, best-effort. */
    public String coreLog() {
        try {
            // A null from native and any throwable both become an empty string.
            String s = NativeBridge.nativeCoreLog();
            return s != null ? s : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Applique la langue de jeu au core actif : PPSSPP -> "ppsspp_language",
     * Dolphin -> "dolphin_language". Sans effet pour les autres systemes.
     * Best-effort si le host JNI est indisponible.
     */
    public static void applyGameLanguage(SystemId system, String languageCode) {
        // Only PSP and GameCube have a language key; other systems return before touching the
        // native layer. A null code is sent as an empty string.
        String key = null;
        if (system == SystemId.PSP) {
            key = "ppsspp_language";
        } else if (system == SystemId.GAMECUBE) {
            key = "dolphin_language";
        }
        if (key == null) return;
        try {
            NativeBridge.nativeSetVariable(key, languageCode == null ? "" : languageCode);
        } catch (UnsatisfiedLinkError ignored) {
            // Host JNI indisponible : best-effort, le core garde son defaut.
        }
    }

    // Valeurs par defaut par core, appliquees via nativeSetVariable.
    public static void applyCoreDefaults(SystemId system) {
        // Each branch catches only UnsatisfiedLinkError, so a missing native library leaves the
        // core defaults. A failed call also skips the remaining options of that branch.
        if (system == SystemId.GAMECUBE) {
            try {
                NativeBridge.nativeSetVariable("dolphin_fastmem", "disabled");
                NativeBridge.nativeSetVariable("dolphin_main_cpu_thread", "disabled");
                NativeBridge.nativeSetVariable("dolphin_fastmem_arena", "disabled");
            } catch (UnsatisfiedLinkError ignored) { }
        } else if (system == SystemId.PSP) {
            try {
                NativeBridge.nativeSetVariable("ppsspp_fast_memory", "disabled");
                NativeBridge.nativeSetVariable("ppsspp_cpu_core", "JIT");
            } catch (UnsatisfiedLinkError ignored) { }
        } else if (system == SystemId.PS1) {
            try {
                NativeBridge.nativeSetVariable("pcsx_rearmed_pad1type", "dualshock");
                NativeBridge.nativeSetVariable("pcsx_rearmed_pad2type", "dualshock");
            } catch (UnsatisfiedLinkError ignored) { }
        } else if (system == SystemId.N64) {
            try {
                NativeBridge.nativeSetVariable("mupen64plus-rdp-plugin", "gliden64");
                NativeBridge.nativeSetVariable("mupen64plus-rsp-plugin", "hle");
            } catch (UnsatisfiedLinkError ignored) { }
        } else if (system == SystemId.ATARI5200) {
            try {
                NativeBridge.nativeSetVariable("atari800_system", "5200");
            } catch (UnsatisfiedLinkError ignored) { }
        }
    }

    // Applique un profil de performance (PROFILE_*) aux cores PSP, GameCube,
    // PS2 et PS1. PROFILE_BALANCED laisse les valeurs du core inchangees.
    public static void applyPerfProfile(SystemId system, int profile) {
        // BALANCED returns before any native call. For PSP, any profile other than BATTERY and
        // PERFORMANCE takes the quality branch: 3 sends 960x544 with frameskip off. GameCube and
        // PS2 use the higher setting only for QUALITY, so BATTERY and PERFORMANCE both give efb
        // scale 1, and 1x with filtering off. PS1 changes only for BATTERY.
        if (profile == PROFILE_BALANCED) return;
        try {
            switch (system) {
                case PSP:
                    if (profile == PROFILE_BATTERY) {
                        setVar("ppsspp_frameskip", "1");
                        setVar("ppsspp_auto_frameskip", "enabled");
                        setVar("ppsspp_internal_resolution", "480x272");
                        setVar("ppsspp_texture_anisotropic_filtering", "disabled");
                    } else if (profile == PROFILE_PERFORMANCE) {
                        setVar("ppsspp_frameskip", "disabled");
                        setVar("ppsspp_internal_resolution", "480x272");
                        setVar("ppsspp_texture_anisotropic_filtering", "disabled");
                        setVar("ppsspp_fast_memory", "enabled");
                    } else { // PROFILE_QUALITY
                        setVar("ppsspp_frameskip", "disabled");
                        setVar("ppsspp_internal_resolution", "960x544");
                    }
                    break;
                case GAMECUBE:
                    setVar("dolphin_efb_scale",
                            profile == PROFILE_QUALITY ? "2" : "1");
                    break;
                case PS2:
                    setVar("play_res_multi",
                            profile == PROFILE_QUALITY ? "2x" : "1x");
                    setVar("play_bilinear_filtering",
                            profile == PROFILE_QUALITY ? "true" : "false");
                    break;
                case PS1:
                    if (profile == PROFILE_BATTERY) {
                        setVar("pcsx_rearmed_frameskip_type", "auto");
                    }
                    break;
                default:
                    break;
            }
        } catch (UnsatisfiedLinkError ignored) {
            // Host JNI indisponible : reste au defaut du core, best-effort.
        }
    }

    /**
     * Thin wrapper that lets UnsatisfiedLinkError propagate to the caller's catch.
     */
    private static void setVar(String key, String value) {
        NativeBridge.nativeSetVariable(key, value);
    }

    // Profils de performance acceptes par applyPerfProfile().
    public static final int PROFILE_BALANCED = 0;
    public static final int PROFILE_BATTERY = 1;
    public static final int PROFILE_PERFORMANCE = 2;
    public static final int PROFILE_QUALITY = 3;

    /**
     * Order matters: the path and save directory are checked before any native call, the session
     * token is taken before nativeInit so shutdown can name this session, and started flips only
     * after the core loads. Each failure returns false with error set.
     */
    @Override public boolean init(String gamePath, String configDir) {
        // Les cores ouvrent par chemin fichier, pas par content://.
        if (gamePath == null || gamePath.startsWith("content://")) {
            error = "Native cores need a real file path (caller copies SAF URIs to cache first).";
            return false;
        }
        if (configDir != null) {
            File d = new File(configDir);
            // mkdirs() echoue aussi quand le dossier existe deja : ce n'est
            // PAS une erreur. On refuse seulement si le chemin n'a pas pu
            // etre cree et n'est pas un dossier.
            if (!d.mkdirs() && !d.isDirectory()) {
                error = "Cannot create save dir: " + configDir;
                return false;
            }
        }
        // Jeton de session obtenu AVANT l'init natif, transmis a nativeShutdown.
        try {
            // If the native layer cannot supply a token, sessionGeneration keeps its previous
            // value, 0 before any session.
            sessionGeneration = NativeBridge.nativeBeginSession();
        } catch (Throwable ignored) {}
        try {
            if (!NativeBridge.nativeInit(soname, gamePath, configDir)) {
                String nerr;
                try { nerr = NativeBridge.nativeLastError(); } catch (Throwable t) { nerr = null; }
                // The core's own message is preferred; otherwise a generic message names the
                // library.
                error = (nerr != null && !nerr.isEmpty()) ? nerr
                        : "Native core " + soname + " not installed or failed to load the game.";
                return false;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            error = "Native host unavailable: " + e; return false;
        }
        started = true;
        try { sampleRate = NativeBridge.nativeSampleRate(); } catch (Exception ignored) {}
        // A core that reports 0 or a negative rate is replaced by 44100 Hz.
        if (sampleRate <= 0) sampleRate = 44100;
        // A frame rate is accepted only strictly between 0 and 1000. For example, 59.94 is stored,
        // while 0 or 1000 keeps the current value (60.0 by default).
        try { double f = NativeBridge.nativeFrameRate(); if (f > 0 && f < 1000) frameRate = f; } catch (Exception ignored) {}
        return true;
    }

    /** Convertit int[16] (non nul = appuye) en masque : bit i = bouton i (16 boutons au plus). */
    private static int toMask(int[] b) {
        // Example: {1, 0, 7, 0} sets bits 0 and 2, giving 5. Entries past index 15 are ignored,
        // and null gives 0.
        int m = 0; if (b == null) return 0;
        for (int i = 0; i < b.length && i < 16; i++) if (b[i] != 0) m |= (1 << i);
        return m;
    }

    public void setPortInput(int port, int[] buttons, float lx, float ly, float rx, float ry) {
        // Calls made before init, or with a port outside 0..1, are dropped silently.
        if (!started || port < 0 || port >= MAX_PORTS) return;
        try { NativeBridge.nativeSetPortInput(port, toMask(buttons), lx, ly, rx, ry); }
        catch (UnsatisfiedLinkError | Exception ignored) {}
    }

    public String inputTrace() {
        // Returns null both before init and when the native call fails.
        if (!started) return null;
        try { return NativeBridge.nativeInputTrace(); }
        catch (UnsatisfiedLinkError | Exception e) { return null; }
    }

    @Override public boolean step(int[] buttons, float lx, float ly, float rx, float ry) {
        // Not started returns false. Paused returns true without advancing the core, so a paused
        // session is not reported as failed.
        if (!started || paused) return started;
        int mask = toMask(buttons);
        boolean ok;
        try {
            ok = NativeBridge.nativeStep(mask, lx, ly, rx, ry);
            int[] sz = NativeBridge.nativeFrameSize();
            // The frame size is updated only from a well-formed positive pair, so a missing or
            // zero size keeps the last dimensions.
            if (sz != null && sz.length == 2 && sz[0] > 0 && sz[1] > 0) { frameW = sz[0]; frameH = sz[1]; }
        } catch (UnsatisfiedLinkError e) { return false; }
        // A false step copies the native error text into error when there is one; started stays
        // set.
        if (!ok) {
            // Recupere le message d'erreur natif s'il y en a un.
            try {
                String nerr = NativeBridge.nativeLastError();
                if (nerr != null && !nerr.isEmpty()) error = nerr;
            } catch (Throwable ignored) {}
        }
        return ok;
    }

    @Override public int[] framebuffer() {
        // Pixel and audio reads are not gated on started. A missing native library yields null
        // pixels or an empty sample array.
        try { return NativeBridge.nativeFramebuffer(); } catch (UnsatisfiedLinkError e) { return null; }
    }
    /**
     * Zero until the first step reports a valid size.
     */
    @Override public int frameWidth()  { return frameW; }
    @Override public int frameHeight() { return frameH; }

    @Override public short[] audioChunk() { try { return NativeBridge.nativeAudio(); } catch (UnsatisfiedLinkError e) { return new short[0]; } }
    @Override public int audioSampleRate() { return sampleRate; }
    @Override public double frameRate() { return frameRate; }

    // Sans effet sur les cores natifs.
    @Override public void setFastForward(boolean on) { }
    @Override public void setSpeed(double multiplier) { }

    public void flushBattery() {
        // Best-effort; both link errors and exceptions are swallowed.
        try { NativeBridge.nativeFlushBattery(); } catch (UnsatisfiedLinkError | Exception ignored) {}
    }

    // Systemes dont le core natif rend en materiel (HW).
    public static boolean isHwSystem(SystemId s) {
        // PSP, PS2, GameCube and N64 return true; every other system returns false.
        return s == SystemId.PSP || s == SystemId.PS2
                || s == SystemId.GAMECUBE || s == SystemId.N64;
    }

    /** Attache la Surface de rendu au presenteur natif. */
    public static void setSurface(Surface s) {
        try { NativeBridge.nativeSetSurface(s); } catch (Throwable ignored) {}
    }

    public static void clearSurface() {
        try { NativeBridge.nativeClearSurface(); } catch (Throwable ignored) {}
    }
    public static void setDirectEnabled(boolean direct) {
        try { NativeBridge.nativeSetDirectEnabled(direct); } catch (Throwable ignored) {}
    }
    public static void setPresentSkip(boolean skip) {
        try { NativeBridge.nativeSetPresentSkip(skip); } catch (Throwable ignored) {}
    }

    /** Mode de presentation natif ; 0 si indisponible. */
    public static int presentMode() {
        try { return NativeBridge.nativePresentMode(); } catch (Throwable t) { return 0; }
    }
    public static int presentedFrameCount() {
        try { return NativeBridge.nativePresentedFrameCount(); } catch (Throwable t) { return 0; }
    }

    /** Reglages d'affichage transmis au presenteur natif. */
    public static void setPresentAspect(int idx) {
        try { NativeBridge.nativeSetPresentAspect(idx); } catch (Throwable ignored) {}
    }
    public static void setPresentZoom(int idx) {
        try { NativeBridge.nativeSetPresentZoom(idx); } catch (Throwable ignored) {}
    }
    public static void setPresentVsync(boolean on) {
        try { NativeBridge.nativeSetPresentVsync(on); } catch (Throwable ignored) {}
    }
    /** Compteurs de presentation natifs ; {0, 0, 0} si indisponibles. */
    public static long[] presentStats() {
        try { return NativeBridge.nativePresentStats(); } catch (Throwable t) { return new long[]{0,0,0}; }
    }

    /** Capture une miniature native, ou null si indisponible. */
    public static int[] captureThumbnailPixels() {
        try { return NativeBridge.nativeCaptureThumbnail(); } catch (Throwable t) { return null; }
    }

    /** Defauts du core ARMSX2. */
    public static void applyArmsx2Defaults() {
        // The two options are sent in order; if the library is missing the first call throws and
        // neither is set.
        try {
            NativeBridge.nativeSetVariable("armsx2_renderer", "OpenGL");
            NativeBridge.nativeSetVariable("armsx2_upscale", "1x");
        } catch (UnsatisfiedLinkError ignored) { /* best-effort : core defaut */ }
    }

    /**
     * Applique le facteur de resolution interne (1..4) aux cores PSP,
     * GameCube et PS2 (plafonne a 2x). {@code scale == 0} ou une valeur
     * hors plage laisse le defaut du core. Best-effort.
     */
    public static void applyResScale(SystemId system, int scale) {
        // Negative scales return early, and 0 matches no branch below. PSP maps 1..4 to the listed
        // resolutions (2 gives 960x544). PS2 clamps to at most 2x, so 3 sends 2x. GameCube sends
        // the integer as given for 1..4.
        if (scale < 0) return;
        try {
            switch (system) {
                case PSP:
                    String[] ppsspp = {"480x272", "960x544", "1440x816", "1920x1088"};
                    if (scale >= 1 && scale <= 4) setVar("ppsspp_internal_resolution", ppsspp[scale - 1]);
                    break;
                case PS2:
                    if (scale >= 1) setVar("play_res_multi", Math.min(scale, 2) + "x");
                    break;
                case GAMECUBE:
                    // Dolphin "dolphin_efb_scale" : multiplicateur entier.
                    if (scale >= 1 && scale <= 4) setVar("dolphin_efb_scale", String.valueOf(scale));
                    break;
                default:
                    break;
            }
        } catch (UnsatisfiedLinkError ignored) { }
    }

    @Override public boolean saveState(int slot) {
        // The slot number is passed to the core unchanged; a missing native library reads as
        // failure.
        try { return NativeBridge.nativeSaveState(slot); } catch (UnsatisfiedLinkError e) { return false; }
    }
    @Override public boolean loadState(int slot) {
        try { return NativeBridge.nativeLoadState(slot); } catch (UnsatisfiedLinkError e) { return false; }
    }

    /**
     * pause only stops step from advancing; input, state and presenter calls still reach the
     * native layer.
     */
    @Override public void pause() { paused = true; }
    @Override public void resume() { paused = false; }
    @Override public void shutdown() {
        // started is cleared before the native shutdown so step and setPortInput stop forwarding.
        // error is left as it is, so status falls back to FAILED or NOT_INSTALLED.
        started = false;
        try { NativeBridge.nativeShutdown(sessionGeneration); }
        catch (UnsatisfiedLinkError | Exception ignored) {}
    }
}
