/*
 * Resolves a native library name to an absolute path. It uses the app's native-library directory
 * when the file is there; otherwise it copies the matching arm64-v8a entry out of the base or
 * split APKs into a private directory. resolve builds the directory and APK list from the Android
 * context and delegates to ensureExtracted, which checks the native directory and then calls
 * extractFromApks under a shared lock. ensureHostLoaded takes the same lock for a single attempt
 * at loading the host library, falling back to resolve when the plain name-based load throws.
 */
package fr.galnotia.ravoxium.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Resolves native-library paths for the emulator engines. When a library is
 * not present in the system native-library directory, this resolver extracts
 * the matching {@code lib/arm64-v8a/} entry from the APK(s) into an
 * app-private directory and hands back an absolute path to load. An entry
 * already extracted at the same size is reused.
 */
public final class NativeLibResolver {
    /**
     * The entry looked up is this prefix followed by the file name, e.g.
     * "lib/arm64-v8a/libravoxium_host.so".
     */
    static final String APK_LIB_PREFIX = "lib/arm64-v8a/";

    /** Refuse to materialise a native lib bigger than this. Bounds a malformed
     *  APK zip-entry whose declared size is huge; the write loop in
     *  {@link #extractFromApks} also enforces it against the actual bytes. */
    static final long MAX_CORE_BYTES = 256L * 1024 * 1024;

    /**
     * One monitor serves both the one-time host load and extraction; ensureHostLoaded calls
     * resolve while holding it, which works because Java monitors are reentrant.
     */
    private static final Object LOCK = new Object();
    /**
     * Volatile so the unlocked fast-path read in ensureHostLoaded sees the write another thread
     * made under LOCK.
     */
    private static volatile boolean hostLoadAttempted = false;

    private NativeLibResolver() {}

    /** Ensure the host .so is loaded. Only the first call attempts a load;
     *  later calls return immediately. Never throws: a missing lib is
     *  silently ignored. */
    public static void ensureHostLoaded(Context context) {
        if (hostLoadAttempted) return;
        synchronized (LOCK) {
            if (hostLoadAttempted) return;
            // Set before the load is tried, so a failed load is not retried by later calls.
            hostLoadAttempted = true;
            // Prefer plain loadLibrary first.
            try {
                System.loadLibrary("ravoxium_host");
            } catch (Throwable firstTry) {
                // Fallback to the resolved (possibly extracted) absolute path.
                try {
                    // resolve catches everything and still returns some path, so any failure here
                    // comes from System.load itself and is swallowed.
                    System.load(resolve(context, "libravoxium_host.so"));
                } catch (Throwable ignored) {
                    // engines stay NOT_INSTALLED
                }
            }
        }
    }

    /**
     * Resolve {@code libName} to a loadable absolute path. Prefers the system
     * native-library directory (in case the lib is genuinely installed there);
     * otherwise extracts {@code lib/arm64-v8a/libName} from the APK into
     * {@code filesDir/core-libs/} and returns that. When it cannot be
     * extracted, returns the path in the native-library directory; if even
     * that cannot be built, returns the bare name.
     */
    public static String resolve(Context context, String libName) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            File nativeDir = new File(info.nativeLibraryDir);
            File outDir = new File(context.getFilesDir(), "core-libs");

            // Base APK first, then each non-null split, so a library found in several APKs comes
            // from the first one that yields a valid copy.
            List<File> apks = new ArrayList<>();
            if (info.sourceDir != null) apks.add(new File(info.sourceDir));
            if (info.splitSourceDirs != null) {
                for (String split : info.splitSourceDirs) {
                    if (split != null) apks.add(new File(split));
                }
            }

            File resolved = ensureExtracted(nativeDir, outDir, apks, libName);
            return resolved.getAbsolutePath();
        } catch (Throwable t) {
            // Any failure above falls back to the unextracted native-directory path; if even that
            // fails, the bare libName is returned, so callers always get a non-null string.
            try {
                return new File(context.getApplicationInfo().nativeLibraryDir, libName).getAbsolutePath();
            } catch (Throwable inner) {
                return libName;
            }
        }
    }

    /**
     * Core resolution, factored out with injectable directories/APKs so it can be
     * exercised without an Android context. Order:
     * <ol>
     *   <li>{@code nativeDir/<libName>} if it exists → return as-is;</li>
     *   <li>else extract {@code lib/arm64-v8a/<libName>} from any APK into
     *       {@code outDir/<libName>} (reusing a prior extract at the same size);</li>
     *   <li>else return {@code nativeDir/<libName>}.</li>
     * </ol>
     */
    static File ensureExtracted(File nativeDir, File outDir, List<File> apks, String libName) {
        File inNative = new File(nativeDir, libName);
        // Checked without the lock: a library already in the native directory is returned without
        // opening any APK.
        if (inNative.isFile()) return inNative;

        // Serialise concurrent extraction. Re-check inside the lock so a racing
        // caller that lost the outer check still sees the file another thread
        // just produced.
        synchronized (LOCK) {
            if (inNative.isFile()) return inNative;
            File extracted = extractFromApks(outDir, apks, libName);
            if (extracted != null) return extracted;
            return inNative; // fall back to default loader path
        }
    }

    private static File extractFromApks(File outDir, List<File> apks, String libName) {
        String entryName = APK_LIB_PREFIX + libName;
        for (File apk : apks) {
            // Missing or non-regular APK paths are skipped rather than treated as errors.
            if (apk == null || !apk.isFile()) continue;
            try (ZipFile zip = new ZipFile(apk)) {
                ZipEntry entry = zip.getEntry(entryName);
                if (entry == null || entry.isDirectory()) continue;

                // Bound the extraction up front against the declared size: a
                // malformed zip entry can claim a huge uncompressed size.
                long declared = entry.getSize();
                // ZipEntry.getSize reports -1 when the size is unknown, so entries with no
                // declared size are skipped along with empty ones and those over 256 MiB.
                if (declared <= 0 || declared > MAX_CORE_BYTES) continue;

                File out = new File(outDir, libName);
                // Reuse a prior extraction if its size matches the APK entry
                // (cheap stand-in for a content hash).
                if (out.isFile() && out.length() == declared) return out;

                // A directory that cannot be created sends the search on to the next APK; the
                // exists check keeps mkdirs' false result for an existing directory from counting
                // as failure.
                if (!outDir.exists() && !outDir.mkdirs()) continue;

                // Write to a temp file and rename so a partial extract is never
                // picked up by the early `out.isFile()` reuse check. Size-enforce
                // the actual bytes written.
                File tmp = new File(outDir, libName + ".tmp");
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream os = new FileOutputStream(tmp)) {
                    // Copies in 64 KiB chunks and checks the running total before each write, so
                    // no more than MAX_CORE_BYTES bytes reach the temp file.
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    long written = 0;
                    while ((n = in.read(buf)) != -1) {
                        written += n;
                        // An entry larger than the cap aborts the whole search.
                        if (written > MAX_CORE_BYTES) return null;
                        os.write(buf, 0, n);
                    }
                    os.flush();
                }
                // Only an entry that fully + exactly matched gets promoted.
                if (tmp.length() != declared) {
                    tmp.delete();
                    continue;
                }
                // An existing copy at this point differs in size from the entry (a match returned
                // earlier) and is removed before the rename; if removal fails, the temp file is
                // discarded and the next APK is tried.
                if (out.exists() && !out.delete()) {
                    tmp.delete();
                    continue;
                }
                if (tmp.renameTo(out) && out.isFile()) return out;
                tmp.delete();
            } catch (IOException | RuntimeException ignored) {
                // try next APK
            }
        }
        // Reached when no APK yielded a copy; ensureExtracted then falls back to the
        // native-directory path.
        return null;
    }
}
