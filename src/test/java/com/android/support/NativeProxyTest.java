/*
 * Checks both ways the engine is reached through NativeProxy. One is directly from MainActivity's
 * launch when an image is already in place. The other is as a click listener tied to a dialog. The
 * engine's log lines, joined with "|", show which action arrived.
 */
package com.android.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.alridex.shaolinmonks.MainActivity;

import java.io.File;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeProxyTest {

    private static String engineLog() {
        return ShadowLog.getLogsForTag("engine").stream().map(l -> l.msg).collect(Collectors.joining("|"));
    }

    @Test
    public void launchWithAnImageHandsTheStartToTheEngine() throws Exception {
        File games = RuntimeEnvironment.getApplication().getExternalFilesDir("games");
        // The upper-case extension still counts as an image, so the launch skips the picker.
        new File(games, "Game.ISO").createNewFile();
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("action state 1, no dialog", engineLog());
        // No picker activity is started when an image already exists.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clickReachesTheEngineAndDismissesTheDialog() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        Dialog dialog = new Dialog(activity);
        View view = new View(activity);
        dialog.setContentView(view);
        dialog.show();
        // Given a dialog, the proxy acts as a click listener. A click sends action state 0 to the
        // engine and is expected to close that dialog.
        view.setOnClickListener(new NativeProxy(activity, dialog));
        view.performClick();
        assertEquals("action state 0", engineLog());
        assertFalse(dialog.isShowing());
    }
}
