/*
 * Checks that ensureExtracted copies a library that is missing from the native folder out of the
 * APK's lib/arm64-v8a entry into outDir. A name found in neither place still gets the
 * native-folder path.
 */
package fr.galnotia.ravoxium.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeLibResolverTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extractsTheCoreFromTheApk() throws Exception {
        // The bytes start with the ELF magic; the test only compares them back byte for byte.
        byte[] lib = { 0x7f, 'E', 'L', 'F', 1, 2, 3 };
        File apk = tmp.newFile("base.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("lib/arm64-v8a/libcore.so"));
            out.write(lib);
            out.closeEntry();
        }
        File nativeDir = tmp.newFolder("native"), outDir = new File(tmp.getRoot(), "core-libs");
        File got = NativeLibResolver.ensureExtracted(nativeDir, outDir, Collections.singletonList(apk), "libcore.so");
        assertEquals(new File(outDir, "libcore.so"), got);
        assertArrayEquals(lib, Files.readAllBytes(got.toPath()));
        // libother.so is absent from both the APK and the empty native folder, yet the returned
        // path points into nativeDir, where no such file exists.
        assertEquals(new File(nativeDir, "libother.so"),
                NativeLibResolver.ensureExtracted(nativeDir, outDir, Collections.singletonList(apk), "libother.so"));
    }
}
