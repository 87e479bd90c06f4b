package fr.galnotia.ravoxium.core;

import java.util.Collections;
import java.util.List;

/** What BIOS a system needs: one named file, or a folder of dumps (PS2). */
public final class BiosSpec {
    public enum Kind { FILE, FOLDER }

    public final Kind kind;
    /** File names a FILE BIOS may have, the preferred one first; empty for a folder. */
    public final List<String> acceptedNames;
    /** Exact size in bytes, or 0 for any size. */
    public final long expectedSize;
    public final String engineName;
    /** True when this build carries the engine that uses the BIOS. */
    public final boolean integrated;

    private BiosSpec(Kind kind, List<String> acceptedNames, long expectedSize, SystemId sys) {
        this.kind = kind;
        this.acceptedNames = acceptedNames;
        this.expectedSize = expectedSize;
        this.engineName = EngineRegistry.forSystem(sys).engineName;
        this.integrated = true;
    }

    /** The BIOS a system needs, or null when it needs none. */
    public static BiosSpec forSystem(SystemId sys) {
        switch (sys) {
            case ATARI5200: return new BiosSpec(Kind.FILE, List.of("5200.rom"), 2048, sys);
            case LYNX: return new BiosSpec(Kind.FILE, List.of("lynxboot.img"), 512, sys);
            case PS2: return new BiosSpec(Kind.FOLDER, Collections.emptyList(), 0, sys);
            default: return null;
        }
    }
}
