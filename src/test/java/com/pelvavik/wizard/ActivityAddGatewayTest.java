/*
 * Drives the battery-camera kit's gateway flow through real screens under Robolectric. The path
 * runs from the device list's add button, through the wizard and the kit menu, into
 * ActivityAddGateway's pages: tip, QR scan, Wi-Fi settings, tone page, then the check page.
 * WizardTestSupport starts each screen from the intent its caller asked for and hands results back
 * up the chain, so results reach ActivityMain as they would on a phone. The tests cover saving the
 * gateway on the main list, a reinstall that reports failure, the check page blocking taps meant
 * for the sound page under it, back navigation, and refused codes.
 */
package com.pelvavik.wizard;

import static com.pelvavik.wizard.WizardTestSupport.clickDialog;
import static com.pelvavik.wizard.WizardTestSupport.close;
import static com.pelvavik.wizard.WizardTestSupport.comeBack;
import static com.pelvavik.wizard.WizardTestSupport.handBackTo;
import static com.pelvavik.wizard.WizardTestSupport.idle;
import static com.pelvavik.wizard.WizardTestSupport.joinWifi;
import static com.pelvavik.wizard.WizardTestSupport.micHearsSpeaker;
import static com.pelvavik.wizard.WizardTestSupport.next;
import static com.pelvavik.wizard.WizardTestSupport.scan;
import static com.pelvavik.wizard.WizardTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.luda.farmcam.R;
import com.velvalia.main.ActivityMain;
import com.velvalia.main.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ActivityAddGatewayTest {

    private ActivityAddGateway gateway;

    @Before
    public void setUp() {
        AppTestSupport.phone();
        // deviceList is static and the tests read its contents, so it is emptied before each test.
        ActivityMain.deviceList.clear();
    }

    @After
    public void tearDown() {
        // Ends every screen started in the test, newest first, and forgets the recorded callers.
        close(true);
    }

    private Fragment page() {
        // The current step is whichever fragment sits in main_container, so page() follows each
        // replace the activity makes.
        return gateway.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private void click(int id) {
        page().getView().findViewById(id).performClick();
        // A click may post fragment changes, and idling the main looper lets them land before the
        // next page() check.
        idle();
    }

    private void scanGateway(String did) {
        click(R.id.btnOK);
        assertTrue(page() instanceof GatewayQrScanFragment);
        // Hands the text straight to the scanner's result handler, so no camera frames are needed.
        scan(page().getView().findViewById(R.id.barcode_scanner), did);
    }

    /** From the Wi-Fi settings page: the phone's network, then its password in the Wi-Fi dialog. */
    private void giveHomeWifi(String password) {
        joinWifi("FarmNet");
        click(R.id.btnOK);
        // Coming back from the system settings brings up the Wi-Fi dialog. Its security line is
        // joinWifi's capabilities string prefixed with ": ".
        comeBack(gateway, Activity.RESULT_OK);
        assertEquals("FarmNet", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvWiFiSSID)).getText());
        assertEquals(": [WPA2-PSK-CCMP][ESS]", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvWiFiSecurity)).getText().toString());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etWiFiPassword)).setText(password);
        // Positive with a password moves on. In backFromTheGatewayPagesLeadsToTheTipThenOut,
        // positive with no password keeps the dialog.
        clickDialog(R.id.message_dialog_positive);
    }

    /** From the device list's add button through the battery-camera kit menu to the gateway's check page. */
    private ActivityMain toCheckPage() {
        // Must run before the tone page, because the microphone only hears what the speaker plays
        // after this call. That replay is how the tone reply reaches the check page.
        micHearsSpeaker();
        ActivityMain main = start(ActivityMain.class, new Intent());
        main.findViewById(R.id.img_add_device).performClick();
        ActivityWizard wizard = next(main, ActivityWizard.class);
        wizard.findViewById(R.id.ivSettingWizardPageAddBatteryCameraKit).performClick();
        ActivityAddDeviceMenu menu = next(wizard, ActivityAddDeviceMenu.class);
        menu.findViewById(R.id.btnSettingWizardPageAddNewDevice).performClick();
        gateway = next(menu, ActivityAddGateway.class);
        assertTrue(page() instanceof GatewayTipFragment);

        scanGateway("SMHT-000104-FARMD");
        assertTrue(page() instanceof WifiSettingsFragment);
        giveHomeWifi("barn-door-7");

        // The tones of SSID and password play; the microphone hears them back and the check page shows.
        assertTrue(page() instanceof SoundWifiConfigFragment);
        View ok = page().getView().findViewById(R.id.btnOK);
        // OK starts invisible. The test moves the pager to index 1 without smooth scrolling and
        // then clicks OK.
        assertEquals(View.INVISIBLE, ok.getVisibility());
        ((ViewPager) page().getView().findViewById(R.id.viewPager)).setCurrentItem(1, false);
        ok.performClick();
        // The check page is not yet showing when the click returns, so the test waits on the
        // condition instead of checking once.
        AppTestSupport.waitUntil("tone reply", () -> page() instanceof GatewayCheckFragment);
        return main;
    }

    @Test
    public void gatewayScannedAndGivenWifiByToneIsSavedOnMain() {
        ActivityMain main = toCheckPage();
        click(R.id.btnOK);
        // The DID goes back in the NewDeviceDID extra. handBackTo then relays each finished
        // screen's result in turn: gateway to menu, menu to wizard, wizard to main.
        assertEquals("SMHT-000104-FARMD", shadowOf(gateway).getResultIntent().getStringExtra("NewDeviceDID"));
        handBackTo(main, gateway);
        // HD-000104 is expected although no name was typed, so main gives the gateway a name of
        // its own.
        assertEquals("HD-000104", ActivityMain.deviceList.get(0).getCam_name());
        assertEquals("SMHT-000104-FARMD", ActivityMain.deviceList.get(0).getDev_id1());
    }

    @Test
    public void reinstallOnTheCheckPageTellsTheDeviceListTheAddFailed() {
        ActivityMain main = toCheckPage();
        // Reinstall still ends with a result handed back. Main turns it into a "not added" dialog
        // and adds nothing to deviceList.
        click(R.id.btnReinstall);
        handBackTo(main, gateway);
        assertTrue(ActivityMain.deviceList.isEmpty());
        assertTrue(shadowOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).innerText()
                .contains("The camera was not added."));
    }

    @Test
    public void theCheckPageCoversTheSoundPageAndTakesItsTaps() {
        toCheckPage();
        View send = null;
        for (Fragment f : gateway.getSupportFragmentManager().getFragments()) {
            if (f instanceof SoundWifiConfigFragment) send = f.getView().findViewById(R.id.btnOK);
        }
        // The sound page's button is still laid out and shown under the check page, so the cover
        // can only be shown by touch, not by visibility.
        assertTrue(send.isShown() && send.getWidth() > 0);
        AtomicBoolean reached = new AtomicBoolean();
        send.setOnTouchListener((v, e) -> {
            reached.set(true);
            return false;
        });
        int[] at = new int[2];
        send.getLocationInWindow(at);
        // The touch goes to the button's centre in window coordinates. It is sent through the
        // decor view so that hit-testing follows the real stacking of views.
        float x = at[0] + send.getWidth() / 2f, y = at[1] + send.getHeight() / 2f;
        View decor = gateway.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Neither DOWN nor UP reached the button's listener, and the check page stays, so the
        // check page takes the touches.
        assertFalse(reached.get());
        assertTrue(page() instanceof GatewayCheckFragment);
    }

    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_message)).getText().toString();
    }

    @Test
    public void backFromTheGatewayPagesLeadsToTheTipThenOut() {
        // Started without a caller, so the outcome is read from its own result code instead of
        // being handed back.
        gateway = start(ActivityAddGateway.class, new Intent());
        click(R.id.btnOK);
        // Back from the QR page returns to the tip page.
        click(R.id.btnBack);
        assertTrue(page() instanceof GatewayTipFragment);

        scanGateway("SMHT-000104-FARMD");
        joinWifi("FarmNet");
        click(R.id.btnOK);
        // Cancelling out of the system settings still shows the Wi-Fi dialog, and its password
        // stays empty.
        comeBack(gateway, Activity.RESULT_CANCELED);
        clickDialog(R.id.message_dialog_positive);
        // With no password, positive keeps the dialog up and the flow does not advance.
        assertTrue("no password, no step", ShadowDialog.getLatestDialog().isShowing());
        // Negative leaves the Wi-Fi step and returns to the tip page, not to the scan page.
        clickDialog(R.id.message_dialog_negative);
        assertTrue(page() instanceof GatewayTipFragment);

        click(R.id.btnBack);
        // Back on the tip page ends the activity with RESULT_CANCELED.
        assertTrue(gateway.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gateway).getResultCode());
    }

    @Test
    public void codeThatIsNoNewGatewayIsRefused() {
        // A listed camera with this DID makes the later scan a duplicate.
        ActivityMain.deviceList.add(AppTestSupport.saveCamera("Field", "SMHT-000104-FARMD", "hub777"));
        gateway = start(ActivityAddGateway.class, new Intent());
        // A URL is not a DID, so it gets the invalid-DID message.
        scanGateway("https://example.org/");
        assertEquals(gateway.getString(R.string.tips_invalid_did), dialogMessage());
        clickDialog(R.id.message_dialog_negative);

        // The lower-case form of a listed DID is still refused as the same DID, so the comparison
        // ignores case. The QR page stays for another scan.
        scan(page().getView().findViewById(R.id.barcode_scanner), "smht-000104-farmd");
        assertEquals(gateway.getString(R.string.tips_same_did), dialogMessage());
        assertTrue(page() instanceof GatewayQrScanFragment);
    }
}
