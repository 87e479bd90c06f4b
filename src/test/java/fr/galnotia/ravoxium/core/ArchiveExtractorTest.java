/*
 * Checks ArchiveExtractor.extract on zip and 7z archives, and its refusals of a rar file and of
 * entries that climb out of the destination. Every archived file holds NesEngineTest.rom bytes, so
 * each entry is a valid ROM. Each test builds its archive in a fresh TemporaryFolder and reads
 * back the Result's innerGameSystem, innerGameName or rejected list.
 */
package fr.galnotia.ravoxium.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveExtractorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every entry gets the same ROM bytes, even readme.txt, so only the entry names differ. The
     * file name is fixed, so a test can call this only once, since TemporaryFolder.newFile throws
     * if the file exists.
     */
    private File zip(String... names) throws IOException {
        File f = tmp.newFile("games.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String n : names) {
                out.putNextEntry(new ZipEntry(n));
                out.write(NesEngineTest.rom());
                out.closeEntry();
            }
        }
        return f;
    }

    @Test
    public void extractsTheGameFromAZip() throws Exception {
        File dest = tmp.newFolder("out");
        // The ROM sits in a subfolder behind a non-game entry; innerGameName is resolved against
        // dest, where the bytes must match the ROM exactly.
        ArchiveExtractor.Result r = ArchiveExtractor.extract(zip("readme.txt", "roms/Game.nes"), dest);
        assertEquals(SystemId.NES, r.innerGameSystem);
        assertArrayEquals(NesEngineTest.rom(), Files.readAllBytes(new File(dest, r.innerGameName).toPath()));
    }

    @Test
    public void extractsTheGameFromA7z() throws Exception {
        File f = tmp.newFile("games.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(f)) {
            SevenZArchiveEntry e = new SevenZArchiveEntry();
            e.setName("Game.nes");
            out.putArchiveEntry(e);
            out.write(NesEngineTest.rom());
            out.closeArchiveEntry();
        }
        File dest = tmp.newFolder("out");
        ArchiveExtractor.Result r = ArchiveExtractor.extract(f, dest);
        assertEquals(SystemId.NES, r.innerGameSystem);
        assertTrue(new File(dest, "Game.nes").isFile());
    }

    @Test
    public void refusesRarAndEntriesLeavingTheDestination() throws Exception {
        // dest is never created here, so the assertion below shows that a refused archive leaves
        // no destination folder behind.
        File dest = new File(tmp.getRoot(), "never");
        try {
            ArchiveExtractor.extract(tmp.newFile("games.rar"), dest);
            fail("rar extracted");
        } catch (IOException expected) {
            assertFalse(dest.exists());
        }
        File out = tmp.newFolder("out");
        // ../evil.nes would land in tmp's root; extraction must still return normally, skip that
        // entry and report it with the suffix " (unsafe path)".
        ArchiveExtractor.Result r = ArchiveExtractor.extract(zip("../evil.nes", "Game.nes"), out);
        assertFalse(new File(tmp.getRoot(), "evil.nes").exists());
        assertTrue(r.rejected.contains("../evil.nes (unsafe path)"));
    }
}
