package cz.dorvezo.libsoftphone.internal.voiceunit;

/**
 * Base of the device-side managers that the native voice unit creates and calls.
 */
public abstract class VoiceUnitManager {
    protected abstract boolean vibrate(boolean singleShot);

    protected abstract boolean stopVibrating();

    protected abstract boolean isVibrating();

    protected abstract boolean shouldRingerVibrate();
}
