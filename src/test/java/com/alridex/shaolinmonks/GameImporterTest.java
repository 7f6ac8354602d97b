/*
 * Drives the game import under Robolectric, with files served through a test content provider.
 * Each test builds a disc image in a temporary folder and hands its content uri to the importer.
 * It then waits for the copy thread and reads the dialog the import ends with. The games directory
 * listing and the engine log confirm what was kept and what was started.
 */
package com.alridex.shaolinmonks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameImporterTest {

    private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes();

    /** Stands in for the phone's document provider: serves the file at the uri's path, with its size or ?size. */
    public static class Documents extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri's path is the local file's absolute path, which image() builds into every
            // uri.
            File file = new File(uri.getPath());
            String size = uri.getQueryParameter("size");
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the first projected column is answered. A ?size parameter replaces the file's
            // real length, so a test can claim a size the file does not have.
            cursor.addRow(new Object[]{projection[0].equals(OpenableColumns.SIZE)
                    ? (size == null ? file.length() : Long.parseLong(size)) : file.getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Mode is ignored, so every open is read-only.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;
    private File games;

    @Before
    public void launch() {
        // Registered under the authority "documents" before the activity starts, because every uri
        // from image() names it.
        Robolectric.buildContentProvider(Documents.class).create("documents");
        // The games directory starts with no .iso here, so the launch opens the document picker,
        // which the first test reads back.
        activity = Robolectric.setupActivity(MainActivity.class);
        games = activity.getExternalFilesDir("games");
    }

    // an image of the given length with the media header 64 KiB past the partition offset
    private Uri image(String name, long partition, long length, String size) throws Exception {
        // The header lands at partition + 65536. With partition 0 and length 1 << 17 (131072
        // bytes), the 20-byte header sits well inside the file. A negative partition writes no
        // header at all.
        File file = folder.newFile(name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
            if (partition >= 0) {
                out.seek(partition + 65536);
                out.write(MAGIC);
            }
        }
        return Uri.parse("content://documents" + file.getPath() + (size == null ? "" : "?size=" + size));
    }

    // waits for the copy thread, runs what it posted and returns the message shown last
    private String shown() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only a thread with this name is joined. Once it has finished, idling the main looper
            // runs the callbacks it posted, which show the dialog.
            if (thread.getName().equals("GameImport")) thread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    private String copy(Uri source) throws Exception {
        new GameImporter(activity).copy(source, games, imported -> { });
        return shown();
    }

    @Test
    public void pickedImageIsImportedAndStartsTheGame() throws Exception {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri source = image("Game.iso", 0, 1 << 17, null);
        // Delivers the picked uri to onActivityResult, which copies it and, on success, calls
        // start().
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(source));
        assertEquals("Game imported: Game.iso is in place. The game starts in a moment.", shown());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"Game.iso"}, games.list());
        // start() builds NativeProxy with no dialog, so the engine's first line reads "no dialog".
        assertEquals("action state 1, no dialog", ShadowLog.getLogsForTag("engine").get(0).msg);
    }

    @Test
    public void copyChecksNameHeaderSpaceAndLength() throws Exception {
        assertEquals("Import game: Choose the game's disc image, a file ending in .iso.",
                copy(image("Game.bin", 0, 1 << 17, null)));
        assertEquals("Import failed: Plain.iso is not an Xbox disc image.", copy(image("Plain.iso", -1, 1 << 17, null)));
        // After the two rejected files, no file is left behind in the games directory.
        assertArrayEquals(new String[0], games.list());
        // A declared size of 2^50 bytes fails the space check. Only the dialog title is compared,
        // since its message text is not fixed.
        assertEquals("Not enough space", copy(image("Huge.iso", 0, 1 << 17, "" + (1L << 50))).split(":")[0]);
        // The file declares 262144 bytes but holds 131072, so the copy runs short. The test
        // expects no partial file afterwards.
        assertEquals("Import failed: The copy stopped early.", copy(image("Short.iso", 0, 1 << 17, "" + (1 << 18))));
        assertArrayEquals(new String[0], games.list());
        // The header starts at 0x2080000 + 0x10000 = 0x2090000, just 1024 bytes before the end of
        // the file.
        assertEquals("Game imported", copy(image("Late.iso", 0x2080000L, 0x2090000L + 1024, null)).split(":")[0]);
    }

    @Test
    public void upperCaseNameIsImportedAndFoundInTurkish() throws Exception {
        // Under the Turkish locale, a default-locale toLowerCase turns "I" into a dotless i. That
        // is why MainActivity lowercases with Locale.ROOT to still match ".iso".
        Locale.setDefault(new Locale("tr", "TR"));
        assertEquals("Game imported", copy(image("GAME.ISO", 0, 1 << 17, null)).split(":")[0]);
        // A fresh launch finds the imported upper-case image and starts the engine instead of
        // opening the picker.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("action state 1, no dialog", ShadowLog.getLogsForTag("engine").get(0).msg);
    }
}
