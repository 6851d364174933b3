/*
 * Turns incoming push messages into either a status-bar notification or a full-screen
 * audio-notification dialog. onMessageReceived passes the data payload, as a Bundle, to
 * generateNotification. That method builds the text through NotificationMessage and then picks a
 * path by event_type. The cancel code stops an audio notification through
 * ActivityNotificationDialog. The enter code, on a model that supports audio notification, opens
 * the dialog if the message is under a minute old and the app is not in the foreground. Every
 * other case posts a normal notification. The static counters are shared by all instances, so
 * notification ids rotate through 101 to 150 and a sound alert plays at most once per 2 s.
 */
package com.velvalia.app02hd;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lorsatec.sdk.p2p.device.model.ModelHelperSDK;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.DebugName;
import com.lorsatec.sdk.push.ServerUtilities;
import com.luda.farmcam.R;
import com.velvalia.main.ActivityLiveView;
import com.velvalia.main.ActivityMain;
import com.velvalia.main.ActivityNotificationDialog;
import com.velvalia.main.MainApplication;
import com.velvalia.main.NotificationMessage;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * Time of the last notification that was allowed to alert. It starts at 0, so the first
     * notification always alerts.
     */
    private static long lastNotificationTime = 0;
    /**
     * Used both as the notify id and as the PendingIntent request code. It is incremented after
     * each post and wrapped in showNotification, so only ids 101 to 150 are ever used.
     */
    static int notificationId = 101;
    /**
     * Filled lazily on the first data message and then reused for the preference lookup.
     */
    private MainApplication mainApp = null;
    /**
     * Compared as strings against the event_type value of each message.
     */
    private String cancelEventCode = "94";
    private String enterEventCode = "44";
    /**
     * Rebuilt from device_type on every non-cancel message, so it only reflects the latest
     * message.
     */
    private ModelHelperSDK deviceModel = null;
    /**
     * Locale.US keeps the digits and format fixed whatever the device language. The time zone is
     * reset before each use.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);


    @Override
    public void onMessageReceived(RemoteMessage message) {
        Context context = getApplicationContext();
        Log.d(TAG, "From: " + message.getFrom());
        // A notification is built only when getData() is non-empty and the user preference equals
        // "value_on".
        if (message.getData().size() > 0) {
            // The data key-value pairs arrive as String extras in this Bundle, which is why
            // generateNotification reads them with getString.
            Bundle bundle = message.toIntent().getExtras();
            DebugName.Debug(DebugName.AUDIO_NOTIFICATION, "onMessage", "MyFirebaseMessagingService", "message=" + bundle);
            Log.v("hsc", "message=" + bundle);
            // getApplication is cast to MainApplication, so the service depends on that
            // application class being the one in use.
            if(mainApp == null){
                mainApp = (MainApplication)getApplication();
            }
            if(mainApp.getPreference("key_gcm_notification_switch").equals("value_on"))
                generateNotification(context, bundle);


        }

        // The notification part of a message is only logged here and is never shown by this code.
        if (message.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        handleToken(token);
    }

    private void handleToken(String token) {
        ServerUtilities.regId = token;
    }



    /**
     * Any exception thrown while parsing or posting is printed and the message is dropped, so one
     * bad payload cannot crash the service.
     */
    private void generateNotification(Context con, Bundle bundle) {

        Log.d(TAG, "generateNotification, bundle=" + bundle);
        try {
            NotificationMessage notMsg = new NotificationMessage(con, bundle);
            String alarmMessage = notMsg.buildDisplayText();
            // These defaults apply when the sender leaves the keys out. "msg" is only used as the
            // dialog text, and device_type only selects the model.
            String msg = bundle.getString("msg", "no message");
            String modelType = bundle.getString("device_type", "unknow camera");
            String cameraName = notMsg.getSystemName();
            String targetDID = notMsg.getDeviceId();

            // With the default "0" both flags below are false, so a message without event_type
            // falls through to a plain notification.
            String eventCode = bundle.getString("event_type", "0");
            boolean cancelAudioNotification = eventCode.equals(cancelEventCode);
            boolean enterAudioNotification = eventCode.equals(enterEventCode);
            DebugName.Debug(DebugName.AUDIO_NOTIFICATION, "generateNotification", "MyFirebaseMessagingService", "cancelAudioNotification=" + cancelAudioNotification + " enterAudioNotification=" + enterAudioNotification);
            // If NotificationMessage yields no system name, nothing is shown and no cancel is
            // sent.
            if (cameraName != null) {
                if (cancelAudioNotification) { //發送event 94 停止
                    ActivityNotificationDialog.cancelAudioNotification(targetDID, alarmMessage);
                } else {
                    deviceModel = new ModelHelperSDK(modelType);
                    boolean isExpired = false;
                    long sentTime = notMsg.getSentTime();
                    // The send time is appended in the pattern yyyy-MM-dd HH:mm:ss only when a
                    // record file exists and the time is positive.
                    if (ActivityMain.hasRecordFile() && sentTime > 0) {
                        dateFormat.setTimeZone(TimeZone.getDefault());
                        alarmMessage += "(sent time: " + dateFormat.format(sentTime) + ")";
                    }
                    // The dialog needs four things at once: model support, the enter code, a fresh
                    // message and the app in the background. If any one fails, the same alarm text
                    // goes to the status bar instead.
                    if (deviceModel.isSupportAudioNotification() && enterAudioNotification) {
                        isExpired = isTimeExpired(sentTime);
                        if (!isExpired) {
                            // A foreground app gets a status-bar notification rather than a dialog
                            // starting over it.
                            if (!isAppInForeground(con)) {
                                ActivityNotificationDialog.enterAudioNotification(targetDID);
                                showNotificationDialog(con, targetDID, cameraName, msg);
                            } else
                                showNotification(con, alarmMessage, targetDID);
                        } else
                            showNotification(con, alarmMessage, targetDID);

                    } else
                        showNotification(con, alarmMessage, targetDID);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Math.abs also treats a send time in the future as a gap, so clock skew either way counts.
     * For example, 59 s gives false and 60 s gives true. A send time of 0 is always expired.
     */
    private boolean isTimeExpired(long sentTime) {
        long curTime = System.currentTimeMillis();
        long gap = Math.abs(curTime - sentTime);
        if (gap < 1000 * 60)
            return false;
        else
            return true;
    }

    private boolean isAppInForeground(Context con) {
        ActivityManager androidProcesses = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = androidProcesses.getRunningAppProcesses();
        // A null process list is read as background, which leads to the dialog path.
        if (runningAppProcesses == null)
            return false;
        String packageName = con.getPackageName();

        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
            // Only the process named exactly like the package is checked, so a secondary process
            // such as package:remote never counts as foreground.
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && processInfo.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts one notification that opens ActivityLiveView for sysDID. The first notification in
     * each 2 s window plays defaults; later ones are silent.
     */
    private void showNotification(Context con, String str, String sysDID) {
        DebugName.Debug(DebugName.AUDIO_NOTIFICATION, "showMessageOnNotificationBar", "MyFirebaseMessagingService", "str=" + str);
        String appName = con.getString(R.string.app_name);
        long curTime = System.currentTimeMillis();
        int notifyAlert = 0;
        // The window is measured from the last alerting post, not from the last post. For example,
        // posts at 0 s, 1.5 s and 2.5 s alert at 0 s and 2.5 s only.
        if (Math.abs(curTime - lastNotificationTime) >= 2000) { //if time difference is at least 2 s
            notifyAlert = Notification.DEFAULT_ALL;
            lastNotificationTime = curTime;
        }

        // Every id, OvSerial or not, opens ActivityLiveView.
        Intent intent = new Intent(con, ActivityLiveView.class);
        Bundle bundle = new Bundle();
        bundle.putString("sysDID", sysDID);
        intent.putExtras(bundle);
        // Because the request code follows the rotating id, each of the 50 slots has its own
        // PendingIntent. FLAG_UPDATE_CURRENT swaps in the new sysDID when a slot is reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(con, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager m_notification_manager = (NotificationManager) con.getSystemService(con.NOTIFICATION_SERVICE);

        Notification notification;
        //Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is rebuilt and registered on every call. Registering an existing id does
            // not reset the settings the user has chosen for it.
            NotificationChannel mChannel = new NotificationChannel("Notify", this.getString(R.string.event_notification_channel), NotificationManager.IMPORTANCE_DEFAULT);// The user-visible name of the channel.

            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            Notification.Builder builder;
            builder = new Notification.Builder(this, "Notify");
            builder.setContentTitle(appName);
            builder.setContentText(str);
            builder.setContentIntent(pendingIntent);
            builder.setWhen(System.currentTimeMillis());
            builder.setTicker(appName);
            // Priority 0 is the default priority.
            builder.setPriority(0);
            builder.setOngoing(false);
            builder.setSmallIcon(R.drawable.ntf_alert);
            builder.setContentIntent(pendingIntent);
            builder.setStyle(new Notification.BigTextStyle().bigText(str));
            builder.setShowWhen(true);
            // The channel decides sound on Oreo and later, so an alert inside the 2 s window is
            // made a group child with summary-only alerting to keep it silent.
            if (notifyAlert == 0) {
                builder.setGroup("Notify" + notificationId);
                builder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
            }

            notification = builder.build();
            // FLAG_AUTO_CANCEL removes the notification once it is tapped.
            notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            // A value of 0 here clears sound, vibration and light defaults for a throttled post.
            notification.defaults = notifyAlert;

            m_notification_manager.createNotificationChannel(mChannel);

            // The id is read before it is incremented, so the next call uses the next slot.
            m_notification_manager.notify(notificationId++, notification);

        } else { //under Oreo

            // This builder takes no channel because channels do not exist before Oreo. notifyAlert
            // alone decides whether the post makes sound.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(con);

            mBuilder.setContentTitle(appName);
            mBuilder.setContentText((CharSequence) str);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setTicker(appName);
            mBuilder.setPriority(0);
            mBuilder.setOngoing(false);
            mBuilder.setSmallIcon(R.drawable.ntf_alert);
            mBuilder.setContentIntent(pendingIntent);
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(str);
            mBuilder.setStyle(bigText);
            mBuilder.setShowWhen(true);
            notification = mBuilder.build();

            notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            notification.defaults = notifyAlert;

            m_notification_manager.notify(notificationId++, notification);
        }
        // Wrapping after the post means 150 is still used before the counter returns to 101, and
        // the oldest notification in that slot is replaced.
        if (notificationId > 150)
            notificationId = 101;

    }



    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context. CLEAR_TOP
     * brings back an existing dialog instance instead of stacking another one.
     */
    private void showNotificationDialog(Context con, String sysDID, String sysName, String notifyMessage) {
        DebugName.Debug(DebugName.AUDIO_NOTIFICATION, "showGettingNotificationActivity", "MyFirebaseMessagingService");
        Intent intent = new Intent(this, ActivityNotificationDialog.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("sysName", sysName);
        bundle.putString("notifyMessage", notifyMessage);
        bundle.putString("sysDID", sysDID);
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
