/*
 * Drives the add-device wizard from the main list's add button through its menus to the add
 * screens. It checks where each choice leads, and that devices found or set up on the way end up
 * in the main list and the database. setUp opens ActivityMain and the wizard before each test. The
 * WizardTestSupport helpers start each next screen from its caller's request and pass results back
 * in order, so a test ends a chain with handBack or handBackTo. The tests cover menu routing,
 * saving from the setting screen, LAN search, Wi-Fi camera setup through the tips, the
 * wrong-network prompt and refusal of a duplicate.
 */
package com.pelvavik.wizard;

import static com.pelvavik.wizard.WizardTestSupport.clickDialog;
import static com.pelvavik.wizard.WizardTestSupport.close;
import static com.pelvavik.wizard.WizardTestSupport.comeBack;
import static com.pelvavik.wizard.WizardTestSupport.handBack;
import static com.pelvavik.wizard.WizardTestSupport.handBackTo;
import static com.pelvavik.wizard.WizardTestSupport.joinWifi;
import static com.pelvavik.wizard.WizardTestSupport.next;
import static com.pelvavik.wizard.WizardTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorsatec.sdk.database.DatabaseHelper;
import com.luda.farmcam.R;
import com.velvalia.main.ActivityMain;
import com.velvalia.main.ActivitySetting;
import com.velvalia.main.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import p2plink.SimCamera;
import p2plink.SimNetwork;

@RunWith(RobolectricTestRunner.class)
public class ActivityWizardTest {

    /**
     * Started fresh in setUp. Results are handed back to it at the end of a chain, and its list
     * view is checked.
     */
    private ActivityMain main;
    /**
     * Opened by main's add button. The menus are started from it for a result, and their results
     * come back to it.
     */
    private ActivityWizard wizard;

    @Before
    public void setUp() {
        AppTestSupport.phone();
        // deviceList is static, so entries left by an earlier test would break the single-entry
        // counts.
        ActivityMain.deviceList.clear();
        main = start(ActivityMain.class, new Intent());
        main.findViewById(R.id.img_add_device).performClick();
        wizard = next(main, ActivityWizard.class);
    }

    @After
    public void tearDown() {
        close(true);
    }

    private ActivityAddDeviceMenu menu(int choiceId) {
        wizard.findViewById(choiceId).performClick();
        // Each choice starts the menu for a result, which is why next can take it from the
        // wizard's started-for-result queue.
        return next(wizard, ActivityAddDeviceMenu.class);
    }

    private ActivityAddDeviceTips wifiCameraTips() {
        ActivityAddDeviceMenu menu = menu(R.id.ivSettingWizardPageAddDeviceTipsSearchWifiDirect);
        menu.findViewById(R.id.btnSettingWizardPageAddNewDevice).performClick();
        ActivityAddDeviceWifi method = next(menu, ActivityAddDeviceWifi.class);
        method.findViewById(R.id.btnAddDeviceViaWifi).performClick();
        // Wi-Fi camera menu, then new device, then via Wi-Fi leads to the tips. The three screens
        // stay open beneath it as callers for the results handed back later.
        return next(method, ActivityAddDeviceTips.class);
    }

    /** Swipes to the last tip page, where OK shows, and presses it. */
    private void okOnLastTip(ActivityAddDeviceTips tips) {
        View ok = tips.findViewById(R.id.btnOK);
        assertEquals(View.INVISIBLE, ok.getVisibility());
        ((ViewPager) tips.findViewById(R.id.viewPagerBatCamKit)).setCurrentItem(2, false);
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
    }

    private void assertMainShows(String name) {
        // The list view, the static list and the database must each hold exactly one camera, so a
        // second save would break one of the counts.
        assertEquals(1, ((ListView) main.findViewById(R.id.lst_cams)).getAdapter().getCount());
        assertEquals(name, ActivityMain.deviceList.get(0).getCam_name());
        DatabaseHelper db = new DatabaseHelper(main);
        assertEquals(1, db.getCount());
        db.close();
    }

    @Test
    public void addButtonOpensWizardWhoseChoicesOpenTheAddScreens() {
        ActivityAddDeviceMenu wifiMenu = menu(R.id.ivSettingWizardPageAddDeviceTipsSearchWifiDirect);
        // The Wi-Fi choice opens the menu titled add_wifi_camera. The battery choice opens the
        // same menu class with different targets.
        assertEquals(wifiMenu.getString(R.string.add_wifi_camera),
                ((TextView) wifiMenu.findViewById(R.id.tvTitle)).getText().toString());
        wifiMenu.findViewById(R.id.btnSettingWizardPageAddNewDevice).performClick();
        next(wifiMenu, ActivityAddDeviceWifi.class);
        // The menu stays open after starting a screen, so both of its buttons can be tried on it
        // in turn.
        wifiMenu.findViewById(R.id.btnSettingWizardPageAddExistDevice).performClick();
        // The existing-device path opens the setting screen with action add_device.
        assertEquals("add_device", next(wifiMenu, ActivitySetting.class).getIntent().getStringExtra("action"));

        ActivityAddDeviceMenu batteryMenu = menu(R.id.ivSettingWizardPageAddBatteryCameraKit);
        batteryMenu.findViewById(R.id.btnSettingWizardPageAddNewDevice).performClick();
        // For the battery kit, new device leads to the gateway screen, and the other way leads to
        // the tips.
        next(batteryMenu, ActivityAddGateway.class);
        batteryMenu.findViewById(R.id.btnSettingWizardPageAddOtherWay).performClick();
        next(batteryMenu, ActivityAddDeviceTips.class);

        // Back closes the wizard.
        wizard.findViewById(R.id.imgBack).performClick();
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void cameraSavedBySettingReachesMainThroughWizard() {
        ActivityAddDeviceMenu menu = menu(R.id.ivSettingWizardPageAddDeviceTipsSearchWifiDirect);
        menu.findViewById(R.id.btnSettingWizardPageAddExistDevice).performClick();
        ActivitySetting setting = next(menu, ActivitySetting.class);
        ((EditText) setting.findViewById(R.id.cam_name)).setText("Barn");
        ((EditText) setting.findViewById(R.id.dev_id1)).setText("CAMA-000101-FARMA");
        ((EditText) setting.findViewById(R.id.view_pwd)).setText("123456");
        setting.findViewById(R.id.btn_save).performClick();
        // Confirms the dialog the save raises. The result then travels setting, menu, wizard,
        // main.
        clickDialog(R.id.message_dialog_positive);

        handBackTo(main, setting);

        assertMainShows("Barn");
        assertEquals("CAMA-000101-FARMA", ActivityMain.deviceList.get(0).getDev_id1());
        // The saved camera also connects. The connection is not immediate, so the test waits for
        // it.
        AppTestSupport.waitUntil("Barn connected", () -> ActivityMain.deviceList.get(0).isConnected());
    }

    @Test
    public void cameraFoundByLanSearchOpensTheSettingScreenWithItsDid() {
        ActivityAddDeviceMenu menu = menu(R.id.ivSettingWizardPageAddDeviceTipsSearchWifiDirect);
        menu.findViewById(R.id.btnSettingWizardPageAddNewDevice).performClick();
        ActivityAddDeviceWifi method = next(menu, ActivityAddDeviceWifi.class);
        method.findViewById(R.id.btnAddDeviceVaiLan).performClick();
        // The search results appear in a dialog only after a while, so the test waits for the list
        // to exist.
        AppTestSupport.waitUntil("cameras found", () -> ShadowDialog.getLatestDialog().findViewById(R.id.lstSearchResult) != null);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstSearchResult)).performItemClick(0);

        ActivitySetting setting = next(method, ActivitySetting.class);
        EditText did = setting.findViewById(R.id.dev_id1);
        assertEquals("CAMA-000101-FARMA", did.getText().toString());
        // The DID field is filled from the found camera and locked.
        assertFalse(did.isEnabled());
    }

    @Test
    public void wifiCameraFoundThroughTipsGetsHomeWifiAndIsSavedOnMain() {
        // The phone is joined to the camera's own access point. In the next test, FarmNet gets a
        // Wi-Fi settings prompt instead of a search.
        joinWifi("HD-000101");
        ActivityAddDeviceTips tips = wifiCameraTips();
        okOnLastTip(tips);

        // The camera answers the LAN search, the phone connects and the camera's Wi-Fi page opens once.
        AppTestSupport.waitUntil("camera connected", () -> shadowOf(tips).peekNextStartedActivityForResult() != null);
        com.velvalia.main.ActivityAddDeviceWifi cameraWifi = next(tips, com.velvalia.main.ActivityAddDeviceWifi.class);
        // That screen reads its device from a static field, which holds the camera the search
        // found.
        assertEquals("CAMA-000101-FARMA", com.velvalia.main.ActivityAddDeviceWifi.device.getDev_id1());
        AppTestSupport.waitUntil("AP list", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        // No second start is queued, so the camera's Wi-Fi page opened only once.
        assertNull(shadowOf(tips).peekNextStartedActivityForResult());

        // The camera's access points (27 -> 28); the chosen one is sent (29 -> 30).
        ListView aps = ShadowDialog.getLatestDialog().findViewById(R.id.lstSearchResult);
        // Item 0 is FarmNet but item 2 is picked. The camera then holds Stable, so the chosen
        // position is what gets sent, not the first entry.
        assertEquals("FarmNet", aps.getAdapter().getItem(0));
        shadowOf(aps).performItemClick(2);
        ((EditText) cameraWifi.findViewById(R.id.etWiFiPassword)).setText("stable-pass");
        cameraWifi.findViewById(R.id.btnOk).performClick();
        AppTestSupport.waitUntil("Wi-Fi set", () -> ShadowDialog.getLatestDialog().isShowing());
        clickDialog(R.id.message_dialog_positive);
        SimCamera camera = SimNetwork.get().find("CAMA-000101-FARMA");
        assertEquals("Stable", camera.wifiSsid);
        // After the check, the camera's Wi-Fi is overwritten, so later steps see FarmNet and its
        // password.
        camera.wifiSsid = "FarmNet";
        camera.wifiPassword = "barn-door-7";

        handBackTo(wizard, cameraWifi);
        // The wizard's result names device index 0 and asks for a countdown. handBack then
        // delivers it to main.
        assertEquals(0, shadowOf(wizard).getResultIntent().getIntExtra("P2PDev_index", -1));
        assertTrue(shadowOf(wizard).getResultIntent().getBooleanExtra("needToCountdown", false));
        handBack(wizard);
        assertMainShows("HD-000101");
    }

    @Test
    public void tipsOffTheCameraAccessPointSendThePhoneToWifiSettings() {
        joinWifi("FarmNet");
        ActivityAddDeviceTips tips = wifiCameraTips();
        okOnLastTip(tips);

        // Not on the camera's access point, the tips screen asks the user to change Wi-Fi instead
        // of searching.
        assertEquals(tips.getString(R.string.tip_wifi_setting), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.message_dialog_message)).getText().toString());
        clickDialog(R.id.message_dialog_positive);
        // Positive opens the system Wi-Fi settings for a result.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(tips).peekNextStartedActivityForResult().intent.getAction());
        comeBack(tips, Activity.RESULT_CANCELED);
        // Coming back cancelled shows the prompt again and keeps the tips screen open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(tips.isFinishing());
    }

    @Test
    public void cameraAlreadyInTheListIsNotSavedTwice() {
        ActivityMain.deviceList.add(AppTestSupport.saveCamera("Barn", "CAMA-000101-FARMA", "123456"));
        ActivityAddDeviceMenu menu = menu(R.id.ivSettingWizardPageAddDeviceTipsSearchWifiDirect);
        // The camera's Wi-Fi page reports it through the Wi-Fi method screen and the menu.
        Intent added = new Intent().putExtra("NewDeviceDID", "cama-000101-farma").putExtra("NewDevicePwd", "123456")
                .putExtra("add_method", 1002).putExtra("P2PDev_index", -1);
        // Rather than walking the setup screens, the menu is finished with the result they pass
        // up, and handBack gives it to the wizard.
        menu.setResult(Activity.RESULT_OK, added);
        menu.finish();
        handBack(menu);

        assertEquals(wizard.getString(R.string.tips_same_did), ShadowToast.getTextOfLatestToast());
        // The wizard toasts tips_same_did and passes index -1 on, and the list keeps its single
        // entry.
        assertEquals(-1, shadowOf(wizard).getResultIntent().getIntExtra("P2PDev_index", 0));
        assertEquals(1, ActivityMain.deviceList.size());
    }
}
