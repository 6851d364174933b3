package com.velvalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lorsatec.sdk.p2p.device.P2PDev;
import com.luda.farmcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingAdvancedTest {

    private P2PDev barn;
    private ActivitySettingAdvanced screen;

    /** The Wi-Fi camera Barn (RTS3904N), opened as ActivitySetting.openAdvancedSetting opens it. */
    private void open() {
        AppTestSupport.phone();
        ActivityMain.deviceList.clear();
        barn = AppTestSupport.saveCamera("Barn", "CAMA-000101-FARMA", "123456");
        ActivityMain.deviceList.add(barn);
        barn.startConn(0);
        AppTestSupport.waitUntil("camera model", () -> barn.isConnected() && barn.getParam().isSupportFirmwareUpgrade());
        screen = Robolectric.buildActivity(ActivitySettingAdvanced.class,
                new Intent().putExtra("P2PDev_index", 0)).setup().get();
    }

    private void changeAdminPassword(String oldPwd, String newPwd, int toast) {
        ShadowToast.reset();
        screen.findViewById(R.id.advancedAdminPassword).performClick();
        Intent asked = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityModifyPassword.class.getName(), asked.getComponent().getClassName());
        assertEquals(1001, asked.getIntExtra("passwordType", 0));
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putExtra("oldPwd", oldPwd).putExtra("newPwd", newPwd));
        AppTestSupport.waitUntil("the camera's answer", () -> screen.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rowsFollowTheModelAndTheAdminPasswordChangeReachesTheCamera() {
        open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.advancedDevicePassword).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.advancedSubCameras).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.advancedSensorSetup).getVisibility());

        changeAdminPassword("wrong", "Farm#2024x", R.string.toast_wrong_admin_passwd);
        changeAdminPassword("admin1", "Farm#2024x", R.string.toast_change_success);
        changeAdminPassword("Farm#2024x", "admin1", R.string.toast_change_success);
        barn.stopConn(true);
    }

    @Test
    public void newerFirmwareIsUploadedToTheCameraFoundOnTheLanAndItReboots() {
        open();
        String before = barn.getDeviceInfo().getFWVersion();
        String upToDate = screen.getString(R.string.tips_fw_is_new_already);
        AppTestSupport.waitUntil("firmware download", () -> !upToDate.equals(screen.getFirmwareUpgradeMessage().toString()));
        String offered = screen.getFirmwareUpgradeMessage().toString();

        screen.findViewById(R.id.advancedFirmware).performClick();
        AppTestSupport.waitUntil("LAN search", () -> screen.dialogBuilder != null && screen.dialogBuilder.isShowing());
        screen.dialogBuilder.getWindow().getDecorView().findViewById(R.id.message_dialog_positive).performClick();
        AppTestSupport.waitUntil("camera's reply to the image", () -> ShadowDialog.getLatestDialog() instanceof CountdownDialog);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(screen.isFinishing());
        assertEquals(10, shadowOf(screen).getResultCode());
        assertEquals(10, shadowOf(screen).getResultIntent().getIntExtra("countdown", 0));

        AppTestSupport.waitUntil("reboot", () -> !barn.isConnected());
        barn.startConn(0);
        AppTestSupport.waitUntil("new firmware", () -> barn.isConnected() && !before.equals(barn.getDeviceInfo().getFWVersion()));
        assertEquals(screen.getString(R.string.advanced_fw_upgrade, before, barn.getDeviceInfo().getFWVersion()), offered);
        barn.stopConn(true);
    }
}
