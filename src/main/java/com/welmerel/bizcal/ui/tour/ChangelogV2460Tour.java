/*
 * Builds the changelog tour for version 2460 from a welcome page with five highlight strings and a
 * page about colorizing days, and appends NormalTour.ProPage only when isProUser is false. Each
 * page is a nested TourPage subclass that sets inherited fields in its constructor.
 */
package com.welmerel.bizcal.ui.tour;

import android.content.Context;

import com.welmerel.bizcal.pro.R;

public class ChangelogV2460Tour extends Tour {

    @Override
    public void initTour(boolean isProUser, Context context) {
        setTourVersion(2460);

        // Pro users get two pages; everyone else gets the same two followed by a third.
        if (isProUser) {
            setTourPages(new WelcomePage(), new ColorizeDaysPage());
        } else {
            setTourPages(new WelcomePage(), new ColorizeDaysPage(), new NormalTour.ProPage());
        }
    }

    public static class WelcomePage extends TourPage {

        WelcomePage() {
            super(R.drawable.ill_tour_welcome);

            extendedTextOverlay = R.string.changelog_v2460_version_number;
            showProButton = true;

            primaryBulletColor = R.color.color_pro;
            primaryTitle = R.string.changelog_without_pro;
            // The strings are supplied in array order, highlight one through five.
            primaryText = new int[] { R.string.changelog_v2460_highlight_one, R.string.changelog_v2460_highlight_two, R.string.changelog_v2460_highlight_three, R.string.changelog_v2460_highlight_four, R.string.changelog_v2460_highlight_five };
        }
    }

    public static class ColorizeDaysPage extends TourPage {

        ColorizeDaysPage() {
            super(R.drawable.ill_tour_colorize_days, false);

            showProButton = true;
            // This page sets no bullet color or text overlay, unlike WelcomePage.
            primaryTitle = R.string.changelog_v2460_colorize_days_title;
            primaryText = new int[]{R.string.changelog_v2460_colorize_days_text};
        }
    }
}
