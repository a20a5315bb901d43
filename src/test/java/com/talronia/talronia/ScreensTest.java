/*
 * Robolectric tests that open ImageScrollerActivity on two generated PNG files, check how it lays
 * out after its banner fails to load, and follow its options menu into SettingsActivity and
 * HelpActivity. openScroller builds and runs the activity from the intent made by TestImages.
 * menuStarts clicks a menu item and returns the intent that the activity started, and each menu
 * test builds the next activity from that intent. The temporary folder is new for each test, so
 * image files never carry over between tests.
 */
package com.talronia.talronia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The image screen opens with its banner, and its menu opens the settings and help screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ImageScrollerActivity openScroller() throws Exception {
        // The sizes 40,30,30,40 give two images, a 40×30 landscape and a 30×40 portrait, under
        // session "s1".
        Intent intent = TestImages.scrollerIntent(RuntimeEnvironment.getApplication(), "s1",
                TestImages.write(folder.getRoot(), 40, 30, 30, 40));
        ImageScrollerActivity activity = Robolectric.buildActivity(ImageScrollerActivity.class, intent).setup().get();
        // Runs the tasks posted while the activity started; the AdView in stubs posts its
        // onAdFailedToLoad call, so the banner is only hidden after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Intent menuStarts(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        // This takes the started intent off Robolectric's queue; it is null if the click started
        // nothing, and then getComponent in the caller throws.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void failedBannerIsHiddenAndFullscreenButtonSitsAtBottom() throws Exception {
        ImageScrollerActivity activity = openScroller();

        View adView = activity.getFragmentManager().findFragmentById(R.id.adFragment).getView();
        assertEquals(View.GONE, adView.getVisibility());
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) activity.findViewById(R.id.fullscreenButton).getLayoutParams();
        // getRules is indexed by rule verb, and RelativeLayout.TRUE there means the button is
        // pinned to its parent's bottom edge.
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
    }

    @Test
    public void settingsFromMenuSwitchSoundsAndVibrationOff() throws Exception {
        Intent intent = menuStarts(openScroller(), R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView list = settings.getListView();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // Reading with default true means a key that was never stored also passes here.
        assertTrue(prefs.getBoolean("pref_sounds", true));
        // Positions 0 and 1 must be the sounds and vibration switches in the list; each click
        // flips one of them from true to false.
        for (int position = 0; position < 2; position++) {
            shadowOf(list).performItemClick(position);
        }

        assertFalse(prefs.getBoolean("pref_sounds", true));
        assertFalse(prefs.getBoolean("pref_vibrate", true));
    }

    @Test
    public void helpFromMenu() throws Exception {
        Intent intent = menuStarts(openScroller(), R.id.action_help);
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        // Depends on the layout shape: the content root's first child is a ScrollView whose first
        // child is the help TextView.
        ScrollView scroll = (ScrollView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(help.getString(R.string.help_text), ((TextView) scroll.getChildAt(0)).getText().toString());
    }
}
