/*
 * Adds a camera by scanning its DID from a QR or Code 39 barcode, then sending Wi-Fi details to it
 * as high-frequency sound. A newly scanned valid DID hides the scanner and shows a dialog that
 * opens system Wi-Fi settings with request 1001. On return, onActivityResult reads the current
 * SSID and asks for a password, then playWifiInfo plays the encoded SSID and password. The
 * activity then optionally saves the device and returns NewDeviceDID with RESULT_OK. Meanwhile a
 * VoiceRecognizer on the same frequency table listens from onResume to onPause, and a decoded
 * reply posted through the handler also finishes the activity with the DID. deviceDID, wifiSsid,
 * wifiPassword and the dialogs live in inherited fields.
 */
package com.velvalia.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.lorsatec.sdk.general.NetworkHelper;
import com.luda.farmcam.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import voice.SSIDWiFiInfo;
import voice.WiFiInfo;
import voice.decoder.DataDecoder;
import voice.decoder.VoiceRecognizer;
import voice.decoder.VoiceRecognizerListener;
import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;

public class ActivityAddDeviceSupersonic extends AppBaseActivity {

    private static final Collection<BarcodeFormat> SUPPORTED_FORMATS = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);

    private VoicePlayer voicePlayer;
    private VoiceRecognizer voiceRecognizer;
    private TextView titleView;
    private DecoratedBarcodeView barcodeView;

    /**
     * decodeContinuous calls this for every decoded frame. Comparing the text with deviceDID drops
     * repeats of the same code. deviceDID is set even when the code is invalid, so an invalid code
     * is also ignored after its first read.
     */
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @SuppressLint("SetTextI18n")
        @Override
        public void barcodeResult(BarcodeResult result) {
            String didStr = result.getText();
            if (didStr != null && !didStr.isEmpty() && !didStr.equals(deviceDID)) {
                barcodeView.setStatusText(didStr);
                deviceDID = didStr;

                // Only a DID that passes the check hides the scanner and moves on to Wi-Fi setup.
                // An invalid one just stays in the status text.
                if (new DeviceIdChecker().isValidDid(didStr)) {
                    barcodeView.setVisibility(View.INVISIBLE);
                    titleView.setText(didStr + " Found");
                    showWifiSettingsDialog();
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    private void showWifiSettingsDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setDialogTitle(getText(R.string.note));
        dialog.setDialogMessage(getText(R.string.tip_wifi_setting));


        // Request code 1001 is the value onActivityResult checks, so the password step only
        // follows a return from this settings screen.
        dialog.setPositiveButton(getText(R.string.btn_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 1001);
            }
        });
        dialog.showDialog();
    }

    /**
     * what 1 carries a recognition result string and what 2 marks the start of recognition. Both
     * arrive through this handler so the toasts and finish run on the thread that created it.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                String result = (String) msg.obj;
                // An empty result, from a failed decode, is ignored and listening goes on.
                if (result != null && !result.isEmpty()) {
                    // A reply can be heard before a valid DID is scanned; such a DID is not saved.
                    if (needToSaveInDatabase && new DeviceIdChecker().isValidDid(deviceDID))
                        saveDeviceToDatabase();

                    // The launching intent is reused as the result data, so the caller reads
                    // NewDeviceDID from it.
                    Intent intent = getIntent();
                    intent.putExtra("NewDeviceDID", deviceDID);
                    setResult(Activity.RESULT_OK, intent);

                    finish();

                    Toast.makeText(ActivityAddDeviceSupersonic.this, result, Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 2) {
                Toast.makeText(ActivityAddDeviceSupersonic.this, getText(R.string.set_wifi_info_to_camera), Toast.LENGTH_SHORT).show();
            }

            return true;
        }
    });

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, because leaving the Wi-Fi settings screen gives no
        // meaningful result.
        if (requestCode == 1001) {
            NetworkHelper networkHelper = new NetworkHelper(this);
            // The SSID is read after the user returns, so it is the network they chose in
            // settings.
            wifiSsid = networkHelper.getNowSSIDWithIpVisible();
            signalLevel = networkHelper.getSignalLevel();
            securityCapabilities = networkHelper.getSecurityCapabilities(wifiSsid);
            showWifiPasswordDialog(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With an empty password, tapping does nothing and the dialog stays open.
                    if (passwordEdit.length() > 0) {
                        wifiPassword = passwordEdit.getText().toString();
                        // The sound is started before the activity finishes, and it is the only
                        // step that sends the credentials to the camera.
                        playWifiInfo();
                        messageDialog.dismissDialog();
                        if (needToSaveInDatabase)
                            saveDeviceToDatabase();

                        Intent intent = getIntent();
                        intent.putExtra("NewDeviceDID", deviceDID);
                        setResult(Activity.RESULT_OK, intent);

                        finish();
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        } else

            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On create.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_supersonic);
        // Defaults to false, so unless the caller asks, the device is not saved here and is only
        // returned as NewDeviceDID.
        needToSaveInDatabase = getIntent().getBooleanExtra("NeedToSaveInDatabase", false);

        titleView = (TextView) findViewById(R.id.tvQrCodeTiTle);
        titleView.setText(R.string.setting_wizard_page_scan_qrcode);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(SUPPORTED_FORMATS));
        barcodeView.decodeContinuous(barcodeCallback);
        barcodeView.setVisibility(View.VISIBLE);

        ((ImageView) findViewById(R.id.imgBack)).setOnClickListener(backClickListener);

        // Created here because the password dialog's OK handler dismisses messageDialog after
        // returning from settings.
        messageDialog = new MessageDialog(this);

        setupVoiceRecognition();
    }

    private void setupVoiceRecognition() {

        setMediaVolume();
        // 19 tones spaced 150 Hz apart, from 16000 to 16000 + 18 × 150 = 18700 Hz. The player and
        // the recognizer must share this exact table to understand each other.
        int[] freqs = new int[19];
        for (int i = 0; i < freqs.length; i++)
            freqs[i] = 16000 + i * 150;
        voicePlayer = new VoicePlayer();
        voicePlayer.setFreqs(freqs);

        //init voice recognizer
        voiceRecognizer = new VoiceRecognizer(44100);
        voiceRecognizer.setFreqs(freqs);
        voiceRecognizer.setListener(new VoiceRecognizerListener() {
            @Override
            public void onRecognizeStart(float progress) {
                handler.sendMessage(handler.obtainMessage(2));
            }

            @Override
            public void onRecognizeEnd(float progress, int code, String data) {
                String result = "";
                // A non-zero code leaves result empty, and the handler then ignores it.
                if (code == 0) {
                    //get the data
                    byte[] byteData = data.getBytes();
                    // The type decides which decoder reads the bytes: type 1 as SSID and password,
                    // type 0 as a MAC and password, type 3 as plain text. Any other type is
                    // reported as unknown.
                    int type = DataDecoder.decodeInfoType(byteData);

                    if (type == 1) {
                        SSIDWiFiInfo wifi = DataDecoder.decodeSSIDWiFi(code, byteData);
                        result = "ssid:" + wifi.ssid + ",pwd:" + wifi.pwd;
                    } else if (type == 0) {
                        WiFiInfo wifi = DataDecoder.decodeWiFi(code, byteData);
                        result = "mac:" + Arrays.toString(wifi.mac) + ",pwd:" + wifi.pwd;
                    } else if (type == 3) {
                        String str = DataDecoder.decodeString(code, byteData);
                        result = str;
                    } else
                        result = "Unknow data";
                }

                handler.sendMessage(handler.obtainMessage(1, result));
            }
        });
    }

    /**
     * On pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The camera and the microphone are both released while the activity is hidden, and
        // onResume restarts them.
        barcodeView.pause();
        voiceRecognizer.stop();
    }

    /**
     * On resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        barcodeView.resume();
        voiceRecognizer.start();
    }

    private void saveDeviceToDatabase() {
        // The model number is "HD-" plus the second dash-separated part of the DID. For example,
        // "ABCD-123456-XYZ" gives "HD-123456". The DID must therefore contain at least one dash.
        String[] stringSet = deviceDID.split("-");
        String modelNo = "HD-";

        String pwd = "123456";
        modelNo += stringSet[1];

        saveDevice(this, modelNo, deviceDID, pwd);
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The recognizer is stopped here only after a DID was found. Otherwise onPause stops
            // it as the activity leaves.
            if ((barcodeView.getVisibility() == View.INVISIBLE) && (voiceRecognizer != null))
                voiceRecognizer.stop();
            goBack();
        }
    };

    private void playWifiInfo() {
        // Plays the encoded SSID and password once, with interval 1000 passed to the player.
        int loopCount = 1;
        int interval = 1000;
        //encode the data and play it
        voicePlayer.play(DataEncoder.encodeSSIDWiFi(wifiSsid, wifiPassword), loopCount, interval);
    }

    public void setMediaVolume() {
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        // 取得最大音量(透過getStreamMaxVolume)
        int volume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    static {
        // The voiceRecog native library is loaded once when the class is initialized, before
        // onCreate creates the player and recognizer.
        try {
            System.loadLibrary("voiceRecog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
