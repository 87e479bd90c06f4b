/*
 * Opens MainActivity through ACTION_VIEW intents and checks the status text, the screen image, the
 * hand-off to the BIOS wizard and the ad banner fallback. open builds and resumes the activity,
 * then runs 100 ms of main-looper work. A game can also arrive from a local ContentProvider
 * answering the document picker. The ad test makes the AdMob banner go unfilled, then checks how
 * the Adsterra WebView opens links.
 */
package fr.galnotia.ravoxium.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.StandInFill;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.galnotia.ravoxium.R;
import fr.galnotia.ravoxium.core.NesEngineTest;
import fr.galnotia.ravoxium.core.RemoteConfig;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity open(File game) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(game),
                RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        // Without this idle, work the activity posts during startup would not have run when the
        // test reads the views.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return a;
    }

    @Test
    public void runsAnNesGame() throws Exception {
        File game = tmp.newFile("Game.nes");
        Files.write(game.toPath(), NesEngineTest.rom());
        MainActivity a = open(game);
        assertEquals("Running Game.nes (NES)", ((TextView) a.findViewById(R.id.txtStatus)).getText().toString());
        assertNotNull(((ImageView) a.findViewById(R.id.imgScreen)).getDrawable());
    }

    /** A document provider, as the system picker's, serving one file. */
    public static class Documents extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets the file before
         * anything is opened.
         */
        static File served;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI and mode and opens served read-only, so any path under the authority
         * yields the same bytes.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(served, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * With no cursor, the file name cannot come from a query, and the file on disk is named
         * picked, so the Game.nes in the expected status must come from the URI.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void runsAGamePickedAsADocument() throws Exception {
        Documents.served = tmp.newFile("picked");
        Files.write(Documents.served.toPath(), NesEngineTest.rom());
        Robolectric.setupContentProvider(Documents.class, "fr.galnotia.ravoxium.documents");
        // notes.txt is not a game, so the activity starts without one, and the Open button is what
        // loads the game.
        MainActivity a = open(tmp.newFile("notes.txt"));
        a.findViewById(R.id.btnOpenGame).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://fr.galnotia.ravoxium.documents/Game.nes")));
        assertEquals("Running Game.nes (NES)", ((TextView) a.findViewById(R.id.txtStatus)).getText().toString());
    }

    @Test
    public void sendsAPs2GameWithoutBiosToTheWizard() throws Exception {
        // The file is empty and no PS2 BIOS has been put in this fresh app's files, so the next
        // activity started must be the wizard.
        MainActivity a = open(tmp.newFile("Game.zso"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BiosSetupActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void fallsBackToTheAdsterraBannerAndOpensItsLinksOutside() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the saved config leaves the defaults, under which AdMob is tried first and
        // Adsterra follows.
        app.getSharedPreferences(RemoteConfig.PREFS, 0).edit().clear().commit();
        // noFill makes the AdMob load go unfilled so the activity turns to Adsterra; it is static,
        // so the finally block clears it for later tests.
        StandInFill.noFill = true;
        try {
            MainActivity a = open(tmp.newFile("notes.txt"));
            FrameLayout banner = a.findViewById(R.id.bannerContainer);
            assertEquals(1, banner.getChildCount());
            WebView web = (WebView) banner.getChildAt(0);
            // true means the WebView does not load the link itself; the activity instead starts an
            // ACTION_VIEW for it through the application.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/ad"));
            Intent out = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals("http://example.com/ad", out.getDataString());

            // An intent: URI naming a content scheme and launch flags 0x3; the started intent must
            // carry the content URI, gain the browsable category and keep neither URI grant flag.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    "intent://ad/x#Intent;scheme=content;launchFlags=0x3;end");
            out = shadowOf(app).getNextStartedActivity();
            assertEquals("content://ad/x", out.getDataString());
            assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals(0, out.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } finally {
            StandInFill.noFill = false;
        }
    }
}
