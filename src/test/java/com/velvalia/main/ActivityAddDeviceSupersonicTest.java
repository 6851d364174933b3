/*
 * Drives the sound-pairing add-camera screen. A QR scan picks the camera; the phone's Wi-Fi name
 * and a typed password are then played as audio tones, or a tone reply heard on the microphone
 * completes the add. setUp joins the phone to "FarmNet", routes speaker output to the microphone
 * through the shared wizard helpers, and starts the screen with database saving off. tearDown
 * closes the screen. Tests read the outcome through the activity shadow: its result code and the
 * NewDeviceDID extra of its result intent.
 */
package com.velvalia.main;

import static com.pelvavik.wizard.WizardTestSupport.clickDialog;
import static com.pelvavik.wizard.WizardTestSupport.close;
import static com.pelvavik.wizard.WizardTestSupport.comeBack;
import static com.pelvavik.wizard.WizardTestSupport.joinWifi;
import static com.pelvavik.wizard.WizardTestSupport.micHearsSpeaker;
import static com.pelvavik.wizard.WizardTestSupport.scan;
import static com.pelvavik.wizard.WizardTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.lorsatec.sdk.database.DatabaseHelper;
import com.luda.farmcam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;

@RunWith(RobolectricTestRunner.class)
public class ActivityAddDeviceSupersonicTest {

    private ActivityAddDeviceSupersonic screen;
    private DecoratedBarcodeView scanner;

    @Before
    public void setUp() {
        AppTestSupport.phone();
        joinWifi("FarmNet");
        // Tones played by a VoicePlayer inside the test must reach the screen's listener, which
        // cameraReplies depends on.
        micHearsSpeaker();
        // Started as the battery-camera tips start it.
        Intent intent = new Intent().putExtra("NeedToSaveInDatabase", false);
        // NeedToSaveInDatabase false means a success is reported only through the result intent
        // checked in the tests.
        screen = start(ActivityAddDeviceSupersonic.class, intent);
        scanner = screen.findViewById(R.id.barcode_scanner);
    }

    @After
    public void tearDown() {
        close(true);
    }

    /**
     * The invalid code comes first to show that a code which is not a camera ID leaves the scanner
     * running with no dialog; every caller then continues from the "Found" state.
     */
    private void scanCamera() {
        scan(scanner, "not a camera");
        assertEquals(View.VISIBLE, scanner.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        scan(scanner, "SMHT-000104-FARMD");
        assertEquals(View.INVISIBLE, scanner.getVisibility());
        assertEquals("SMHT-000104-FARMD Found", ((TextView) screen.findViewById(R.id.tvQrCodeTiTle)).getText().toString());
    }

    @Test
    public void scannedCameraGetsThePhoneWifiAsTones() {
        AtomicInteger played = new AtomicInteger();
        // Counting the bytes written to any AudioTrack shows that tones were actually played, not
        // only that the screen finished.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        scanCamera();
        // The first positive click opens the Wi-Fi settings screen. comeBack returns RESULT_OK
        // from it, and the SSID dialog then shows the joined network.
        clickDialog(R.id.message_dialog_positive);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).peekNextStartedActivityForResult().intent.getAction());
        comeBack(screen, Activity.RESULT_OK);
        assertEquals("FarmNet", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvWiFiSSID)).getText().toString());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etWiFiPassword)).setText("barn-door-7");
        clickDialog(R.id.message_dialog_positive);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("SMHT-000104-FARMD", shadowOf(screen).getResultIntent().getStringExtra("NewDeviceDID"));
        // Playback can still be running after the screen finishes, so the byte count is polled
        // instead of checked at once.
        AppTestSupport.waitUntil("tones played", () -> played.get() > 0);
    }

    private void cameraReplies() {
        // Nineteen tones 150 Hz apart, starting at 16000 Hz: 16000, 16150, and so on up to 16000 +
        // 18 * 150 = 18700 Hz.
        int[] freqs = new int[19];
        for (int i = 0; i < freqs.length; i++)
            freqs[i] = 16000 + i * 150;
        VoicePlayer camera = new VoicePlayer();
        camera.setFreqs(freqs);
        // The reply carries the same SSID and password typed in the tone test; the screen's toast
        // shows them decoded as "ssid:FarmNet,pwd:barn-door-7".
        camera.play(DataEncoder.encodeSSIDWiFi("FarmNet", "barn-door-7"), 1, 100);
        AppTestSupport.waitUntil("reply heard", screen::isFinishing);
    }

    @Test
    public void toneReplyHeardAddsTheScannedCamera() {
        scanCamera();
        cameraReplies();
        assertEquals("SMHT-000104-FARMD", shadowOf(screen).getResultIntent().getStringExtra("NewDeviceDID"));
        assertEquals("ssid:FarmNet,pwd:barn-door-7", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReplyHeardAfterAnInvalidCodeSavesNoCamera() {
        // The screen started by setUp is closed first, so a second one can be started with
        // database saving on.
        close(true);
        screen = start(ActivityAddDeviceSupersonic.class, new Intent().putExtra("NeedToSaveInDatabase", true));
        scan(screen.findViewById(R.id.barcode_scanner), "not a camera");
        cameraReplies();
        // Only an invalid code was scanned, so even with saving on, the heard reply must leave the
        // database empty.
        assertEquals(0, new DatabaseHelper(screen).getCount());
    }

    @Test
    public void cancelledWifiDialogCancelsTheAdd() {
        scanCamera();
        clickDialog(R.id.message_dialog_positive);
        // Cancelling out of Wi-Fi settings leads to a dialog whose negative button ends the whole
        // add with RESULT_CANCELED.
        comeBack(screen, Activity.RESULT_CANCELED);
        clickDialog(R.id.message_dialog_negative);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
