package fr.galnotia.ravoxium.core;

/** Whether an engine can run: ready, not installed on this device, or failed to start. */
public enum EngineStatus {
    READY,
    NOT_INSTALLED,
    FAILED
}
