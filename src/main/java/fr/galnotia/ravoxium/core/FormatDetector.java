/*
 * Names a game's system from its file extension, and the archive formats ArchiveExtractor reads.
 * An extension that several systems use (.iso, .bin, .cue, .chd) is AMBIGUOUS, with no system.
 */
package fr.galnotia.ravoxium.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FormatDetector {
    public enum Status { SURE, AMBIGUOUS, UNKNOWN }

    public static final class Detection {
        public final Status status;
        /** Lower-case extension with its dot, or "" when the name has none. */
        public final String extension;
        /** The system when SURE, else null. */
        public final SystemId system;

        Detection(Status status, String extension, SystemId system) {
            this.status = status;
            this.extension = extension;
            this.system = system;
        }
    }

    private static final String[] COMPOUND = { ".tar.gz", ".tar.bz2", ".tar.xz" };
    private static final Map<String, SystemId> SURE = new HashMap<>();
    private static final String[] AMBIGUOUS = { ".iso", ".bin", ".cue", ".chd", ".img" };

    static {
        SURE.put(".nes", SystemId.NES);
        SURE.put(".cso", SystemId.PSP);
        SURE.put(".pbp", SystemId.PSP);
        SURE.put(".gcm", SystemId.GAMECUBE);
        SURE.put(".gcz", SystemId.GAMECUBE);
        SURE.put(".rvz", SystemId.GAMECUBE);
        SURE.put(".m3u", SystemId.PS1);
        SURE.put(".zso", SystemId.PS2);
        SURE.put(".n64", SystemId.N64);
        SURE.put(".z64", SystemId.N64);
        SURE.put(".v64", SystemId.N64);
        SURE.put(".a52", SystemId.ATARI5200);
        SURE.put(".lnx", SystemId.LYNX);
    }

    private FormatDetector() {}

    /** ".nes" for "dir/Game.NES", ".tar.gz" for "x.tar.gz", "" for a name without extension. */
    public static String extensionOf(String name) {
        if (name == null) return "";
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
                .toLowerCase(Locale.ROOT);
        for (String c : COMPOUND) {
            if (base.endsWith(c) && base.length() > c.length()) return c;
        }
        int dot = base.lastIndexOf('.');
        return dot > 0 ? base.substring(dot) : "";
    }

    public static Detection detect(String name) {
        String ext = extensionOf(name);
        SystemId sys = SURE.get(ext);
        if (sys != null) return new Detection(Status.SURE, ext, sys);
        for (String a : AMBIGUOUS) {
            if (a.equals(ext)) return new Detection(Status.AMBIGUOUS, ext, null);
        }
        return new Detection(Status.UNKNOWN, ext, null);
    }

    /** False for an empty or absolute name, a drive letter, a NUL, or a ".." step either way. */
    public static boolean isSafeEntryName(String name) {
        if (name == null || name.isEmpty() || name.indexOf('\0') >= 0) return false;
        String n = name.replace('\\', '/');
        if (n.startsWith("/") || (n.length() >= 2 && n.charAt(1) == ':')) return false;
        boolean hasPart = false;
        for (String part : n.split("/")) {
            if (part.equals("..")) return false;
            if (!part.isEmpty() && !part.equals(".")) hasPart = true;
        }
        return hasPart;
    }
}
