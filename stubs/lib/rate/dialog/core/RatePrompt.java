// Stand-in for the rating prompt library lib.rate.dialog.core (served by no registry). It hands
// on to the served AndroidRate library (com.vorlonsoft:androidrate), which counts the launches
// and days, asks, remembers "never" and "later", and opens the store's page for "rate".
package lib.rate.dialog.core;

import android.app.Activity;
import android.content.Context;

import com.vorlonsoft.android.rate.AppRate;

public class RatePrompt {

    private static RatePrompt instance;

    private final AppRate appRate;
    private boolean alwaysShow;

    private RatePrompt(Context context) {
        appRate = AppRate.with(context);
    }

    public static RatePrompt with(Context context) {
        if (instance == null) {
            instance = new RatePrompt(context);
        }
        return instance;
    }

    public void setStoreType(StoreType storeType) {
        appRate.setStoreType(storeType.code);
    }

    public void setLaunchTimes(int launchTimes) {
        appRate.setLaunchTimes((byte) launchTimes);
    }

    /** Days to wait after "later". */
    public void setRemindInterval(int days) {
        appRate.setRemindInterval((byte) days);
    }

    /** A new version code starts the counting again; AppRate reads the code itself. */
    public void setVersionCode(int versionCode) {
        appRate.setVersionCodeCheck(true);
    }

    public void setDebug(boolean debug) {
        appRate.setDebug(debug);
    }

    public void setShowLaterButton(boolean show) {
        appRate.setShowLaterButton(show);
    }

    public void setTitle(int resId) {
        appRate.setTitle(resId);
    }

    public void setMessage(int resId) {
        appRate.setMessage(resId);
    }

    public void setLaterText(int resId) {
        appRate.setTextLater(resId);
    }

    public void setNeverText(int resId) {
        appRate.setTextNever(resId);
    }

    public void setRateText(int resId) {
        appRate.setTextRateNow(resId);
    }

    public void setAlwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
    }

    /**
     * Shown at once when asked for always; else this counts a launch and shows the prompt only
     * when the launches and days are reached and "never" was not chosen.
     */
    public static void showIfMeetsConditions(Activity activity, boolean alwaysShow) {
        RatePrompt prompt = with(activity);
        if (alwaysShow || prompt.alwaysShow) {
            prompt.appRate.showRateDialog(activity);
        } else {
            prompt.appRate.monitor();
            AppRate.showRateDialogIfMeetsConditions(activity);
        }
    }
}
