/*
 * Creates the engine of a system from EngineRegistry and tells whether it can run here: NES runs
 * on the Java core; a native system needs the host library and its core library.
 */
package fr.galnotia.ravoxium.ui;

import android.content.Context;

import fr.galnotia.ravoxium.core.EmulatorEngine;
import fr.galnotia.ravoxium.core.EngineDescriptor;
import fr.galnotia.ravoxium.core.EngineRegistry;
import fr.galnotia.ravoxium.core.EngineStatus;
import fr.galnotia.ravoxium.core.NativeBridge;
import fr.galnotia.ravoxium.core.NativeEngine;
import fr.galnotia.ravoxium.core.NativeLibResolver;
import fr.galnotia.ravoxium.core.NesEngine;
import fr.galnotia.ravoxium.core.SystemId;

import java.io.File;

public final class EngineLoader {
    private EngineLoader() {}

    public static EngineStatus statusFor(Context context, SystemId sys) {
        EngineDescriptor d = EngineRegistry.forSystem(sys);
        if (d.coreLibrary == null) return EngineStatus.READY;
        NativeLibResolver.ensureHostLoaded(context);
        try {
            NativeBridge.nativeSampleRate();
        } catch (UnsatisfiedLinkError e) {
            return EngineStatus.NOT_INSTALLED;
        }
        return new File(NativeLibResolver.resolve(context, d.coreLibrary)).isFile()
                ? EngineStatus.READY : EngineStatus.NOT_INSTALLED;
    }

    /** A new engine for the system; a native one loads its core from the resolved path. */
    public static EmulatorEngine create(Context context, SystemId sys) {
        EngineDescriptor d = EngineRegistry.forSystem(sys);
        if (d.coreLibrary == null) return new NesEngine();
        NativeLibResolver.ensureHostLoaded(context);
        return new NativeEngine(sys, NativeLibResolver.resolve(context, d.coreLibrary));
    }
}
