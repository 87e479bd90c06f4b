/*
 * Stand-in for the HalfNES emulator core (an engine, served by no registry here): only the
 * members Ravoxium's NesEngine calls. It reads an iNES file and draws a 256x240 picture from the
 * ROM's bytes and the pressed buttons; it does not emulate the NES CPU or PPU.
 */
package com.grapeshot.halfnes.ui;

public class PuppetController {
    public enum Button { RIGHT, LEFT, UP, DOWN, A, B, SELECT, START }

    private int mask;

    public void pressButton(Button b) { mask |= 1 << b.ordinal(); }

    public void resetButtons() { mask = 0; }

    /** Bit i is set while the button of ordinal i is pressed. */
    public int pressedMask() { return mask; }
}
