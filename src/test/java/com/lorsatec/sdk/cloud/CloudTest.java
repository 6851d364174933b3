/*
 * Exercises the cloud web controller and drive manager against servers started by ServerStandIn
 * before each test. driveObject asks the controller which drive a DID is bound to. drive() wraps
 * JswDriveManager with a listener that turns every callback into two queue entries, its name and
 * then its argument, which poll and next read in order while running the main looper. Tests cover
 * binding status, listing a time range newest first, downloading with progress, deleting a file
 * and a refused token, and tearDown puts the deleted file back.
 */
package com.lorsatec.sdk.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lorsatec.sdk.cloud.drive.DriveObject;
import com.lorsatec.sdk.cloud.drive.JswDriveFileInfo;
import com.lorsatec.sdk.cloud.drive.JswDriveFolderInfo;
import com.lorsatec.sdk.cloud.drive.JswDriveManager;
import com.lorsatec.sdk.cloud.drive.OnJswDriveListener;
import com.lorsatec.sdk.cloud.web.JswOmgWebController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    @Before
    public void serversRun() {
        ServerStandIn.start();
    }

    // Simulated cameras (stubs/p2plink/cameras.txt): the stand-in cloud binds the Ov-series camera to
    // Google Drive and the hub to Dropbox.
    static final String GOOGLE_DID = "OVSC-000102-FARMB";
    static final String DROPBOX_DID = "SMHT-000104-FARMD";
    /**
     * A DID with no drive bound: the tests expect binding type -2 and a DID status of -1 for it.
     */
    static final String UNBOUND_DID = "CAMA-000101-FARMA";

    private final Context context = RuntimeEnvironment.getApplication();
    /** What the drive reported, in order: the callback's name, then its argument. */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

    @After
    public void tearDown() {
        ServerStandIn.restoreDrives(); // the deleted file back for later tests
    }

    /** Runs the main looper until the reference is set (callbacks come on the main thread). */
    static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // Up to 1000 rounds of idling plus a 5 ms sleep, so five seconds or more; a reference
        // still unset comes back as null.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    private DriveObject driveObject(String did) throws InterruptedException {
        // Gets the controller, sets the DID and asks for its drive object; the answer comes
        // through a callback, so the result is awaited.
        JswOmgWebController controller = JswOmgWebController.getWebController(context, "cloud.example");
        controller.setDid(did);
        AtomicReference<DriveObject> object = new AtomicReference<DriveObject>();
        controller.getDriveObject(object::set);
        return await(object);
    }

    /** The next callback's name, running the main looper while waiting; its argument follows. */
    private Object poll() throws InterruptedException {
        // Up to 1000 polls of 5 ms, idling the main looper between them so callbacks posted to it
        // can run.
        for (int i = 0; i < 1000; i++) {
            Object event = events.poll(5, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no callback");
    }

    private Object next(String expected) throws InterruptedException {
        assertEquals(expected, poll());
        // The argument is queued right after the name in the same callback, so take finds it
        // without waiting long.
        return events.take();
    }

    private JswDriveManager drive(DriveObject object) {
        JswDriveManager manager = JswDriveManager.getInstatnce(context, object.getBindingDrive());
        manager.setListener(new OnJswDriveListener() {
            // This callback has no argument of its own, so 0 is queued to keep every event a name
            // and argument pair.
            public void OnInitSuccess() { events.add("init"); events.add(0); }
            public void OnInitFail(int errorCode) { events.add("initFail"); events.add(errorCode); }
            public void OnGetFolderSuccess(JswDriveFolderInfo folderInfo) { events.add("folder"); events.add(folderInfo); }
            public void OnGetFolderFail(int errorCode) { events.add("folderFail"); events.add(errorCode); }
            public void OnGetFileSuccess(List<JswDriveFileInfo> list) { events.add("files"); events.add(list); }
            public void OnGetFileFail(int errorCode) { events.add("filesFail"); events.add(errorCode); }
            public void OnDownloadProgress(int progress) { events.add("progress"); events.add(progress); }
            public void OnDownloadFinish(String path) { events.add("finish"); events.add(path); }
            public void OnDownloadFail(int reason) { events.add("downloadFail"); events.add(reason); }
        });
        return manager;
    }

    /** Lists the folder's files in the range; asks again while the last listing thread ends. */
    @SuppressWarnings("unchecked")
    private List<JswDriveFileInfo> files(JswDriveManager manager, JswDriveFolderInfo folder, long start, long end)
            throws InterruptedException {
        // Up to 100 requests, each waiting 50 ms for an answer; the first event that arrives must
        // be the file list.
        for (int i = 0; i < 100; i++) {
            manager.getDriveFiles(folder, start, end);
            Object event = events.poll(50, TimeUnit.MILLISECONDS);
            if (event != null) {
                assertEquals("files", event);
                return (List<JswDriveFileInfo>) events.take();
            }
        }
        throw new AssertionError("no file list");
    }

    @Test
    public void boundDidGivesItsDriveAndUnboundDidIsNotBound() throws InterruptedException {
        DriveObject object = driveObject(GOOGLE_DID);
        assertEquals(0, object.getBindingType());
        assertEquals("GoogleDrive", object.getBindingDrive());
        assertEquals(-2, driveObject(UNBOUND_DID).getBindingType());

        JswOmgWebController controller = JswOmgWebController.getWebController(context, "cloud.example");
        assertTrue(controller.isLogined());
        AtomicReference<Integer> isbind = new AtomicReference<Integer>();
        controller.setDid(UNBOUND_DID);
        controller.getDIDStatus((bind, status) -> isbind.set(bind));
        assertEquals(-1, (int) await(isbind));
    }

    @Test
    public void googleDriveListsTheRangeNewestFirstAndDownloads() throws Exception {
        JswDriveManager manager = drive(driveObject(GOOGLE_DID));
        manager.initDrive(driveObject(GOOGLE_DID).getDriveToken());
        next("init");
        manager.getDriveFolder(GOOGLE_DID);
        JswDriveFolderInfo folder = (JswDriveFolderInfo) next("folder");
        long now = System.currentTimeMillis();
        // Six hours back, in milliseconds (6 * 3,600,000).
        long start = now - 6 * 3600000L;
        List<JswDriveFileInfo> all = files(manager, folder, 0, now);
        List<JswDriveFileInfo> recent = files(manager, folder, start, now);
        List<String> expected = new ArrayList<String>();
        // The expected ids are the full listing filtered to entries at or after start, in the same
        // order, so the range query must return exactly those files in that order.
        for (JswDriveFileInfo info : all) {
            if (info.getDateTime() >= start) {
                expected.add(info.getId());
            }
        }
        // At least two recent files but fewer than the whole folder, so the range really excludes
        // something.
        assertTrue(recent.size() >= 2 && recent.size() < all.size());
        for (int i = 0; i < recent.size(); i++) {
            assertEquals(expected.get(i), recent.get(i).getId());
            // Timestamps must fall strictly: newest first, with no two equal.
            assertTrue(i == 0 || recent.get(i - 1).getDateTime() > recent.get(i).getDateTime());
        }

        File file = new File(context.getCacheDir(), "event.mp4");
        manager.startDownloadFile(file.getPath(), recent.get(0));
        List<Object> progress = new ArrayList<Object>();
        Object event;
        // Progress events may come any number of times before finish; the last progress must be
        // 100, and finish carries the file's path.
        while (!"finish".equals(event = poll())) {
            assertEquals("progress", event);
            progress.add(events.take());
        }
        assertEquals(file.getPath(), events.take());
        assertEquals(100, progress.get(progress.size() - 1));
        // The downloaded content begins with the DID, which ties the file to this camera.
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath())).startsWith(GOOGLE_DID));
    }

    @Test
    public void dropboxDeletesAFile() throws InterruptedException {
        DriveObject object = driveObject(DROPBOX_DID);
        JswDriveManager manager = drive(object);
        manager.initDrive(object.getDriveToken());
        next("init");
        manager.getDriveFolder(DROPBOX_DID);
        JswDriveFolderInfo folder = (JswDriveFolderInfo) next("folder");
        List<JswDriveFileInfo> before = files(manager, folder, 0, System.currentTimeMillis());
        // Deletes the newest file; the next listing must be one shorter and start with what was
        // second.
        manager.deleteDriveFile(before.get(0).getId());
        List<JswDriveFileInfo> after = files(manager, folder, 0, System.currentTimeMillis());
        assertEquals(before.size() - 1, after.size());
        assertEquals(before.get(1).getId(), after.get(0).getId());
    }

    @Test
    public void refusedRefreshTokenFailsInitAndLeavesTheDriveClosed() throws InterruptedException {
        JswDriveManager manager = drive(driveObject(GOOGLE_DID));
        manager.initDrive("revoked-token");
        // A refused token makes init fail with code -1.
        assertEquals(-1, next("initFail"));
        manager.getDriveFolder(GOOGLE_DID);
        // After the failed init, asking for the folder gives no callback at all within 200 ms.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }
}
