/*
 * Scans a QR or Code 39 barcode as the gateway id, checks it, and moves the wizard on to
 * WifiSettingsFragment. Decoding runs continuously and each decode beeps. Empty text and the last
 * accepted id are ignored. An id already in ActivityMain.deviceList, or one that DidChecker
 * rejects, shows an error dialog that pauses the camera until OK is pressed. An accepted id is
 * stored in WifiCredentialStore before navigating, and the scanner pauses and resumes with the
 * fragment's lifecycle.
 */
package com.pelvavik.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.base.FragmentNavigator;
import app.ui.base.NavigationException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.luda.farmcam.R;
import com.velvalia.main.ActivityMain;
import com.velvalia.main.DidChecker;
import com.velvalia.main.MessageDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class GatewayQrScanFragment extends WifiSetupFragment {

    /**
     * Restricts the decoder to these two formats, so other barcodes never reach the callback.
     */
    private static final Collection<BarcodeFormat> supportedFormats =
            Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);

    /**
     * Holds the last accepted id. Continuous decoding reports the same code repeatedly while it
     * stays in view, and this comparison prevents a second navigation.
     */
    protected String g_LastDev_ID = "";
    private TextView titleText;
    private DecoratedBarcodeView scannerView;
    private BeepManager beepManager;

    public static GatewayQrScanFragment newInstance() {
        return new GatewayQrScanFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is paused while the fragment is not in the foreground and resumed in
        // onResume; both rely on scannerView having been set in onCreateView.
        scannerView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.resume();
    }

    protected void navigateToNextStep() {
        try {
            FragmentNavigator navigator = getNavigator();
            navigator.setBackStackName(tag);
            navigator.setFragment(WifiSettingsFragment.newInstance());
            navigator.commit();
        } catch (NavigationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        beepManager = new BeepManager(getActivity());
        beepManager.setBeepEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        titleText = view.findViewById(R.id.tvQrCodeTiTle);
        titleText.setText(R.string.setting_wizard_page_scan_qrcode);

        scannerView = view.findViewById(R.id.barcode_scanner);
        scannerView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(supportedFormats));
        scannerView.decodeContinuous(barcodeCallback);
        scannerView.setVisibility(View.VISIBLE);

        return view;
    }

    private boolean isDidAlreadyAdded(String did) {
        // Linear match on getDev_id1 against every device in ActivityMain.deviceList, ignoring
        // case as the wizard does when it saves.
        for (P2PDev p2pDev : ActivityMain.deviceList) {
            if (p2pDev.getDev_id1().equalsIgnoreCase(did)) return true;
        }
        return false;
    }

    private void showErrorDialog(String message) {
        dismissWifiDialog();
        // Pausing stops further decodes while the dialog is up; OK resumes the scanner so that
        // another code can be tried.
        scannerView.pause();
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setMessage(message);
        dialog.addButton(getString(R.string.btn_ok), v -> {
            scannerView.resume();
            wifiDialog.dismiss();
        });
        wifiDialog = dialog.show();
    }

    private final BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // The beep plays before any check, so rejected and repeated codes beep too.
            beepManager.playBeepSoundAndVibrate();
            String did = result.getText();
            if (did == null || did.isEmpty()) {
                return;
            } else if (did.equals(g_LastDev_ID)) {
                return;
            }

            DidChecker didChecker = new DidChecker();
            if (didChecker.isValid(did)) {
                if (isDidAlreadyAdded(did)) {
                    showErrorDialog(getString(R.string.tips_same_did));
                    return;
                }
                // Only an accepted id is remembered; a rejected one is not, so showing the same
                // bad code again after OK brings the error back.
                g_LastDev_ID = did;
                scannerView.setStatusText(g_LastDev_ID);
                titleText.setText(g_LastDev_ID + " Found");
                // GatewayCheckFragment later reads this stored id and returns it as the wizard's
                // result.
                WifiCredentialStore.getInstance().setGatewayId(g_LastDev_ID);
                navigateToNextStep();
            } else {
                showErrorDialog(getString(R.string.tips_invalid_did));
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {}
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_add_gateway_qr_scan;
    }

    @Override
    public int getTitleId() {
        return R.string.add_gateway;
    }
}
