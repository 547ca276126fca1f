/*
 * Tests when MainActivity opens the changelog tour, how the seen version is kept, and which pages
 * each tour gives free and pro users. The tests drive MainActivity and TourActivity under
 * Robolectric, switch the pro state with StoreBillingStandIn and ProUtil.updateProStatus, and read
 * and write the seen version through SettingsHelper.Setup. backToFree returns to a free user after
 * each test, so a purchase made in one test does not carry into the next. The language test
 * restores the default Locale itself in a finally block.
 */
package com.welmerel.bizcal.ui.tour;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroup;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.changelog.ChangelogUtil;
import com.welmerel.bizcal.util.ProUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import standin.billing.StoreBillingStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangelogTest {

    /**
     * The application context. The settings and tours in these tests are read through it.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** The billing stand-in and ProUtil keep the purchase and the feature set in statics. */
    @After
    public void backToFree() {
        StoreBillingStandIn.setPurchase("pro_package_full", null, false);
        ProUtil.setToFreeUser(mContext);
    }

    /** The first start shows the newest changelog tour (free user: its pro page last, which leads to Go Pro), once. */
    @Test
    public void firstStartShowsTheChangelogTourOnce() {
        // With calendar already granted, the next started activity is the tour rather than a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionGroup.CALENDAR);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The started intent only names the tour, so a TourActivity is built from it to press its
        // buttons.
        TourActivity tour = Robolectric.buildActivity(TourActivity.class, started).setup().get();
        // Page one of the newest tour shows its version in the overlay.
        assertEquals("Version 2.49", ((TextView) tour.findViewById(R.id.tour_text_overlay)).getText().toString());
        tour.findViewById(R.id.tour_next_button).performClick();
        // After Next the indicator reads 2/2: one changelog page plus the pro page that a free
        // user gets.
        assertEquals("2/2", ((TextView) tour.findViewById(R.id.tour_page_indicator)).getText().toString());
        assertEquals(mContext.getString(R.string.tour_pro_title),
                ((TextView) ((android.view.ViewGroup) tour.findViewById(R.id.tour_page_texts)).getChildAt(0)).getText().toString());
        tour.findViewById(R.id.tour_pro_button).performClick();
        // The pro button starts GoProActivity while the tour stays open. Next on the last page
        // then finishes the tour.
        assertEquals(GoProActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        tour.findViewById(R.id.tour_next_button).performClick();
        assertTrue(tour.isFinishing());

        // The second start finds the version marked seen and starts nothing.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, shadowOf(second).getNextStartedActivity());
    }

    /** A tour left on its pro page and restored after the purchase shows its last page, now the one before. */
    @Test
    public void aTourRestoredOnItsProPageAfterThePurchaseShowsItsLastPage() {
        ActivityController<TourActivity> controller = Robolectric.buildActivity(TourActivity.class,
                TourActivity.getIntent(mContext, ChangelogV2490Tour.class)).setup();
        controller.get().findViewById(R.id.tour_next_button).performClick();
        assertEquals("2/2", ((TextView) controller.get().findViewById(R.id.tour_page_indicator)).getText().toString());

        // The purchase happens while the tour sits on its pro page.
        StoreBillingStandIn.setPurchase("pro_package_full", null, true);
        ProUtil.updateProStatus(controller.get(), null);
        // recreate restores the saved page. With pro that page no longer exists, so the tour shows
        // its last remaining page, 1/1.
        TourActivity tour = controller.recreate().get();
        assertEquals("1/1", ((TextView) tour.findViewById(R.id.tour_page_indicator)).getText().toString());
        assertEquals("Version 2.49", ((TextView) tour.findViewById(R.id.tour_text_overlay)).getText().toString());
    }

    /** Seen versions below the changelog version count as unseen; marking never lowers a newer one. */
    @Test
    public void versionGating() {
        // 2549 is below 2550, the value that markCurrentVersionAsSeenIfOlder stores as the
        // assertion below shows, so the changelog counts as unseen.
        SettingsHelper.Setup.setChangelogSeenVersion(mContext, 2549);
        assertTrue(ChangelogUtil.shouldShowChangelog(mContext));
        ChangelogUtil.markCurrentVersionAsSeenIfOlder(mContext);
        assertFalse(ChangelogUtil.shouldShowChangelog(mContext));
        assertEquals(2550, SettingsHelper.Setup.getChangelogSeenVersion(mContext));

        // A higher seen version, 2600, is left as it is.
        SettingsHelper.Setup.setChangelogSeenVersion(mContext, 2600);
        ChangelogUtil.markCurrentVersionAsSeenIfOlder(mContext);
        assertEquals(2600, SettingsHelper.Setup.getChangelogSeenVersion(mContext));
    }

    /** Every tour: users with pro get no pro page; free users get the same pages and the pro page last. */
    @Test
    public void proAndFreePages() {
        Tour[] tours = {new ChangelogV2360Tour(), new ChangelogV2380Tour(), new ChangelogV2390Tour(), new ChangelogV2420Tour(),
                new ChangelogV2440Tour(), new ChangelogV2450Tour(), new ChangelogV2460Tour(), new ChangelogV2490Tour()};
        for (Tour tour : tours) {
            // initTour(true) builds the pages for a pro user and initTour(false) the pages for a
            // free user. Each tour is checked both ways.
            tour.initTour(true, mContext);
            TourPage[] pro = tour.getTourPages();
            tour.initTour(false, mContext);
            TourPage[] free = tour.getTourPages();
            // The tour's class name labels a failure. The free version has exactly one page more.
            assertEquals(tour.getClass().getSimpleName(), pro.length + 1, free.length);
            for (int i = 0; i < pro.length; i++) {
                assertFalse(pro[i] instanceof NormalTour.ProPage);
                // Page classes match in the same order up to the point where the pro page is
                // added.
                assertEquals(pro[i].getClass(), free[i].getClass());
            }
            assertTrue(free[pro.length] instanceof NormalTour.ProPage);
        }
    }

    /** 2380: the cancel/reschedule page is left out in the listed languages only. */
    @Test
    public void tour2380DependsOnTheLanguage() {
        // The default Locale is shared by the whole JVM, so it is saved here and restored in
        // finally.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("pt", "BR"));
            ChangelogV2380Tour tour = new ChangelogV2380Tour();
            tour.initTour(false, mContext);
            // Under pt-BR a free user gets only two pages, so the cancel/reschedule page is not
            // among them.
            assertEquals(2, tour.getTourPages().length);
            Locale.setDefault(Locale.GERMANY);
            // initTour is called again on the same object and rebuilds its pages for the new
            // default locale.
            tour.initTour(false, mContext);
            assertTrue(tour.getTourPages()[1] instanceof ChangelogV2380Tour.CancelReschedulePage);
        } finally {
            Locale.setDefault(before);
        }
    }
}
