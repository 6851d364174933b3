/*
 * Builds a WebView that loads a GPL announcement URL read from string resources. It uses the
 * Chinese resource when the default locale's language is "zh" and the US one otherwise, and logs
 * the package name and that choice through DebugName.
 */
package com.velvalia.main;

import android.content.Context;
import android.webkit.WebView;

import com.lorsatec.sdk.p2p.device.extend.DebugName;
import com.luda.farmcam.R;

import java.util.Locale;

public class GplAnnouncementView {

    private Context context = null;

    public GplAnnouncementView(){
        // Uses the application context, so the WebView is not tied to an activity.
        this.context = MainApplication.getAppContext();
    }
    public WebView createGplWebView() {
        WebView webView = new WebView(context);
        String lang = Locale.getDefault().getLanguage();
        DebugName.Debug(DebugName.GPL_Announcement, "showGPLAnnouncement", "DlgGPLAnnouncement",
                "package name =" + context.getPackageName() + "\nis Language Chinese = " + lang.equals("zh"));
        int resId;
        if (lang.equals("zh")) {
            resId = R.string.gpl_announcement_zh;
        } else {
            resId = R.string.gpl_announcement_us;
        }
        webView.loadUrl(context.getString(resId));
        return webView;
    }


}
