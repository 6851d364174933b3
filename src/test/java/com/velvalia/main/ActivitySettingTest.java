package com.velvalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.SearchLAN_Result;
import com.luda.farmcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingTest {

    @Before
    public void setUp() {
        AppTestSupport.phoneWithP2P();
    }

    /**
     * setup() runs the activity through create, start and resume, so its views and listeners exist
     * when the test clicks them.
     */
    static Activity open(Intent intent) {
        return Robolectric.buildActivity(ActivitySetting.class, intent).setup().get();
    }

    /**
     * The "action" extra set to add_device opens the screen in its add mode, the one every test
     * here uses.
     */
    static Intent add() {
        return new Intent().putExtra("action", "add_device");
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Works for EditText fields too, as EditText extends TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The shown MessageDialog's message. */
    static String message() {
        // Only the latest dialog is read, so a test must check a message before a later dialog
        // replaces it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_message)).getText().toString();
    }

    static void clickDialog(int buttonId) {
        // On a dialog without that id, findViewById returns null and the click throws
        // NullPointerException.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    @Test
    public void addByHandSavesTheCameraAndReturnsItsIndex() {
        Activity a = open(add());
        assertEquals(a.getString(R.string.add_existing_device), text(a, R.id.text_Title));
        type(a, R.id.cam_name, "Pond");
        // The id is typed in lower case and without dashes; the saved camera holds
        // "CAMA-000101-FARMA", so the screen upper-cases it and splits it 4-6-5 before saving.
        type(a, R.id.dev_id1, "cama000101farma");
        type(a, R.id.view_pwd, "123456");
        a.findViewById(R.id.btn_save).performClick();
        // Save first shows a confirmation whose text is comfirm_save_system; its positive button
        // continues the save.
        assertEquals(a.getString(R.string.comfirm_save_system), message());
        clickDialog(R.id.message_dialog_positive);

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Index 0 is the camera's place in deviceList, which setUp emptied.
        assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("P2PDev_index", -1));
        P2PDev saved = ActivityMain.deviceList.get(0);
        assertEquals("CAMA-000101-FARMA", saved.getDev_id1());
        // The row is looked up by the normalised id, not by the typed one; try-with-resources
        // closes the helper afterwards.
        try (DatabaseHelper db = new DatabaseHelper(a)) {
            assertEquals("Pond", db.querySystemName("CAMA-000101-FARMA"));
        }
    }

    @Test
    public void addedOvCameraOffersItsSetupAndStaysSavedOnSkip() {
        Activity a = open(add());
        type(a, R.id.cam_name, "Gate");
        type(a, R.id.dev_id1, "OVSC-000102-FARMB");
        type(a, R.id.view_pwd, "ov2024");
        a.findViewById(R.id.btn_save).performClick();
        clickDialog(R.id.message_dialog_positive);
        // For this id the confirmation is followed by a second dialog whose positive button reads
        // btn_setup; its negative button skips the setup.
        assertEquals(a.getString(R.string.btn_setup),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_positive)).getText().toString());
        clickDialog(R.id.message_dialog_negative);

        // Skipping starts ActivityMain with add_camera set instead of returning a result, and the
        // camera is already saved by then.
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("add_camera", false));
        assertTrue(a.isFinishing());
        assertEquals("OVSC-000102-FARMB", ActivityMain.deviceList.get(0).getDev_id1());
        try (DatabaseHelper db = new DatabaseHelper(a)) {
            assertEquals("Gate", db.querySystemName("OVSC-000102-FARMB"));
        }

        Activity setup = open(add());
        type(setup, R.id.cam_name, "Gate 2");
        // "0102" becomes "0112", giving OVSC-000112-FARMB, a second id that the duplicate check
        // lets through; no password is typed for it.
        type(setup, R.id.dev_id1, "OVSC-000102-FARMB".replace("0102", "0112"));
        setup.findViewById(R.id.btn_save).performClick();
        // The first positive click confirms the save, the second accepts the setup offer.
        clickDialog(R.id.message_dialog_positive);
        clickDialog(R.id.message_dialog_positive);
        Intent guide = shadowOf(setup).getNextStartedActivity();
        assertEquals("com.sensorcam.wizard.FirstGuideOnActivity", guide.getComponent().getClassName());
        assertTrue(guide.getBooleanExtra("isOvSerial", false));
        // Two cameras in the list show the second one was saved before the guide was started.
        assertEquals(2, ActivityMain.deviceList.size());
    }

    @Test
    public void addRefusesEmptyShortMalformedAndKnownIds() {
        // A camera already saved and listed, so the last case can reach the duplicate check.
        ActivityMain.deviceList.add(AppTestSupport.saveCamera("Barn", "CAMA-000101-FARMA", "123456"));
        Activity a = open(add());
        // Each row holds a name, a typed id and the expected message, and each row breaks one rule
        // only: "CAMA000101" is 10 characters and gets tips_did_15_char, while "CAMA-0001O1-FARMA"
        // has the right length but a letter O among the digits. The lower-case copy of the saved
        // id gets tips_same_did, so the duplicate check ignores case.
        String[][] cases = { { "", "CAMA-000101-FARMA", a.getString(R.string.tips_input_camname) },
                { "Pond", " ", a.getString(R.string.tips_input_devid) },
                { "Pond", "CAMA000101", a.getString(R.string.tips_did_15_char) },
                { "Pond", "CAMA-0001O1-FARMA", a.getString(R.string.tips_invalid_did) },
                { "Pond", "cama-000101-farma", a.getString(R.string.tips_same_did) } };
        for (String[] c : cases) {
            type(a, R.id.cam_name, c[0]);
            type(a, R.id.dev_id1, c[1]);
            a.findViewById(R.id.btn_save).performClick();
            assertEquals(c[2], message());
            clickDialog(R.id.message_dialog_positive);
            // Each refusal's dialog closes on its positive button and leaves the screen open for
            // the next try.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertFalse(a.isFinishing());
        try (DatabaseHelper db = new DatabaseHelper(a)) {
            // Only the Barn camera's row exists, so none of the refused inputs was stored.
            assertEquals(1, db.getCount());
        }
    }

    @Test
    public void lanSearchFillsTheIdAndSearchesAgain() {
        Activity a = open(add());
        a.findViewById(R.id.btn_search).performClick();
        AppTestSupport.waitUntil("the search result list", () -> ShadowDialog.getLatestDialog().findViewById(R.id.lstSearchResult) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lstSearchResult);
        assertEquals(a.getString(R.string.title_dlg_search),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_title)).getText().toString());
        assertTrue(list.getAdapter().getCount() >= 4);

        // The negative button starts a new search; the wait reads the count of the list held from
        // the first search.
        clickDialog(R.id.message_dialog_negative);
        AppTestSupport.waitUntil("the second search", () -> list.getAdapter().getCount() >= 4);
        // Picking the third row copies its SearchLAN_Result's id into dev_id1 and closes the
        // dialog.
        shadowOf(list).performItemClick(2);
        assertEquals(((SearchLAN_Result) list.getAdapter().getItem(2)).getDevId(), text(a, R.id.dev_id1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void scannedCodeFillsTheIdAndANonIdIsRefusedOnSave() {
        Activity a = open(add());
        a.findViewById(R.id.btn_scan_qrcode).performClick();
        // The scan button starts the barcode scanner for a result; receiveResult hands back what
        // it read under SCAN_RESULT.
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "OVSC-000102-FARMB"));
        assertEquals("OVSC-000102-FARMB", text(a, R.id.dev_id1));

        // A URL is a scan result that is not a device id; saving with it gets tips_invalid_did.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://example.org/x"));
        type(a, R.id.cam_name, "Gate");
        a.findViewById(R.id.btn_save).performClick();
        assertEquals(a.getString(R.string.tips_invalid_did), message());
    }

    @Test
    public void longPressJoinsTheCameraAccessPoint() {
        Activity a = open(add());
        WifiManager wifi = (WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, a long press turns it on behind a waiting dialog, and the test waits for
        // both.
        wifi.setWifiEnabled(false);
        a.findViewById(R.id.btn_search).performLongClick();
        AppTestSupport.waitUntil("Wi-Fi on and the wait closed", () -> wifi.isWifiEnabled() && !ShadowDialog.getLatestDialog().isShowing());

        // Of the two scan results only one is listed, the SSID shaped like a camera's access
        // point.
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(scanResult("FarmNet"), scanResult("HD-000777"))));
        a.findViewById(R.id.btn_search).performLongClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lstSearchResult);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        // Joining adds a network whose SSID and key are wrapped in double quotes, as
        // WifiConfiguration takes plain-text values, and then enables it; the key is the fixed
        // "12345678".
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"HD-000777\"", joined.SSID);
        assertEquals("\"12345678\"", joined.preSharedKey);
        assertEquals(joined.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    /**
     * Only SSID is set; the other fields keep their defaults.
     */
    private static ScanResult scanResult(String ssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        return r;
    }

    @Test
    public void cancelReturnsToTheMainListOnlyForAManualAdd() {
        Activity a = open(add());
        // A manual add's cancel returns RESULT_CANCELED with back_to_main set in the result
        // intent.
        a.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("back_to_main", false));

        // layout_style 1 with search_lan_did opens the screen for a camera found on the LAN: the
        // id is filled in and locked, and the password starts as device_default_admin_psw.
        Activity lan = open(add().putExtra("layout_style", 1).putExtra("search_lan_did", "RVDP-000103-FARMC"));
        assertEquals("RVDP-000103-FARMC", text(lan, R.id.dev_id1));
        assertFalse(lan.findViewById(R.id.dev_id1).isEnabled());
        assertEquals(lan.getString(R.string.device_default_admin_psw), text(lan, R.id.view_pwd));
        // Unlike the manual add's cancel, Back here finishes with no result intent and so without
        // the back_to_main flag.
        lan.findViewById(R.id.btn_Back).performClick();
        assertTrue(lan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lan).getResultCode());
        assertNull(shadowOf(lan).getResultIntent());
    }
}
