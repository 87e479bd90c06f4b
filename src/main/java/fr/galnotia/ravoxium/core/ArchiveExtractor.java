/*
 * Unpacks ROM archives into a destination directory, keeping only game files and their companions
 * when it can tell which entries are games. The `.zip` and `.7z` formats are read by random
 * access, so all entries are listed first. Descriptor files (`.cue`, `.m3u`) can then be read
 * early to pull in the tracks they name. Tar variants are read twice: one pass collects names for
 * planning and a second pass writes files. Single-file `.gz`/`.bz2`/`.xz` are decompressed
 * directly. Every path enforces entry-count, per-entry and per-archive size limits. Each call
 * fills a `Result` with written files, reasons for refused entries and the detected inner game.
 */
package fr.galnotia.ravoxium.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

public final class ArchiveExtractor {

    /**
     * Applied twice: against the size an entry declares, and through `entryWriteCap` while bytes
     * are actually written; 10 GiB here is 10,737,418,240 bytes.
     */
    public static final long MAX_ENTRY_BYTES = 10L * 1024 * 1024 * 1024; // 10 GiB per entry
    /**
     * Running limit over every entry written from one archive. Combined with the per-entry limit
     * in `entryWriteCap`, a single entry may use only what is left of it.
     */
    public static final long MAX_TOTAL_BYTES = 20L * 1024 * 1024 * 1024; // 20 GiB per archive
    /**
     * Checked after an entry is counted, so 5,000 entries pass and the 5,001st aborts the call.
     */
    public static final int MAX_ENTRIES = 5_000;

    private static final int COPY_BUFFER_BYTES = 256 * 1024;

    /**
     * Passed to `readUpTo`, which can return one byte more than this, so a descriptor of up to
     * 1,048,577 bytes is parsed.
     */
    private static final int MAX_DESCRIPTOR_BYTES = 1_048_576;  // 1 MiB cap per descriptor

    /**
     * The quoted form is tried first so names with spaces stay whole: `FILE "Game (Track 1).bin"
     * BINARY` yields `Game (Track 1).bin`.
     */
    private static final Pattern CUE_FILE_QUOTED = Pattern
            .compile("(?i)^\\s*FILE\\s+\"([^\"]+)\"");
    /**
     * Fallback for unquoted names: takes the first non-blank token, so `FILE track01.bin BINARY`
     * yields `track01.bin`.
     */
    private static final Pattern CUE_FILE_BARE   = Pattern.compile("(?i)^\\s*FILE\\s+(\\S+)");

    private ArchiveExtractor() {}

    /**
     * Outcome of one `extract` call. `rejected` and `skipped` hold entry names with a bracketed
     * reason appended, not bare names.
     */
    public static final class Result {
        public final List<File> extracted = new ArrayList<>();
        public final List<String> rejected = new ArrayList<>();
        public final List<String> skipped = new ArrayList<>();
        /**
         * Both inner fields stay null when no entry name is detected as a game file.
         */
        public String innerGameName;
        public SystemId innerGameSystem;

        @Override
        public String toString() {
            return "ExtractResult[files=" + extracted.size()
                    + " inner=" + innerGameName + " system=" + innerGameSystem
                    + " rejected=" + rejected + " skipped=" + skipped + "]";
        }
    }

    /**
     * Lets `addDescriptorRefs` read a descriptor's bytes the same way from a ZIP or a 7z handle.
     * Keys use forward slashes, and null means no entry with that key.
     */
    private interface EntryBytesReader {
        byte[] read(String normalizedKey) throws IOException;
    }

    /**
     * Returns raw entry names without extracting anything. `.rar` is refused, `.7z` is walked
     * through `SevenZFile`, and a single compressed file yields one synthetic name. Other
     * extensions go through `openArchiveStream`, which throws for formats it does not know.
     */
    public static List<String> listEntries(File archive) throws IOException {
        String ext = FormatDetector.extensionOf(archive.getName());
        if (".rar".equals(ext)) {
            throw new IOException("Listing .rar not supported: no RAR decoder available");
        }
        if (".7z".equals(ext)) {
            List<String> names = new ArrayList<>();
            SevenZFile sz;
            try { sz = new SevenZFile(archive); }
            catch (IOException e) { throw new IOException("Cannot open .7z archive: " + e.getMessage(), e); }
            try {
                SevenZArchiveEntry e;
                while ((e = sz.getNextEntry()) != null) {
                    names.add(e.getName());
                    if (names.size() > MAX_ENTRIES) {
                        throw new IOException("Archive has more than " + MAX_ENTRIES + " entries: refused");
                    }
                }
            } finally {
                try { sz.close(); } catch (IOException ignored) {}
            }
            return names;
        }
        // No directory exists inside these streams, so the name is the archive's own name with its
        // last extension removed: `Game.iso.xz` gives `Game.iso`.
        if (".gz".equals(ext) || ".bz2".equals(ext) || ".xz".equals(ext)) {
            String base = archive.getName();
            int dot = base.toLowerCase(Locale.ROOT).lastIndexOf('.');
            return Collections.singletonList(dot > 0 ? base.substring(0, dot) : base);
        }
        // Reads headers sequentially. `getNextEntry` skips each entry's data, so the whole archive
        // is scanned once.
        List<String> names = new ArrayList<>();
        InputStream raw = openArchiveStream(archive);
        try {
            ArchiveInputStream is = (ArchiveInputStream) raw;
            ArchiveEntry entry;
            while ((entry = is.getNextEntry()) != null) {
                names.add(entry.getName());
                if (names.size() > MAX_ENTRIES) {
                    throw new IOException("Archive has more than " + MAX_ENTRIES + " entries: refused");
                }
            }
        } finally {
            try { raw.close(); } catch (IOException ignored) {}
        }
        return names;
    }

    /**
     * Returns null when `pickInnerGameName` finds no candidate, instead of a detection with an
     * unknown status.
     */
    public static FormatDetector.Detection detectInnerGame(List<String> entryNames) {
        String inner = pickInnerGameName(entryNames);
        return inner == null ? null : FormatDetector.detect(inner);
    }

    /**
     * Prefers a `.cue` that has a game-file companion anywhere in the list; otherwise it returns
     * the first name detected as SURE or AMBIGUOUS. Example: for `disc/Game.cue` the base is
     * `game`, and `disc/Game (Track 1).bin` matches through the `game (` prefix test, so the
     * `.cue` is returned. A `.cue` without a companion is still remembered if it comes first.
     */
    public static String pickInnerGameName(List<String> entryNames) {
        if (entryNames == null) return null;
        String firstGameFile = null;
        for (String name : entryNames) {
            FormatDetector.Detection d = FormatDetector.detect(name);
            if (d.status != FormatDetector.Status.SURE && d.status != FormatDetector.Status.AMBIGUOUS) continue;
            if (firstGameFile == null) firstGameFile = name;
            if (!".cue".equals(d.extension)) continue;
            // .cue: look for a companion game file with the same base name
            String cueBase = baseName(name.substring(0, name.length() - d.extension.length()))
                    .toLowerCase(Locale.ROOT);
            for (String other : entryNames) {
                if (other.equals(name)) continue;
                FormatDetector.Detection od = FormatDetector.detect(other);
                if (od.status != FormatDetector.Status.SURE && od.status != FormatDetector.Status.AMBIGUOUS) continue;
                String otherBase = baseName(other).toLowerCase(Locale.ROOT);
                if (otherBase.equals(cueBase)
                        || otherBase.startsWith(cueBase + " ")
                        || otherBase.startsWith(cueBase + ".")
                        || otherBase.startsWith(cueBase + "(")) {
                    return name;
                }
            }
        }
        return firstGameFile;
    }

    /**
     * Accepts both separators so Windows-style entry names give the same last segment; `a\b\c.bin`
     * gives `c.bin`.
     */
    private static String baseName(String path) {
        String p = path.replace('\\', '/');
        int slash = p.lastIndexOf('/');
        return slash >= 0 ? p.substring(slash + 1) : p;
    }

    /**
     * Builds the set of normalized entry keys to extract: every game entry, plus any non-directory
     * entry in the same directory whose stem matches a game's stem, ignoring case. Example: game
     * `roms/Game.bin` pulls in `roms/GAME.sav`, but not `roms/Game (Track 2).bin` or
     * `other/Game.sav`.
     */
    static Set<String> planWantedEntries(List<String> entryNames) {
        List<String> games = new ArrayList<>();
        for (String n : entryNames) {
            if (isGameEntry(n)) games.add(norm(n));
        }
        // Null, not an empty set, tells callers to extract every entry and create directories, as
        // no game file was recognized.
        if (games.isEmpty()) return null;

        Set<String> wanted = new HashSet<>(games);
        for (String g : games) {
            String dir = dirOf(g);
            String base = stemOf(baseName(g));
            for (String e : entryNames) {
                String en = norm(e);
                if (wanted.contains(en)) continue;
                if (!en.endsWith("/") && dirOf(en).equals(dir)
                        && stemOf(baseName(en)).equalsIgnoreCase(base)) {
                    wanted.add(en);
                }
            }
        }
        return wanted;
    }

    /**
     * Adds to `wanted` every archive entry named inside a wanted `.cue` or `.m3u`. A descriptor
     * that cannot be read, or is absent from the reader, is skipped without failing the
     * extraction.
     */
    private static void addDescriptorRefs(Set<String> wanted, List<String> relevantRawNames,
                                          EntryBytesReader reader) {
        Set<String> allNorm = new HashSet<>();
        for (String n : relevantRawNames) allNorm.add(norm(n));
        // Descriptors are copied out first because `wanted` grows inside the loop below. For that
        // reason, a descriptor pulled in only by another descriptor's reference is not parsed
        // itself.
        List<String> descriptors = new ArrayList<>();
        for (String k : wanted) {
            String ext = FormatDetector.extensionOf(k);
            if (".cue".equals(ext) || ".m3u".equals(ext)) descriptors.add(k);
        }
        for (String descKey : descriptors) {
            byte[] data;
            try {
                data = reader.read(descKey);
            } catch (IOException skip) {
                continue;
            }
            if (data == null) continue;
            for (String ref : parseDescriptorRefs(descKey, data)) {
                String resolved = resolveRef(descKey, ref, allNorm);
                if (resolved != null) wanted.add(resolved);
            }
        }
    }

    /**
     * Decodes as UTF-8 and splits on LF or CRLF. `.m3u` yields every non-blank line not starting
     * with `#`, while `.cue` yields only the file name from `FILE` lines. Any other extension
     * yields an empty list.
     */
    private static List<String> parseDescriptorRefs(String descKey, byte[] data) {
        String ext = FormatDetector.extensionOf(descKey);
        String text = new String(data, StandardCharsets.UTF_8);
        List<String> refs = new ArrayList<>();
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (".m3u".equals(ext)) {
                if (line.startsWith("#")) continue;
                refs.add(line);
            } else if (".cue".equals(ext)) {
                Matcher m = CUE_FILE_QUOTED.matcher(line);
                if (m.find()) {
                    refs.add(m.group(1));
                } else {
                    m = CUE_FILE_BARE.matcher(line);
                    if (m.find()) refs.add(m.group(1));
                }
            }
        }
        return refs;
    }

    /**
     * Maps a descriptor reference to an existing archive key or returns null. It tries, in order:
     * the exact path relative to the descriptor's directory, the same path ignoring case, then the
     * same file name ignoring case within that directory. Example: `cd/Game.cue` with ref
     * `./Track01.BIN` matches `cd/track01.bin` on the second tier.
     */
    private static String resolveRef(String descKey, String ref, Set<String> allNorm) {
        String r = norm(ref.trim());
        while (r.startsWith("./")) r = r.substring(2); // strip leading ./ but a real ".dotdir/" is kept
        if (r.isEmpty()) return null;

        String dir = dirOf(descKey);
        String candidate = dir.isEmpty() ? r : dir + "/" + r;
        if (allNorm.contains(candidate)) return candidate; // exact dir-relative ref
        for (String n : allNorm) if (n.equalsIgnoreCase(candidate)) return n; // case-insensitive, exact path

        // basename match within the descriptor's directory
        String wantedBase = baseName(r);
        // Third tier: the directory part of the reference is dropped, so `sub/track01.bin` from
        // `cd/Game.cue` can still match `cd/TRACK01.bin`.
        for (String n : allNorm) {
            if (!dirOf(n).equals(dir)) continue;
            if (baseName(n).equalsIgnoreCase(wantedBase)) return n;
        }

        return null;
    }

    /**
     * Reads at most `cap + 1` bytes: the loop stops once the buffer holds more than `cap`, and the
     * last read is shortened to fit. With cap 10, up to 11 bytes come back and the rest of the
     * stream is left unread.
     */
    private static byte[] readUpTo(InputStream in, int cap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while (out.size() <= cap
                && (n = in.read(buf, 0, Math.min(buf.length, cap + 1 - out.size()))) >= 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Entry point. It validates its arguments, then dispatches on the extension reported by
     * `FormatDetector`. Files already written stay on disk when a later limit or path check
     * throws.
     */
    public static Result extract(File archive, File destDir) throws IOException {
        if (archive == null || !archive.isFile()) {
            throw new IOException("archive not found: " + archive);
        }
        if (destDir == null) throw new IOException("destination dir is null");
        String ext = FormatDetector.extensionOf(archive.getName());

        // Refused before `mkdirs`, so no destination directory is created for an archive that
        // cannot be read.
        if (".rar".equals(ext)) {
            throw new IOException("Extraction .rar not supported in Ravoxium: no reliable pure-Java RAR decoder (RAR5 is not covered). Extract it with an external tool, then import the game file.");
        }

        destDir.mkdirs();
        if (!destDir.isDirectory()) throw new IOException("cannot create destination dir: " + destDir);
        // Computed once, so every `resolveSafe` call compares against the same resolved
        // destination, even when `destDir` is a symlink or a relative path.
        String canonicalDest = destDir.getCanonicalPath();
        Result result = new Result();

        if (".7z".equals(ext)) {
            extractSevenZ(archive, destDir, canonicalDest, result);
        } else if (".zip".equals(ext)) {
            extractZip(archive, destDir, canonicalDest, result);
        } else if (".gz".equals(ext) || ".bz2".equals(ext) || ".xz".equals(ext)) {
            // The inner name comes from the archive's file name, so it goes through the same name
            // check and destination check as real entries.
            String innerName = innerNameForSingleFile(archive.getName());
            if (!FormatDetector.isSafeEntryName(innerName)) {
                throw new IOException("unsafe inner name for single-file archive: " + innerName);
            }
            File target = resolveSafe(destDir, canonicalDest, innerName);
            copySingleFile(archive, ext, target, result);
            finish(result, Collections.singletonList(innerName));
        } else {
            // First pass: `listEntries` collects every name, and also enforces `MAX_ENTRIES`, for
            // planning and for `finish`. The stream is then reopened for writing, because a
            // streamed archive cannot be rewound.
            List<String> names = listEntries(archive);
            Set<String> wanted = planWantedEntries(names);
            InputStream raw = openArchiveStream(archive);
            try {
                extractStream((ArchiveInputStream) raw, destDir, canonicalDest, result, names, wanted);
            } finally {
                try { raw.close(); } catch (IOException ignored) {}
            }
        }

        return result;
    }

    /**
     * Uses ZIP random access so descriptors can be read before any file is written. If `ZipFile`
     * cannot open the archive, it falls back to the streaming path, which skips descriptor lookup.
     */
    private static void extractZip(File archive, File destDir, String canonicalDest, Result result)
            throws IOException {
        ZipFile zfRef;
        try {
            zfRef = new ZipFile(archive);
        } catch (IOException e) {
            List<String> names = listEntries(archive);
            Set<String> wanted = planWantedEntries(names);
            InputStream raw = openArchiveStream(archive);
            try {
                extractStream((ArchiveInputStream) raw, destDir, canonicalDest, result, names, wanted);
            } finally {
                try { raw.close(); } catch (IOException ignored) {}
            }
            return;
        }
        try {

            List<ZipArchiveEntry> entries = new ArrayList<>();
            Enumeration<ZipArchiveEntry> en = zfRef.getEntries();
            while (en.hasMoreElements()) {
                entries.add(en.nextElement());
                if (entries.size() > MAX_ENTRIES) {
                    throw new IOException("Archive has more than " + MAX_ENTRIES + " entries: extraction aborted");
                }
            }

            List<String> names = new ArrayList<>();
            final Map<String, ZipArchiveEntry> byNorm = new HashMap<>();
            for (ZipArchiveEntry e : entries) {
                names.add(e.getName());
                String k = norm(e.getName());
                // The first entry wins for a normalized key, matching the first-copy-kept rule in
                // the write loop below.
                if (!byNorm.containsKey(k)) byNorm.put(k, e);
            }
            Set<String> wanted = planWantedEntries(names);
            // Descriptor lookup only runs in filtered mode; in extract-everything mode it would
            // add nothing.
            if (wanted != null) {
                // Read descriptor bytes back from the ZipFile (random access).
                addDescriptorRefs(wanted, names, new EntryBytesReader() {
                    @Override public byte[] read(String key) throws IOException {
                        ZipArchiveEntry z = byNorm.get(key);
                        if (z == null) return null;
                        InputStream in = zfRef.getInputStream(z);
                        try { return readUpTo(in, MAX_DESCRIPTOR_BYTES); }
                        finally { try { in.close(); } catch (IOException ignored) {} }
                    }
                });
            }

            Set<String> writtenCanon = new HashSet<>();
            long totalWritten = 0;
            // Check order matters: names and symlinks are refused before any path is built, and
            // the selection filter runs before the duplicate check. A skipped entry therefore
            // never claims a target path that a later wanted entry needs.
            for (ZipArchiveEntry entry : entries) {
                String name = entry.getName();
                if (!FormatDetector.isSafeEntryName(name)) { result.rejected.add(name + " (unsafe path)"); continue; }
                if (isSymlink(entry)) { result.rejected.add(name + " (symlink: never followed)"); continue; }
                // Throws instead of recording a rejection, so one entry that resolves outside the
                // destination aborts the whole archive.
                File target = resolveSafe(destDir, canonicalDest, name);
                if (entry.isDirectory()) {
                    // Directory entries are created only in extract-everything mode. In filtered
                    // mode, parents are made on demand just before a file is written.
                    if (wanted == null) target.mkdirs();
                    continue;
                }
                if (wanted != null && !wanted.contains(norm(name))) { result.skipped.add(name + " (not a game file: skipped)"); continue; }
                // duplicate path: keep the first copy (never overwrite)
                if (!writtenCanon.add(target.getCanonicalPath())) {
                    result.rejected.add(name + " (duplicate path in archive: first copy kept)");
                    continue;
                }
                if (target.isDirectory()) { result.rejected.add(name + " (path is a directory in the archive)"); continue; }
                if (entry.getSize() > MAX_ENTRY_BYTES) {
                    throw new IOException("Entry too large (>" + (MAX_ENTRY_BYTES >> 30) + " GiB): " + name);
                }
                File parent = target.getParentFile();
                if (parent != null) parent.mkdirs();
                InputStream in = zfRef.getInputStream(entry);
                try {
                    // The cap shrinks as the archive fills: after 15 GiB written, the next entry
                    // may write at most 5 GiB, not 10.
                    totalWritten += copyEntry(in, target, entryWriteCap(totalWritten));
                } finally {
                    try { in.close(); } catch (IOException ignored) {}
                }
                if (totalWritten > MAX_TOTAL_BYTES) {
                    throw new IOException("Archive decompresses to more than " + (MAX_TOTAL_BYTES >> 30) + " GiB: extraction aborted");
                }
                result.extracted.add(target);
            }

            finish(result, names);
        } finally {
            try { zfRef.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Sequential variant for tar streams and the ZIP fallback. It applies the same per-entry
     * checks as `extractZip`, but uses the `wanted` set from the first pass, with no descriptor
     * lookup.
     */
    private static void extractStream(ArchiveInputStream in, File destDir, String canonicalDest,
                                      Result result, List<String> entryNames, Set<String> wanted) throws IOException {
        Set<String> writtenCanon = new HashSet<>();

        ArchiveEntry entry;
        long totalWritten = 0;
        int entryCount = 0;
        while ((entry = in.getNextEntry()) != null) {
            // Counted again here because the stream being written is a separate pass from the one
            // `listEntries` made.
            if (++entryCount > MAX_ENTRIES) {
                throw new IOException("Archive has more than " + MAX_ENTRIES + " entries: extraction aborted");
            }
            String name = entry.getName();
            if (!FormatDetector.isSafeEntryName(name)) {
                result.rejected.add(name + " (unsafe path)");
                continue;
            }
            if (isSymlink(entry)) {
                result.rejected.add(name + " (symlink: never followed)");
                continue;
            }
            File target = resolveSafe(destDir, canonicalDest, name);
            if (entry.isDirectory()) {
                if (wanted == null) target.mkdirs();
                continue;
            }
            if (wanted != null && !wanted.contains(norm(name))) {
                result.skipped.add(name + " (not a game file: skipped)");
                continue;
            }
            // duplicate path: keep the first copy (never overwrite)
            if (!writtenCanon.add(target.getCanonicalPath())) {
                result.rejected.add(name + " (duplicate path in archive: first copy kept)");
                continue;
            }
            if (target.isDirectory()) {
                result.rejected.add(name + " (path is a directory in the archive)");
                continue;
            }
            // the entry-declared size can be a forged small number: the *real* limit is at write time
            if (entry.getSize() > MAX_ENTRY_BYTES) {
                throw new IOException("Entry too large (>" + (MAX_ENTRY_BYTES >> 30) + " GiB): " + name);
            }
            File parent = target.getParentFile();
            if (parent != null) parent.mkdirs();
            // The archive stream is passed in and left open. `copyEntry` reads only to the end of
            // the current entry, and closing it would end the loop.
            totalWritten += copyEntry(in, target, entryWriteCap(totalWritten));
            if (totalWritten > MAX_TOTAL_BYTES) {
                throw new IOException("Archive decompresses to more than " + (MAX_TOTAL_BYTES >> 30) + " GiB: extraction aborted");
            }
            result.extracted.add(target);
        }

        finish(result, entryNames);
    }

    /**
     * Picks the inner game from every entry name, including names that were rejected or skipped,
     * not only from the files written.
     */
    private static void finish(Result result, List<String> entryNames) {
        String innerName = pickInnerGameName(entryNames);
        if (innerName != null) {
            result.innerGameName = innerName;
            result.innerGameSystem = FormatDetector.detect(innerName).system;
        }
    }

    /**
     * Drops the last extension, as in `Game.iso.gz` → `Game.iso`. With no dot, or only a leading
     * dot, `.bin` is appended: `dump` → `dump.bin`.
     */
    private static String innerNameForSingleFile(String archiveName) {
        int dot = archiveName.toLowerCase(Locale.ROOT).lastIndexOf('.');
        return dot > 0 ? archiveName.substring(0, dot) : archiveName + ".bin";
    }

    /**
     * Wraps the file in the decompressor chosen by `ext`; any value other than `.gz` or `.bz2` is
     * treated as XZ. Output is limited to `entryWriteCap(0)`, which is the 10 GiB per-entry cap.
     */
    private static void copySingleFile(File archive, String ext, File target, Result result) throws IOException {
        InputStream in = new FileInputStream(archive);
        InputStream src;
        try {
            if (".gz".equals(ext)) src = new GzipCompressorInputStream(in);
            else if (".bz2".equals(ext)) src = new BZip2CompressorInputStream(in);
            else src = new XZCompressorInputStream(in);
        } catch (IOException e) {
            // The decompressor constructors read the stream header and can throw. The raw stream
            // is closed here because no wrapper exists yet to close it.
            try { in.close(); } catch (IOException ignored) {}
            throw e;
        }
        try {
            if (copyEntry(src, target, entryWriteCap(0)) > MAX_TOTAL_BYTES) {
                throw new IOException("Decompressed stream exceeds " + (MAX_TOTAL_BYTES >> 30) + " GiB");
            }
            result.extracted.add(target);
        } finally {
            try { src.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * 7z counterpart of `extractZip`. It lists entries, plans the selection, reads descriptors
     * through `SevenZFile.getInputStream`, then writes entries with the same checks. A
     * `SevenZFile` that fails to open aborts the call instead of falling back.
     */
    private static void extractSevenZ(File archive, File destDir, String canonicalDest, Result result)
            throws IOException {
        SevenZFile szRef;
        try { szRef = new SevenZFile(archive); }
        catch (IOException e) {
            // Encrypted or otherwise unreadable 7z.
            throw new IOException("Cannot open .7z archive (encrypted archives are not supported): " + e.getMessage(), e);
        }
        try {
            List<SevenZArchiveEntry> entries = new ArrayList<>();
            SevenZArchiveEntry e7;
            while ((e7 = szRef.getNextEntry()) != null) {
                entries.add(e7);
                if (entries.size() > MAX_ENTRIES) {
                    throw new IOException("Archive has more than " + MAX_ENTRIES + " entries: extraction aborted");
                }
            }

            List<String> names = new ArrayList<>();
            final Map<String, SevenZArchiveEntry> byNorm = new HashMap<>();
            for (SevenZArchiveEntry e : entries) {
                names.add(e.getName());
                String k = norm(e.getName());
                if (!byNorm.containsKey(k)) byNorm.put(k, e);
            }
            Set<String> wanted = planWantedEntries(names);
            if (wanted != null) {
                addDescriptorRefs(wanted, names, new EntryBytesReader() {
                    @Override public byte[] read(String key) throws IOException {
                        SevenZArchiveEntry z = byNorm.get(key);
                        if (z == null) return null;
                        InputStream in = szRef.getInputStream(z);
                        try { return readUpTo(in, MAX_DESCRIPTOR_BYTES); }
                        finally { try { in.close(); } catch (IOException ignored) {} }
                    }
                });
            }

            Set<String> writtenCanon = new HashSet<>();
            long totalWritten = 0;
            for (SevenZArchiveEntry entry : entries) {
                String name = entry.getName();
                // Never extract anti-items.
                if (entry.isAntiItem()) { result.rejected.add(name + " (anti-item: skipped)"); continue; }
                if (!FormatDetector.isSafeEntryName(name)) { result.rejected.add(name + " (unsafe path)"); continue; }
                if (isSymlink(entry)) { result.rejected.add(name + " (symlink: never followed)"); continue; }
                File target = resolveSafe(destDir, canonicalDest, name);
                if (entry.isDirectory()) {
                    if (wanted == null) target.mkdirs();
                    continue;
                }
                if (wanted != null && !wanted.contains(norm(name))) { result.skipped.add(name + " (not a game file: skipped)"); continue; }
                if (!writtenCanon.add(target.getCanonicalPath())) {
                    result.rejected.add(name + " (duplicate path in archive: first copy kept)");
                    continue;
                }
                if (target.isDirectory()) { result.rejected.add(name + " (path is a directory in the archive)"); continue; }
                if (entry.getSize() > MAX_ENTRY_BYTES) {
                    throw new IOException("Entry too large (>" + (MAX_ENTRY_BYTES >> 30) + " GiB): " + name);
                }
                File parent = target.getParentFile();
                if (parent != null) parent.mkdirs();
                InputStream in;
                // An entry whose data cannot be opened is recorded and skipped. The remaining
                // entries are still extracted.
                try { in = szRef.getInputStream(entry); }
                catch (IOException e) { result.rejected.add(name + " (encrypted or undecodable entry: skipped)"); continue; }
                try {
                    totalWritten += copyEntry(in, target, entryWriteCap(totalWritten));
                    if (totalWritten > MAX_TOTAL_BYTES) {
                        throw new IOException("Archive decompresses to more than " + (MAX_TOTAL_BYTES >> 30) + " GiB: extraction aborted");
                    }
                    result.extracted.add(target);
                } finally {
                    try { in.close(); } catch (IOException ignored) {}
                }
            }

            finish(result, names);
        } finally {
            try { szRef.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Returns a stream whose runtime type is an `ArchiveInputStream`, which is why callers cast
     * it. Only `.zip`, `.tar`, `.tar.gz`/`.tgz`, `.tar.xz` and `.tar.bz2` are accepted.
     */
    private static InputStream openArchiveStream(File archive) throws IOException {
        String ext = FormatDetector.extensionOf(archive.getName());
        InputStream raw = new FileInputStream(archive);
        try {
            if (".zip".equals(ext)) return new ZipArchiveInputStream(raw);
            if (".tar".equals(ext)) return new TarArchiveInputStream(raw);
            if (".tar.gz".equals(ext) || ".tgz".equals(ext)) {
                return new TarArchiveInputStream(new GzipCompressorInputStream(raw));
            }
            if (".tar.xz".equals(ext)) return new TarArchiveInputStream(new XZCompressorInputStream(raw));
            if (".tar.bz2".equals(ext)) return new TarArchiveInputStream(new BZip2CompressorInputStream(raw));
        } catch (IOException e) {
            try { raw.close(); } catch (IOException ignored) {}
            throw e;
        }
        // Not a stream archive: close the raw stream so no FD leaks on the throw below.
        try { raw.close(); } catch (IOException ignored) {}
        throw new IOException("Unsupported archive extension: " + ext);
    }

    /**
     * Null maps to the empty string, so the callers' `lastIndexOf` and `equals` calls never see
     * null.
     */
    private static String norm(String name) {
        return name == null ? "" : name.replace('\\', '/');
    }

    /**
     * Directory part of a slash-normalized key: `a/b/c.bin` gives `a/b`, and a top-level `c.bin`
     * gives the empty string.
     */
    private static String dirOf(String key) {
        int slash = key.lastIndexOf('/');
        return slash >= 0 ? key.substring(0, slash) : "";
    }

    /**
     * Drops the last extension only when the dot is not the first character: `Game.v1.bin` gives
     * `Game.v1`, and `.hidden` stays whole.
     */
    private static String stemOf(String base) {
        int dot = base.lastIndexOf('.');
        return dot > 0 ? base.substring(0, dot) : base;
    }

    /**
     * Directory entries, marked by a trailing separator of either kind, are never game files,
     * whatever `FormatDetector` would report for the name.
     */
    private static boolean isGameEntry(String name) {
        if (name == null || name.endsWith("/") || name.endsWith("\\")) return false;
        FormatDetector.Detection d = FormatDetector.detect(name);
        return d.status == FormatDetector.Status.SURE || d.status == FormatDetector.Status.AMBIGUOUS;
    }

    /**
     * Each format stores the link flag differently. Tar has an explicit type, while ZIP and 7z
     * carry a Unix file mode; entries of any other type count as non-links.
     */
    private static boolean isSymlink(ArchiveEntry entry) {
        if (entry instanceof TarArchiveEntry) return ((TarArchiveEntry) entry).isSymbolicLink();
        if (entry instanceof ZipArchiveEntry) {
            int mode = ((ZipArchiveEntry) entry).getUnixMode();
            // The top four bits of a Unix mode give the file type: mode `0xA1FF & 0xF000` is
            // `0xA000`, which is a symbolic link.
            return (mode & 0xF000) == 0xA000; // S_IFLNK
        }
        if (entry instanceof SevenZArchiveEntry) {
            int attrs = ((SevenZArchiveEntry) entry).getWindowsAttributes();
            // The Unix mode is read from the high 16 bits of the attributes: `0xA1FF0000 >>> 16`
            // gives `0xA1FF`, which counts as a link.
            int unixMode = (attrs >>> 16) & 0xFFFF;
            return (unixMode & 0xF000) == 0xA000;
        }
        return false;
    }

    /**
     * Resolves `..` and symlinks through `getCanonicalPath`, then requires the result to be the
     * destination itself or below it. Example: with destination `/d`, the entry `a/../../x`
     * resolves to `/x` and throws.
     */
    private static File resolveSafe(File destDir, String canonicalDest, String entryName) throws IOException {
        String normalized = entryName.replace('\\', '/');
        File target = new File(destDir, normalized);
        String canon = target.getCanonicalPath();
        // The separator is appended before the prefix test so a sibling such as `/d2/x` does not
        // pass as being under `/d`.
        if (!canon.equals(canonicalDest) && !canon.startsWith(canonicalDest + File.separator)) {
            throw new IOException("Entry escapes destination dir (zip-slip): " + entryName);
        }
        return target;
    }

    /**
     * Example: with 20 GiB already written the cap is 0, so any non-empty entry fails in
     * `copyEntry` while an empty one is still written.
     */
    private static long entryWriteCap(long totalSoFar) {
        return Math.min(MAX_ENTRY_BYTES, MAX_TOTAL_BYTES - totalSoFar);
    }

    // Returns bytes written; aborts (deleting the partial file) past the cap.
    private static long copyEntry(InputStream in, File target, long maxBytes) throws IOException {
        // Creates or truncates `target`. The input stream stays owned by the caller and is never
        // closed here.
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buf = new byte[COPY_BUFFER_BYTES];
            long total = 0;
            int n;
            while ((n = in.read(buf)) >= 0) {
                total += n;
                // The count is checked before writing, so bytes past the cap never reach disk; the
                // file keeps at most `maxBytes` bytes before it is deleted.
                if (total > maxBytes) {
                    try { out.close(); } catch (IOException ignored) {}
                    target.delete();
                    throw new IOException("Entry exceeds " + maxBytes + " bytes: " + target.getName());
                }
                out.write(buf, 0, n);
            }
            return total;
        } finally {
            try { out.close(); } catch (IOException ignored) {}
        }
    }

    private static boolean isSafeZipEntry(ZipEntry e) {
        return FormatDetector.isSafeEntryName(e.getName());
    }
}
