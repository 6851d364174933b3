package com.velvalia.ui.dialog;

import android.content.Context;
import android.view.View;

import com.velvalia.main.MessageDialog;

/**
 * Tells that the connection is too slow for the stream. Only one is shown at a time, and the
 * statics close it from anywhere.
 */
public class LowBandwidthDialog extends MessageDialog {

    private static LowBandwidthDialog current;

    private View.OnClickListener okListener;

    private LowBandwidthDialog(Context context) {
        super(context);
    }

    public static LowBandwidthDialog create(Context context) {
        return new LowBandwidthDialog(context);
    }

    /**
     * Adds the OK button. Its listener may be set afterwards.
     */
    public LowBandwidthDialog build() {
        setPositiveButton(context.getText(android.R.string.ok), v -> {
            if (okListener != null) {
                okListener.onClick(v);
            }
        });
        return this;
    }

    public void setOnOkClickListener(View.OnClickListener listener) {
        okListener = listener;
    }

    @Override
    public MessageDialog create() {
        dismissNow();
        current = this;
        return super.create();
    }

    public static boolean isShowingNow() {
        return current != null && current.isShowing();
    }

    public static void dismissNow() {
        if (current != null) {
            current.dismiss();
            current = null;
        }
    }
}
