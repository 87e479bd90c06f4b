/*
 * Guides the user through six steps to install the BIOS one system needs, driven by the `step`
 * field and redrawn from scratch by render() after every change. Step 3 picks a document through
 * the system picker, and onActivityResult records its URI, display name and install name. Step 4
 * streams it on a background thread to set lastCheckOk. On step 5 Next is refused unless that
 * check passed; otherwise runCopy writes a temp file, moves it over the target, records it in
 * preferences and jumps to step 6. Step 6 reports whether the BIOS and engine are ready. Pick and
 * check state survive recreation through the saved-instance bundle.
 */
package fr.galnotia.ravoxium.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import fr.galnotia.ravoxium.R;
import fr.galnotia.ravoxium.core.BiosGate;
import fr.galnotia.ravoxium.core.BiosSpec;
import fr.galnotia.ravoxium.core.EngineStatus;
import fr.galnotia.ravoxium.core.NativeLibResolver;
import fr.galnotia.ravoxium.core.Ps2EngineChoice;
import fr.galnotia.ravoxium.core.SystemId;

import java.io.File;

/**
 * BIOS setup wizard. Walks the user through providing the BIOS a system
 * needs in six steps: what it is, where to get it, choosing the file,
 * verifying it, copying it into the app-private per-system directory that
 * BiosGate reads from, and testing that BIOS and engine are ready.
 */
public class BiosSetupActivity extends AppCompatActivity {

    /**
     * Carries SystemId.key, which onCreate turns back into a SystemId with SystemId.fromKey.
     */
    public static final String EXTRA_SYSTEM = "system";
    /**
     * Request code matched in onActivityResult, where results with any other code are ignored.
     */
    private static final int PICK_BIOS = 1001;
    /**
     * Preferences file holding "uri_<key>" and "name_<key>", written by runCopy after a successful
     * install and read and cleared by doRemove.
     */
    private static final String PREFS = "ravoxium_bios";

    /**
     * sys and spec are null only when no usable system was passed; onCreate then returns before
     * binding views, so every later method assumes both are set.
     */
    private SystemId sys;
    private BiosSpec spec;
    /**
     * Ranges 1 to 6; Next only advances up to 5, and 6 is reached only when runCopy succeeds or a
     * saved step is restored.
     */
    private int step = 1;

    private TextView txtStep, txtTitle, txtBody, txtStatus;
    private Button btnBack, btnNext, btnFinish, btnRemove, btnAction;
    /**
     * pickedName is the document's own name and pickedTargetName the name it will be installed
     * under; all three are cleared together whenever a pick is rejected or the BIOS is removed.
     */
    private Uri pickedUri;
    private String pickedName = "";
    private String pickedTargetName = "";
    /**
     * Results of the last runVerify; lastCheckOk gates the copy on step 5 and is reset by every
     * new pick.
     */
    private boolean lastCheckOk = false;
    private String lastCheckName = "";
    private long lastCheckSize = -1L;

    /** Launch intent for a specific system (system name extra). */
    public static Intent intentFor(Context ctx, SystemId sys) {
        Intent i = new Intent(ctx, BiosSetupActivity.class);
        i.putExtra(EXTRA_SYSTEM, sys.key);
        return i;
    }

    /** Asks which system's BIOS to set up, then opens the wizard for it. */
    public static void showSystemChooser(Activity act) {
        // labels and order must stay index-aligned, because the tapped position w picks the system
        // from order.
        String[] labels = new String[] {
            SystemId.ATARI5200.label,
            SystemId.LYNX.label,
            SystemId.PS2.label + " (ARMSX2, BIOS folder)"
        };
        final SystemId[] order = new SystemId[] {
            SystemId.ATARI5200, SystemId.LYNX, SystemId.PS2
        };
        // Cancelling here only dismisses the dialog; the calling activity stays where it was.
        new androidx.appcompat.app.AlertDialog.Builder(act)
            .setTitle(R.string.bios_setup_choose_system)
            .setItems(labels, (d, w) -> act.startActivity(intentFor(act, order[w])))
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    @Override
    protected void onCreate(Bundle saved) {
        // Apply the theme BEFORE super.onCreate so it is in effect for
        // onCreate.
        SettingsActivity.applyThemeTo(this);
        super.onCreate(saved);
        setContentView(R.layout.activity_bios_setup);
        setTitle(R.string.bios_setup_title);

        // A missing extra or a key that fromKey cannot resolve both lead to the chooser below.
        String key = getIntent() != null ? getIntent().getStringExtra(EXTRA_SYSTEM) : null;
        sys = key == null ? null : SystemId.fromKey(key);
        spec = sys == null ? null : BiosSpec.forSystem(sys);
        if (spec == null) {
            // No target (launched without a system extra): ask instead of
            // dropping the user in a wizard with nothing in it.
            String[] labels = new String[] {
                SystemId.ATARI5200.label,
                SystemId.LYNX.label,
                SystemId.PS2.label + " (ARMSX2, BIOS folder)"
            };
            final SystemId[] order = new SystemId[] {
                SystemId.ATARI5200, SystemId.LYNX, SystemId.PS2
            };
            // Unlike showSystemChooser, every way out of this dialog finishes this activity, so an
            // empty wizard is never left on screen.
            androidx.appcompat.app.AlertDialog ad =
                new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(R.string.bios_setup_choose_system)
                    .setItems(labels, (d, w) -> {
                        startActivity(intentFor(this, order[w]));
                        finish();
                    })
                    .setNegativeButton(android.R.string.cancel, (d, w) -> finish())
                    .create();
            // Covers dismissal by Back or an outside touch, which the negative button's listener
            // does not see.
            ad.setOnCancelListener(d -> finish());
            ad.show();
            // Returns before the views are bound, so render() must not run on this path.
            return;
        }

        txtStep = findViewById(R.id.txtBiosStep);
        txtTitle = findViewById(R.id.txtBiosTitle);
        txtBody = findViewById(R.id.txtBiosBody);
        txtStatus = findViewById(R.id.txtBiosStatus);
        btnAction = findViewById(R.id.btnBiosAction);
        btnBack = findViewById(R.id.btnBiosBack);
        btnNext = findViewById(R.id.btnBiosNext);
        btnRemove = findViewById(R.id.btnBiosRemove);
        btnFinish = findViewById(R.id.btnBiosFinish);

        // Translatable button labels, set from strings.xml like the rest of the wizard.
        btnBack.setText(R.string.bios_setup_back);
        btnNext.setText(R.string.bios_setup_next);
        btnFinish.setText(R.string.bios_setup_finish);
        btnRemove.setText(R.string.bios_setup_remove);

        // Going back keeps the current pick and verification result.
        btnBack.setOnClickListener(v -> { if (step > 1) { step--; render(); } });
        btnNext.setOnClickListener(v -> onNext());
        btnFinish.setOnClickListener(v -> finish());
        btnRemove.setOnClickListener(v -> confirmRemove());
        // One button serves two steps: it opens the picker on step 3 and verifies on step 4, and
        // render() hides it on the others.
        btnAction.setOnClickListener(v -> {
            if (step == 3) pickFile();
            else if (step == 4) runVerify();
        });

        if (saved != null) {
            step = saved.getInt("step", 1);
            String savedUri = saved.getString("pickedUri");
            // An empty string is how onSaveInstanceState marks "no pick", so it maps back to null
            // rather than to a parsed empty URI.
            pickedUri = (savedUri == null || savedUri.isEmpty()) ? null : Uri.parse(savedUri);
            pickedName = saved.getString("pickedName", "");
            pickedTargetName = saved.getString("pickedTargetName", "");
            lastCheckOk = saved.getBoolean("lastCheckOk", false);
            lastCheckName = saved.getString("lastCheckName", "");
            lastCheckSize = saved.getLong("lastCheckSize", -1L);
        }
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped on the chooser path, where no wizard views were bound.
        if (spec != null) ThemeGuard.refreshIfStale(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("step", step);
        out.putString("pickedUri", pickedUri == null ? "" : pickedUri.toString());
        out.putString("pickedName", pickedName);
        out.putString("pickedTargetName", pickedTargetName);
        out.putBoolean("lastCheckOk", lastCheckOk);
        out.putString("lastCheckName", lastCheckName);
        out.putLong("lastCheckSize", lastCheckSize);
    }

    private void onNext() {
        // Next on step 5 does not advance by itself; runCopy moves to step 6 only after a
        // successful install.
        if (step == 5) {
            if (!lastCheckOk || pickedUri == null) {
                txtStatus.setText(R.string.bios_setup_test_not_configured);
                return;
            }
            runCopy();
            return;
        }
        // Step 5 returns above, so Next never lands on step 6.
        if (step < 6) { step++; render(); }
    }

    // --- Step 3: choose the file (SAF document picker) ---

    private void pickFile() {
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // Any MIME type is accepted; the size rules in step 4 and again in runCopy decide
            // whether the file is usable.
            i.setType("*/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(i, PICK_BIOS);
        } catch (Exception e) {
            // A failure to launch the picker, for example when no app can handle the intent, only
            // shows the pick-failed status.
            txtStatus.setText(R.string.bios_setup_pick_failed);
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled pick or an unrelated result leaves the previous pick untouched.
        if (req != PICK_BIOS || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Persist the read grant so the document stays readable later.
        try {
            // Providers that do not offer persistable grants throw here; the error is ignored and
            // the URI is still used with its temporary grant.
            getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) { }
        String displayName = displayName(uri);
        if (displayName.isEmpty()) {
            // Used when neither the provider nor the URI yields a name: folder specs get
            // "bios.bin" and file specs their first accepted name.
            displayName = spec.kind == BiosSpec.Kind.FOLDER ? "bios.bin" : spec.acceptedNames.get(0);
        }
        String targetName = null;
        if (spec.kind == BiosSpec.Kind.FILE) {
            // Case-insensitive match adopts the spec's spelling, so a picked "Foo.BIN" with
            // accepted name "foo.bin" installs as "foo.bin"; any unmatched name installs as the
            // first accepted name.
            for (String n : spec.acceptedNames) {
                if (n.equalsIgnoreCase(displayName)) { targetName = n; break; }
            }
            if (targetName == null) targetName = spec.acceptedNames.get(0);
            // A null target from BiosGate.targetFile rejects the name, and the whole pick is
            // cleared so step 5 cannot copy a stale URI.
            if (BiosGate.targetFile(getFilesDir(), sys, targetName) == null) {
                pickedUri = null;
                pickedName = "";
                pickedTargetName = "";
                lastCheckOk = false;
                txtStatus.setText(R.string.bios_setup_pick_failed);
                render();
                return;
            }
        } else {
            // Folder specs keep the picked name; PS2 dumps get a .bin suffix.
            targetName = displayName;
            // The suffix test is lower-cased with Locale.ROOT, so "DUMP.BIN" is kept as is while
            // "dump.rom" becomes "dump.rom.bin".
            if (sys == SystemId.PS2 && !displayName.toLowerCase(java.util.Locale.ROOT).endsWith(".bin")) {
                targetName = displayName + ".bin";
            }
            if (BiosGate.targetFile(getFilesDir(), sys, targetName) == null) {
                pickedUri = null;
                pickedName = "";
                pickedTargetName = "";
                lastCheckOk = false;
                txtStatus.setText(R.string.bios_setup_pick_failed);
                render();
                return;
            }
        }
        pickedUri = uri;
        pickedName = displayName;
        pickedTargetName = targetName;
        // A new choice invalidates any previous verification.
        lastCheckOk = false;
        // Shows "picked → installed" only when the install name differs from the picked one.
        txtStatus.setText(displayName.equals(targetName)
            ? displayName : displayName + " → " + targetName);
        render();
    }

    /** The SAF document's filename, falling back to the URI's last path segment. */
    private String displayName(Uri uri) {
        android.database.Cursor c = null;
        try {
            // Asks the provider for the document's display-name column only.
            c = getContentResolver().query(uri,
                new String[] { android.provider.OpenableColumns.DISPLAY_NAME },
                null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String n = c.getString(idx);
                    // The name is trimmed; the finally block still closes the cursor after this
                    // early return.
                    if (n != null) return n.trim();
                }
            }
        } catch (Exception ignored) { } finally {
            if (c != null) try { c.close(); } catch (Exception ignored) { }
        }
        // Used when the query fails, throws, or returns no usable name.
        String seg = uri.getLastPathSegment();
        return seg == null ? "" : seg;
    }

    // --- Step 4: verify (size check) ---

    private void runVerify() {
        if (pickedUri == null) {
            // With nothing picked, lists the expected names instead of starting a check.
            txtStatus.setText(getString(R.string.bios_verify_missing, expectedNames()));
            return;
        }
        txtStatus.setText(R.string.bios_setup_verify);
        // Captures the URI at click time, so a new pick made while the check runs does not change
        // which document is read.
        final Uri uri = pickedUri;
        // Reading runs off the UI thread; the result is copied into fields and views back on the
        // UI thread, where render() also runs.
        new Thread(() -> {
            BiosGate.Check c = verifyStream(uri);
            runOnUiThread(() -> {
                lastCheckOk = c.ok();
                lastCheckName = c.fileName;
                lastCheckSize = c.size;
                txtStatus.setText(checkText(c));
                render();
            });
        }, "ravoxium-bios-verify").start();
    }

    /** Streams the chosen document and checks its size against the spec. */
    private BiosGate.Check verifyStream(Uri uri) {
        java.io.InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            if (in == null) {
                // Unreadable results report the picked display name, while the others report the
                // install name.
                return new BiosGate.Check(BiosGate.CheckCode.UNREADABLE, pickedName,
                    -1L, spec.expectedSize);
            }
            byte[] buf = new byte[8192];
            long total = 0;
            int n;
            // The cap is 64 MiB (67,108,864 bytes) and is tested after each read of up to 8192
            // bytes, so a TOO_LARGE total can exceed the cap by up to one buffer.
            while ((n = in.read(buf)) >= 0) {
                total += n;
                if (total > BiosGate.MAX_BIOS_BYTES) {
                    return new BiosGate.Check(BiosGate.CheckCode.TOO_LARGE, pickedTargetName,
                        total, spec.expectedSize);
                }
            }
            // An empty document is reported as EMPTY before any size comparison.
            if (total == 0) {
                return new BiosGate.Check(BiosGate.CheckCode.EMPTY, pickedTargetName,
                    0L, spec.expectedSize);
            }
            // File specs need an exact match only when expectedSize is positive; with expectedSize
            // of zero or less, any non-empty size passes.
            if (spec.kind == BiosSpec.Kind.FILE
                && spec.expectedSize > 0 && total != spec.expectedSize) {
                return new BiosGate.Check(BiosGate.CheckCode.WRONG_SIZE, pickedTargetName,
                    total, spec.expectedSize);
            }
            // PS2 folder dumps are judged by Ps2EngineChoice.isPlausibleBiosSize, and the failure
            // reports 4 MiB (4,194,304 bytes) as the expected size.
            if (spec.kind == BiosSpec.Kind.FOLDER && sys == SystemId.PS2
                && !Ps2EngineChoice.isPlausibleBiosSize(total)) {
                return new BiosGate.Check(BiosGate.CheckCode.WRONG_SIZE, pickedTargetName,
                    total, 4L * 1024 * 1024);
            }
            return new BiosGate.Check(BiosGate.CheckCode.OK, pickedTargetName,
                total, spec.expectedSize);
        } catch (SecurityException se) {
            return new BiosGate.Check(BiosGate.CheckCode.UNREADABLE, pickedName,
                -1L, spec.expectedSize);
        } catch (Exception e) {
            return new BiosGate.Check(BiosGate.CheckCode.UNREADABLE, pickedName,
                -1L, spec.expectedSize);
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) { }
        }
    }

    private String checkText(BiosGate.Check c) {
        // UNREADABLE has no case of its own and falls to the default, together with any other
        // code.
        switch (c.code) {
            case OK:
                return getString(R.string.bios_verify_ok, c.fileName, c.size);
            case MISSING:
                return getString(R.string.bios_verify_missing, expectedNames());
            case WRONG_SIZE:
                if (spec.kind == BiosSpec.Kind.FOLDER) {
                    // Folder specs have no single expected size, so the message shows a range
                    // bounded by the numbers 4 and 8.
                    return getString(R.string.bios_verify_wrong_size_range,
                        c.fileName, c.size, 4L, 8L);
                }
                return getString(R.string.bios_verify_wrong_size,
                    c.fileName, c.size, c.expectedSize);
            case EMPTY:
                return getString(R.string.bios_verify_empty, c.fileName);
            case TOO_LARGE:
                return getString(R.string.bios_verify_too_large, c.fileName);
            case NOT_A_FILE:
                return getString(R.string.bios_verify_not_file, c.fileName);
            default:
                return getString(R.string.bios_verify_unreadable,
                    c.fileName.isEmpty() ? pickedName : c.fileName);
        }
    }

    private String expectedNames() {
        // Folder specs name the target folder instead of file names; file specs join their
        // accepted names with ", ".
        if (spec.kind == BiosSpec.Kind.FOLDER) {
            return "pcsx2/bios";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < spec.acceptedNames.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(spec.acceptedNames.get(i));
        }
        return sb.toString();
    }

    /**
     * Applies the same rules as verifyStream to the bytes actually copied, so a copy that comes
     * through even one byte short of expectedSize is not installed, whatever step 4 said.
     */
    private boolean sizeOkForSpec(long size) {
        if (size <= 0) return false;
        if (spec.kind == BiosSpec.Kind.FILE) {
            return spec.expectedSize <= 0 || size == spec.expectedSize;
        }
        if (sys == SystemId.PS2) return Ps2EngineChoice.isPlausibleBiosSize(size);
        // Folder specs other than PS2 accept any positive size.
        return true;
    }

    // --- Step 5: install the verified BIOS into app-private storage ---

    private void runCopy() {
        // Captured before the thread starts, so later UI changes cannot alter what is installed.
        final Uri src = pickedUri;
        final String installName = pickedTargetName;
        new Thread(() -> {
            boolean ok = false;
            // A null destination leaves ok false, and the failure status is shown.
            File dest = BiosGate.targetFile(getFilesDir(), sys, installName);
            if (dest != null) {
                File dir = dest.getParentFile();
                File tmp = null;
                try {
                    // Creates the per-system directory when it does not exist yet.
                    if (dir != null) dir.mkdirs();
                    if (dir == null) throw new java.io.IOException("no parent dir");
                    // Write to a sibling temp then move only after the size
                    // check passes, so a failed/short copy can never replace
                    // a previously working BIOS.
                    tmp = new File(dir, installName + ".tmp-"
                        + Thread.currentThread().getId() + "-" + System.nanoTime());
                    boolean installed = false;
                    try (java.io.InputStream in = getContentResolver().openInputStream(src);
                         java.io.OutputStream out = new java.io.FileOutputStream(tmp)) {
                        if (in == null) throw new java.io.IOException("null stream");
                        byte[] buf = new byte[8192];
                        long total = 0;
                        int n;
                        while ((n = in.read(buf)) >= 0) {
                            total += n;
                            // Same 64 MiB cap as in verification; the exception ends the copy with
                            // ok false.
                            if (total > BiosGate.MAX_BIOS_BYTES) {
                                throw new java.io.IOException("too large");
                            }
                            out.write(buf, 0, n);
                        }
                        out.flush();
                        // try-with-resources closes both streams before the move below, so only a
                        // fully written file is moved.
                        installed = sizeOkForSpec(total);
                    }
                    if (installed) {
                        try {
                            // Tries an atomic move first; if that is refused, it falls back to a
                            // plain move that replaces an existing BIOS.
                            java.nio.file.Files.move(tmp.toPath(), dest.toPath(),
                                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                        } catch (Exception moveAtomicFailed) {
                            java.nio.file.Files.move(tmp.toPath(), dest.toPath(),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        }
                        ok = true;
                    }
                } catch (Exception e) {
                    ok = false;
                } finally {
                    // After a successful move the temp file is gone, so this only removes
                    // leftovers from failed or rejected copies.
                    if (tmp != null) try { tmp.delete(); } catch (Exception ignored) { }
                }
            }
            final boolean copied = ok;
            runOnUiThread(() -> {
                if (copied) {
                    // Records the source URI and the installed name; doRemove later looks up the
                    // name to find what to delete.
                    getSharedPreferences(PREFS, MODE_PRIVATE)
                        .edit()
                        .putString("uri_" + sys.key, src.toString())
                        .putString("name_" + sys.key, installName)
                        .apply();
                    txtStatus.setText(getString(R.string.bios_setup_copied)
                        + "\n" + installName);
                    Toast.makeText(this, R.string.bios_setup_copied, Toast.LENGTH_SHORT).show();
                    // copy succeeded -> step 6
                    step = 6;
                } else {
                    // On failure the step stays at 5, so the user can retry the copy.
                    txtStatus.setText(R.string.bios_setup_pick_failed);
                }
                render();
            });
        }, "ravoxium-bios-copy").start();
    }

    // --- Test / state / removal ---

    private void confirmRemove() {
        // Deletion happens only after the user confirms.
        new AlertDialog.Builder(this)
            .setTitle(R.string.settings_confirm)
            .setMessage(R.string.bios_setup_remove_confirm)
            .setPositiveButton(R.string.settings_yes, (d, w) -> doRemove())
            .setNegativeButton(R.string.settings_no, null)
            .show();
    }

    private void doRemove() {
        try {
            SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
            // First candidate: the name saved by runCopy, kept only if that file still exists.
            String installName = p.getString("name_" + sys.key, "");
            if (installName != null && !installName.isEmpty()) {
                File installed = BiosGate.targetFile(getFilesDir(), sys, installName);
                if (installed == null || !installed.isFile()) {
                    installName = "";
                }
            }
            if (installName.isEmpty()) {
                // Second candidate: whatever file BiosGate.verify reports for this system.
                installName = BiosGate.verify(this, sys).fileName;
            }
            // Last resort for file specs: the first accepted name present in the system directory.
            if (installName.isEmpty() && spec.kind == BiosSpec.Kind.FILE) {
                File dir = BiosGate.systemDir(getFilesDir(), sys);
                for (String acceptedName : spec.acceptedNames) {
                    if (new File(dir, acceptedName).isFile()) {
                        installName = acceptedName;
                        break;
                    }
                }
            }
            boolean removed = false;
            if (!installName.isEmpty()) {
                File dest = BiosGate.targetFile(getFilesDir(), sys, installName);
                // removed stays false when no candidate is found or delete fails; preferences and
                // pick state are cleared either way.
                removed = dest != null && dest.delete();
            }
            p.edit().remove("uri_" + sys.key).remove("name_" + sys.key).apply();
            pickedUri = null;
            pickedName = "";
            pickedTargetName = "";
            lastCheckOk = false;
            txtStatus.setText(removed ? getString(R.string.bios_setup_removed)
                : getString(R.string.bios_verify_missing, expectedNames()));
            Toast.makeText(this, removed ? R.string.bios_setup_removed
                : R.string.bios_setup_pick_failed, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            txtStatus.setText(R.string.bios_setup_pick_failed);
        }
        // Redraws so the Remove and action buttons reflect what is now on disk.
        render();
    }

    private void render() {
        txtStep.setText(getString(R.string.bios_setup_step, step));
        // Back is hidden on the first step; Next is replaced by Finish on
        // step 6. "Next" on step 5 does the copy and advances (runCopy).
        btnBack.setVisibility(step == 1 ? View.GONE : View.VISIBLE);
        btnNext.setVisibility(step == 6 ? View.GONE : View.VISIBLE);
        btnFinish.setVisibility(step == 6 ? View.VISIBLE : View.GONE);
        // The shared action button is visible only on steps 3 and 4.
        boolean showAction = step == 3 || step == 4;
        btnAction.setVisibility(showAction ? View.VISIBLE : View.GONE);
        if (step == 3) {
            // "Choose" before a BIOS is in place, "Replace" once one is verified.
            boolean hasOk = BiosGate.verify(this, sys).ok();
            btnAction.setText(hasOk ? R.string.bios_setup_replace : R.string.bios_setup_choose);
        } else if (step == 4) {
            btnAction.setText(R.string.bios_setup_verify);
        }
        // Remove is only offered on steps 3-5 and when there is something on
        // disk to delete.
        boolean canRemove = hasRemovable() && step >= 3 && step <= 5;
        btnRemove.setVisibility(canRemove ? View.VISIBLE : View.GONE);

        switch (step) {
            case 1:
                txtTitle.setText(R.string.bios_step1_title);
                txtBody.setText(getString(R.string.bios_step1_body,
                    sys.label, spec.engineName));
                if (sys == SystemId.ATARI5200) {
                    txtBody.append("\n\n" + getString(R.string.bios_step1_note_5200));
                }
                break;
            case 2:
                txtTitle.setText(R.string.bios_step2_title);
                if (sys == SystemId.ATARI5200) {
                    txtBody.setText(R.string.bios_step2_5200);
                } else if (sys == SystemId.LYNX) {
                    txtBody.setText(R.string.bios_step2_lynx);
                } else {
                    txtBody.setText(R.string.bios_step2_ps2);
                }
                break;
            case 3:
                txtTitle.setText(R.string.bios_step3_title);
                txtBody.setText(R.string.bios_step3_body);
                break;
            case 4:
                txtTitle.setText(R.string.bios_step4_title);
                txtBody.setText(R.string.bios_step4_body);
                break;
            case 5:
                txtTitle.setText(R.string.bios_step5_title);
                txtBody.setText(R.string.bios_step5_body);
                break;
            default:
                txtTitle.setText(R.string.bios_step6_title);
                txtBody.setText(R.string.bios_step6_body);
                // Step 6 always overwrites the status line with the readiness test result.
                txtStatus.setText(testText());
                break;
        }
        // Keep the verification/installed status line if it already has text
        // (so an earlier "Verified ..." message survives step navigation);
        // otherwise show the current state.
        if (step != 6 && (txtStatus.getText() == null || txtStatus.getText().length() == 0)) {
            // Shows the installed BIOS only when the check passes; a failed check leaves the empty
            // line as is.
            BiosGate.Check c = BiosGate.verify(this, sys);
            if (c.ok()) txtStatus.setText(getString(R.string.bios_setup_configured)
                + ": " + c.fileName);
        }
    }

    /** True when there is something on disk the Remove button should delete. */
    private boolean hasRemovable() {
        try {
            // Also true for file specs when an accepted-name file exists but fails the check, for
            // example with a wrong size, so it can still be removed; any exception hides Remove.
            if (BiosGate.verify(this, sys).ok()) return true;
            if (spec.kind == BiosSpec.Kind.FILE) {
                File dir = BiosGate.systemDir(getFilesDir(), sys);
                for (String n : spec.acceptedNames) {
                    if (new File(dir, n).isFile()) return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private String testText() {
        // Systems whose spec is not integrated report "unavailable" without touching disk.
        if (!spec.integrated) return getString(R.string.bios_setup_test_unavailable);
        BiosGate.Check c = BiosGate.verify(this, sys);
        if (!c.ok()) return getString(R.string.bios_setup_test_not_configured);
        // BIOS in place — the PS2 engine library must also be present.
        if (sys == SystemId.PS2
            && !new File(NativeLibResolver
                .resolve(this, "libravoxium_ps2_armsx2.so")).isFile()) {
            return getString(R.string.bios_setup_test_engine_missing);
        }
        EngineStatus st;
        try {
            // Only READY counts as ready; an exception or any other status reports the engine as
            // missing.
            st = EngineLoader.statusFor(this, sys);
        } catch (Exception e) {
            return getString(R.string.bios_setup_test_engine_missing);
        }
        if (st == EngineStatus.READY) return getString(R.string.bios_setup_test_ok);
        return getString(R.string.bios_setup_test_engine_missing);
    }
}
