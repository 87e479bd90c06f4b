/*
 * Where each system's BIOS lives in app-private storage and whether the one there is usable.
 * File BIOSes sit under files/bios/<key>/ with one of their accepted names; PS2 dumps sit in
 * files/pcsx2/bios/, where the PS2 engine looks for them.
 */
package fr.galnotia.ravoxium.core;

import android.content.Context;

import java.io.File;
import java.util.Arrays;

public final class BiosGate {
    /** Larger files are refused as a BIOS, the same cap the wizard applies when reading one. */
    public static final long MAX_BIOS_BYTES = 64L * 1024 * 1024;

    public enum CheckCode { OK, MISSING, UNREADABLE, TOO_LARGE, EMPTY, WRONG_SIZE, NOT_A_FILE }

    /** Result of a check: the file looked at (its install name, or "" when none) and its size. */
    public static final class Check {
        public final CheckCode code;
        public final String fileName;
        public final long size;
        public final long expectedSize;

        public Check(CheckCode code, String fileName, long size, long expectedSize) {
            this.code = code;
            this.fileName = fileName;
            this.size = size;
            this.expectedSize = expectedSize;
        }

        public boolean ok() { return code == CheckCode.OK; }
    }

    private BiosGate() {}

    public static File systemDir(File filesDir, SystemId sys) {
        if (sys == SystemId.PS2) return new File(filesDir, "pcsx2/bios");
        return new File(new File(filesDir, "bios"), sys.key);
    }

    /** Where a BIOS named name is installed, or null when the name is unsafe or not accepted. */
    public static File targetFile(File filesDir, SystemId sys, String name) {
        BiosSpec spec = BiosSpec.forSystem(sys);
        if (spec == null || name == null || !FormatDetector.isSafeEntryName(name)
                || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return null;
        }
        if (spec.kind == BiosSpec.Kind.FILE && !spec.acceptedNames.contains(name)) return null;
        return new File(systemDir(filesDir, sys), name);
    }

    /** Checks the installed BIOS of a system; a system that needs none is always OK. */
    public static Check verify(Context context, SystemId sys) {
        BiosSpec spec = BiosSpec.forSystem(sys);
        if (spec == null) return new Check(CheckCode.OK, "", 0L, 0L);
        File dir = systemDir(context.getFilesDir(), sys);
        if (spec.kind == BiosSpec.Kind.FILE) {
            for (String name : spec.acceptedNames) {
                File f = new File(dir, name);
                if (f.exists()) return check(f, spec, sys);
            }
            return new Check(CheckCode.MISSING, "", -1L, spec.expectedSize);
        }
        File[] files = dir.listFiles((d, n) -> n.toLowerCase(java.util.Locale.ROOT).endsWith(".bin"));
        if (files == null || files.length == 0) return new Check(CheckCode.MISSING, "", -1L, 0L);
        Arrays.sort(files);
        Check first = null;
        for (File f : files) {
            Check c = check(f, spec, sys);
            if (c.ok()) return c;
            if (first == null) first = c;
        }
        return first;
    }

    private static Check check(File f, BiosSpec spec, SystemId sys) {
        String name = f.getName();
        long size = f.length();
        if (!f.isFile()) return new Check(CheckCode.NOT_A_FILE, name, -1L, spec.expectedSize);
        if (!f.canRead()) return new Check(CheckCode.UNREADABLE, name, -1L, spec.expectedSize);
        if (size == 0) return new Check(CheckCode.EMPTY, name, 0L, spec.expectedSize);
        if (size > MAX_BIOS_BYTES) return new Check(CheckCode.TOO_LARGE, name, size, spec.expectedSize);
        if (spec.kind == BiosSpec.Kind.FILE && spec.expectedSize > 0 && size != spec.expectedSize) {
            return new Check(CheckCode.WRONG_SIZE, name, size, spec.expectedSize);
        }
        if (sys == SystemId.PS2 && !Ps2EngineChoice.isPlausibleBiosSize(size)) {
            return new Check(CheckCode.WRONG_SIZE, name, size, 4L * 1024 * 1024);
        }
        return new Check(CheckCode.OK, name, size, spec.expectedSize);
    }
}
