package com.velvalia.sensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.SensorInfo;
import com.luda.farmcam.R;
import com.velvalia.main.ActivityMain;
import com.velvalia.main.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FragmentActivitySensorSetupTest {

    private FragmentActivitySensorSetup host;

    private static int enabledSensors() {
        int n = 0;
        for (SensorInfo info : FragmentActivitySensorSetup.sensorInfoList) if (info.isEnable()) n++;
        return n;
    }

    /** Lets the screen's timers run (the pairing poll waits 2 s) until the condition holds. */
    private static void await(String what, BooleanSupplier condition) {
        AppTestSupport.waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    private void click(int id) {
        host.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void doorbellSensorIsAddedByPairingAndDeleted() {
        AppTestSupport.phone();
        ActivityMain.deviceList.clear();
        P2PDev door = AppTestSupport.saveCamera("Door", "RVDP-000103-FARMC", "bell55");
        ActivityMain.deviceList.add(door);
        door.startConn(0);
        AppTestSupport.waitUntil("doorbell model", () -> door.isConnected() && door.getParam().isSupportSensorSetup());

        host = Robolectric.buildActivity(FragmentActivitySensorSetup.class,
                new Intent().putExtra("m_curIndex", 0)).setup().get();
        await("the doorbell's sensors", () -> enabledSensors() == 2);

        click(R.id.ivAddSensor);
        click(R.id.setup_select_tag);
        EditText name = host.findViewById(R.id.sensorSetupEditName);
        assertEquals("Tag#2", name.getText().toString());
        click(R.id.sensorSetupNext);
        await("pairing", () -> enabledSensors() == 3 && host.findViewById(R.id.list_sensor) != null);
        assertEquals("Tag#2", FragmentActivitySensorSetup.sensorInfoList.get(2).mSensorName);

        ListView list = host.findViewById(R.id.list_sensor);
        list.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tag#2", ((EditText) host.findViewById(R.id.sensorEditName)).getText().toString());
        click(R.id.sensorEditDelete);
        await("deleted", () -> enabledSensors() == 2);
        door.stopConn(true);
    }
}
