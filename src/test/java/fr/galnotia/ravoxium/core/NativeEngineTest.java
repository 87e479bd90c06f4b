/*
 * Runs the core library libravoxium_n64_mupen64plus.so, found in java.library.path, through
 * NativeEngine. The game file holds NesEngineTest.rom bytes under a .n64 name. The tests check
 * frames, a save slot, shutdown and the error path for a missing file. Before each test,
 * NativeLibResolver loads the host library into the Robolectric application.
 */
package fr.galnotia.ravoxium.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeEngineTest {
    private static final String CORE = new File(System.getProperty("java.library.path"), "libravoxium_n64_mupen64plus.so").getPath();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void loadHost() {
        NativeLibResolver.ensureHostLoaded(RuntimeEnvironment.getApplication());
    }

    @Test
    public void runsSavesAndLoadsAGame() throws Exception {
        File game = tmp.newFile("game.n64");
        Files.write(game.toPath(), NesEngineTest.rom());
        File saves = new File(tmp.getRoot(), "saves");
        NativeEngine engine = new NativeEngine(SystemId.N64, CORE);
        assertTrue(engine.lastError(), engine.init(game.getPath(), saves.getPath()));
        assertTrue(engine.step(new int[16], 0, 0, 0, 0));
        assertTrue(engine.frameWidth() > 0);
        int[] first = engine.framebuffer();
        assertEquals(engine.frameWidth() * engine.frameHeight(), first.length);
        assertTrue(engine.saveState(0));

        int[] a = new int[16];
        a[0] = 1;
        engine.step(a, 0, 0, 0, 0);
        int[] saved = engine.framebuffer();
        // saved is the frame after one step with input 0 set, and it must differ from the frame of
        // the idle first step.
        assertFalse(Arrays.equals(first, saved));
        engine.step(a, 0, 0, 0, 0);
        // Slot 0 holds the state from before the two pressed steps. After loading it, one more
        // pressed step must reproduce saved exactly, which needs the core to run the same from a
        // restored state.
        assertTrue(engine.loadState(0));
        engine.step(a, 0, 0, 0, 0);
        assertArrayEquals(saved, engine.framebuffer());
        engine.shutdown();
        assertFalse(engine.step(new int[16], 0, 0, 0, 0));
    }

    @Test
    public void reportsAMissingGameFile() {
        NativeEngine engine = new NativeEngine(SystemId.N64, CORE);
        // A null save folder is passed. The failure must name the missing file in lastError and
        // leave the status FAILED.
        assertFalse(engine.init(new File(tmp.getRoot(), "none.n64").getPath(), null));
        assertTrue(engine.lastError(), engine.lastError().contains("none.n64"));
        assertEquals(EngineStatus.FAILED, engine.status());
    }
}
