/*
 * Runs the app once on the JVM, with Robolectric as the device, and prints what the user would
 * see. main runs this class's single test through JUnit, prints each failure's trace to stderr and
 * exits with 0 or 1. The test reads the status text, any activity started, and the shown frame's
 * size and CRC32.
 */
package fr.galnotia.ravoxium;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.galnotia.ravoxium.ui.MainActivity;

/**
 * Starts the app as a user opening a game file does, with Robolectric as the Android host:
 * MainActivity gets the file given by -Dgame, runs for a second, and what its screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class RavoxiumRunner {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(RavoxiumRunner.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        // As Android's installer does: the folder that holds the app's native libraries.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        // Without -Dgame the path is empty, and getAbsoluteFile turns it into the working
        // directory, so the activity is handed a folder rather than a game.
        File game = new File(System.getProperty("game", ""));
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(game.getAbsoluteFile()),
                RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Robolectric holds main-looper tasks until the clock moves; this runs everything due
        // within one second, so work the activity posted has run before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.txtStatus)).getText());
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) System.out.println("Opened: " + next.getComponent().getShortClassName());
        ImageView screen = activity.findViewById(R.id.imgScreen);
        if (screen.getDrawable() instanceof BitmapDrawable) {
            Bitmap frame = ((BitmapDrawable) screen.getDrawable()).getBitmap();
            int[] pixels = new int[frame.getWidth() * frame.getHeight()];
            frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
            CRC32 crc = new CRC32();
            // Each ARGB pixel goes in as four bytes, alpha first, so the checksum depends only on
            // pixel values; a 256x240 frame feeds 245,760 bytes.
            for (int p : pixels) crc.update(new byte[] { (byte) (p >> 24), (byte) (p >> 16), (byte) (p >> 8), (byte) p });
            System.out.printf("Frame: %dx%d, CRC32 %08x%n", frame.getWidth(), frame.getHeight(), crc.getValue());
        } else {
            System.out.println("Frame: none");
        }
    }
}
