/*
 * Exercises the cloud event list for cameras whose recordings are kept on a cloud drive. Given
 * such a camera, the main screen starts ActivityScCloudEventList by itself; a search from
 * yesterday fills the list, and rows can be played, downloaded, shared and deleted. Playback goes
 * through ActivityScPlayBack, first streaming from the drive (type 2) and then, once a file is
 * cached, from that file (type 3). tearDown ends the screens in reverse order of creation and
 * deletes the downloads of each device in the app's list, so every test starts without cached
 * files. setUp prepares the phone's storage before any screen opens.
 */
package com.velvalia.main;

import static com.velvalia.main.ActivityEventListTest.click;
import static com.velvalia.main.ActivityEventListTest.row;
import static com.velvalia.main.ActivityEventListTest.rows;
import static com.velvalia.main.ActivityEventListTest.searchFromYesterday;
import static com.velvalia.main.ActivityEventListTest.text;
import static com.velvalia.main.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.lorsatec.sdk.cloud.drive.DriveObject;
import com.lorsatec.sdk.cloud.web.JswOmgWebController;
import com.lorsatec.sdk.general.DateFormat;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.luda.farmcam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import p2plink.SimCamera;
import p2plink.SimNetwork;

@RunWith(RobolectricTestRunner.class)
public class ActivityScCloudEventListTest {
    /** The Ov-series camera of the stand-in's network; the stand-in cloud binds it to Google Drive. */
    static final String GATE = "OVSC-000102-FARMB";

    private ActivityController<ActivityMain> main;
    private ActivityController<ActivityScCloudEventList> list;
    private ActivityController<ActivityScPlayBack> playback;
    /**
     * Camera under the same DID, read for the expected event count and times.
     */
    private final SimCamera gate = SimNetwork.get().find(GATE);

    @Before
    public void setUp() throws Exception {
        ActivityEventListTest.phoneStorage();
    }

    @After
    public void tearDown() {
        if (playback != null) playback.pause().stop().destroy();
        if (list != null) list.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
        for (P2PDev dev : ActivityMain.deviceList) dev.deleteAllDownloadFiles();
    }

    private ActivityScCloudEventList open() {
        // Gate's name, DID and password, as one cloud camera.
        return open("Gate", GATE, "ov2024");
    }

    /** The device list's event button of a cloud camera: the drive object, then the cloud list. */
    private ActivityScCloudEventList open(String name, String did, String password) {
        main = ActivityEventListTest.startMain(name, did, password);
        // The array cell lets the lambda keep the intent found on the poll that succeeds.
        Intent[] started = new Intent[1];
        // The main screen fetches the drive object before starting the cloud list, so the start is
        // polled rather than read once.
        waitUntil("cloud list started", () -> (started[0] = shadowOf(main.get()).getNextStartedActivity()) != null);
        assertEquals(ActivityScCloudEventList.class.getName(), started[0].getComponent().getClassName());
        list = Robolectric.buildActivity(ActivityScCloudEventList.class, started[0]).setup();
        return list.get();
    }

    private ActivityScCloudEventList searched() {
        return searched(open());
    }

    private static ActivityScCloudEventList searched(ActivityScCloudEventList a) {
        searchFromYesterday();
        // A footer still attached means the search is running. Its removal, together with at least
        // one row, marks a finished search with results.
        waitUntil("events listed", () -> rows(a).getFooterViewsCount() == 0 && rows(a).getAdapter().getCount() > 0);
        return a;
    }

    /**
     * Latest event time on the camera, or 0 if it has none, read under the camera's lock.
     */
    private static long newest(SimCamera cam) {
        long newest = 0;
        synchronized (cam) {
            for (SimCamera.Event e : cam.events) newest = Math.max(newest, e.time);
        }
        return newest;
    }

    @Test
    public void searchListsTheCamerasCloudEvents() {
        ActivityScCloudEventList a = searched();
        assertEquals("Gate(" + GATE + ")", text(a.getWindow().getDecorView(), R.id.txt_system_name));
        assertEquals(gate.events.size(), rows(a).getAdapter().getCount());
        // Row 0 is expected to hold the newest event, so the list runs newest first.
        assertEquals("Video", text(row(a, 0), R.id.event));
        assertEquals(DateFormat.getLocalTime(newest(gate)), text(row(a, 0), com.lorsatec.sdk.R.id.time));
        assertTrue(a.findViewById(R.id.search_btn).isEnabled());

        click(a.getWindow().getDecorView(), R.id.search_btn);
        // The second search starts three hours back: 3 * 3600_000L is 10,800,000 ms. Only camera
        // events at or after the returned start should be listed.
        long from = ActivityEventListTest.searchFrom(System.currentTimeMillis() - 3 * 3600_000L);
        waitUntil("searched again", () -> rows(a).getFooterViewsCount() == 0 && rows(a).getAdapter().getCount() > 0);
        assertEquals(gate.events.stream().filter(e -> e.time >= from).count(), rows(a).getAdapter().getCount());
    }

    @Test
    public void anEventPlaysFromTheDriveThenFromItsCachedFile() {
        ActivityScCloudEventList a = searched();
        rows(a).performItemClick(row(a, 0), 0, 0);
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Type 2 asks the playback screen to stream the event from the drive.
        assertEquals(2, intent.getIntExtra("type", 0));
        playback = Robolectric.buildActivity(ActivityScPlayBack.class, intent).setup();
        waitUntil("played", () -> playback.get().findViewById(R.id.scPlaybackVideo).getVisibility() == View.VISIBLE);
        P2PDev dev = ActivityMain.deviceList.get(0);
        // Path of the copy that drive playback leaves, derived from the event time; the test
        // expects a non-empty file there.
        File cached = new File(dev.getCloudFilePath(intent.getLongExtra("time", 0), 0, 1));
        assertTrue(cached.length() > 0);
        playback.pause().stop().destroy();
        playback = null;

        // After resuming, row 0 draws its time in bold now that a cached file exists, and the next
        // tap plays that file.
        list.resume();
        assertEquals(Typeface.BOLD, ((TextView) row(a, 0).findViewById(com.lorsatec.sdk.R.id.time)).getTypeface().getStyle());
        rows(a).performItemClick(row(a, 0), 0, 0);
        intent = shadowOf(a).getNextStartedActivity();
        // Type 3 with filePath plays the cached file directly, so the video is visible right after
        // setup without a wait.
        assertEquals(3, intent.getIntExtra("type", 0));
        assertEquals(cached.getPath(), intent.getStringExtra("filePath"));
        playback = Robolectric.buildActivity(ActivityScPlayBack.class, intent).setup();
        assertEquals(View.VISIBLE, playback.get().findViewById(R.id.scPlaybackVideo).getVisibility());
    }

    @Test
    public void downloadCachesTheEventAndShareSendsThatFile() {
        ActivityScCloudEventList a = searched();
        click(row(a, 0), R.id.eventDownload);
        // The download shows a progress dialog that must be closed by the time the success toast
        // appears.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitUntil("downloaded", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(a.getString(R.string.playback_download_success)));
        assertFalse(progress.isShowing());
        File[] cachedFiles = new File(ActivityMain.deviceList.get(0).getCloudFolderPath()).listFiles();
        // Exactly one file is expected in the device's cloud folder, because tearDown removes
        // earlier downloads.
        assertEquals(1, cachedFiles.length);
        File cached = cachedFiles[0];
        assertTrue(cached.length() > 0);

        View done = row(a, 0);
        // A downloaded row hides its download button but keeps share.
        assertEquals(View.GONE, done.findViewById(R.id.eventDownload).getVisibility());
        click(done, R.id.eventShare);
        // The share intent is wrapped in a chooser, so the real one is its EXTRA_INTENT. The file
        // goes out as a content URI whose path ends with the cached file's name.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue(uri.getPath().endsWith(cached.getName()));
    }

    @Test
    public void pauseClosesTheDownloadProgress() {
        ActivityScCloudEventList a = searched();
        click(row(a, 0), R.id.eventDownload);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Pausing the list during a download must close the progress dialog. resume puts the list
        // back so tearDown can end it normally.
        list.pause();
        assertFalse(progress.isShowing());
        list.resume();
    }

    @Test
    public void deletedEventsAreGoneFromTheDrive() {
        // the hub, on Dropbox
        ActivityScCloudEventList a = searched(open("Field", "SMHT-000104-FARMD", "hub777"));
        int before = rows(a).getAdapter().getCount();
        // Delete mode works in four steps: the button shows checkboxes, one row is ticked, confirm
        // opens a dialog, and its positive button deletes.
        click(a.getWindow().getDecorView(), R.id.del_recfile_btn);
        click(row(a, 0), R.id.check_del);
        click(a.getWindow().getDecorView(), R.id.del_confirm_btn);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message_dialog_positive);
        // Only the ticked row goes, and the confirm button is hidden again afterwards.
        waitUntil("removed", () -> rows(a).getAdapter().getCount() == before - 1);
        assertEquals(View.GONE, a.findViewById(R.id.del_confirm_btn).getVisibility());

        click(a.getWindow().getDecorView(), R.id.search_btn);
        searchFromYesterday();
        waitUntil("searched again", () -> rows(a).getFooterViewsCount() == 0 && rows(a).getAdapter().getCount() > 0);
        // A fresh search from yesterday still lists one fewer, so the event was removed from the
        // drive and not just from the list.
        assertEquals(before - 1, rows(a).getAdapter().getCount());
    }

    /** The screen as the device list opens it with the drive object the cloud gives for a DID. */
    private ActivityScCloudEventList openWith(String did) {
        main = ActivityEventListTest.startMain("Barn", ActivityEventListTest.BARN, "123456");
        AtomicReference<DriveObject> object = new AtomicReference<>();
        // Asks the cloud server named in the app's resources for the drive object of the given
        // DID, as the main screen would.
        JswOmgWebController controller = JswOmgWebController.getWebController(main.get(), main.get().getString(R.string.config_cloud_server_domain));
        controller.setDid(did);
        controller.getDriveObject(object::set);
        waitUntil("drive object", () -> object.get() != null);
        // The screen reads the device index and the drive object from these extras.
        list = Robolectric.buildActivity(ActivityScCloudEventList.class, new Intent(main.get(), ActivityScCloudEventList.class)
                .putExtra("P2PDev_index", 0).putExtra("DriveObject", object.get())).setup();
        return list.get();
    }

    @Test
    public void withoutABoundDriveSearchIsOff() {
        // the cloud binds no drive to this DID: no cloud storage
        ActivityScCloudEventList a = openWith(ActivityEventListTest.BARN);
        // Only one of noCloudStorage and noConnectionDetected is present, and which one depends on
        // the drive object; both cases leave search off.
        assertNull(a.findViewById(R.id.noCloudStorage));
        assertNotNull(a.findViewById(R.id.noConnectionDetected));
        assertFalse(a.findViewById(R.id.search_btn).isEnabled());
        assertFalse(a.findViewById(R.id.del_recfile_btn).isEnabled());

        // what the controller gives when the cloud does not answer
        ActivityScCloudEventList b = Robolectric.buildActivity(ActivityScCloudEventList.class, new Intent(main.get(), ActivityScCloudEventList.class)
                .putExtra("P2PDev_index", 0).putExtra("DriveObject", new DriveObject(-1, null, null))).setup().get();
        assertNull(b.findViewById(R.id.noConnectionDetected));
        assertNotNull(b.findViewById(R.id.noCloudStorage));
        assertFalse(b.findViewById(R.id.search_btn).isEnabled());
    }

    @Test
    public void aFailedDownloadClosesTheProgress() throws Exception {
        ActivityScCloudEventList a = searched();
        File folder = new File(ActivityMain.deviceList.get(0).getCloudFolderPath());
        // A plain file at the folder's path keeps the download from writing there, and the parent
        // is created first so createNewFile succeeds.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile()); // the phone's storage takes no folder there
        click(row(a, 0), R.id.eventDownload);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitUntil("failed", () -> !progress.isShowing());
        // The failure must end with the unknown-error toast and a closed progress dialog.
        assertEquals(a.getString(R.string.playback_unknow_error), ShadowToast.getTextOfLatestToast());
        // Removed so that later tests and tearDown find no file at the folder path.
        folder.delete();
    }
}
