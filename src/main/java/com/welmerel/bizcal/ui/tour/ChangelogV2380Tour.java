/*
 * Builds the page sequence for the tour of version 2380, choosing pages by the device's default
 * locale language and the isProbiz2201 flag. initTour sets the version, then exactly one of four
 * page lists; each page configures itself by assigning inherited TourPage fields in its
 * constructor.
 */
package com.welmerel.bizcal.ui.tour;

import android.content.Context;

import com.welmerel.bizcal.pro.R;

import java.util.Arrays;
import java.util.Locale;

public class ChangelogV2380Tour extends Tour {
    /**
     * Matched against Locale.getLanguage(), so entries are bare language codes: "pt" covers both
     * pt-PT and pt-BR.
     */
    private static final String[] LANGUAGES_NO_EXTRA_PAGE = new String[]{"zh", "pt", "ar", "fa"};

    @Override
    public void initTour(boolean isProbiz2201, Context context) {
        setTourVersion(2380);

        String language = Locale.getDefault().getLanguage();
        if (Arrays.asList(LANGUAGES_NO_EXTRA_PAGE).contains(language)) {
            // When isProbiz2201 is true, NormalTour.ProPage is omitted in both language branches.
            if (isProbiz2201) {
                setTourPages(new WelcomePage());
            } else {
                setTourPages(new WelcomePage(), new NormalTour.ProPage());
            }
        } else {
            if (isProbiz2201) {
                setTourPages(new WelcomePage(), new CancelReschedulePage());
            } else {
                // For example, a "de" locale with isProbiz2201 false gets all three pages.
                setTourPages(new WelcomePage(), new CancelReschedulePage(), new NormalTour.ProPage());
            }
        }
    }

    public static class WelcomePage extends TourPage {

        WelcomePage() {
            super(R.drawable.ill_tour_welcome);
            extendedTextOverlay = R.string.changelog_v2380_version_number;
            showProButton = true;
            primaryBulletColor = R.color.color_pro;
            primaryTitle = R.string.changelog_pro;
            // Each text field holds an array of string resource ids, one per bullet, three here.
            primaryText = new int[]{R.string.changelog_v2380_highlight_one, R.string.changelog_v2380_highlight_two, R.string.changelog_v2380_highlight_three};
            secondaryTitle = R.string.changelog_normal;
            secondaryText = new int[]{R.string.changelog_v2380_normal_one, R.string.changelog_v2380_normal_two, R.string.changelog_v2380_normal_three};
        }
    }

    public static class CancelReschedulePage extends TourPage {

        CancelReschedulePage() {
            super(R.drawable.ill_cancel_reschedule, false);
            showProButton = true;
            primaryTitle = R.string.changelog_v2380_cancel_reschedule_title;
            primaryText = new int[]{R.string.changelog_v2380_cancel_reschedule_text};
        }
    }
}
