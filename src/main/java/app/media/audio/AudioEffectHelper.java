package app.media.audio;

import android.content.Context;
import android.media.audiofx.AcousticEchoCanceler;

/**
 * The phone-side echo cancellation of the intercom: a setting kept on the phone, and the
 * platform's AcousticEchoCanceler on the recording session while it is on.
 */
public class AudioEffectHelper {

    private static final String PREFS = "audio_effect";
    private static final String KEY_AEC = "aec_enabled";

    public static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AEC, enabled).apply();
    }

    /**
     * On by default where the phone has an echo canceller.
     */
    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_AEC, AcousticEchoCanceler.isAvailable());
    }

    /**
     * Puts the echo canceller on an AudioRecord session when the setting is on and the phone has
     * one. Returns it (release it with the recorder), or null.
     */
    public static AcousticEchoCanceler attach(Context context, int audioSessionId) {
        if (!isEnabled(context) || !AcousticEchoCanceler.isAvailable()) {
            return null;
        }
        AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioSessionId);
        if (aec != null) {
            aec.setEnabled(true);
        }
        return aec;
    }
}
