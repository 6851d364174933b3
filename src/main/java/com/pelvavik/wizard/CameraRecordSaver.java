package com.pelvavik.wizard;

import android.content.ContentValues;
import android.content.Context;

import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.p2p.device.P2PDev;

import java.util.List;

public class CameraRecordSaver {
    /**
     * Writes the device to TabCameras and returns an index. That is the new last position after a
     * successful add, -1 when an edit could not be stored, the incoming index after a stored edit,
     * and 0 in every other case.
     */
    public int saveDevice(Context context, P2PDev device, String devName, String action, List<P2PDev> devices, int index) {
        ContentValues values = new ContentValues();
        values.put("cam_name", devName);
        values.put("dev_id1", DatabaseHelper.encodeString(device.getDev_id1()));
        values.put("view_pwd", DatabaseHelper.encodeString(device.getView_pwd()));

        // action must not be null, because equals is called on it.
        if (action.equals("edit_device")) {
            device.assembleUID();
            try {
                DatabaseHelper.update(context, "TabCameras", values, (int) device.get_id());
            } catch (Exception e) {
                e.printStackTrace();
                index = -1;
            }
        } else if (action.equals("add_device")) {
            try {
                long insertedTo_id = DatabaseHelper.insert(context, "TabCameras", values);
                device.set_id(insertedTo_id);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only an id of 0 or more adds the device to devices.
            if (device.get_id() >= 0) {
                device.assembleUID();
                devices.add(device);
                index = devices.size() - 1;
            } else {
                index = 0;
            }
        } else {
            index = 0;
        }

        return index;
    }
}
