package com.velvalia.main;

import android.app.Dialog;
import android.content.Context;

import com.luda.farmcam.R;

/**
 * A tip over the whole screen, shown once when live view first opens a camera that can pan and
 * tilt. A tap anywhere closes it.
 */
public class FullScreenTipDialog extends Dialog {

    public FullScreenTipDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.full_screen_tip);
        findViewById(R.id.full_screen_tip_text).setOnClickListener(v -> dismiss());
    }
}
