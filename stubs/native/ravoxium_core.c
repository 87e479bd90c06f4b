/*
 * Stand-in for one Ravoxium native emulator core (libravoxium_<system>_<core>.so), which can't be
 * had here. The build makes one copy of it under each core name in EngineRegistry, so that the
 * cores can be found and loaded; the stand-in host (ravoxium_host.c) draws the frames itself.
 * It emulates no console.
 */
const char ravoxium_core_name[] = "stand-in core";
