/*
 * Imports a picked disc image into a game folder. pick() opens the system document picker under
 * REQUEST. copy() then takes the chosen content Uri, a target folder and a callback. It checks the
 * provider's name, size and free space on the main thread and shows a progress dialog. A worker
 * thread then looks for the media header, streams the image into a .part staging file and renames
 * it to its final name only on success. The worker and UI share the cancel flag and the dialog
 * views, and every UI change and the callback are posted back to the main thread.
 */
package com.alridex.shaolinmonks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Turns a picked disc image into a named .iso in the game folder.
 *
 * Checks the image for the Xbox media magic, streams it through a staging file
 * and renames it in only if all is well.
 */
final class GameImporter {

    /**
     * Request code handed to startActivityForResult; the picker's result reaches the activity's
     * onActivityResult under this value.
     */
    static final int REQUEST = 35345;

    private static final String TAG = "ShaolinMonksImport";
    // 4 MiB I/O buffer
    private static final int BUFFER = 4 << 20;

    // Xbox disc media header
    private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes();
    // offsets at which the header is looked for, 64 KiB past each
    private static final long[] PARTITIONS = {0, 0x18300000L, 0xFD90000L, 0x2080000L};

    private final Activity activity;
    /**
     * Bound to the main looper so the worker thread can post progress, dialog dismissal and the
     * callback onto the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written by the dialog's Cancel button on the main thread and polled by the worker's copy
     * loop, hence volatile; reset at each copy() start.
     */
    private volatile boolean cancelled;

    GameImporter(Activity activity) {
        this.activity = activity;
    }

    // opens picker for import, false if no app can do it
    boolean pick() {
        // Any openable document can be chosen; the .iso name check happens later, in copy().
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        try {
            activity.startActivityForResult(i, REQUEST);
            return true;
        } catch (ActivityNotFoundException e) {
            message("Import game", "This phone has no file picker to choose the disc image with.", null);
            return false;
        }
    }

    // Copies the picked image into dir and reports whether a game is now in place
    void copy(Uri source, File dir, Consumer<Boolean> done) {
        // Both lookups run on the calling thread before any UI is shown; size is -1 when the
        // provider gives none, and a reported 0 is also treated as unknown by the > 0 checks
        // below.
        String original = displayName(source);
        long size = size(source);

        // Only the extension is checked, case-insensitively, so GAME.ISO passes; the content is
        // checked on the worker thread.
        if (original == null || !original.toLowerCase(Locale.ROOT).endsWith(".iso")) {
            message("Import game", "Choose the game's disc image, a file ending in .iso.", () -> done.accept(false));
            return;
        }

        // The folder must exist before getUsableSpace, which returns 0 for a path that names no
        // partition.
        dir.mkdirs();
        long free = dir.getUsableSpace();

        // Skipped when size is unknown. Requires a 64 MiB margin over the image: a
        // 4,000,000,000-byte image needs at least 4,067,108,864 bytes free.
        if (size > 0 && free < size + (64 << 20)) {
            message("Not enough space", String.format(
                    "The disc image needs %.1f GB free, there are %.1f GB.", size / 1e9, free / 1e9),
                    () -> done.accept(false));
            return;
        }

        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        bar.setIndeterminate(size <= 0); // size unknown, no fraction can be shown
        TextView label = new TextView(activity);
        label.setText("Starting…");

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad / 2, pad, 0);
        body.addView(bar);
        body.addView(label);

        cancelled = false;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Importing " + original)
                .setView(body)
                .setCancelable(false)
                .setNegativeButton("Cancel", (d, w) -> cancelled = true)
                .show();
        dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Staging and final files share the picked name, e.g. game.iso.part and game.iso, so a
        // half-written file never carries the final name.
        final File tmp = new File(dir, original + ".part");
        final File finished = new File(dir, original);

        new Thread(() -> {
            String error = null;
            try (ParcelFileDescriptor pfd = activity.getContentResolver()
                    .openFileDescriptor(source, "r");
                 FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
                 FileChannel fin = in.getChannel()) {

                // Only a definite false rejects the file; null, from a channel that can't read at
                // an offset, lets the copy go ahead unchecked. The == works because a boxed false
                // is Boolean.FALSE.
                if (isXboxImage(fin) == Boolean.FALSE) {
                    error = original + " is not an Xbox disc image.";
                } else {
                try (FileOutputStream out = new FileOutputStream(tmp); FileChannel fout = out.getChannel()) {
                    ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER);
                    long copied = 0, seen = 0;

                    // Ends on cancel, end of stream or a zero-byte read; the inner loop drains the
                    // whole buffer because one write may take only part of it.
                    while (!cancelled && fin.read(buffer) > 0) {
                        buffer.flip();
                        while (buffer.hasRemaining()) copied += fout.write(buffer);
                        buffer.clear();

                        // Progress is posted once per 16 MiB or more copied, so with 4 MiB reads
                        // about every fourth read, keeping the main queue light.
                        if (copied - seen >= (16 << 20)) {
                            seen = copied;
                            // Copied into a final so the posted lambda sees this chunk's count.
                            final long shown = copied;
                            main.post(() -> show(bar, label, shown, size));
                        }
                    }
                    out.getFD().sync(); // flushed to disk before the rename
                    // With a known size, a short copy is an error even without an exception; a
                    // cancelled copy is not reported as one.
                    if (!cancelled && size > 0 && copied != size) error = "The copy stopped early.";
                }
                }
            } catch (Exception e) {
                Log.w(TAG, "import failed", e);
                error = "The copy failed: " + e.getMessage();
            }

            // The rename is tried only with no error and no cancel; any other outcome, including a
            // failed rename, deletes the staging file.
            boolean published = error == null && !cancelled && tmp.renameTo(finished);
            if (!published) {
                tmp.delete(); // leave no partial file behind
                if (error == null && !cancelled) error = "The image could not be put in place.";
            }
            final String result = error;

            // done gets true only when the file was published; a plain cancel just closes the
            // dialog and calls done(false) without a message.
            main.post(() -> {
                dialog.dismiss();
                if (published) {
                    Log.i(TAG, "imported " + finished);
                    message("Game imported", original + " is in place. The game starts in a moment.", () -> done.accept(true));
                } else if (result != null) {
                    message("Import failed", result, () -> done.accept(false));
                } else {
                    done.accept(false);
                }
            });
        }, "GameImport").start();
    }

    private static void show(ProgressBar bar, TextView label, long copied, long size) {
        if (size > 0) {
            // Scales to the bar's 0-1000 range: 1,000,000,000 of 4,000,000,000 bytes gives 250.
            // The multiply is done in long before the int cast.
            bar.setProgress((int) (copied * 1000 / size));
            label.setText(String.format("%.2f of %.2f GB", copied / 1e9, size / 1e9));
        } else {
            label.setText(String.format("%.2f GB", copied / 1e9));
        }
    }

    // Looks for the magic 64 KiB past each partition offset;
    // returns null when the channel cannot be read at an offset
    private static Boolean isXboxImage(FileChannel channel) {
        ByteBuffer buf = ByteBuffer.allocate(MAGIC.length);
        try {
            for (long start : PARTITIONS) {
                buf.clear();
                // The positional read does not move the channel position, so the copy that follows
                // still starts at the first byte; a short read past the end of a small file counts
                // as no match.
                if (channel.read(buf, start + 65536) == MAGIC.length && Arrays.equals(buf.array(), MAGIC)) return true;
            }
            return false;
        } catch (Exception e) {
            Log.i(TAG, "image not checked, no seeking: " + e);
            return null;
        }
    }

    // display name from the provider, else the last path segment
    private String displayName(Uri uri) {
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // getName keeps only the last path element of the provider's name, so the staging and
            // final files are created directly in dir.
            if (c != null && c.moveToFirst() && !c.isNull(0)) return new File(c.getString(0)).getName();
        } catch (Exception ignored) {}
        String segment = uri.getLastPathSegment();
        return segment == null ? null : new File(segment).getName();
    }

    // size from the provider, -1 when unknown
    private long size(Uri uri) {
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Exception ignored) {}
        return -1;
    }

    // runs then once the dialog is dismissed
    private void message(String title, String text, Runnable then) {
        // then runs on any dismissal, whether by OK, back or a touch outside, so the caller's
        // callback fires however the message is closed.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setPositiveButton("OK", null)
                .setOnDismissListener(d -> { if (then != null) then.run(); })
                .show();
    }
}
