/*
 * Builds a changelog tour. initTour sets the tour's version and chooses its pages by whether the
 * user already has Pro. WelcomePage supplies the illustration, the version overlay, the title, a
 * Pro button and five text entries that are shown first.
 */
package com.welmerel.bizcal.ui.tour;

import android.content.Context;

import com.welmerel.bizcal.pro.R;

public class ChangelogV2490Tour extends Tour {

    @Override
    public void initTour(boolean isPro, Context context) {
        setTourVersion(249000);
        // Pro users see only the welcome page; everyone else gets the Pro page after it.
        if (isPro) setTourPages(new WelcomePage());
        else setTourPages(new WelcomePage(), new NormalTour.ProPage());
    }

    public static class WelcomePage extends TourPage {
        WelcomePage() {
            super(R.drawable.ill_tour_welcome);
            extendedTextOverlay = R.string.changelog_v2490_version_number;
            showProButton = true;
            primaryTitle = R.string.changelog_without_pro;
            primaryText = new int[]{
                    R.string.changelog_v2490_normal_one,
                    R.string.changelog_v2490_normal_two,
                    R.string.changelog_v2490_normal_three,
                    R.string.changelog_v2490_normal_four,
                    R.string.changelog_v2490_normal_five
            };
        }
    }

}
