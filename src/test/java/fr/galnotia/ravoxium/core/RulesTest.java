/*
 * Pins down decision rules with fixed inputs: FormatDetector's name-to-system mapping and
 * entry-name screening, BiosGate's placing and sizing of BIOS files under the app's files folder,
 * and AdManager's choice and timing of ads. Robolectric supplies the Context that BiosGate.verify
 * reads.
 */
package fr.galnotia.ravoxium.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FormatDetector, entry names, BiosGate and the ad predicates: the rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void detectsSystemsFromExtensions() {
        // Extensions come back lower-cased and keep both parts of .tar.gz; a name that is only a
        // leading dot has none.
        assertEquals(".tar.gz", FormatDetector.extensionOf("dir/Games.TAR.GZ"));
        assertEquals("", FormatDetector.extensionOf(".hidden"));
        assertEquals(SystemId.N64, FormatDetector.detect("Mario.Z64").system);
        // An .iso gets AMBIGUOUS with a null system, and an unlisted extension gets UNKNOWN.
        FormatDetector.Detection iso = FormatDetector.detect("disc.iso");
        assertEquals(FormatDetector.Status.AMBIGUOUS, iso.status);
        assertNull(iso.system);
        assertEquals(FormatDetector.Status.UNKNOWN, FormatDetector.detect("notes.txt").status);
    }

    @Test
    public void refusesUnsafeEntryNames() {
        assertTrue(FormatDetector.isSafeEntryName("a/./b.nes"));
        // Rejected names include an empty name, an absolute path, a drive prefix, climbing with ..
        // by either slash, "./", and a NUL character, while a lone . segment passes.
        for (String bad : new String[] { "", "/etc/x", "C:x", "a/../../b", "a\\..\\b", "./", "a\0b" }) {
            assertFalse(bad, FormatDetector.isSafeEntryName(bad));
        }
    }

    @Test
    public void checksTheInstalledBios() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File files = ctx.getFilesDir();
        assertTrue(BiosGate.verify(ctx, SystemId.NES).ok());
        // targetFile gives null for a name the system does not expect, and for one that climbs out
        // of the folder.
        assertNull(BiosGate.targetFile(files, SystemId.ATARI5200, "other.rom"));
        assertNull(BiosGate.targetFile(files, SystemId.PS2, "../x.bin"));
        assertEquals(BiosGate.CheckCode.MISSING, BiosGate.verify(ctx, SystemId.ATARI5200).code);

        File bios = BiosGate.targetFile(files, SystemId.ATARI5200, "5200.rom");
        bios.getParentFile().mkdirs();
        Files.write(bios.toPath(), new byte[0]);
        // 0 bytes gives EMPTY rather than WRONG_SIZE, 2047 bytes gives WRONG_SIZE, and 2048 bytes
        // passes.
        assertEquals(BiosGate.CheckCode.EMPTY, BiosGate.verify(ctx, SystemId.ATARI5200).code);
        Files.write(bios.toPath(), new byte[2047]);
        assertEquals(BiosGate.CheckCode.WRONG_SIZE, BiosGate.verify(ctx, SystemId.ATARI5200).code);
        Files.write(bios.toPath(), new byte[2048]);
        assertTrue(BiosGate.verify(ctx, SystemId.ATARI5200).ok());

        File dump = BiosGate.targetFile(files, SystemId.PS2, "scph.bin");
        dump.getParentFile().mkdirs();
        Files.write(dump.toPath(), new byte[1024]);
        // For PS2, 1024 bytes is WRONG_SIZE, while 4 MiB (4,194,304 bytes) passes.
        assertEquals(BiosGate.CheckCode.WRONG_SIZE, BiosGate.verify(ctx, SystemId.PS2).code);
        Files.write(dump.toPath(), new byte[4 * 1024 * 1024]);
        assertTrue(BiosGate.verify(ctx, SystemId.PS2).ok());
    }

    @Test
    public void decidesWhichAdsToShow() {
        RemoteConfig c = new RemoteConfig();
        // A fresh RemoteConfig has both networks enabled, giving AdMob first with Adsterra behind
        // it; a null config still shows Adsterra.
        assertEquals(AdManager.BannerPlan.ADMOB_THEN_ADSTERRA, AdManager.bannerPlan(c));
        assertEquals(AdManager.BannerPlan.ADSTERRA_ONLY, AdManager.bannerPlan(null));
        c.admobEnabled = false;
        assertEquals(AdManager.BannerPlan.ADSTERRA_ONLY, AdManager.bannerPlan(c));
        assertTrue(AdManager.bannerFallbackToAdsterra(c));
        c.adsterraEnabled = false;
        assertEquals(AdManager.BannerPlan.DISABLED, AdManager.bannerPlan(c));
        assertFalse(AdManager.bannerFallbackToAdsterra(c));
        assertFalse(AdManager.bannerFallbackToAdsterra(null));

        // Times are milliseconds against an interval in seconds. A last time of 0 counts as never
        // shown, so 5 is due. 1,299,999 minus 1,000,000 is 299,999 ms, short of 300 s, while
        // 300,000 ms is due.
        assertTrue(AdManager.interstitialDue(0, 5, 300));
        assertFalse(AdManager.interstitialDue(1_000_000, 1_299_999, 300));
        assertTrue(AdManager.interstitialDue(1_000_000, 1_300_000, 300));
        // A load time of 0 is never fresh. 14,400,000 ms is four hours: an age of 14,399,999 ms
        // passes, while exactly 14,400,000 ms does not.
        assertFalse(AdManager.appOpenAdFresh(0, 1));
        assertTrue(AdManager.appOpenAdFresh(1, 14_400_000));
        assertFalse(AdManager.appOpenAdFresh(1, 14_400_001));
    }
}
