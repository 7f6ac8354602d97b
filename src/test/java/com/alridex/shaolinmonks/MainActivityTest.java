/*
 * Checks that a launch wires each social button to its URL and runs the update check once. It also
 * checks that an update check which fails is logged at warning level rather than thrown.
 */
package com.alridex.shaolinmonks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.port135093.Entry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsButtonsThatOpenTheirUrlsAndChecksForUpdates() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        int[][] links = {{R.id.btn_github, R.string.github_url}, {R.id.btn_youtube, R.string.youtube_url},
                {R.id.btn_donate, R.string.donate_url}};
        for (int[] link : links) {
            ((Button) activity.findViewById(link[0])).performClick();
            // Each click starts exactly one ACTION_VIEW activity whose data is the button's URL
            // string.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(activity.getString(link[1]), opened.getDataString());
        }
        // The update check runs from onCreate and logs the installed version at info level under
        // this tag.
        assertTrue(ShadowLog.getLogsForTag("AV-PORT-135093").stream()
                .anyMatch(l -> l.type == Log.INFO && l.msg.startsWith("Installed version 1.0;")));
    }

    @Test
    public void failedUpdateCheckIsOnlyLogged() {
        // A null activity makes the check fail. The test passes only if show() returns normally
        // and a warning is logged first.
        Entry.show(null);
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("AV-PORT-135093").get(0).type);
    }
}
