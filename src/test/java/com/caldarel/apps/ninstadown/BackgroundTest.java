/*
 * Robolectric tests of the parts that run without a visible screen: the alarm that IntentActivity
 * schedules, the clipboard watcher ClipboardService, and the overlay window CopiedUIService. A
 * PageServer rule serves post pages locally and counts requests per path. The helpers overlayFor
 * and tap start overlays, and waitFor and idle pump the main looper so that fetch results and
 * posted work run. The assertions read shared test-environment state in order: the shadow
 * application's queue of started services and activities, the toast count, and the windows held by
 * WindowManagerGlobal.
 */
package com.caldarel.apps.ninstadown;

import static com.caldarel.apps.ninstadown.PageServer.copy;
import static com.caldarel.apps.ninstadown.PageServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.caldarel.apps.ninstadown.receivers.StartServiceReceiver;
import com.caldarel.apps.ninstadown.services.ClipboardService;
import com.caldarel.apps.ninstadown.services.CopiedUIService;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * The shadow of this application records every started service and activity in a queue that
     * the assertions pop in order.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The rule starts a new server before each test and stops it after, so hit counts start at
     * zero in each test.
     */
    @Rule
    public final PageServer server = new PageServer();

    /**
     * Each call removes one entry from the queue, so two equal assertions in a row check two
     * separate starts. Null means nothing has been started since the last pop.
     */
    private String nextStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    /** The windows added to the WindowManager: no activity runs beside the overlay here. */
    private static List<View> overlays() {
        // A size of 1 means exactly one overlay window is present.
        return WindowManagerGlobal.getInstance().getWindowViews();
    }

    /**
     * Runs onCreate and then one onStartCommand with flags 0 and start id 1. Callers keep the
     * service to check later whether it called stopSelf.
     */
    private ServiceController<CopiedUIService> overlayFor(String link) {
        return Robolectric.buildService(CopiedUIService.class,
                new Intent(app, CopiedUIService.class).putExtra("url", link)).create().startCommand(0, 1);
    }

    /** Starts the overlay for a post, waits for it and taps one of its views. */
    private CopiedUIService tap(String kind, int id) {
        CopiedUIService service = overlayFor(server.post(kind)).get();
        // The window is added asynchronously, so the looper is pumped until it exists before any
        // view is looked up in it.
        waitFor(() -> overlays().size() == 1);
        overlays().get(0).findViewById(id).performClick();
        // Gives the click's posted work 500 ms of looper time to remove the window and stop the
        // service before the caller asserts.
        idle(500);
        return service;
    }

    private static void idle(int millis) {
        // Moves the main looper's fake clock forward and runs every task due by then. With 0, it
        // runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void alarmAndPauseStartTheClipboardWatcher() throws Exception {
        ActivityController<IntentActivity> activity =
                Robolectric.buildActivity(IntentActivity.class, new Intent(app, IntentActivity.class)).setup();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 5 * 60 * 1000 = 300000 ms, so the alarm repeats every five minutes.
        assertEquals(5 * 60 * 1000, alarm.interval);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(StartServiceReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Setup alone starts no service: the watcher first appears only when the alarm fires.
        assertNull(nextStartedService());
        alarm.operation.send();
        // Sending the PendingIntent broadcasts to StartServiceReceiver, and idle(0) delivers the
        // broadcast on the main looper.
        idle(0);
        assertEquals(ClipboardService.class.getName(), nextStartedService());
        // Pausing the activity adds a second start of the watcher to the queue.
        activity.pause();
        assertEquals(ClipboardService.class.getName(), nextStartedService());
    }

    @Test
    public void copiedPostLinkStartsTheOverlay() {
        // The watcher is started twice, with start ids 1 and 2, as repeated alarms would start it.
        ServiceController<ClipboardService> watcher = Robolectric.buildService(ClipboardService.class,
                new Intent(app, ClipboardService.class)).create().startCommand(0, 1).startCommand(0, 2);
        copy(server.post("image"));
        // As asserted here, the first post link copied after the watcher starts does not start the
        // overlay.
        assertNull(nextStartedService());
        // One text has the domain but no scheme, and the other has a scheme but a different host,
        // so neither counts as a post link. Both stay readable on the clipboard.
        for (String other : new String[]{"see instagram.com/p/abc", "http://example.com/p/abc"}) {
            copy(other);
            assertNull(nextStartedService());
            assertEquals(other, watcher.get().readFromClipboard());
        }
        copy(server.post("image"));
        Intent overlay = shadowOf(app).getNextStartedService();
        assertEquals(CopiedUIService.class.getName(), overlay.getComponent().getClassName());
        assertEquals(server.post("image"), overlay.getStringExtra("url"));
        // Once the link is handed to the overlay, the watcher's clipboard reads back as the empty
        // string, and a toast confirms the copy.
        assertEquals("", watcher.get().readFromClipboard());
        assertEquals(app.getString(R.string.copy_message), ShadowToast.getTextOfLatestToast());

        // Destroying the watcher starts it again, and the destroyed instance no longer reacts to
        // copies.
        watcher.destroy();
        assertEquals(ClipboardService.class.getName(), nextStartedService());
        copy(server.post("video"));
        assertNull(nextStartedService());
    }

    @Test
    public void overlayShowsThePreviewAndStopsAfterRetries() {
        overlayFor(server.post("video"));
        waitFor(() -> overlays().size() == 1);
        View overlay = overlays().get(0);
        // A gone progress bar marks the end of the fetch and the preview.
        waitFor(() -> overlay.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.is_video).getVisibility());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // The window height is the service_view_height dimension in pixels.
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.service_view_height), params.height);

        CopiedUIService failing = overlayFor(server.post("fail")).get();
        // The failing page answers 500. The service stops itself once the path has had 7 requests.
        waitFor(() -> shadowOf(failing).isStoppedBySelf() && server.hits("/instagram.com/p/fail") == 7);
        idle(1000);
        // One more simulated second brings no further request, so the retries really stopped at 7.
        assertEquals(7, server.hits("/instagram.com/p/fail"));
        // Only the video overlay's window is left: the failing service leaves no window of its
        // own.
        assertEquals(1, overlays().size());
    }

    @Test
    public void closeAndOpenLeaveTheOverlay() {
        // Close removes the window and stops the service.
        CopiedUIService service = tap("image", R.id.close);
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A new overlay is started. Open forwards the same link to IntentActivity under "url" and
        // also stops the service.
        service = tap("image", R.id.open);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(IntentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(server.post("image"), open.getStringExtra("url"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void saveNeedsTheStoragePermission() {
        CopiedUIService service = tap("video", R.id.save);
        // Without the write-storage permission, a save tap shows three toasts and still removes
        // the overlay and stops the service.
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = tap("video", R.id.save);
        try (Cursor downloads = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE))
                .query(new DownloadManager.Query())) {
            // After the permission is granted, exactly one download exists. The denied tap queued
            // none, and moveToNext confirms there is no second row.
            assertTrue(downloads.moveToFirst());
            assertEquals(server.url("/clip.mp4"), downloads.getString(downloads.getColumnIndex(DownloadManager.COLUMN_URI)));
            assertTrue(downloads.getString(downloads.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                    .matches(".*/Download/+InstaDown/Videos/video\\d+\\.mp4"));
            assertFalse(downloads.moveToNext());
        }
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
