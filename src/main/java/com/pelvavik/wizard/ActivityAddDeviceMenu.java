/*
 * Shows the first add-device menu for one of two camera kinds, chosen by the serializable "Type"
 * extra, and wires its buttons to the next wizard screens. Every screen is opened for a result:
 * request 100 goes to the gateway flow, and request 1002 goes to the settings screen, the Wi-Fi
 * add screen or the tips screen. onActivityResult either passes a success up to this activity's
 * caller, tagged with "add_method", or passes up a cancel that carries "back_to_main" so the whole
 * chain of screens unwinds. Any other outcome leaves the menu open.
 */
package com.pelvavik.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.luda.farmcam.R;
import com.velvalia.main.ActivitySetting;

public class ActivityAddDeviceMenu extends Activity {

    public enum AddDeviceMenuType {
        BATTERY_CAMERA, WIFI_CAMERA
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When a child returns no Intent, as one closed without setResult does, the menu stays
        // open instead of finishing.
        if (data == null) return;
        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                // Added a new device
                data.putExtra("add_method", 1002);
                // Reading the index and writing it back makes sure the extra is always on the
                // result: if the child set none, the caller receives -1.
                int index = data.getIntExtra("P2PDev_index", -1);
                data.putExtra("P2PDev_index", index);
                setResult(Activity.RESULT_OK, data);
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED
                    && data.getBooleanExtra("back_to_main", false)) {
                // Back to main page
                setResult(Activity.RESULT_CANCELED, data);
                finish();
            }
        } else if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // Added a new device
                data.putExtra("add_method", 2);
                setResult(Activity.RESULT_OK, data);
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED
                    && data.getBooleanExtra("back_to_main", false)) {
                // Back to main page
                setResult(Activity.RESULT_CANCELED, data);
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_wizard_page_add_device_menu);

        // A missing or unknown Type falls to the final else and closes the screen; the back icon
        // is still wired afterwards because that branch does not return.
        final AddDeviceMenuType type = (AddDeviceMenuType) getIntent()
                .getSerializableExtra("Type");

        TextView tvTitle = findViewById(R.id.tvTitle);
        ImageView imgHeader = findViewById(R.id.imgSettingWizardPageAddDevice);
        Button btnAddNew = findViewById(R.id.btnSettingWizardPageAddNewDevice);
        Button btnAddExisting = findViewById(R.id.btnSettingWizardPageAddExistDevice);
        Button btnOtherWay = findViewById(R.id.btnSettingWizardPageAddOtherWay);
        ImageView ivBack = findViewById(R.id.imgBack);

        if (type == AddDeviceMenuType.BATTERY_CAMERA) {
            tvTitle.setText(R.string.add_battery_camera);
            imgHeader.setImageResource(R.drawable.img_device_01);
            btnAddNew.setOnClickListener(v -> ActivityAddGateway
                    .start(ActivityAddDeviceMenu.this, 100));
            btnAddExisting.setOnClickListener(
                    v -> openSettingForAddDevice(0));
            btnOtherWay.setVisibility(View.VISIBLE);
            // The battery menu's third button opens the tips screen in its WIFI_CAMERA mode under
            // request 1002, so its result is handled like the other 1002 screens.
            btnOtherWay.setOnClickListener(v -> ActivityAddDeviceTips
                    .start(ActivityAddDeviceMenu.this, ActivityAddDeviceTips.DeviceTipsType.WIFI_CAMERA,
                            1002));
        } else if (type == AddDeviceMenuType.WIFI_CAMERA) {
            tvTitle.setText(R.string.add_wifi_camera);
            imgHeader.setImageResource(R.drawable.img_device_02);
            btnAddNew.setOnClickListener(v -> ActivityAddDeviceWifi
                    .start(ActivityAddDeviceMenu.this, 1002));
            btnAddExisting.setOnClickListener(v -> openSettingForAddDevice(0));
        } else {
            finish();
        }

        ivBack.setOnClickListener(v -> finish());
    }

    /**
     * Opens the settings screen in add-device mode; this menu always passes layout_style 0 and no
     * DID, unlike the LAN path of the Wi-Fi add screen, which passes 1 with a found DID.
     */
    private void openSettingForAddDevice(int layoutStyle) {
        Intent intent = new Intent(ActivityAddDeviceMenu.this, ActivitySetting.class);
        intent.putExtra("action", "add_device");
        intent.putExtra("layout_style", layoutStyle);
        startActivityForResult(intent, 1002);
    }
}
