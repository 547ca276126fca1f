/*
 * Lists the pro packages offered to the user. Each constant passes a title string resource, a
 * description string resource and an availability flag through the constructor into three mutable
 * fields. Because every enum constant is a single shared instance, a value changed through a
 * setter is seen by every later reader of that constant.
 */
package com.welmerel.bizcal.util;

import com.welmerel.bizcal.R;

/**
 * Defines every pro package and its title which will be shown to the user.
 */
public enum ProFeatureSet {
    FEATURE_SET_DRAG_N_DROP (R.string.pro_package_details_drag_and_drop_headline,
            R.string.pro_package_details_drag_and_drop_description,
            true),
    FEATURE_SET_MULTI_SELECT(R.string.pro_package_details_multiselect_headline,
            R.string.pro_package_details_multiselect_description,
            true),
    FEATURE_SET_TASKS(R.string.pro_package_details_tasks_headline,
            R.string.pro_package_details_tasks_description,
            true),
    FEATURE_SET_WEATHER(R.string.pro_package_details_weather_headline,
            R.string.pro_package_details_weather_description,
            false),
    FEATURE_SET_WIDGETS(R.string.pro_package_details_widgets_headline,
            R.string.pro_package_details_widgets_description,
            false),
    FEATURE_SET_WIDGET_DAYPRO(R.string.pro_package_details_new_widget_headline,
            R.string.pro_package_details_new_widget_description,
            false),
    FEATURE_SET_THEMES(R.string.pro_package_details_dark_theme_headline,
            R.string.pro_package_details_dark_theme_description,
            true),
    /**
     * Unlike the other constants, this one takes its title from a general string resource instead
     * of a pro_package_details headline.
     */
    FEATURE_SET_LINKED_CONTACT(R.string.linked_contact,
            R.string.pro_package_details_link_contact_description,
            true),
    FEATURE_SET_TEMPLATES(R.string.pro_package_details_templates_headline,
            R.string.pro_package_details_templates_description,
            false),
    FEATURE_SET_HISTORIES(R.string.pro_package_details_histories_headline,
            R.string.pro_package_details_histories_description,
            true),
    FEATURE_SET_FONT_SIZES(R.string.pro_package_details_font_sizes_headline,
            R.string.pro_package_details_font_sizes_description,
            true),
    FEATURE_SET_REMINDER(R.string.pro_package_details_reminders_headline,
            R.string.pro_package_details_reminders_description,
            true),
    FEATURE_SET_IMP_EXP_CALENDARS(R.string.pro_package_details_import_export_headline,
            R.string.pro_package_details_import_export_description,
            true),
    FEATURE_SET_INVITES(R.string.pro_package_details_invites_headline,
            R.string.pro_package_details_invites_description,
            true);

    /**
     * Holds an Android string resource id, not the text itself, so callers resolve it through a
     * Context.
     */
    private int stringResourceIdTitle;
    private int stringResourceIdDescription;
    /**
     * Taken from the constructor's third argument: ten constants pass true and four pass false.
     */
    private boolean availableOnKindleFire;

    /**
     * Runs once per constant when the enum class is initialised, and stores each value through the
     * public setters.
     */
    ProFeatureSet(int titleResId, int descriptionResId, boolean availableOnKindleFire) {
        setStringResourceIdTitle(titleResId);
        setStringResourceIdDescription(descriptionResId);
        setAvailableOnKindleFire(availableOnKindleFire);
    }

    public int getStringResourceIdTitle() {
        return stringResourceIdTitle;
    }

    /**
     * Whatever is set here lasts only until the process ends, because nothing in this enum
     * persists it.
     */
    public void setStringResourceIdTitle(int stringResourceIdTitle) {
        this.stringResourceIdTitle = stringResourceIdTitle;
    }

    public void setStringResourceIdDescription(int stringResourceIdDescription) {
        this.stringResourceIdDescription = stringResourceIdDescription;
    }

    public void setAvailableOnKindleFire(boolean availableOnKindleFire) {
        this.availableOnKindleFire = availableOnKindleFire;
    }

}
