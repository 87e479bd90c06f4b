package fr.galnotia.ravoxium.core;

/** Names the engine of a system and, for a native system, the core library it loads. */
public final class EngineDescriptor {
    public final SystemId system;
    public final String engineName;
    /** File name of the native core, or null for an engine written in Java. */
    public final String coreLibrary;

    public EngineDescriptor(SystemId system, String engineName, String coreLibrary) {
        this.system = system;
        this.engineName = engineName;
        this.coreLibrary = coreLibrary;
    }
}
