package fr.galnotia.ravoxium.core;

/** Rules for the PS2 engine (ARMSX2) and its BIOS dumps. */
public final class Ps2EngineChoice {
    private Ps2EngineChoice() {}

    /** A PS2 BIOS dump holds 4 to 8 MiB. */
    public static boolean isPlausibleBiosSize(long size) {
        return size >= 4L * 1024 * 1024 && size <= 8L * 1024 * 1024;
    }
}
