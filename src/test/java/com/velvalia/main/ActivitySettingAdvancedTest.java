package com.velvalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lorsatec.sdk.p2p.device.P2PDev;
import com.luda.farmcam.R;
import com.velvalia.schedule.ActivitySchedule;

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

    /** A saved, connected camera opened as ActivitySetting.openAdvancedSetting opens it. */
    private P2PDev open(String name, String did, String password) {
        AppTestSupport.phone();
        ActivityMain.deviceList.clear();
        P2PDev camera = AppTestSupport.saveCamera(name, did, password);
        ActivityMain.deviceList.add(camera);
        camera.startConn(0);
        AppTestSupport.waitUntil("camera model", () -> camera.isConnected() && camera.getDeviceInfo() != null
                && !camera.getDeviceInfo().getModel().isEmpty());
        screen = Robolectric.buildActivity(ActivitySettingAdvanced.class,
                new Intent().putExtra("P2PDev_index", 0)).setup().get();
        return camera;
    }

    /** The Wi-Fi camera Barn (RTS3904N). */
    private void open() {
        barn = open("Barn", "CAMA-000101-FARMA", "123456");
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

    @Test
    public void hubOpensTheSettingsOfTheCameraPickedFromItsListAndItsSchedules() {
        P2PDev hub = open("Field", "SMHT-000104-FARMD", "hub777");
        assertEquals(View.GONE, screen.findViewById(R.id.advancedFirmware).getVisibility());

        screen.findViewById(R.id.advancedSubCameras).performClick();
        AppTestSupport.waitUntil("hub camera list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, list.getListView().getAdapter().getCount());
        list.getListView().performItemClick(null, 1, 1);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivitySettingAdvanced_SubCamera.class.getName(), camera.getComponent().getClassName());
        assertEquals(1, camera.getIntExtra("SubChannel", -1));
        assertEquals(0, camera.getIntExtra("P2PDev_index", -1));

        screen.findViewById(R.id.advancedSchedule).performClick();
        Intent schedules = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivitySchedule.class.getName(), schedules.getComponent().getClassName());
        assertEquals(0, schedules.getIntExtra("m_curIndex", -1));
        hub.stopConn(true);
    }
}
