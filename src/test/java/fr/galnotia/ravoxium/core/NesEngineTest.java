/*
 * Tests NesEngine on a synthetic ROM built by rom(), which other test classes reuse. A step yields
 * a 256x240 frame and sound, and a Start press changes the picture. Pause freezes the picture, and
 * shutdown sets the status to NOT_INSTALLED. A rejected second load keeps the running game, and a
 * file with a broken header is refused.
 */
package fr.galnotia.ravoxium.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NesEngineTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A 16 KiB iNES ROM whose PRG bytes count up. */
    public static byte[] rom() {
        byte[] rom = new byte[16 + 16384];
        // Bytes 0 to 3 are the iNES signature, and byte 4 counts one 16 KiB PRG bank; the other
        // header bytes stay zero, so there is no CHR data.
        rom[0] = 'N'; rom[1] = 'E'; rom[2] = 'S'; rom[3] = 0x1A; rom[4] = 1;
        // PRG byte i is i*7 cut to a byte: for example, i=40 gives 280, stored as 24.
        for (int i = 16; i < rom.length; i++) rom[i] = (byte) (i * 7);
        return rom;
    }

    @Test
    public void playsAFrameAndFollowsTheButtons() throws Exception {
        File game = tmp.newFile("game.nes");
        Files.write(game.toPath(), rom());
        NesEngine engine = new NesEngine();
        assertTrue(engine.init(game.getPath(), tmp.newFolder("save").getPath()));
        assertEquals(EngineStatus.READY, engine.status());

        assertTrue(engine.step(new int[8], 0, 0, 0, 0));
        int[] idle = engine.framebuffer();
        assertEquals(256 * 240, idle.length);
        assertTrue(engine.audioChunk().length > 0);

        int[] start = new int[8];
        start[NesEngine.BTN_START] = 1;
        engine.step(start, 0, 0, 0, 0);
        assertFalse(java.util.Arrays.equals(idle, engine.framebuffer()));

        engine.pause();
        int[] paused = engine.framebuffer();
        engine.step(start, 0, 0, 0, 0);
        assertArrayEquals(paused, engine.framebuffer());
        engine.shutdown();
        assertEquals(EngineStatus.NOT_INSTALLED, engine.status());

        // A second ROM that the core rejects leaves the held game with its sound.
        NesEngine held = new NesEngine();
        assertTrue(held.initBytes(rom(), null));
        byte[] nsf = rom();
        // Bytes 3 and 4 now read M and 0x1A, a header the core refuses, while the first game must
        // keep stepping and producing sound.
        nsf[3] = 'M';
        nsf[4] = 0x1A;
        assertFalse(held.initBytes(nsf, null));
        assertTrue(held.step(start, 0, 0, 0, 0));
        assertTrue(held.audioChunk().length > 0);
    }

    @Test
    public void refusesAFileWithoutAnInesHeader() throws Exception {
        File game = tmp.newFile("game.nes");
        byte[] bad = rom();
        // Zeroing byte 3 breaks the signature.
        bad[3] = 0;
        Files.write(game.toPath(), bad);
        NesEngine engine = new NesEngine();
        assertFalse(engine.init(game.getPath(), null));
        assertEquals(EngineStatus.FAILED, engine.status());
        assertNotNull(engine.lastError());
    }
}
