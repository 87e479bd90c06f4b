/*
 * Stand-in for the HalfNES emulator core (an engine, served by no registry here): only the
 * members Ravoxium's NesEngine calls. It reads an iNES file and draws a 256x240 picture from the
 * ROM's bytes and the pressed buttons; it does not emulate the NES CPU or PPU.
 */
package com.grapeshot.halfnes.video;

/** 8 emphasis variants of a 64-colour palette, as opaque ARGB. */
public final class NesColors {
    public static final int[][] col = new int[8][64];

    static {
        for (int e = 0; e < 8; e++) {
            for (int i = 0; i < 64; i++) {
                int level = 40 + (i >> 4) * 60;
                int hue = i & 0x0f;
                int r = Math.min(255, level + ((hue & 1) != 0 ? 60 : 0) + ((e & 1) != 0 ? 40 : 0));
                int g = Math.min(255, level + ((hue & 2) != 0 ? 60 : 0) + ((e & 2) != 0 ? 40 : 0));
                int b = Math.min(255, level + ((hue & 4) != 0 ? 60 : 0) + ((e & 4) != 0 ? 40 : 0));
                col[e][i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    private NesColors() {}
}
