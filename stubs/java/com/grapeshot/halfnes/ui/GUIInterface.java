/*
 * Stand-in for the HalfNES emulator core (an engine, served by no registry here): only the
 * members Ravoxium's NesEngine calls. It reads an iNES file and draws a 256x240 picture from the
 * ROM's bytes and the pressed buttons; it does not emulate the NES CPU or PPU.
 */
package com.grapeshot.halfnes.ui;

import com.grapeshot.halfnes.NES;

public interface GUIInterface extends Runnable {
    NES getNes();
    void setNES(NES nes);
    void setFrame(int[] frame, int[] bgcolor, boolean dotcrawl);
    void messageBox(String message);
    void render();
    void loadROMs(String path);
}
