/*
 * The systems Ravoxium runs. key is stable lowercase text used in preference keys and intent
 * extras; label is shown to the user.
 */
package fr.galnotia.ravoxium.core;

public enum SystemId {
    NES("nes", "NES"),
    PSP("psp", "PSP"),
    GAMECUBE("gamecube", "GameCube"),
    PS1("ps1", "PlayStation"),
    PS2("ps2", "PlayStation 2"),
    N64("n64", "Nintendo 64"),
    ATARI5200("atari5200", "Atari 5200"),
    LYNX("lynx", "Atari Lynx");

    public final String key;
    public final String label;

    SystemId(String key, String label) {
        this.key = key;
        this.label = label;
    }

    /** The system with this key, or null for an unknown or null key. */
    public static SystemId fromKey(String key) {
        for (SystemId s : values()) {
            if (s.key.equals(key)) return s;
        }
        return null;
    }
}
