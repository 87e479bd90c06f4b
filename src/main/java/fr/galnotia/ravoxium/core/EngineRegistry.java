/*
 * Maps each system to a fresh descriptor naming its engine and, except for NES, its native core
 * library file; EngineLoader reads the null library of NES as the Java engine.
 */
package fr.galnotia.ravoxium.core;

/** One engine descriptor per system. */
public final class EngineRegistry {
    private EngineRegistry() {}

    public static EngineDescriptor forSystem(SystemId system) {
        switch (system) {
            case NES: return new EngineDescriptor(system, "HalfNES", null);
            case PSP: return new EngineDescriptor(system, "PPSSPP", "libravoxium_psp_ppsspp.so");
            case GAMECUBE: return new EngineDescriptor(system, "Dolphin", "libravoxium_gamecube_dolphin.so");
            case PS1: return new EngineDescriptor(system, "PCSX ReARMed", "libravoxium_ps1_pcsx_rearmed.so");
            case PS2: return new EngineDescriptor(system, "ARMSX2", "libravoxium_ps2_armsx2.so");
            case N64: return new EngineDescriptor(system, "Mupen64Plus", "libravoxium_n64_mupen64plus.so");
            case ATARI5200: return new EngineDescriptor(system, "Atari800", "libravoxium_atari5200_atari800.so");
            // Only LYNX reaches this default today; a system added to SystemId without its own
            // case would get the Lynx core.
            default: return new EngineDescriptor(system, "Handy", "libravoxium_lynx_handy.so");
        }
    }
}
