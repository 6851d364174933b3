package com.velvalia.main;

import android.content.Context;

import com.luda.farmcam.R;

/**
 * The about box: the app's name and version. It shows itself when it is made.
 */
public class AboutDialog extends MessageDialog {

    public AboutDialog(Context context, String appName, String versionName) {
        super(context);
        setTitle(appName);
        setMessage(context.getString(R.string.about_version, versionName));
        setPositiveButton(context.getText(android.R.string.ok), null);
        show();
    }
}
