package com.welmerel.bizcal.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.permissions.PermissionGroup;
import com.welmerel.bizcal.permissions.PermissionGroupHandler;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.changelog.ChangelogUtil;
import com.welmerel.bizcal.ui.settings.SettingsActivity;
import com.welmerel.bizcal.ui.tour.ChangelogV2490Tour;
import com.welmerel.bizcal.ui.tour.TourActivity;
import com.welmerel.bizcal.util.StoreUtil;

/**
 * The launcher: toolbar, its menu and the content container.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initToolbar();
        if (savedInstanceState == null && ChangelogUtil.shouldShowChangelog(this)) {
            startActivity(TourActivity.getIntent(this, ChangelogV2490Tour.class));
            ChangelogUtil.markCurrentVersionAsSeen(this);
        }
        if (savedInstanceState == null && StoreUtil.isCalendarPermissionMandatory() && !PermissionGroupHelper.hasMandatoryPermissions(this)) {
            new PermissionGroupHandler(this, null, PermissionGroup.CALENDAR, null).requestPermission();
        }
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
