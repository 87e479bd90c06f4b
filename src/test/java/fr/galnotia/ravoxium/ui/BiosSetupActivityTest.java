/*
 * Walks the BIOS wizard for the Atari 5200 by clicking its buttons. Two Next clicks reach the pick
 * step, and the action button opens a picker that the test answers with a file from the cache
 * folder. Then Next and the action button start verification. Status changes come from background
 * work, so awaitChange polls the text while idling the main looper.
 */
package fr.galnotia.ravoxium.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.galnotia.ravoxium.R;
import fr.galnotia.ravoxium.core.SystemId;

@RunWith(RobolectricTestRunner.class)
public class BiosSetupActivityTest {
    /**
     * Holds the wizard built by the latest verify call, which awaitChange reads; the test's second
     * verify replaces it.
     */
    private Activity wizard;

    /** Picks a file of the given size on step 3, verifies it on step 4 and returns the status. */
    private String verify(int size) throws Exception {
        // The name is the same on each call, so the second call overwrites the first file; the
        // expected messages quote this name.
        File pick = new File(RuntimeEnvironment.getApplication().getCacheDir(), "5200.rom");
        Files.write(pick.toPath(), new byte[size]);
        Activity a = wizard = Robolectric.buildActivity(BiosSetupActivity.class,
                BiosSetupActivity.intentFor(RuntimeEnvironment.getApplication(), SystemId.ATARI5200))
                .setup().get();
        a.findViewById(R.id.btnBiosNext).performClick();
        a.findViewById(R.id.btnBiosNext).performClick();
        a.findViewById(R.id.btnBiosAction).performClick();
        // The picker's intent is taken back so receiveResult can answer it as if the user had
        // chosen the file.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pick)));
        a.findViewById(R.id.btnBiosNext).performClick();
        a.findViewById(R.id.btnBiosAction).performClick();
        return awaitChange(a.getString(R.string.bios_setup_verify));
    }

    /** Waits for the wizard's background work to replace the status text {@code from}. */
    private String awaitChange(String from) throws Exception {
        TextView status = wizard.findViewById(R.id.txtBiosStatus);
        // At most 500 rounds of 10 ms, about five seconds; if the text never changes, the
        // unchanged text is returned and the caller's assertion fails.
        for (int i = 0; i < 500 && from.contentEquals(status.getText()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return status.getText().toString();
    }

    @Test
    public void verifiesThePickedBiosSizeAndInstallsIt() throws Exception {
        // As Android's installer does: the folder that holds the app's native libraries.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        String verified = verify(2048);
        assertEquals("5200.rom looks right (2048 bytes).", verified);
        // Two more Next clicks move from the verified step to installation, whose status is
        // awaited starting from the verified text.
        wizard.findViewById(R.id.btnBiosNext).performClick();
        wizard.findViewById(R.id.btnBiosNext).performClick();
        assertEquals("BIOS and engine are ready. You can start games for this system.", awaitChange(verified));
        assertEquals("5200.rom has 1000 bytes; expected 2048 bytes.", verify(1000));
    }
}
