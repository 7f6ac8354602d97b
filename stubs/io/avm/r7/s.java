/*
 * Stand-in for the update-check library that Entry calls. Its update server cannot be reached
 * from here, so it only reads the installed version and logs it.
 */
package io.avm.r7;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class s {
    private s() {
    }

    // Throws a RuntimeException when the installed version cannot be read.
    public static void g(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            Log.i("AV-PORT-135093", "Installed version " + info.versionName
                    + "; no update server is reachable, no update check was made.");
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
