/*
 * The start: opens a game given as the intent's data or picked with "Open game", unpacks an
 * archive to reach the game inside, sends the user to the BIOS wizard when the system needs a
 * BIOS that isn't installed, then runs the engine frame by frame, drawing its framebuffer in an
 * ImageView and playing its audio. It also carries the ads: consent, the banner at the bottom
 * (AdMob, or the Adsterra web banner), app-open ads on return and an interstitial after a game.
 */
package fr.galnotia.ravoxium.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;

import fr.galnotia.ravoxium.R;
import fr.galnotia.ravoxium.core.AdManager;
import fr.galnotia.ravoxium.core.AdWebNavigation;
import fr.galnotia.ravoxium.core.ArchiveExtractor;
import fr.galnotia.ravoxium.core.BiosGate;
import fr.galnotia.ravoxium.core.BiosSpec;
import fr.galnotia.ravoxium.core.EmulatorEngine;
import fr.galnotia.ravoxium.core.FormatDetector;
import fr.galnotia.ravoxium.core.NativeEngine;
import fr.galnotia.ravoxium.core.NesEngine;
import fr.galnotia.ravoxium.core.RemoteConfig;
import fr.galnotia.ravoxium.core.SystemId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Holds at most one running engine: openGame closes the previous one first, and the frame loop and
 * audio track belong to that engine and are torn down with it in closeGame.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to recognise the document picker's reply.
     */
    private static final int PICK_GAME = 2001;
    private static final int MENU_SAVE = 1, MENU_LOAD = 2, MENU_FAST_FORWARD = 3, MENU_SETTINGS = 4;
    /**
     * Matched against FormatDetector.extensionOf, which returns compound endings whole, so
     * "x.tar.gz" yields ".tar.gz" and "x.gz" yields ".gz"; both entries are needed for both to be
     * unpacked.
     */
    private static final List<String> ARCHIVES = Arrays.asList(".zip", ".7z", ".rar", ".tar",
            ".tar.gz", ".tgz", ".tar.bz2", ".tar.xz", ".gz", ".bz2", ".xz");
    /** Key codes in the engines' button order (NesEngine.BTN_*). */
    private static final int[] KEYS = {
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START,
    };

    /**
     * Bound to the main looper, so the frame loop, key events and menu actions all touch held and
     * engine from the one UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Indexed by button, 1 while held; only the first KEYS.length (8) entries are ever set, the
     * rest stay 0.
     */
    private final int[] held = new int[16];
    private TextView txtStatus;
    private ImageView imgScreen;
    private FrameLayout bannerContainer;
    private EmulatorEngine engine;
    /**
     * Reused between frames and recreated only when the engine's frame size changes.
     */
    private Bitmap screen;
    private AudioTrack audio;
    /**
     * Mirrors the checkable menu item; reset to false for each new game.
     */
    private boolean fastForward;
    /**
     * Set in onStop and cleared in onStart, so onStart can tell a return from the background from
     * the first start.
     */
    private boolean inBackground;
    /** Set when this activity opens one of the app's own screens, whose stop is no trip to the background. */
    private boolean openedOwnScreen;
    /**
     * Kept so onDestroy can destroy the WebView and its popups; stays null when the Adsterra
     * banner was never shown.
     */
    private WebView adsterraBanner;
    private AdWebNavigation.Chrome adsterraChrome;

    /**
     * Each run steps one frame with zeroed stick axes, copies the frame into the bitmap, queues
     * audio, then reposts itself; it stops on its own once engine is null.
     */
    private final Runnable frameLoop = new Runnable() {
        @Override public void run() {
            if (engine == null) return;
            // The engine gets a copy, so it never holds the array that setHeld keeps changing.
            engine.step(held.clone(), 0f, 0f, 0f, 0f);
            int[] pixels = engine.framebuffer();
            int w = engine.frameWidth(), h = engine.frameHeight();
            // Skips drawing when there is no frame yet, the width is 0, or the array doesn't match
            // the size: a 256x240 frame needs exactly 61440 ints.
            if (pixels != null && w > 0 && pixels.length == w * h) {
                if (screen == null || screen.getWidth() != w || screen.getHeight() != h) {
                    screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }
                screen.setPixels(pixels, 0, w, 0, 0, w, h);
                // Setting the same bitmap again and invalidating makes the ImageView redraw its
                // changed pixels.
                imgScreen.setImageBitmap(screen);
                imgScreen.invalidate();
            }
            short[] samples = engine.audioChunk();
            if (audio != null && samples != null && samples.length > 0) {
                // Non-blocking write: when the track buffer is full, the samples that don't fit
                // are dropped and the UI thread does not wait.
                audio.write(samples, 0, samples.length, AudioTrack.WRITE_NON_BLOCKING);
            }
            // One frame period rounded to whole milliseconds, at least 1: a frameRate of 60.0
            // gives round(16.67) = 17 ms, counted from the end of this frame's work.
            handler.postDelayed(this, Math.max(1L, Math.round(1000.0 / engine.frameRate())));
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        // The theme must be set before super.onCreate and setContentView so the views inflate with
        // it.
        SettingsActivity.applyThemeTo(this);
        super.onCreate(saved);
        setContentView(R.layout.activity_main);
        txtStatus = findViewById(R.id.txtStatus);
        imgScreen = findViewById(R.id.imgScreen);
        bannerContainer = findViewById(R.id.bannerContainer);
        // Opens the system document picker for any type; the reply comes back to onActivityResult
        // under PICK_GAME.
        findViewById(R.id.btnOpenGame).setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.setType("*/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(i, PICK_GAME);
        });
        findViewById(R.id.btnBiosSetup).setOnClickListener(v -> BiosSetupActivity.showSystemChooser(this));

        // Consent, SDK setup and fullscreen preloading start before any game is opened.
        AdManager.requestConsentIfRequired(this);
        AdManager.ensureInitialized(this);
        AdManager.preloadFullscreen(this);
        showBanner();

        txtStatus.setText(R.string.main_no_game);
        // A game passed as the launching intent's data opens at once, after the views and ads are
        // set up.
        Uri game = getIntent() != null ? getIntent().getData() : null;
        if (game != null) openGame(game);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled picks and replies without a URI are ignored.
        if (req == PICK_GAME && res == RESULT_OK && data != null && data.getData() != null) {
            openGame(data.getData());
        }
    }

    private void openGame(Uri uri) {
        // Closing first means that a failed open leaves no game running.
        closeGame();
        try {
            File file = localCopy(uri);
            String name = file.getName();
            // An archive is unpacked under cache/extracted/<archive name>, and the game that
            // ArchiveExtractor names inside it is what gets detected next.
            if (ARCHIVES.contains(FormatDetector.extensionOf(name))) {
                File dest = new File(getCacheDir(), "extracted/" + name);
                ArchiveExtractor.Result r = ArchiveExtractor.extract(file, dest);
                // An archive with no game inside is reported as an unknown format, under the
                // archive's name.
                if (r.innerGameName == null) {
                    txtStatus.setText(getString(R.string.main_unknown_format, name));
                    return;
                }
                file = new File(dest, r.innerGameName);
            }
            FormatDetector.Detection d = FormatDetector.detect(file.getName());
            // AMBIGUOUS extensions such as .iso or .bin are refused like UNKNOWN ones, since no
            // system can be picked from them here.
            if (d.status != FormatDetector.Status.SURE) {
                txtStatus.setText(getString(R.string.main_unknown_format, file.getName()));
                return;
            }
            startGame(d.system, file);
        } catch (IOException | RuntimeException e) {
            txtStatus.setText(getString(R.string.main_open_failed, e.getMessage()));
        }
    }

    /** A file path is used as is; a content:// document is copied to the cache (cores open paths). */
    private File localCopy(Uri uri) throws IOException {
        // A URI with no scheme is also taken as a plain path.
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) return new File(uri.getPath());
        String name = uri.getLastPathSegment();
        // Prefers the provider's display name; if the query fails or returns none, the last path
        // segment stays as the name.
        try (Cursor c = getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
        } catch (RuntimeException ignored) { }
        // Keeps only the last path part, so "x/y.nes" becomes "y.nes"; with no name at all, the
        // copy is called "game".
        name = new File(name == null ? "game" : name).getName();
        File dir = new File(getCacheDir(), "games");
        dir.mkdirs();
        // A later copy under the same name overwrites the earlier one.
        File out = new File(dir, name);
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            // openInputStream can return null; by then FileOutputStream has already created out as
            // an empty file.
            if (in == null) throw new IOException("cannot read " + uri);
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
        }
        return out;
    }

    private void startGame(SystemId sys, File game) {
        // A missing or unusable BIOS sends the user to the wizard for this system, and this method
        // returns without starting the game.
        if (BiosSpec.forSystem(sys) != null && !BiosGate.verify(this, sys).ok()) {
            startActivity(BiosSetupActivity.intentFor(this, sys));
            return;
        }
        EmulatorEngine e = EngineLoader.create(this, sys);
        // Core defaults are applied before init, and PS2 also gets the ARMSX2 defaults.
        if (e instanceof NativeEngine) {
            NativeEngine.applyCoreDefaults(sys);
            if (sys == SystemId.PS2) NativeEngine.applyArmsx2Defaults();
        }
        // Saves go under files/saves/<system key>, e.g. files/saves/n64; on failure the engine's
        // own message is shown and the engine field stays null.
        if (!e.init(game.getPath(), new File(getFilesDir(), "saves/" + sys.key).getPath())) {
            txtStatus.setText(e.lastError());
            return;
        }
        engine = e;
        fastForward = false;
        txtStatus.setText(getString(R.string.main_running, game.getName(), sys.label));
        // The track follows the engine's sample rate (44100 unless overridden) as 16-bit stereo,
        // with twice the minimum buffer to give the non-blocking writes room.
        int rate = e.audioSampleRate();
        audio = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT) * 2, AudioTrack.MODE_STREAM);
        audio.play();
        // Posted only after engine and audio are set, because a run that sees a null engine stops
        // at once.
        handler.post(frameLoop);
    }

    /** Ends the running game, if any; the end of a session may bring an interstitial. */
    private void closeGame() {
        if (engine == null) return;
        // Pending frames are removed before shutdown, so no step runs on a shut-down engine.
        handler.removeCallbacks(frameLoop);
        engine.shutdown();
        engine = null;
        if (audio != null) {
            audio.release();
            audio = null;
        }
        // The ad hooks run only when a game was actually running, because of the early return
        // above.
        AdManager.onGameSessionEnded(this);
        AdManager.maybeShowInterstitial(this);
    }

    private void showBanner() {
        RemoteConfig config = RemoteConfig.loadCached(this);
        // Only the two named plans add a banner; any other plan leaves the container empty.
        switch (AdManager.bannerPlan(config)) {
            case ADMOB_THEN_ADSTERRA:
                AdView adView = new AdView(this);
                bannerContainer.addView(adView);
                AdManager.attachBannerAd(this, adView, getResources().getDisplayMetrics().widthPixels,
                        null, () -> {
                            if (!AdManager.bannerFallbackToAdsterra(config)) return;
                            bannerContainer.removeAllViews();
                            showAdsterraBanner();
                        });
                break;
            case ADSTERRA_ONLY:
                showAdsterraBanner();
                break;
            default:
                break;
        }
    }

    private void showAdsterraBanner() {
        adsterraBanner = new WebView(this);
        adsterraBanner.getSettings().setJavaScriptEnabled(true);
        // New windows go to the Chrome client, whose popups onDestroy removes with destroyPopups.
        adsterraBanner.getSettings().setSupportMultipleWindows(true);
        adsterraBanner.setWebViewClient(new AdWebNavigation.Client(this, null));
        adsterraChrome = new AdWebNavigation.Chrome(this, null);
        adsterraBanner.setWebChromeClient(adsterraChrome);
        bannerContainer.addView(adsterraBanner, ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(50 * getResources().getDisplayMetrics().density));
        adsterraBanner.loadUrl(getString(R.string.adsterra_banner_url));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SAVE, 0, R.string.main_save_state);
        menu.add(Menu.NONE, MENU_LOAD, 1, R.string.main_load_state);
        // Checkable so that its tick can follow the fastForward flag.
        menu.add(Menu.NONE, MENU_FAST_FORWARD, 2, R.string.main_fast_forward).setCheckable(true);
        menu.add(Menu.NONE, MENU_SETTINGS, 3, R.string.settings_title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (engine == null) {
            txtStatus.setText(R.string.main_no_game);
        } else if (id == MENU_FAST_FORWARD) {
            fastForward = !fastForward;
            item.setChecked(fastForward);
            engine.setFastForward(fastForward);
        } else if (id == MENU_SAVE || id == MENU_LOAD) {
            // Both use slot 0, so each save replaces the previous one.
            boolean ok = id == MENU_SAVE ? engine.saveState(0) : engine.loadState(0);
            Toast.makeText(this, !ok ? R.string.main_state_failed
                    : id == MENU_SAVE ? R.string.main_state_saved : R.string.main_state_loaded,
                    Toast.LENGTH_SHORT).show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mapped keys are consumed; any other key, such as Back, goes to the default handling.
        return setHeld(keyCode, 1) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return setHeld(keyCode, 0) || super.onKeyUp(keyCode, event);
    }

    private boolean setHeld(int keyCode, int value) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i] == keyCode) {
                held[i] = value;
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only a real return from the background reaches AdManager, and the flag tells it whether
        // the stop came from opening one of the app's own screens.
        if (inBackground) {
            inBackground = false;
            AdManager.onAppForegrounded(this, !openedOwnScreen);
        }
        // Cleared on every start, so one trip to an own screen does not mark later stops.
        openedOwnScreen = false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Activity.startActivity also lands here, so the wizard and Settings count; an implicit
        // intent such as the document picker has no component and counts as leaving the app.
        openedOwnScreen = intent.getComponent() != null
                && getPackageName().equals(intent.getComponent().getPackageName());
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ThemeGuard.refreshIfStale(this);
        // The engine pauses in onPause before super and resumes in onResume after super, following
        // the activity's visibility.
        if (engine != null) engine.resume();
    }

    @Override
    protected void onPause() {
        if (engine != null) engine.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Marks the stop so that the next onStart knows the activity was in the background.
        inBackground = true;
        AdManager.onAppBackgrounded();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Ends any running game first, then tears down the Adsterra popups and the banner WebView.
        closeGame();
        if (adsterraChrome != null) adsterraChrome.destroyPopups();
        if (adsterraBanner != null) adsterraBanner.destroy();
        super.onDestroy();
    }
}
