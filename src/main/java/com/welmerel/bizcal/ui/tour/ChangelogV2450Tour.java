/*
 * Builds the changelog tour for version 2450, with pages that depend on pro status: pro users get
 * only the welcome page, while others get the welcome page followed by the pro page from
 * NormalTour.
 */
package com.welmerel.bizcal.ui.tour;

import android.content.Context;

import com.welmerel.bizcal.pro.R;

public class ChangelogV2450Tour extends Tour {

    @Override
    public void initTour(boolean isPro, Context context) {

        setTourVersion(2450);

        if (isPro) {
            setTourPages(new WelcomePage());
        } else {
            setTourPages(new WelcomePage(), new NormalTour.ProPage());
        }

    }

    public static class WelcomePage extends TourPage {
        /**
         * The constructor is package-private, so only code in this package can create the page.
         */
        WelcomePage() {
            super(R.drawable.ill_tour_welcome);
            extendedTextOverlay = R.string.changelog_v2450_version_number;

            showProButton = true;
            primaryBulletColor = R.color.color_pro;
            primaryTitle = R.string.changelog_without_pro;
            // Holds six highlight strings, kept in this order.
            primaryText = new int[] {R.string.changelog_v2450_highlight_one, R.string.changelog_v2450_highlight_two,
                    R.string.changelog_v2450_highlight_three, R.string.changelog_v2450_highlight_four,
                    R.string.changelog_v2450_highlight_five, R.string.changelog_v2450_highlight_six};
        }
    }
}
