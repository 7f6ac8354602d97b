package com.alridex.shaolinmonks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.support.NativeProxy;

import java.io.File;
import java.util.Locale;

import org.lorvolin.port135093.Entry;

/**
 * The app's start: the social menu, the update check, the import of the game's disc image and the
 * game, once its image is in place.
 */
public class MainActivity extends Activity {

    static {
        // Loaded with the class, so the library is in place before onCreate or any start() runs.
        System.loadLibrary("engine");
    }

    private final GameImporter importer = new GameImporter(this);
    private File games;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_social);
        link(R.id.btn_github, R.string.github_url);
        link(R.id.btn_youtube, R.string.youtube_url);
        link(R.id.btn_donate, R.string.donate_url);
        Entry.show(this);
        games = getExternalFilesDir("games");
        // Lowercased with Locale.ROOT so "GAME.ISO" still matches where the default locale is
        // Turkish, in which "I" lowers to a dotless i.
        File[] images = games.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".iso"));
        // Any image already in the folder starts the game; only an empty folder opens the picker.
        if (images != null && images.length > 0) start();
        else importer.pick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or another request is ignored, and data is read only after RESULT_OK.
        if (requestCode == GameImporter.REQUEST && resultCode == RESULT_OK) {
            importer.copy(data.getData(), games, imported -> {
                // The game starts only after a copy that succeeded.
                if (imported) start();
            });
        }
    }

    // hands the game's start to the native engine
    private void start() {
        new NativeProxy(this, null).run();
    }

    // the button opens the URL in the string
    private void link(int button, int url) {
        findViewById(button).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(url)))));
    }
}
