/*
 * Builds the changelog tour for version 2360. It consists of a welcome page listing pro highlights
 * and normal changes, followed by an attachments page. Users without pro get a third page reused
 * from the normal tour.
 */
package com.welmerel.bizcal.ui.tour;

import android.content.Context;

import com.welmerel.bizcal.pro.R;

public class ChangelogV2360Tour extends Tour {

    @Override
    public void initTour(boolean hasPro, Context context) {
        setTourVersion(2360);
        // The page list depends only on hasPro; the context argument is not used here.
        if(hasPro) {
            setTourPages(new WelcomePage(), new AttachmentsPage());
        } else {
            // Non-pro users see the pro page from the normal tour last, after the attachments
            // page.
            setTourPages(new WelcomePage(), new AttachmentsPage(), new NormalTour.ProPage());
        }
    }

    public static class WelcomePage extends TourPage {
        WelcomePage() {
            super(R.drawable.ill_tour_welcome);
            extendedTextOverlay = R.string.changelog_v2360_version_number;
            showProButton = true;
            primaryBulletColor = R.color.color_pro;
            primaryTitle = R.string.changelog_pro;
            // Three pro highlights go under the pro title, drawn with the pro bullet color; two
            // normal changes follow under the secondary title.
            primaryText = new int[]{R.string.changelog_v2360_highlight_one, R.string.changelog_v2360_highlight_two, R.string.changelog_v2360_highlight_three};
            secondaryTitle = R.string.changelog_normal;
            secondaryText = new int[] {R.string.changelog_v2360_normal_one, R.string.changelog_v2360_normal_two};
        }
    }

    public static class AttachmentsPage extends TourPage {
        AttachmentsPage() {
            super(R.drawable.ill_attachments, false);
            showProButton = true;
            primaryTitle = R.string.changelog_v2360_attachments_title;
            primaryText = new int[]{R.string.changelog_v2360_attachments_text};
        }
    }
}
