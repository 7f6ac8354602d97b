package com.alridex.shaolinmonks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.lorvolin.port135093.Entry;

/**
 * The app's start: the social menu and the update check.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_social);
        link(R.id.btn_github, R.string.github_url);
        link(R.id.btn_youtube, R.string.youtube_url);
        link(R.id.btn_donate, R.string.donate_url);
        Entry.show(this);
    }

    // the button opens the URL in the string
    private void link(int button, int url) {
        findViewById(button).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(url)))));
    }
}
