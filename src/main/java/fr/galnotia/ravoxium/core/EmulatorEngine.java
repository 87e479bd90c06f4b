/*
 * The contract every engine fulfils: load a game, advance it with the pressed buttons and stick
 * axes, and hand back the last frame and the audio made since the previous call.
 */
package fr.galnotia.ravoxium.core;

public interface EmulatorEngine {
    EngineDescriptor descriptor();

    /** Loads the game at gamePath, keeping saves under saveDir; false with lastError set on failure. */
    boolean init(String gamePath, String saveDir);

    /** Advances the game; buttons[i] != 0 means button i is held. */
    boolean step(int[] buttons, float leftAxisX, float leftAxisY, float rightAxisX, float rightAxisY);

    /** ARGB pixels of the last frame, frameWidth x frameHeight, or null before the first one. */
    int[] framebuffer();

    int frameWidth();

    int frameHeight();

    /** Interleaved stereo samples made since the previous call. */
    short[] audioChunk();

    default int audioSampleRate() { return 44100; }

    default double frameRate() { return 60.0; }

    EngineStatus status();

    String lastError();

    boolean saveState(int slot);

    boolean loadState(int slot);

    void setFastForward(boolean enabled);

    void setSpeed(double factor);

    void pause();

    void resume();

    void shutdown();
}
