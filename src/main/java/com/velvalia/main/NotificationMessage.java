/*
 * Turns a push-message Bundle into display text led by the name stored for the sending device.
 * buildDisplayText() finds the device id in the message text or in a separate extra, looks up its
 * name through DatabaseHelper and keeps both in fields, so getDeviceId() and getSystemName() only
 * hold values after it has run. getSentTime() reads the send time from the same Bundle.
 */
package com.velvalia.main;

import android.content.Context;
import android.os.Bundle;

import com.lorsatec.sdk.database.DatabaseHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//查询id是否在数据库中，获取name，若没有，显示全部；
//若有，显示自己设置的name
public class NotificationMessage {

    private Bundle extras;
    private Context context;
    private String deviceId;
    private String systemName;

    public NotificationMessage(Context context, Bundle extras) {
        this.extras = extras;
        this.context = context;
    }

    public String buildDisplayText() {
        String pushText;

        pushText = extras.getString("msg", "no message");
        deviceId = extractDeviceId(pushText);

        // An id found in the text wins over the did extra; with neither, the lookup runs with an
        // empty string.
        if(deviceId == null || deviceId.isEmpty()) {
            deviceId = extras.getString("did", "");
        }

        DatabaseHelper db = new DatabaseHelper(context);
        // A failed lookup is only printed and leaves systemName as it was, so the raw text is
        // returned when it is still null.
        try {
            systemName = db.querySystemName(deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        db.close();

        if (systemName == null) {
            return pushText;
        } else {
            // replaceAll treats the id as a regular expression; name Barn with message
            // ABCD-123456-EFGHI motion gives Barn -  motion.
            pushText = pushText.replaceAll(deviceId, "");
            return systemName + " - " + pushText;
        }
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getSystemName() {
        return this.systemName;
    }

    public long getSentTime() {

        Long sentTime = extras.getLong("google.sent_time", -1);

        // -1 is the default for a missing key and is reported as 0.
        if (sentTime == -1) {
            return 0;
        } else {
            return sentTime;
        }
    }

    public String extractDeviceId(String pushMessage) {

        // Seventeen is the length of any match (4 + 1 + 6 + 1 + 5), so shorter text cannot hold an
        // id, and the substring is exactly the first match.
        if ((pushMessage != null) && (pushMessage.length() >= 17)) {
            String reg = "[a-zA-Z]{4}-[0-9]{6}-[a-zA-Z]{5}";
            Pattern p = Pattern.compile(reg);
            Matcher m = p.matcher(pushMessage);
            if (m.find() == true) {
                return pushMessage.substring(m.start() , m.start()  + 17);
            }
        }
        return null;
    }
}
