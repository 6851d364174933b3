/*
 * Checks under Robolectric that the cloud playback screen, given an event that is not cached yet,
 * stores it at the camera's cloud file path and shows it, and that a second opening shows the
 * cached copy. A helper finds the event through the web controller and then the drive manager,
 * waiting on each asynchronous callback with AppTestSupport.waitUntil. The saved camera is made
 * the only entry of ActivityMain.deviceList before either screen is built.
 */
package com.velvalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lorsatec.sdk.cloud.drive.DriveObject;
import com.lorsatec.sdk.cloud.drive.JswDriveFileEnum;
import com.lorsatec.sdk.cloud.drive.JswDriveFileInfo;
import com.lorsatec.sdk.cloud.drive.JswDriveFolderInfo;
import com.lorsatec.sdk.cloud.drive.JswDriveManager;
import com.lorsatec.sdk.cloud.drive.OnJswDriveListener;
import com.lorsatec.sdk.cloud.web.JswOmgWebController;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.luda.farmcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ActivityScPlayBackTest {

    private static final String DID = "OVSC-000102-FARMB";

    /** The newest event on the camera's bound drive, found as ActivityScCloudEventList finds it. */
    private JswDriveFileInfo cloudEvent(Context context, DriveObject[] drive) {
        // The DID is set before getDriveObject, so the reported drive object is the one bound to
        // this camera; the callback may fire on another thread, hence the AtomicReference and the
        // wait.
        JswOmgWebController controller = JswOmgWebController.getWebController(context, "cloud.example");
        controller.setDid(DID);
        AtomicReference<DriveObject> object = new AtomicReference<>();
        controller.getDriveObject(object::set);
        AppTestSupport.waitUntil("drive object", () -> object.get() != null);
        // The one-element array hands the drive object back, so the test can pass its binding
        // drive as an extra.
        drive[0] = object.get();
        JswDriveManager manager = JswDriveManager.getInstatnce(context, drive[0].getBindingDrive());
        AtomicReference<JswDriveFolderInfo> folder = new AtomicReference<>();
        AtomicReference<List<JswDriveFileInfo>> files = new AtomicReference<>();
        // A successful init asks for the DID's folder; the folder and file callbacks only store
        // results, and a failure callback leaves its reference null.
        manager.setListener(new OnJswDriveListener() {
            public void OnInitSuccess() { manager.getDriveFolder(DID); }
            public void OnInitFail(int errorCode) { }
            public void OnGetFolderSuccess(JswDriveFolderInfo info) { folder.set(info); }
            public void OnGetFolderFail(int errorCode) { }
            public void OnGetFileSuccess(List<JswDriveFileInfo> list) { files.set(list); }
            public void OnGetFileFail(int errorCode) { }
            public void OnDownloadProgress(int progress) { }
            public void OnDownloadFinish(String path) { }
            public void OnDownloadFail(int reason) { }
        });
        // Init runs only after the listener is set, so the callback that starts the folder request
        // cannot be missed.
        manager.initDrive(drive[0].getDriveToken());
        AppTestSupport.waitUntil("folder", () -> folder.get() != null);
        AppTestSupport.waitUntil("files", () -> {
            // While no list has come, each poll asks again for files from time 0 up to the current
            // time.
            if (files.get() == null) manager.getDriveFiles(folder.get(), 0, System.currentTimeMillis());
            return files.get() != null;
        });
        // get(0) throws IndexOutOfBoundsException if the folder holds no files.
        return files.get().get(0);
    }

    @Test
    public void cloudEventIsDownloadedIntoTheCacheAndShown() {
        Context context = AppTestSupport.phone();
        ActivityMain.deviceList.clear();
        P2PDev camera = AppTestSupport.saveCamera("Gate", DID, "ov2024");
        ActivityMain.deviceList.add(camera);
        DriveObject[] drive = new DriveObject[1];
        JswDriveFileInfo event = cloudEvent(context, drive);
        // Image events use eventType 1 and the photo view; any other type uses 0 and the video
        // view.
        int eventType = event.getType() == JswDriveFileEnum.IMAGE ? 1 : 0;
        int view = eventType == 1 ? R.id.scPlaybackPhoto : R.id.scPlaybackVideo;

        // The extras ActivityScCloudEventList gives for an event that is not cached yet.
        Intent intent = new Intent(context, ActivityScPlayBack.class)
                .putExtra("index", 0).putExtra("time", event.getDateTime()).putExtra("url", event.getDownloadUrl())
                .putExtra("eventType", eventType).putExtra("photoNumber", event.getPhotoNumber())
                .putExtra("type", 2).putExtra("bindingDrive", drive[0].getBindingDrive());
        ActivityScPlayBack screen = Robolectric.buildActivity(ActivityScPlayBack.class, intent).setup().get();
        View shown = screen.findViewById(view);
        AppTestSupport.waitUntil("event shown", () -> shown.getVisibility() == View.VISIBLE);

        // The path is built from the same time, type and photo number the screen was given.
        File cached = new File(camera.getCloudFilePath(event.getDateTime(), eventType, event.getPhotoNumber()));
        assertTrue(cached.isFile());

        // Opened again, the list passes the cached copy (type 3) and nothing is downloaded.
        ActivityScPlayBack again = Robolectric.buildActivity(ActivityScPlayBack.class, new Intent(intent)
                .putExtra("type", 3).putExtra("filePath", cached.getPath())).setup().get();
        // No wait is needed here: the copy is already on disk, and idling runs what the screen
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, again.findViewById(view).getVisibility());
    }
}
