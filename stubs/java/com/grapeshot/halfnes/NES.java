/*
 * Stand-in for the HalfNES emulator core (an engine, served by no registry here): only the
 * members Ravoxium's NesEngine calls. It reads an iNES file and draws a 256x240 picture from the
 * ROM's bytes and the pressed buttons; it does not emulate the NES CPU or PPU.
 */
package com.grapeshot.halfnes;

import com.grapeshot.halfnes.audio.AudioOutInterface;
import com.grapeshot.halfnes.mappers.Mapper;
import com.grapeshot.halfnes.ui.GUIInterface;
import com.grapeshot.halfnes.ui.PuppetController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class NES {
    private static final int WIDTH = 256, HEIGHT = 240, SAMPLES_PER_FRAME = 44100 / 60;

    private final GUIInterface gui;
    private PuppetController pad1, pad2;
    private byte[] rom;
    private CPU cpu;
    private AudioOutInterface audio;
    private boolean paused;
    private int frameCount;

    public NES(GUIInterface gui) {
        this.gui = gui;
        gui.setNES(this);
    }

    public void setControllers(PuppetController controller1, PuppetController controller2) {
        pad1 = controller1;
        pad2 = controller2;
    }

    /** Loads an iNES file; a file without the "NES\x1A" header is refused through messageBox. */
    public void loadROM(String path) {
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            gui.messageBox("Could not read ROM file: " + e.getMessage());
            return;
        }
        if (data.length <= 16 || data[0] != 'N' || data[1] != 'E' || data[2] != 'S' || data[3] != 0x1A) {
            gui.messageBox("ROM is not a valid iNES file.");
            return;
        }
        rom = data;
        audio = APU.audioOutFactory == null ? null
                : APU.audioOutFactory.create(this, 0, Mapper.TVType.NTSC);
        cpu = new CPU();
    }

    public CPU getCPU() { return cpu; }

    /** Draws one frame from the ROM bytes, shifted by the frame count and coloured by the buttons. */
    public void frameAdvance() {
        if (cpu == null || paused) return;
        int buttons = (pad1 == null ? 0 : pad1.pressedMask()) | (pad2 == null ? 0 : pad2.pressedMask());
        int body = rom.length - 16;
        int[] pixels = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int tile = (y >> 3) * (WIDTH >> 3) + (x >> 3) + frameCount;
                int colour = rom[16 + Math.floorMod(tile + buttons * 31, body)] & 0x3f;
                pixels[y * WIDTH + x] = colour | ((buttons & 0x7) << 6);
            }
        }
        gui.setFrame(pixels, null, false);
        if (audio != null) {
            for (int i = 0; i < SAMPLES_PER_FRAME; i++) {
                audio.outputSample(rom[16 + Math.floorMod(frameCount * SAMPLES_PER_FRAME + i, body)] * 64);
            }
            audio.flushFrame(false);
        }
        frameCount++;
        cpu.cycles += 29781;
    }

    public void pause() {
        paused = true;
        if (audio != null) audio.pause();
    }

    public void resume() {
        paused = false;
        if (audio != null) audio.resume();
    }

    public void quit() {
        if (audio != null) audio.destroy();
        cpu = null;
    }
}
