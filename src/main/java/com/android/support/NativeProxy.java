/*
 * Routes view clicks and Runnable execution to a single native callback, passing the stored
 * context and dialog with a code that tells the two entry points apart.
 */
package com.android.support;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class NativeProxy implements View.OnClickListener, Runnable {

    private final Context ctx;
    private final Dialog dialog;

    /**
     * Both references are kept unchanged and passed to every native call.
     */
    public NativeProxy(Context ctx, Dialog dialog) {
        this.ctx = ctx;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        onAction(0, ctx, dialog);
    }

    @Override
    public void run() {
        onAction(1, ctx, dialog);
    }

    // Implemented in native code; state is 0 for a click and 1 when run.
    private native void onAction(int state, Context ctx, Dialog dialog);
}
