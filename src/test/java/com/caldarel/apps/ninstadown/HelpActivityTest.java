/*
 * Robolectric tests of the onboarding. The first test starts HelpActivity from the launcher
 * intent, clicks through all four pages while checking the indicator dots, the button label and
 * the "help" preference, and then expects a forward to IntentActivity. The second test presets
 * "help" to false and expects an immediate forward.
 */
package com.caldarel.apps.ninstadown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Also the README's start: the launcher intent opens the onboarding. */
    @Test
    public void launcherShowsFourPagesAndStartOpensMainScreen() {
        // The launcher intent is resolved from the manifest, and the assertion below confirms that
        // it targets HelpActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, launch).setup().get();
        assertEquals(HelpActivity.class.getName(), launch.getComponent().getClassName());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        Button start = activity.findViewById(R.id.start);
        int[] dots = {R.id.device1, R.id.device2, R.id.device3, R.id.device4};
        // Each pass checks one page and then clicks the button, so the fourth click falls on the
        // last page.
        for (int page = 0; page < 4; page++) {
            assertEquals(page, pager.getCurrentItem());
            for (int dot = 0; dot < 4; dot++) {
                Button button = activity.findViewById(dots[dot]);
                // Only the dot at the current page index uses the selected drawable, and the other
                // three use un_selected.
                assertEquals(dot == page ? R.drawable.selected : R.drawable.un_selected,
                        shadowOf(button.getBackground()).getCreatedFromResId());
            }
            // The labels are compared as English text, so this depends on the default-locale
            // strings. Pages 0 to 2 read Next, and the last page reads Start.
            assertEquals(page < 3 ? "Next" : "Start", start.getText().toString());
            // The flag's default here is true, so the assertion passes both while the key is
            // missing and while it is still true.
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("help", true));
            start.performClick();
        }
        // Only the click on the last page clears the flag, finishes the activity and starts
        // IntentActivity.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("help", true));
        assertTrue(activity.isFinishing());
        assertEquals(IntentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterLaunchForwardsToMainScreen() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("help", false).apply();
        // Only onCreate runs. With the flag already false, create alone finishes the activity and
        // forwards it.
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(IntentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
