/*
 * Builds a changelog tour from a highlight page, adding a second page about the pro edition only
 * when the user is not pro.
 */
package com.welmerel.bizcal.ui.tour;

import android.content.Context;

import com.welmerel.bizcal.pro.R;

public class ChangelogV2390Tour extends Tour {

    /**
     * The constructor sets the whole page, and the six highlight strings show in array order.
     */
    public static class WelcomePage extends TourPage {

        WelcomePage() {
            super(R.drawable.ill_tour_welcome);
            this.extendedTextOverlay = R.string.changelog_v2390_version_number;
            this.showProButton = true;
            this.primaryBulletColor = R.color.color_pro;
            this.primaryTitle = R.string.changelog_without_pro;
            this.primaryText = new int[] {
                    R.string.changelog_v2390_highlight_one, R.string.changelog_v2390_highlight_two,
                    R.string.changelog_v2390_highlight_three, R.string.changelog_v2390_highlight_four,
                    R.string.changelog_v2390_highlight_five, R.string.changelog_v2390_highlight_six};
        }
    }

    @Override
    public void initTour(boolean isPro, Context context) {
        // Tags the tour with its version before its pages are set.
        setTourVersion(2390);

        if (isPro) {
            setTourPages(new WelcomePage());
        } else {
            // Non-pro users see the pro page right after the welcome page.
            setTourPages(new WelcomePage(), new NormalTour.ProPage());
        }
    }
}
