/*
 * Stand-in for the HalfNES emulator core (an engine, served by no registry here): only the
 * members Ravoxium's NesEngine calls. It reads an iNES file and draws a 256x240 picture from the
 * ROM's bytes and the pressed buttons; it does not emulate the NES CPU or PPU.
 */
package com.grapeshot.halfnes.mappers;

public abstract class Mapper {
    public enum TVType { NTSC, PAL, DENDY }
}
