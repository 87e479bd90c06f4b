/*
 * Runs NES games on the HalfNES core behind the EmulatorEngine contract. init reads a ROM file
 * into memory. initBytes checks its header, writes it to a save directory, wires a buffering audio
 * sink and two button-driven controllers into a new core, and keeps that core only if it reports a
 * CPU after loading. Each step call presses the held buttons on the first controller and advances
 * one to four frames; during this the core pushes pixels into the inner GUI callback and samples
 * into the audio sink. The host pulls copies through framebuffer and audioChunk, while status is
 * derived from whether a core is held and whether an error was recorded.
 */
package fr.galnotia.ravoxium.core;

import com.grapeshot.halfnes.APU;
import com.grapeshot.halfnes.NES;
import com.grapeshot.halfnes.audio.AudioOutInterface;
import com.grapeshot.halfnes.mappers.Mapper;
import com.grapeshot.halfnes.ui.GUIInterface;
import com.grapeshot.halfnes.ui.PuppetController;
import com.grapeshot.halfnes.video.NesColors;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pure-Java NES {@link EmulatorEngine} backed by HalfNES.
 *
 * <p>The emulator core is reached through the public {@code com.grapeshot.halfnes}
 * API: {@code NES}, {@code NES.frameAdvance}, {@code PuppetController.pressButton},
 * {@code APU.audioOutFactory}, {@code NesColors.col}. This file supplies the
 * {@code GUIInterface} and the APU audio-out callbacks.
 *
 * <p>Video: the core calls {@link GUIInterface#setFrame} when a frame is ready;
 * we expand its palette-index buffer through {@code NesColors.col} into
 * {@link #frame} (read back via {@link #framebuffer}). Audio: the APU's
 * {@code AudioOutInterface.outputSample} is captured (mono → duplicated stereo)
 * and drained via {@link #audioChunk}.
 *
 * <p>Input: the eight contract buttons (R/L/U/D/A/B/Select/Start) are mapped
 * onto the NES pad.
 */
public final class NesEngine implements EmulatorEngine {

    // Button codes (index into the buttons array passed to step()).
    public static final int BTN_RIGHT  = 0;
    /**
     * Each code is an index into the buttons arrays passed to step and setPlayer2Buttons, matching
     * BUTTON_MAP's order.
     */
    public static final int BTN_LEFT   = 1;
    public static final int BTN_UP     = 2;
    public static final int BTN_DOWN   = 3;
    public static final int BTN_A      = 4;
    public static final int BTN_B      = 5;
    public static final int BTN_SELECT = 6;
    public static final int BTN_START  = 7;

    // Contract order: RIGHT, LEFT, UP, DOWN, A, B, SELECT, START.
    private static final PuppetController.Button[] BUTTON_MAP = {
            PuppetController.Button.RIGHT,
            PuppetController.Button.LEFT,
            PuppetController.Button.UP,
            PuppetController.Button.DOWN,
            PuppetController.Button.A,
            PuppetController.Button.B,
            PuppetController.Button.SELECT,
            PuppetController.Button.START,
    };

    /**
     * setFrame accepts only pixel arrays of exactly WIDTH * HEIGHT entries.
     */
    public static final int WIDTH  = 256;
    public static final int HEIGHT = 240;
    public static final int AUDIO_SAMPLE_RATE = 44100;

    /**
     * Null until a ROM loads and again after shutdown; step, pause, resume and status all branch
     * on it.
     */
    private NES nes;

    /** 256×240 colour buffer, populated from the core's setFrame callback. */
    private final int[] frame = new int[WIDTH * HEIGHT];
    /**
     * Lets framebuffer skip the lock before any frame exists; it is set once by setFrame and never
     * cleared here.
     */
    private volatile boolean hasFrame = false;
    /**
     * Guards frame between the core's setFrame writes and the copies made in framebuffer.
     */
    private final Object frameLock = new Object();

    /**
     * Replaced by each successful initBytes call and handed to the core through the APU factory.
     */
    private BufferingAudioOut audioOut;
    private PuppetController controller1;
    private PuppetController controller2;

    /** NES 2-player: forward P2 → the second controller port. */
    public void setPlayer2Buttons(int[] buttons) {
        // Player-2 input is dropped until a successful initBytes has built the controllers.
        if (controller2 == null) return;
        // Reset first so every button not marked nonzero is released; a null array releases all of
        // them.
        controller2.resetButtons();
        if (buttons == null) return;
        for (int i = 0; i < buttons.length && i < BUTTON_MAP.length; i++) {
            if (buttons[i] != 0) controller2.pressButton(BUTTON_MAP[i]);
        }
    }

    // Core diagnostics surfaced through GUIInterface.messageBox.
    private volatile String guiMessage;

    /**
     * When set, step advances exactly two frames whatever speedFactor holds.
     */
    private volatile boolean fastForward = false;
    // Cooperative pause: skip the core step while true.
    private volatile boolean paused = false;
    // Per-emulator speed multiplier.
    private volatile double speedFactor = 1.0;
    /**
     * Latest failure text; a later successful load does not clear it, but status checks nes first
     * and so still reports READY.
     */
    private volatile String error;

    @Override
    public EngineDescriptor descriptor() {
        return EngineRegistry.forSystem(SystemId.NES);
    }

    @Override
    public boolean init(String romPath, String saveDir) {
        if (romPath == null) {
            error = "Cannot read ROM: null path";
            return false;
        }
        byte[] rom;
        try (FileInputStream in = new FileInputStream(new File(romPath))) {
            // The whole file is read into memory in 8 KiB chunks so initBytes can inspect the
            // header and strip a trainer before writing.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
            rom = buf.toByteArray();
        } catch (IOException e) {
            error = "Cannot read ROM: " + e.getMessage();
            return false;
        }
        return initBytes(rom, saveDir);
    }

    /** Loads a ROM from memory: the bytes are written to {@code saveDir/game.nes}
     *  (or {@code game.nsf}) and handed to the core's {@code loadROM}. */
    public boolean initBytes(byte[] rom, String saveDir) {
        // The header checks below read up to byte index 6, so input shorter than the 16-byte
        // header is rejected before any indexing.
        if (rom == null || rom.length < 16) {
            error = "NES init failed: ROM is too short to contain an iNES header.";
            return false;
        }
        boolean ines = rom[0] == 0x4E && rom[1] == 0x45 && rom[2] == 0x53 && rom[3] == 0x1A; // NES\x1A
        boolean nsf  = rom[0] == 0x4E && rom[1] == 0x45 && rom[2] == 0x53 && rom[3] == 0x4D && rom[4] == 0x1A; // NESM\x1A
        if (!ines && !nsf) {
            error = "NES init failed: not an iNES (.nes) ROM. .fds (Famicom Disk System), .unf and .unif are not supported by this engine.";
            return false;
        }
        NES candidate = null;
        try {
            // With no save directory, each call gets a fresh temp directory named with nanoTime,
            // so separate loads don't overwrite each other's game file.
            File dir = saveDir != null
                    ? new File(saveDir)
                    : new File(System.getProperty("java.io.tmpdir", "/tmp"), "ravoxium-nes-" + System.nanoTime());
            // mkdirs returns false for a directory that already exists, hence the isDirectory
            // check before failing.
            if (!dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("Cannot create save dir: " + dir);
            }
            File game = new File(dir, nsf ? "game.nsf" : "game.nes");

            // If the iNES header advertises a 512 B trainer, strip it so the
            // written file is a bare 16 B header + PRG + CHR.
            if (ines && rom.length >= 16 + 512 && (rom[6] & 0x04) != 0) {
                // Example: a 41,488-byte ROM with bit 2 of byte 6 set becomes 40,976 bytes; the
                // header is copied unchanged and the 512 bytes after it are dropped.
                byte[] stripped = new byte[rom.length - 512];
                System.arraycopy(rom, 0, stripped, 0, 16);
                System.arraycopy(rom, 16 + 512, stripped, 16, rom.length - 16 - 512);
                rom = stripped;
            }

            try (FileOutputStream out = new FileOutputStream(game)) {
                out.write(rom);
            }

            // The new sink and controllers replace the held ones only when the new core is kept.
            final BufferingAudioOut sink = new BufferingAudioOut();
            // audioOutFactory is static and shared by all engines; the most recent initBytes call
            // decides which sink it returns.
            APU.audioOutFactory = new APU.AudioOutFactory() {
                @Override
                public AudioOutInterface create(NES n, int mode, Mapper.TVType tv) {
                    return sink;
                }
            };
            PuppetController pad1 = new PuppetController();
            PuppetController pad2 = new PuppetController();

            RavoxiumGui gui = new RavoxiumGui();
            candidate = new NES(gui);
            // The first controller takes step input; the second takes setPlayer2Buttons input.
            candidate.setControllers(pad1, pad2);

            // Cleared before loading so only a message raised by this load ends up in the error
            // text.
            guiMessage = null;
            candidate.loadROM(game.getAbsolutePath());

            // HalfNES reports unsupported/corrupt ROMs by messageBox + cpu==null
            // rather than throwing, so fail the load explicitly.
            if (candidate.getCPU() == null) {
                error = "NES init failed: could not load ROM" + (guiMessage != null ? " — " + guiMessage : ".")
                        + " (unsupported mapper or corrupt file)";
                // The rejected core is shut down; a core already held in nes from an earlier load
                // is left untouched on this path.
                candidate.quit();
                return false;
            }

            // A core from an earlier load is shut down, so it releases and flushes what it holds.
            if (nes != null) { try { nes.quit(); } catch (Exception ignore) {} }
            this.nes = candidate;
            audioOut = sink;
            controller1 = pad1;
            controller2 = pad2;
            return true;
        } catch (Exception e) {
            // Quits a partly built core, then any held one, so nes is cleared and status reports FAILED.
            if (candidate != null && candidate != nes) { try { candidate.quit(); } catch (Exception ignore) {} }
            error = "NES init failed: " + e;
            shutdown();
            return false;
        }
    }

    @Override
    public boolean step(int[] buttons, float leftAxisX, float leftAxisY,
                        float rightAxisX, float rightAxisY) {
        if (this.nes == null || paused) {
            // Paused or uninitialised: don't advance the core; report whether
            // an engine is loaded.
            return this.nes != null;
        }
        if (controller1 != null) {
            // Uses the same reset-then-press scheme as player 2: a nonzero entry counts as
            // pressed, and entries past index 7 are ignored.
            controller1.resetButtons();
            if (buttons != null) {
                for (int i = 0; i < buttons.length && i < BUTTON_MAP.length; i++) {
                    if (buttons[i] != 0) controller1.pressButton(BUTTON_MAP[i]);
                }
            }
        }
        // Example: speedFactor 2.6 rounds to 3 frames, 0.3 rounds to 0 and is raised to 1, and 7
        // is capped at 4.
        int n = fastForward ? 2 : Math.max(1, Math.min(4, (int) Math.round(speedFactor)));
        for (int k = 0; k < n; k++) nes.frameAdvance();
        return true;
    }

    @Override
    public int[] framebuffer() {
        if (!hasFrame) return null;
        // The copy is taken under the lock, so the caller never sees a half-written frame and
        // later frames don't change the returned array.
        synchronized (frameLock) { return frame.clone(); }
    }

    @Override
    public int frameWidth()  { return WIDTH; }

    @Override
    public int frameHeight() { return HEIGHT; }

    @Override
    public short[] audioChunk() {
        // Returns an empty array rather than null before initBytes has created a sink.
        return audioOut == null ? new short[0] : audioOut.drain();
    }

    @Override
    public EngineStatus status() {
        if (nes != null) return EngineStatus.READY;
        // Example: an engine never initialised reports NOT_INSTALLED; one whose init failed
        // reports FAILED.
        return error == null ? EngineStatus.NOT_INSTALLED : EngineStatus.FAILED;
    }

    @Override
    public String lastError() {
        return error == null ? "" : error;
    }

    // Save states are not supported by this engine.
    @Override public boolean saveState(int slot) { return false; }
    @Override public boolean loadState(int slot) { return false; }

    @Override
    public void setFastForward(boolean enabled) {
        this.fastForward = enabled;
    }

    /**
     * Non-finite, zero or negative factors are ignored and the previous speed is kept.
     */
    @Override
    public void setSpeed(double factor) {
        // Cooperative: step() advances N frames per call (1..4×, rounded).
        if (Double.isFinite(factor) && factor > 0) this.speedFactor = factor;
    }

    @Override
    public void pause() {
        // Cooperative: the gate in step() stops advancing the core; the core's
        // own pause is called as well.
        this.paused = true;
        if (nes != null) nes.pause();
    }

    @Override
    public void resume() {
        this.paused = false;
        if (nes != null) nes.resume();
    }

    @Override
    public void shutdown() {
        if (nes != null) {
            // Exceptions from the core's quit are ignored so that nes is always cleared.
            try { nes.quit(); } catch (Exception ignore) {}
            nes = null;
        }
    }

    // =================================================================
    // Private callback implementations
    // =================================================================

    /** Required {@link GUIInterface}: HalfNES's core hands us each finished frame;
     *  we expand the palette-index buffer via {@code NesColors.col}. */
    private final class RavoxiumGui implements GUIInterface {
        /**
         * Kept only so getNes can hand back the core that registered itself.
         */
        private NES held;
        @Override public void setNES(NES n) { held = n; }
        @Override public NES getNes() { return held; }
        @Override public void render() {}
        @Override public void run() {}
        @Override public void loadROMs(String r) {}
        /**
         * Recorded so initBytes can fold the core's reason into its error text.
         */
        @Override public void messageBox(String s) { guiMessage = s; }

        @Override
        public void setFrame(int[] nespixels, int[] spritemap, boolean usingEmphasis) {
            // Arrays of any other length are ignored and the previous frame stays in place.
            if (nespixels == null || nespixels.length != WIDTH * HEIGHT) return;
            synchronized (frameLock) {
                for (int i = 0; i < nespixels.length; i++) {
                    int px = nespixels[i];
                    // Bits 6–8 pick the first palette index and bits 0–5 the second; e.g. px 0x0C5
                    // reads col[3][5].
                    frame[i] = NesColors.col[(px & 0x1c0) >> 6][px & 0x3f];
                }
                // Set inside the lock so framebuffer's first copy follows a complete frame.
                hasFrame = true;
            }
        }
    }

    /** Captures the APU's mono int samples and exposes interleaved stereo shorts.
     *  Samples are scaled by 0.8 and clamped to the 16-bit range. */
    private static final class BufferingAudioOut implements AudioOutInterface {
        /**
         * Holds interleaved left/right shorts until drain empties it.
         */
        private final List<Short> samples = new ArrayList<>();

        @Override
        public synchronized void outputSample(int sample) {
            // Example: 30000 scales to 24000 and is kept; 50000 scales to 40000 and is clamped to
            // 32767.
            int clamped = (int) (sample * 0.8f);
            if (clamped < -32768) clamped = -32768;
            if (clamped > 32767) clamped = 32767;
            short v = (short) clamped;
            samples.add(v); // left
            samples.add(v); // right (mono core → duplicated stereo)
        }

        @Override public void flushFrame(boolean halfbuffered) {}
        @Override public void pause() {}
        @Override public void resume() {}
        @Override public synchronized void destroy() { samples.clear(); }

        /**
         * Example: 1000 stored shorts are 500 frames, so a request for 600 returns true.
         */
        @Override
        public synchronized boolean bufferHasLessThan(int samplesneeded) {
            // Counts stereo frames (two shorts each).
            return samples.size() / 2 < samplesneeded;
        }

        /** Drain and return the accumulated interleaved stereo shorts. */
        synchronized short[] drain() {
            // Copying and clearing under one monitor means a sample arriving mid-drain waits and
            // lands in the next chunk rather than being lost.
            short[] out = new short[samples.size()];
            for (int i = 0; i < out.length; i++) out[i] = samples.get(i);
            samples.clear();
            return out;
        }
    }
}
