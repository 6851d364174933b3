/*
 * Tests the event list screen against simulated cameras. It covers searching a time range, paging,
 * downloading, sharing and opening a clip, deleting chosen or all events, back handling, a dropped
 * session, the date and time pickers, a hub's channels, an offline camera and the mobile-data
 * download warning. Static helpers such as startMain, listed, searchFrom, rows, row and
 * shownDialogWith tap through the device list and the dialogs as a user would. The barn camera's
 * events are copied when each test object is built and restored in tearDown. Camera work finishes
 * off the main thread, so results are awaited with waitUntil and the main looper is drained after
 * clicks.
 */
package com.velvalia.main;

import static com.velvalia.main.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lorsatec.sdk.activity.helper.EventListHelper;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import p2plink.SimCamera;
import p2plink.SimNetwork;

@RunWith(RobolectricTestRunner.class)
public class ActivityEventListTest {
    static final String BARN = "CAMA-000101-FARMA";

    private ActivityController<ActivityMain> main;
    private ActivityController<ActivityEventList> list;
    /**
     * Tests add and delete this camera's events. barnEvents keeps a copy taken at construction,
     * read with index 0 as the newest event.
     */
    private final SimCamera barn = SimNetwork.get().find(BARN);
    private final List<SimCamera.Event> barnEvents = new ArrayList<>(barn.events);

    @Before
    public void setUp() throws Exception {
        phoneStorage();
    }

    /** Storage mounted, as a phone has it. FileProvider keeps the roots of its first use, while each test has its own storage. */
    static void phoneStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider's private static sCache is cleared by reflection, so content URIs are built
        // from this test's storage and not from roots cached by an earlier one.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        if (list != null) list.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
        // The restore holds barn's lock, the same lock the tests take when they change its events.
        synchronized (barn) {
            barn.events.clear();
            barn.events.addAll(barnEvents);
        }
    }

    /** Saves the camera, starts the device list, enters edit mode and taps the row's event button. */
    static ActivityController<ActivityMain> startMain(String name, String did, String password) {
        AppTestSupport.saveCamera(name, did, password);
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        // The wait needs exactly one camera whose connection info is at least 5003. The
        // wrong-password case reaches 5004, which also passes, so startMain serves both connected
        // and refused cameras.
        waitUntil("answered", () -> ActivityMain.deviceList.size() == 1 && ActivityMain.deviceList.get(0).getConnInfo() >= 5003);
        main.get().findViewById(R.id.img_setting).performClick();
        // Idling lets edit mode redraw the rows, so the first row's event button exists before it
        // is clicked.
        idle();
        ListView cams = main.get().findViewById(R.id.lst_cams);
        // The click only records the next started activity; callers build ActivityEventList from
        // that intent themselves.
        cams.getChildAt(0).findViewById(R.id.img_eventlist).performClick();
        return main;
    }

    private ActivityEventList open() {
        main = startMain("Barn", BARN, "123456");
        list = Robolectric.buildActivity(ActivityEventList.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        return list.get();
    }

    /** The list of the day's events, opened from the device list. */
    static ActivityController<ActivityEventList> listed(ActivityController<ActivityMain> main) {
        ActivityController<ActivityEventList> list = Robolectric.buildActivity(ActivityEventList.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        // The search dialog is shown when the list opens. The wait ends once the list has no
        // footer view and at least one row.
        searchFromYesterday();
        waitUntil("events listed", () -> rows(list.get()).getFooterViewsCount() == 0 && rows(list.get()).getAdapter().getCount() > 0);
        return list;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }

    /** The last dialog shown that holds the view (the device list may show its own meanwhile). */
    static Dialog shownDialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walking from the newest dialog backwards returns the topmost showing dialog with the
        // view, skipping hidden ones and dialogs the device list raised meanwhile.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i);
        }
        throw new AssertionError("no dialog with that view");
    }

    /** In the search dialog: the start a day back, then OK. */
    static void searchFromYesterday() {
        // 24 * 3600_000L is one day in milliseconds, so the range starts one day before now.
        searchFrom(System.currentTimeMillis() - 24 * 3600_000L);
    }

    /** In the search dialog: the start's date and time in the pickers, then OK; returns the start to the minute. */
    static long searchFrom(long ms) {
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(ms);
        Dialog search = shownDialogWith(R.id.btn_event_startdate);
        search.findViewById(R.id.btn_event_startdate).performClick();
        // Right after the click the date picker is the newest dialog; the search dialog stays
        // reachable through search.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        search.findViewById(R.id.btn_event_starttime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(search.getWindow().getDecorView(), R.id.message_dialog_positive);
        // The result is rounded down to whole minutes because the time picker holds no seconds:
        // for example, 90500 ms gives 60000.
        return ms / 60_000L * 60_000L;
    }

    static ListView rows(android.app.Activity a) {
        return a.findViewById(R.id.lstEventList);
    }

    /** Row i, laid out as the list shows it. */
    static View row(android.app.Activity a, int i) {
        ListView l = rows(a);
        // Asking the adapter for a view with no recycled view builds a fresh row from the current
        // data, even if the ListView has not laid it out yet.
        return l.getAdapter().getView(i, null, l);
    }

    private ActivityEventList searched() {
        main = startMain("Barn", BARN, "123456");
        list = listed(main);
        return list.get();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void searchListsTheCamerasEventsOfTheRange() {
        ActivityEventList a = searched();
        // The header shows the camera name followed by its ID in parentheses.
        assertEquals("Barn(" + BARN + ")", text(a.getWindow().getDecorView(), R.id.txt_system_name));
        assertEquals(barnEvents.size(), rows(a).getAdapter().getCount());
        long newest = barnEvents.get(0).time;
        assertEquals("All events", text(row(a, 0), R.id.event));
        assertEquals(DateFormat.getLocalTime(newest), text(row(a, 0), com.lorsatec.sdk.R.id.time));

        click(a.getWindow().getDecorView(), R.id.search_btn);
        // The second search starts three hours back. The expected count is the camera's events at
        // or after that start, rounded down to the minute.
        long from = searchFrom(System.currentTimeMillis() - 3 * 3600_000L);
        waitUntil("searched again", () -> rows(a).getFooterViewsCount() == 0 && rows(a).getAdapter().getCount() > 0);
        assertEquals(barnEvents.stream().filter(e -> e.time >= from).count(), rows(a).getAdapter().getCount());
    }

    @Test
    public void nextPageListsTheOlderEventsUpToTheLastOne() {
        synchronized (barn) {
            // Forty extra events are added, each one minute older than the one before, starting
            // one minute before the newest, so the range holds more than one page.
            for (int i = 0; i < 40; i++) barn.events.add(new SimCamera.Event(0, barnEvents.get(0).time - 60_000L * (i + 1), 0, 3));
        }
        ActivityEventList a = searched();
        // The first page is capped at 30 rows.
        assertEquals(30, rows(a).getAdapter().getCount());
        rows(a).smoothScrollToPosition(29);
        waitUntil("next page offered", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_title) != null
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message_dialog_title).equals("More events"));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message_dialog_positive);
        waitUntil("next page listed", () -> rows(a).getAdapter().getCount() > 0 && rows(a).getAdapter().getCount() != 30);
        // The next page is expected to hold 46 - 29 = 17 rows.
        assertEquals(46 - 29, rows(a).getAdapter().getCount());
    }

    @Test
    public void downloadSavesTheEventThenItIsSharedAndOpenedFromTheFile() {
        ActivityEventList a = searched();
        P2PDev dev = ActivityMain.deviceList.get(0);
        long time = barnEvents.get(0).time;
        // EventListHelper gives the file path for the event's time. Deleting the file first means
        // a non-zero length afterwards can only come from this download.
        File file = new EventListHelper(a, dev).getVideoFile(time);
        file.delete();
        click(row(a, 0), R.id.eventDownload);
        waitUntil("downloaded", () -> "Download finished".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(file.length() > 0);
        assertEquals(1, ActivityMain.liveViewMode);

        View done = row(a, 0);
        // Once downloaded, the row hides its download button, and sharing acts on the saved file.
        assertEquals(View.GONE, done.findViewById(R.id.eventDownload).getVisibility());
        click(done, R.id.eventShare);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI is shared, built from the FileProvider roots reset in phoneStorage.
        assertEquals("content", uri.getScheme());

        // Tapping the downloaded row opens the same content URI for viewing as video.
        rows(a).performItemClick(done, 0, 0);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(uri, view.getData());
        file.delete();
    }

    @Test
    public void cancelledDownloadLeavesNoFile() {
        ActivityEventList a = searched();
        File file = new EventListHelper(a, ActivityMain.deviceList.get(0)).getVideoFile(barnEvents.get(0).time);
        file.delete();
        // While this block holds barn's lock the camera cannot serve the download, so the cancel
        // is clicked before any data arrives and no file may remain.
        synchronized (barn) { // a slow camera: it answers once the user has cancelled
            click(row(a, 0), R.id.eventDownload);
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message_dialog_negative);
        }
        waitUntil("cancelled", () -> "Download cancelled".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(file.exists());
    }

    @Test
    public void deletingSelectedEventsRemovesThemFromTheCamera() {
        ActivityEventList a = searched();
        click(a.getWindow().getDecorView(), R.id.del_recfile_btn);
        // Only the second event is ticked. After the delete, row 1 must show what was the third
        // event.
        click(row(a, 1), R.id.check_del);
        click(a.getWindow().getDecorView(), R.id.del_confirm_btn);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message_dialog_positive);
        waitUntil("removed", () -> rows(a).getAdapter().getCount() == barnEvents.size() - 1);
        assertFalse(barn.events.contains(barnEvents.get(1)));
        assertEquals(barnEvents.size() - 1, barn.events.size());
        assertEquals(DateFormat.getLocalTime(barnEvents.get(2).time), text(row(a, 1), com.lorsatec.sdk.R.id.time));
    }

    @Test
    public void deletingAllRemovesTheSearchedRangeFromTheCamera() {
        ActivityEventList a = searched();
        click(a.getWindow().getDecorView(), R.id.del_recfile_btn);
        // Select-all covers the searched range. The list empties at once, while the camera's own
        // list empties later, so it is polled.
        click(a.getWindow().getDecorView(), R.id.del_selall_btn);
        click(a.getWindow().getDecorView(), R.id.del_confirm_btn);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message_dialog_positive);
        assertEquals(0, rows(a).getAdapter().getCount());
        waitUntil("removed on the camera", () -> barn.events.isEmpty());
    }

    @Test
    public void backLeavesSelectModeFirst() {
        ActivityEventList a = searched();
        click(a.getWindow().getDecorView(), R.id.del_recfile_btn);
        // The delete button enters select mode, which shows the confirm button; the first back
        // press only leaves that mode.
        assertEquals(View.VISIBLE, a.findViewById(R.id.del_confirm_btn).getVisibility());
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.del_confirm_btn).getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void droppedSessionClosesTheList() {
        ActivityEventList a = searched();
        // Ending every session of the camera must close the list with the offline toast.
        barn.dropSessions();
        waitUntil("closed", a::isFinishing);
        assertEquals("The camera is offline", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startAfterStopIsRefused() {
        ActivityEventList a = open();
        Dialog search = ShadowDialog.getLatestDialog();
        search.findViewById(R.id.btn_event_startdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Tomorrow's date as the start puts it after the stop, so OK is refused and the filter
        // text stays empty.
        day.add(Calendar.DAY_OF_MONTH, 1);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(search.getWindow().getDecorView(), R.id.message_dialog_positive);
        assertEquals(a.getString(R.string.tips_start_time_must_occur_earlier_than_stop_time), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(a.getWindow().getDecorView(), R.id.txt_filter));
    }

    @Test
    public void anAfternoonTimeIsShownOnTheTwelveHourClock() {
        open();
        Dialog search = ShadowDialog.getLatestDialog();
        search.findViewById(R.id.btn_event_starttime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 15:30 in the picker's 24-hour values must appear as "03:30 PM".
        time.updateTime(15, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("03:30 PM", text(search.getWindow().getDecorView(), R.id.btn_event_starttime));
    }

    @Test
    public void emptyRangeSaysSo() {
        ActivityEventList a = open();
        // Confirming without touching the pickers must list no event for this camera and keep the
        // filter hidden.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message_dialog_positive);
        waitUntil("answered", () -> rows(a).getFooterViewsCount() == 0);
        assertEquals(a.getString(R.string.toast_search_no_event), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.txt_filter).getVisibility());
    }

    @Test
    public void aHubListsTheEventsOfTheChosenCamera() {
        // The hub's events are read from its simulated camera, so the expected count follows
        // whatever channels they carry.
        SimCamera hub = SimNetwork.get().find("SMHT-000104-FARMD");
        AppTestSupport.saveCamera("Field", hub.did, "hub777");
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        waitUntil("connected", () -> ActivityMain.deviceList.size() == 1 && ActivityMain.deviceList.get(0).isConnected());
        // the extras of the device list's event button
        list = Robolectric.buildActivity(ActivityEventList.class,
                new Intent(main.get(), ActivityEventList.class).putExtra("P2PDev_index", 0)).setup();
        ActivityEventList a = list.get();
        android.widget.Spinner channels = ShadowDialog.getLatestDialog().findViewById(R.id.spinner_cam_index);
        assertEquals(View.VISIBLE, channels.getVisibility());
        assertEquals("Camera 2", channels.getAdapter().getItem(1));
        channels.setSelection(1);
        idle();
        searchFromYesterday();
        waitUntil("events listed", () -> rows(a).getFooterViewsCount() == 0 && rows(a).getAdapter().getCount() > 0);
        // Spinner position 1, "Camera 2", must list only events on channel 1, and each row shows
        // the app_switch_2 icon.
        assertEquals(hub.events.stream().filter(e -> e.channel == 1).count(), rows(a).getAdapter().getCount());
        assertEquals(R.drawable.app_switch_2,
                shadowOf(((android.widget.ImageView) row(a, 0).findViewById(R.id.iv_channel)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchWithoutASessionSaysOffline() {
        main = startMain("Barn", BARN, "wrong-password");
        // The wrong password leaves connection info at 5004, which still passes startMain's wait,
        // so the search runs with no session.
        assertEquals(5004, ActivityMain.deviceList.get(0).getConnInfo());
        list = Robolectric.buildActivity(ActivityEventList.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        searchFromYesterday();
        assertEquals("The camera is offline", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(list.get()).getAdapter().getCount());
    }

    @Test
    public void onMobileDataTheDownloadAsksUntilTold() throws Exception {
        ActivityEventList a = searched();
        ConnectivityManager network = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // Besides the mobile type, the NetworkInfo is given the name "MOBILE" through its private
        // field, so it reads like a phone's mobile connection.
        Field name = NetworkInfo.class.getDeclaredField("mTypeName"); // as the phone names it
        name.setAccessible(true);
        name.set(mobile, "MOBILE");
        shadowOf(network).setActiveNetworkInfo(mobile);
        click(row(a, 0), R.id.eventDownload);
        Dialog warning = shownDialogWith(R.id.checkBox_dontShowAgain);
        // Ticking "don't show again" and then declining stores mobile_download as true in the
        // "tips" preferences, with liveViewMode still 1.
        warning.findViewById(R.id.checkBox_dontShowAgain).performClick();
        click(warning.getWindow().getDecorView(), R.id.message_dialog_negative);
        assertEquals(1, ActivityMain.liveViewMode);
        assertTrue(a.getSharedPreferences("tips", Context.MODE_PRIVATE).getBoolean("mobile_download", false));

        click(row(a, 0), R.id.eventDownload);
        // The second tap asks nothing, sets liveViewMode to 3 and goes straight to the download.
        assertEquals(3, ActivityMain.liveViewMode);
        waitUntil("downloaded", () -> "Download finished".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }
}
