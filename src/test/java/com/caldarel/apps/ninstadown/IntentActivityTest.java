/*
 * Robolectric tests of IntentActivity against a local PageServer. Each test starts the activity
 * from a share intent, a "url" extra, a "plainText" flag or a plain intent, then pastes or taps
 * views. The tests wait on the progress bar to know a fetch is done and use the server's hit
 * counts to tell whether a request was made. Saves are checked through the DownloadManager's rows.
 * The permission answer is checked in the "per" preference. The back tests check the share and
 * rate dialogs.
 */
package com.caldarel.apps.ninstadown;

import static com.caldarel.apps.ninstadown.PageServer.copy;
import static com.caldarel.apps.ninstadown.PageServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.caldarel.apps.ninstadown.application.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntentActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final PageServer server = new PageServer();

    private IntentActivity start(Intent intent) {
        // setup runs the activity through create, start and resume and makes its views visible.
        return Robolectric.buildActivity(IntentActivity.class, intent).setup().get();
    }

    private static Intent share(String text) {
        // Builds the same kind of intent that another app's share action sends.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private static View view(IntentActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** Waits until the fetch and the preview are done. */
    private static void waitForPreview(IntentActivity activity) {
        // Also used right after a start to show that no fetch began, because the bar is already
        // gone then.
        waitFor(() -> view(activity, R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void sharedTextFetchesItsPostLinks() {
        // The link is found inside the surrounding text and fetched once. PageServer strips the
        // trailing slash, so either form of the path counts the same hits.
        IntentActivity activity = start(share("look " + server.post("video") + " at this"));
        waitForPreview(activity);
        assertEquals(1, server.hits("/instagram.com/p/video/"));
        assertNotNull(((ImageView) view(activity, R.id.image)).getDrawable());
        assertEquals(View.VISIBLE, view(activity, R.id.is_video).getVisibility());
        assertTrue(view(activity, R.id.save).isEnabled());

        // A local address with /p/abc/ but without the post path is not fetched: the bar is
        // already gone and the path has zero hits.
        IntentActivity other = start(share("no post here " + server.url("/p/abc/")));
        assertEquals(View.GONE, view(other, R.id.progressBar).getVisibility());
        assertEquals(0, server.hits("/p/abc/"));
    }

    @Test
    public void urlExtraFetchesThatLink() {
        IntentActivity activity = start(new Intent(app, IntentActivity.class).putExtra("url", server.post("image")));
        waitForPreview(activity);
        assertNotNull(((ImageView) view(activity, R.id.image)).getDrawable());
        // The image post has no og:video, so the video mark stays hidden and no error shows.
        assertEquals(View.GONE, view(activity, R.id.is_video).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.error).getVisibility());
        assertTrue(view(activity, R.id.save).isEnabled());
    }

    @Test
    public void plainTextExtraReadsTheTextFromPreferences() {
        // With the "plainText" extra set to true, the text to search comes from the "plainText"
        // preference rather than from the intent.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("plainText", "see " + server.post("video")).apply();
        IntentActivity activity = start(new Intent(app, IntentActivity.class).putExtra("plainText", true));
        waitForPreview(activity);
        assertEquals(1, server.hits("/instagram.com/p/video/"));
        assertTrue(view(activity, R.id.save).isEnabled());
    }

    @Test
    public void pasteFetchesOnlyAPostLink() {
        IntentActivity activity = start(new Intent(app, IntentActivity.class));
        // None of these texts is a post link, since the second has no ".com" segment. Paste stays
        // enabled, and after the looper drains the server has had no request.
        for (String text : new String[]{"hello", server.url("/instagram/p/abc/"), "see instagram.com"}) {
            copy(text);
            view(activity, R.id.paste).performClick();
            assertTrue(view(activity, R.id.paste).isEnabled());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.hits("/instagram/p/abc/"));

        copy(server.post("image"));
        view(activity, R.id.paste).performClick();
        // Paste stays disabled while the fetch runs and is enabled again when the preview ends.
        assertFalse(view(activity, R.id.paste).isEnabled());
        waitForPreview(activity);
        assertEquals(1, server.hits("/instagram.com/p/image/"));
        assertTrue(view(activity, R.id.paste).isEnabled());
        assertTrue(view(activity, R.id.save).isEnabled());
    }

    @Test
    public void saveEnqueuesTheVideoElseTheImage() {
        IntentActivity denied = start(share(server.post("image")));
        waitForPreview(denied);
        // Without the permission, save shows one toast, queues nothing and stays enabled.
        view(denied, R.id.save).performClick();
        assertTrue(view(denied, R.id.save).isEnabled());
        assertEquals(1, ShadowToast.shownToastCount());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission, each save disables the button and enqueues one download.
        for (String kind : new String[]{"video", "image"}) {
            IntentActivity activity = start(share(server.post(kind)));
            waitForPreview(activity);
            view(activity, R.id.save).performClick();
            assertFalse(view(activity, R.id.save).isEnabled());
        }
        Map<String, String> saved = new HashMap<>();
        try (Cursor downloads = ((App) app).getDownloadManager().query(new DownloadManager.Query())) {
            while (downloads.moveToNext())
                saved.put(downloads.getString(downloads.getColumnIndex(DownloadManager.COLUMN_URI)),
                        downloads.getString(downloads.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
        }
        // The video post saves only clip.mp4 and not its image. The image post saves image.png
        // under Pictures with a .jpg name, so there are two rows, each with a distinct source
        // address.
        assertEquals(2, saved.size());
        assertTrue(saved.get(server.url("/clip.mp4")).matches(".*/Download/+InstaDown/Videos/video\\d+\\.mp4"));
        assertTrue(saved.get(server.url("/image.png")).matches(".*/Download/+InstaDown/Pictures/image\\d+\\.jpg"));
    }

    @Test
    public void refreshFetchesThePastedLinkAgain() {
        IntentActivity activity = start(new Intent(app, IntentActivity.class));
        ArrayList<View> refresh = new ArrayList<>();
        // The Refresh view is found by its English text.
        activity.getWindow().getDecorView().findViewsWithText(refresh, "Refresh", View.FIND_VIEWS_WITH_TEXT);
        // Before anything is pasted, refresh starts no fetch and stays enabled.
        refresh.get(0).performClick();
        assertEquals(View.GONE, view(activity, R.id.progressBar).getVisibility());
        assertTrue(refresh.get(0).isEnabled());

        copy(server.post("image"));
        view(activity, R.id.paste).performClick();
        waitForPreview(activity);
        refresh.get(0).performClick();
        // A second hit on the same path shows that refresh fetched the pasted link again rather
        // than reusing the first result.
        waitFor(() -> server.hits("/instagram.com/p/image/") == 2);
        waitForPreview(activity);
        assertTrue(view(activity, R.id.save).isEnabled());
    }

    @Test
    public void failedFetchOrPageWithoutImageEnablesPaste() {
        IntentActivity activity = start(new Intent(app, IntentActivity.class));
        // A page with neither og tag still finishes the fetch and enables paste again.
        copy(server.post("none"));
        view(activity, R.id.paste).performClick();
        waitForPreview(activity);
        assertEquals(1, server.hits("/instagram.com/p/none/"));
        assertTrue(view(activity, R.id.paste).isEnabled());

        copy(server.post("fail"));
        view(activity, R.id.paste).performClick();
        assertFalse(view(activity, R.id.paste).isEnabled());
        waitForPreview(activity);
        // A 500 answer shows the error view and leaves save disabled.
        assertEquals(View.VISIBLE, view(activity, R.id.error).getVisibility());
        assertTrue(view(activity, R.id.paste).isEnabled());
        assertFalse(view(activity, R.id.save).isEnabled());
    }

    @Test
    public void storagePermissionAnswerIsStored() {
        IntentActivity activity = start(new Intent(app, IntentActivity.class));
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The activity asks for the storage permission at start with request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant stores "per" = true. The assertion defaults oppose the expected value, so a
        // missing key fails both checks.
        assertTrue(((App) app).getPreferences().getBoolean("per", false));
        // A later denial overwrites the stored value with false.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(((App) app).getPreferences().getBoolean("per", true));
    }

    @Test
    public void backAsksToShareThenToRateThenExits() {
        IntentActivity activity = start(new Intent(app, IntentActivity.class));
        // Activities started during setup are cleared, so the next pop is the one the dialog
        // button starts.
        shadowOf(activity).clearNextStartedActivities();
        activity.onBackPressed();
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        // Yes on the first dialog opens a chooser and leaves the activity open.
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second back press shows a new dialog, the rate dialog, once sharing is recorded.
        assertFalse(rate == share);
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page's data ends with this package's name.
        assertTrue(store.getDataString().endsWith(app.getPackageName()));
        assertFalse(activity.isFinishing());

        // With both the share flag and the rate flag set, the third back press shows no dialog and
        // finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
