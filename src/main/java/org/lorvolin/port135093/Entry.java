package org.lorvolin.port135093;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    /**
     * Must not crash the calling activity; only unchecked exceptions are swallowed, errors still
     * propagate.
     */
    public static void show(Activity activity) {
        // Runs the update check; a runtime failure is only logged.
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135093", "Update check unavailable", e);
        }
    }
}
