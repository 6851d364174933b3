package app.media.audio;

import android.content.Context;
import android.media.audiofx.AcousticEchoCanceler;

/**
 * The phone-side echo cancellation setting of the intercom, kept on the phone.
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
}
