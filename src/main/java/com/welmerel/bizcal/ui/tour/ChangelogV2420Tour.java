/*
 * Builds the what's-new tour for version 2420 by setting its version number and the pages to show,
 * with one changelog page whose content is fixed in its constructor.
 */
package com.welmerel.bizcal.ui.tour;

import android.content.Context;

import com.welmerel.bizcal.pro.R;

public class ChangelogV2420Tour extends Tour {

    @Override
    public void initTour(boolean isPro, Context context) {
        setTourVersion(2420);
        // Pro users get only the welcome page; all other users also get NormalTour.ProPage after
        // it.
        if (isPro)
            setTourPages(new WelcomePage());
        else
            setTourPages(new WelcomePage(), new NormalTour.ProPage());
    }

    public static class WelcomePage extends TourPage {
        /**
         * The constructor is package-private, so these pages are created only inside this package,
         * as initTour does.
         */
        WelcomePage() {
            super(R.drawable.ill_tour_welcome);
            this.extendedTextOverlay = R.string.changelog_v2420_version_number;
            this.showProButton = true;
            this.primaryBulletColor = R.color.color_pro;
            this.primaryTitle = R.string.changelog_pro;
            this.primaryText = new int[]{
                    R.string.changelog_v2420_highlight_one,
                    R.string.changelog_v2420_highlight_two,
                    R.string.changelog_v2420_highlight_three,
                    R.string.changelog_v2420_highlight_four,
                    R.string.changelog_v2420_highlight_five,
                    R.string.changelog_v2420_highlight_six,
                    R.string.changelog_v2420_highlight_seven
            };
            this.secondaryTitle = R.string.changelog_normal;
            // Four items for the secondary title, alongside the seven pro highlights held in
            // primaryText.
            this.secondaryText = new int[]{
                    R.string.changelog_v2420_normal_two,
                    R.string.changelog_v2420_normal_three,
                    R.string.changelog_v2420_normal_four,
                    R.string.changelog_v2420_normal_five,
            };
        }
    }

}
