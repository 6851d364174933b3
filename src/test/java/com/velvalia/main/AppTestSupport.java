package com.velvalia.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.lorsatec.sdk.activity.helper.SettingHelper;
import com.lorsatec.sdk.p2p.device.P2PDev;

import org.robolectric.RuntimeEnvironment;

import standin.ServerStandIn;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test support shared by the screens' tests: the phone as a user has it, cameras of the stand-in's
 * network (stubs/p2plink/cameras.txt) saved as the app saves them, and waiting for the stand-ins' threads.
 */
public final class AppTestSupport {

    private AppTestSupport() {}

    /**
     * Android id, the Wi-Fi address 127.0.0.1 (LAN search) and the permissions ActivitySplash asks for, on a
     * network where the servers' stand-in runs.
     */
    public static Context phone() {
        Context context = RuntimeEnvironment.getApplication();
        ServerStandIn.start();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        return context;
    }

    /**
     * The phone as ActivityMain leaves it before any camera's screen: the P2P library, and with it the
     * stand-in's cameras, started, and no camera in its list yet.
     */
    public static void phoneWithP2P() {
        phone();
        P2PDev.initAll();
        ActivityMain.deviceList.clear();
    }

    /** Saves a camera through SettingHelper, as ActivitySetting does, and returns it with its row id. */
    public static P2PDev saveCamera(String name, String did, String password) {
        P2PDev dev = new P2PDev();
        dev.setCam_name(name);
        dev.setDev_id1(did);
        dev.setView_pwd(password);
        new SettingHelper(dev).updateDatabase(phone(), dev, name, "add_device", new ArrayList<>(), 0);
        return dev;
    }

    /** A saved camera in ActivityMain's list, connected, as ActivityMain holds it when it opens a camera's screens. */
    public static P2PDev connectedCamera(String name, String did, String password) {
        P2PDev dev = saveCamera(name, did, password);
        ActivityMain.deviceList.add(dev);
        dev.startConn(0);
        waitUntil("the camera's device info", () -> dev.isConnected() && !dev.getModelOfDevInfo().isEmpty());
        return dev;
    }

    /** The camera connected as another phone (or the SDK alone) has it: not saved, not in ActivityMain's list. */
    public static P2PDev connect(String did, String password) {
        P2PDev dev = new P2PDev();
        dev.setDev_id1(did);
        dev.setView_pwd(password);
        dev.startConn(0);
        waitUntil("connected", dev::isConnected);
        return dev;
    }

    /** Runs the main looper until the condition holds (the stand-ins answer on their own threads). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
