/*
 * Stand-in for the HalfNES emulator core (an engine, served by no registry here): only the
 * members Ravoxium's NesEngine calls. It reads an iNES file and draws a 256x240 picture from the
 * ROM's bytes and the pressed buttons; it does not emulate the NES CPU or PPU.
 */
package com.grapeshot.halfnes;

import com.grapeshot.halfnes.audio.AudioOutInterface;
import com.grapeshot.halfnes.mappers.Mapper;

public class APU {
    /** Creates the sink that a loading core sends its samples to. */
    public static AudioOutFactory audioOutFactory;

    public interface AudioOutFactory {
        AudioOutInterface create(NES nes, int mode, Mapper.TVType tvType);
    }
}
