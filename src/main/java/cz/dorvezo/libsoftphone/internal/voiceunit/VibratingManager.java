/*
 * Plays the ringing vibration pattern and decides whether the ringer should vibrate, with each
 * entry point marked for native calls. The single VibrationHandle owns the vibrator and two
 * registrations with ElevationStateManager: the pattern is played through the elevated callback,
 * and the degraded callback disposes the handle. Its mDisposed flag is the only running state:
 * stopVibrating and isVibrating read it, and vibrate resets it before each start.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.internal.DndUtil;
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager;

public class VibratingManager extends VoiceUnitManager {
    /**
     * Waveform timings in milliseconds, starting with the wait: no delay, 500 on, 300 off, 500 on,
     * 300 off.
     */
    private static final long[] VIBRATION = new long[]{0, 500, 300, 500, 300};

    private static class VibrationHandle implements Disposable {
        private final Vibrator mVibrator;
        private Disposable mOnElevated;
        private Disposable mOnDegraded;
        private boolean mDisposed;
        {
            mVibrator = (Vibrator)AndroidUtil.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            // Already-disposed placeholders let dispose() run safely before the first vibrate
            // call.
            mOnElevated = Disposable.disposed();
            mOnDegraded = Disposable.disposed();
            mDisposed = true;
        }

        public boolean vibrate(boolean singleShot) {
            // Cancels any earlier vibration and releases its registrations, so two patterns never
            // overlap.
            dispose();

            // On a device without a vibrator the flag stays true, so isVibrating reports false.
            if (!mVibrator.hasVibrator())
                return false;

            // Only a repeating vibration is tracked as running
            mDisposed = singleShot;

            mOnElevated = ElevationStateManager.getInstance().runWhenElevated(() -> {
                // A repeat index of -1 plays the pattern once; 0 loops it from the start until
                // cancel().
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    mVibrator.vibrate(VIBRATION, singleShot ? -1 : 0);
                else
                    mVibrator.vibrate(VibrationEffect.createWaveform(VIBRATION, singleShot ? -1 : 0));
            });
            // If the elevation state drops, the vibration is cancelled and both registrations are
            // released.
            mOnDegraded = ElevationStateManager.getInstance().runWhenDegraded(this::dispose);

            return true;
        }

        @Override
        public void dispose() {
            mVibrator.cancel();
            mOnElevated.dispose();
            mOnDegraded.dispose();
            mDisposed = true;
        }

        @Override
        public boolean isDisposed() {
            return mDisposed;
        }
    }

    private final VibrationHandle mVibratorHandle;
    {
        mVibratorHandle = new VibrationHandle();
    }

    @JNI
    public VibratingManager() {
    }

    @Override
    @JNI
    protected boolean vibrate(boolean singleShot) {
        // This only acts on a looping vibration; handle.vibrate() cancels a single-shot one
        // itself.
        stopVibrating();
        return mVibratorHandle.vibrate(singleShot);
    }

    @Override
    @JNI
    protected boolean stopVibrating() {
        // Returns false when nothing is looping, including after a single-shot vibration.
        if(mVibratorHandle.isDisposed())
            return false;
        
        mVibratorHandle.dispose();
        
        return true;
    }

    @Override
    @JNI
    protected boolean isVibrating() {
        return !mVibratorHandle.isDisposed();
    }

    @SuppressWarnings("deprecation")
    @Override
    @JNI
    protected boolean shouldRingerVibrate() {
        // Do Not Disturb suppresses vibration unless the caller is a priority number.
        if(DndUtil.isDndOn() && !DndUtil.isPriorityNumberCalling())
            return false;

        final AudioManager audio = (AudioManager) AndroidUtil.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                return false;

            case AudioManager.RINGER_MODE_VIBRATE:
                return true;

            case AudioManager.RINGER_MODE_NORMAL:
            default:
                // A missing setting reads as 0, so the normal ringer mode then does not vibrate.
                return Settings.System.getInt(AndroidUtil.getApplicationContext().getContentResolver(),
                        Settings.System.VIBRATE_WHEN_RINGING, 0) > 0;
        }
    }
}
