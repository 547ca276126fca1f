package com.welmerel.bizcal.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.permissions.PermissionGroup;
import com.welmerel.bizcal.permissions.PermissionGroupHandler;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.changelog.ChangelogUtil;
import com.welmerel.bizcal.ui.content.InvitesFragment;
import com.welmerel.bizcal.ui.gopro.features.data.ProFeaturesBusinessFeaturesKt;
import com.welmerel.bizcal.ui.help.HelpActivity;
import com.welmerel.bizcal.ui.settings.SettingsActivity;
import com.welmerel.bizcal.ui.tour.ChangelogV2490Tour;
import com.welmerel.bizcal.ui.tour.TourActivity;
import com.welmerel.bizcal.util.StoreUtil;

import java.util.Calendar;

/**
 * The launcher: toolbar, its menu and the content container.
 */
public class MainActivity extends BaseActivity {

    private final Calendar mShownTime = Calendar.getInstance();
    private EventLoader2 mEventLoader;

    /** The navigation position of the view shown (see HelpFragmentStart's list). */
    protected int mNavPosition;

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
            startActivity(HelpActivity.getIntent(this, mNavPosition));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The toolbar the content views put their title and spinner in. */
    public Toolbar getToolbar() {
        return mToolbar;
    }

    /** The day the views show. */
    public Calendar getShownTimeSelected() {
        return mShownTime;
    }

    public void setShownTime(long timeMillis, boolean animate) {
        mShownTime.setTimeInMillis(timeMillis);
    }

    /** Free users see no banner here: the build has no ad network. */
    public void showAds() {
    }

    private EventLoader2 getEventLoader() {
        if (mEventLoader == null) {
            mEventLoader = new EventLoader2(this);
        }
        return mEventLoader;
    }

    public void addLoaderListener(EventLoader2.LoadCompleteListener listener) {
        getEventLoader().addListener(listener);
    }

    public void removeLoaderListener(EventLoader2.LoadCompleteListener listener) {
        getEventLoader().removeListener(listener);
    }

    /**
     * Loads the events of the days minDay..maxDay (shown: minDayShown..maxDayShown, the same days
     * here) for the listeners: matching the query, in the given calendars (null: all visible), in
     * the background unless onCallingThread.
     */
    public void loadEvents(int minDay, int maxDay, int minDayShown, int maxDayShown, String query, String[] calendarIds, boolean onCallingThread) {
        getEventLoader().load(Math.min(minDay, minDayShown), Math.max(maxDay, maxDayShown), query, calendarIds, onCallingThread);
    }

    /**
     * Opens the view at a navigation position in the content container: 10 invites; 13 settings
     * and 15 Go Pro are screens of their own. Positions whose views are not in the app stay put.
     */
    public void changeNavigation(int position, boolean addToBackStack) {
        Fragment fragment = null;
        if (position == 10) {
            fragment = new InvitesFragment();
        } else if (position == 13) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (position == 15) {
            startActivity(GoProActivity.getIntent(this, ProFeaturesBusinessFeaturesKt.getProFeature_Invites()));
        }
        if (fragment != null) {
            mNavPosition = position;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content_container, fragment, String.valueOf(position));
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }
    }

    /**
     * Shows the event occurrence in the calendar's event view.
     */
    public void showEvent(BaseItem item, int position) {
        Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(
                CalendarContract.Events.CONTENT_URI, Long.parseLong(item.getItemId())))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, item.getBegin())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, item.getEnd());
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * The menu's navigation items (android:onClick): Invites opens navigation position 10.
     */
    public boolean onNavigationItemClick(MenuItem item) {
        if (item.getItemId() == R.id.nav_invites) {
            changeNavigation(10, true);
            return true;
        }
        return false;
    }
}
