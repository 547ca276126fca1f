/*
 * Builds the changelog tour for version 2440 as a welcome page of change notes, followed by
 * NormalTour.ProPage only when the user is not pro.
 */
package com.welmerel.bizcal.ui.tour;

import android.content.Context;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.util.StoreUtil;

public class ChangelogV2440Tour extends Tour {

    @Override
    public void initTour(boolean isPro, Context context) {
        setTourVersion(2440);

        // isPro affects only whether NormalTour.ProPage is appended, not the welcome page's
        // content.
        if(isPro) {
            setTourPages(new WelcomePage());
        } else {
            setTourPages(new WelcomePage(), new NormalTour.ProPage());
        }
    }

    public static class WelcomePage extends TourPage {
        WelcomePage() {
            super(R.drawable.ill_tour_welcome);
            extendedTextOverlay = R.string.changelog_v2440_version_number;
            // The pro button flag is set on both store branches, whatever isPro is.
            showProButton = true;

            // Only when both StoreUtil checks pass do the three normal entries appear as the
            // single default section. Otherwise the highlight leads under the pro title, and the
            // same three entries move to a secondary section.
            if (StoreUtil.useAlternativeUpdateNotes() && StoreUtil.getActiveStore() == 6) {
                primaryBulletColor = R.color.tour_bulletpoint_not_pro_color;
                primaryTitle = R.string.changelog_default;

                primaryText = new int[] {
                        R.string.changelog_v2440_normal_one,
                        R.string.changelog_v2440_normal_two,
                        R.string.changelog_v2440_normal_three};

            } else {
                primaryBulletColor = R.color.color_pro;
                primaryTitle = R.string.changelog_pro;

                primaryText = new int[] {
                        R.string.changelog_v2440_highlight_one};

                secondaryTitle = R.string.changelog_normal;
                secondaryText = new int[]{
                        R.string.changelog_v2440_normal_one,
                        R.string.changelog_v2440_normal_two,
                        R.string.changelog_v2440_normal_three};
            }
        }
    }
}
