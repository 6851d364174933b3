package common.util;

import java.util.Locale;

/**
 * Text helpers for the dialogs that report on a device.
 */
public class DidConfig {

    /**
     * A dialog button's label in capitals, as MessageDialog's buttons show theirs.
     */
    public static CharSequence toButtonText(CharSequence text) {
        return text.toString().toUpperCase(Locale.getDefault());
    }
}
