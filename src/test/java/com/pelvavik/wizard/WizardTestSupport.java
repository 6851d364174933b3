package com.pelvavik.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** What the add-device screens' tests do as the phone and its user: start, answer, scan, join, hear. */
public final class WizardTestSupport {

    private static final Map<Activity, IntentForResult> requests = new IdentityHashMap<>();
    private static final Map<Activity, Activity> callers = new IdentityHashMap<>();
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private WizardTestSupport() {}

    /** The screen that from started for a result, started as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        T activity = start(screen, started.intent);
        requests.put(activity, started);
        callers.put(activity, from);
        return activity;
    }

    /** Starts the screen with intent and shows it. */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Ends the screens (the finished ones, or all of them after a test), last started first. */
    public static void close(boolean all) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (all || screens.get(i).get().isFinishing())
                screens.remove(i).pause().stop().destroy();
        }
        if (all) {
            requests.clear();
            callers.clear();
        }
    }

    /**
     * Hands the finished screen's result to the screen that started it, and returns that screen. As on
     * Android, the caller has the result before it resumes.
     */
    public static Activity handBack(Activity finished) {
        assertTrue(finished.isFinishing());
        Activity caller = callers.remove(finished);
        returnTo(caller, requests.remove(finished).intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        close(false);
        return caller;
    }

    private static void returnTo(Activity caller, Intent request, int resultCode, Intent result) {
        ActivityController<?> controller = null;
        for (ActivityController<?> c : screens)
            if (c.get() == caller) controller = c;
        if (controller != null) controller.pause();
        shadowOf(caller).receiveResult(request, resultCode, result);
        if (controller != null && !caller.isFinishing()) controller.resume();
        idle();
    }

    /** Hands each finished screen's result back until screen has it. */
    public static void handBackTo(Activity screen, Activity finished) {
        while (finished != screen)
            finished = handBack(finished);
    }

    /** Comes back from the screen that from started (e.g. the system Wi-Fi settings) with resultCode. */
    public static void comeBack(Activity from, int resultCode) {
        returnTo(from, shadowOf(from).getNextStartedActivityForResult().intent, resultCode, null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button (by id) of the dialog on screen. */
    public static void clickDialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle();
    }

    /** The phone joined to the WPA2 Wi-Fi network ssid, which its last scan found, with an address on it. */
    public static void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        ScanResult found = new ScanResult();
        found.SSID = ssid;
        found.capabilities = "[WPA2-PSK-CCMP][ESS]";
        ShadowWifiManager wifi = shadowOf((WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE));
        wifi.setConnectionInfo(info);
        wifi.setScanResults(List.of(found));
    }

    /** The scanner decodes text, as its decoder thread hands a result to the view (which beeps). */
    public static void scan(DecoratedBarcodeView scanner, String text) {
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Handler results = ReflectionHelpers.getField(scanner.getBarcodeView(), "resultHandler");
        results.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        idle();
    }

    /** The microphone, once recording starts, hears what the speaker plays from now on (silence before). */
    public static void micHearsSpeaker() {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.writeBytes(data);
            }
        });
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int heard = 0;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                ByteBuffer sound;
                synchronized (played) {
                    sound = ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                }
                sound.position(Math.min(heard, sound.limit()));
                for (int i = 0; i < size; i++)
                    buffer[offset + i] = sound.remaining() >= 2 ? sound.getShort() : 0;
                heard = sound.position();
                return size;
            }
        });
    }
}
