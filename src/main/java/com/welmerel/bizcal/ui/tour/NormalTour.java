package com.welmerel.bizcal.ui.tour;

import com.welmerel.bizcal.pro.R;

/**
 * The app's tour; the changelog tours end with its pro page for users without pro.
 */
public abstract class NormalTour extends Tour {

    /**
     * Offers pro: its features as bullet points and the pro button.
     */
    public static class ProPage extends TourPage {
        public ProPage() {
            super(R.drawable.ill_tour_pro, false);
            showProButton = true;
            primaryBulletColor = R.color.color_pro;
            primaryTitle = R.string.tour_pro_title;
            primaryText = new int[]{
                    R.string.pro_package_details_tasks_headline,
                    R.string.pro_package_details_templates_headline,
                    R.string.pro_package_details_widgets_headline,
                    R.string.pro_package_details_weather_headline,
                    R.string.pro_package_details_dark_theme_headline,
                    R.string.pro_package_details_drag_and_drop_headline};
        }
    }
}
