package com.velvalia.main;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.luda.farmcam.R;

/**
 * The ringing alert the push service opens for an audio notification (event 44) while the app is
 * in the background. It rings until the user answers (live view of the camera), dismisses it, a
 * minute passes, or the camera's event 94 says the call was taken elsewhere.
 */
public class ActivityNotificationDialog extends Activity {
    private static final long RING_MS = 60 * 1000;

    /**
     * True while an alert rings that this phone has not answered; ActivityLiveView clears it when
     * the user opens the camera, so a later event 94 no longer closes anything.
     */
    public static boolean cancelOthersAudio = false;
    private static String ringingDid = null;
    private static ActivityNotificationDialog showing = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Ringtone ringtone;
    private String sysDID;

    /** Called before the alert for did is opened. */
    public static void enterAudioNotification(String did) {
        ringingDid = did;
        cancelOthersAudio = true;
    }

    /** Event 94 of did: the call was taken elsewhere, so the alert of that camera closes. */
    public static void cancelAudioNotification(String did, String message) {
        if (!cancelOthersAudio || did == null || !did.equals(ringingDid)) {
            return;
        }
        cancelOthersAudio = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (showing != null) {
                showing.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.screens_notification_dialog);
        findViewById(R.id.notifyAnswer).setOnClickListener(v -> answer());
        findViewById(R.id.notifyIgnore).setOnClickListener(v -> finish());
        showing = this;
        showAlert(getIntent());
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null) {
            if (Build.VERSION.SDK_INT >= 28) {
                ringtone.setLooping(true);
            }
            ringtone.play();
        }
        handler.postDelayed(this::finish, RING_MS);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showAlert(intent);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (ringtone != null) {
            ringtone.stop();
        }
        if (showing == this) {
            showing = null;
        }
        super.onDestroy();
    }

    private void showAlert(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        sysDID = extras.getString("sysDID");
        ((TextView) findViewById(R.id.notifyName)).setText(extras.getString("sysName", ""));
        ((TextView) findViewById(R.id.notifyMessage)).setText(extras.getString("notifyMessage", ""));
    }

    private void answer() {
        Intent intent = new Intent(this, ActivityLiveView.class);
        intent.putExtra("sysDID", sysDID);
        startActivity(intent);
        finish();
    }
}
