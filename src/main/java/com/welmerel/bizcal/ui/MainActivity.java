package com.welmerel.bizcal.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.settings.SettingsActivity;

/**
 * The launcher: toolbar, its menu and the content container.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /** Settings (navigation position 13) opens the settings screens. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.nav_help) {
            startActivity(com.welmerel.bizcal.ui.help.HelpActivity.getIntent(this, mNavPosition));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The navigation position of the view shown (see HelpFragmentStart's list). */
    protected int mNavPosition;
}
