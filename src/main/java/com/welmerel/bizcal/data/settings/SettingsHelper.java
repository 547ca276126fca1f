/*
 * Static accessors for app state kept in the default SharedPreferences, grouped into nested
 * classes by area: setup and prompts, attachments, pro status, sync, templates, colours and the
 * detail screen. Each getter reads one key and returns a fixed default when the key is absent.
 * Each setter writes that key with apply(). No accessor caches anything: every call asks
 * PreferenceManager for the default preferences again, so all of them share only the preference
 * file. No call order is required. Setup also holds defaults built in code, derives the week start
 * day through LocaleUtil and Settings.Time, and keys permission flags by permission group.
 */
package com.welmerel.bizcal.data.settings;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.LocaleUtil;
import com.welmerel.bizcal.util.StoreUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Static groups of the app settings kept in the default SharedPreferences.
 */
public class SettingsHelper {
    /**
     * The largest group, covering onboarding, hints, prompt dates, remote values, permissions,
     * holidays, emoticons and account sync. A value written with apply() is visible at once to the
     * next getter in the same process, while the disk write finishes later. If the process dies
     * before that write completes, the value can be lost.
     */
    public static class Setup {
        /**
         * Because the default is null, getUserId returns null until a user id has been stored, so
         * callers must check for null before using it.
         */
        public final static String DEF_USER_ID = null;
        public static String getUserId(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("user_id", DEF_USER_ID);
        }
        /**
         * Passing null to putString removes the key, so setUserId(context, null) makes getUserId
         * return DEF_USER_ID (null) again.
         */
        public static void setUserId(Context context, String value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_id", value).apply();
        }

        /**
         * Returns the stored onboarding position, or 0 when none has been stored, so a fresh
         * install starts at position 0.
         */
        public static int getOnboardingPosition(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("onboarding", 0);
        }
        public static void setOnboardingPosition(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("onboarding", value).apply();
        }

        /**
         * Returns 200 when nothing has been stored under "main-version". Reading alone therefore
         * cannot tell a fresh install from one that explicitly stored 200.
         */
        public static int getVersion(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("main-version", 200);
        }
        public static void setVersion(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("main-version", value).apply();
        }

        /**
         * Defaults to true, so the drawer animation stays on until
         * setEditScreenAnimateDrawer(context, false) is called.
         */
        public static boolean getEditScreenAnimateDrawer(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("animate_drawer", true);
        }
        public static void setEditScreenAnimateDrawer(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("animate_drawer", value).apply();
        }

        /**
         * Defaults to false until setEditScreenHintShown stores true; the flag then survives
         * restarts because it lives in the preferences.
         */
        public static boolean getEditScreenHintShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("edit_event_hint_shown", false);
        }
        public static void setEditScreenHintShown(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("edit_event_hint_shown", value).apply();
        }

        /**
         * Asks LocaleUtil.getCountriesWeekStartDay for a day, passing ignoreFirstCall through
         * unchanged. A non-negative result is written through Settings.Time.setWeekStartDay to
         * "week_start_day" as a java.util.Calendar day constant. The method returns nothing, so
         * callers cannot tell whether a value was stored.
         */
        public static void setWeekStartDayAccordingToLocalHabits(Context context, boolean ignoreFirstCall) {
            int weekStartDay = LocaleUtil.getCountriesWeekStartDay(context, ignoreFirstCall);

            // A negative value means no week start day was determined; the current setting is kept.
            if (weekStartDay >= 0) { Settings.Time.setWeekStartDay(context, weekStartDay); }
        }

        /**
         * Defaults to true, so this flag reads as set on a fresh install until
         * setFillHistory(context, false) is stored.
         */
        public static boolean getFillHistory(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fill_history", true);
        }
        public static void setFillHistory(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("fill_history", value).apply();
        }

        /**
         * Returns an empty string rather than null when nothing is stored, so callers can use
         * string methods without a null check. An explicitly stored empty string reads the same as
         * no value.
         */
        public static String getLocationFromEventsLatlong(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("location_from_events_latlong", "");
        }
        public static void setLocationFromEventsLatlong(Context context, String value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("location_from_events_latlong", value).apply();
        }

        /**
         * Returns 0 when nothing is stored; the unit is whatever the matching setter was given.
         */
        public static long getLastLocationFromEventsTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_location_from_events_time", 0);
        }
        public static void setLastLocationFromEventsTime(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_location_from_events_time", value).apply();
        }

        /**
         * Like the events location, returns an empty string rather than null when nothing has been
         * stored.
         */
        public static String getLastLocationFromGpsClick(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("last_location_from_gps_click", "");
        }
        public static void setLastLocationFromGpsClick(Context context, String value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_location_from_gps_click", value).apply();
        }

        /**
         * Stored separately from the key read by getLastDaySaleDialogShown, so updating one day
         * value leaves the other unchanged. Both read 0 until set.
         */
        public static int getLastDaySaleDialogShownInDrawer(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sale_dialog_last_shown_in_drawer_julianday", 0);
        }
        public static void setLastDaySaleDialogShownInDrawer(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sale_dialog_last_shown_in_drawer_julianday", value).apply();
        }

        public static int getLastDaySaleDialogShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sale_dialog_last_shown_julianday", 0);
        }
        public static void setLastDaySaleDialogShown(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sale_dialog_last_shown_julianday", value).apply();
        }

        /**
         * Returns 0 when nothing has been stored. Compared with System.currentTimeMillis(), a
         * never-downloaded state therefore looks like the oldest possible download.
         */
        public static long getRemoteConfigDataLastTimeDownloadedInMillis(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("remote_config_data_last_time_downloaded_in_millis", 0);
        }
        public static void setRemoteConfigDataLastTimeDownloadedInMillis(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("remote_config_data_last_time_downloaded_in_millis", value).apply();
        }

        /**
         * The start and end days are stored under separate keys and both read 0 until set. Nothing
         * here checks that the start is at or before the end.
         */
        public static int getSaleDataJulianDayStart(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sale_data_julian_day_start", 0);
        }
        public static void setSaleDataJulianDayStart(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sale_data_julian_day_start", value).apply();
        }

        public static int getSaleDataJulianDayEnd(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sale_data_julian_day_en", 0);
        }
        public static void setSaleDataJulianDayEnd(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sale_data_julian_day_en", value).apply();
        }

        /**
         * An int percentage that reads 0 until stored; the setter stores any int without clamping
         * it to 0..100.
         */
        public static int getSaleDataPriceInPercent(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sale_data_price_in_percent", 0);
        }
        public static void setSaleDataPriceInPercent(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sale_data_price_in_percent", value).apply();
        }

        /**
         * Reads 0 until stored; like every setter here, the matching setter overwrites rather than
         * adds.
         */
        public static int getSaleDataDaysShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sale_data_number_of_days_sale_is_shown", 0);
        }
        public static void setSaleDataDaysShown(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sale_data_number_of_days_sale_is_shown", value).apply();
        }

        /**
         * A long that reads 0 until stored; the unit is whatever the setter was given.
         */
        public static long getSalePushNotificationShownTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("sale_shown_time", 0);
        }
        public static void setSalePushNotificationShownTime(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("sale_shown_time", value).apply();
        }

        /**
         * A long that reads 0 until stored.
         */
        public static long getSaleTimeToShowPushNotification(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("sale_time_to_show", 0);
        }
        public static void setSaleTimeToShowPushNotification(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("sale_time_to_show", value).apply();
        }

        /**
         * An int hour count that reads 0 until stored.
         */
        public static int getFullscreenBannerAdsHours(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("ads_fullscreen_banner_hours", 0);
        }
        public static void setFullscreenBannerAdsHours(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ads_fullscreen_banner_hours", value).apply();
        }

        /**
         * A long that reads 0 until stored.
         */
        public static long getFullscreenBannerAdsLastShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("ads_fullscreen_banner_last_shown", 0);
        }
        public static void setInterstitialLastShown(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("ads_iron_source_interstitial_last_shown", value).apply();
        }

        /**
         * An int percentage that reads 0 until stored, with no range check on write.
         */
        public static int getLocationAutocompleteApiPercentage(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("location_autocomplete_api_percentage", 0);
        }
        public static void setLocationAutocompleteApiPercentage(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("location_autocomplete_api_percentage", value).apply();
        }

        /**
         * Defaults to false until setUseGoogleAutocomplete(context, true) is stored.
         */
        public static boolean getUseGoogleAutocomplete(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("location_autocomplete_use_google_api", false);
        }
        public static void setUseGoogleAutocomplete(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("location_autocomplete_use_google_api", value).apply();
        }

        /**
         * Returns 5 when nothing is stored; any int can be written.
         */
        public static int getLocationAutocompleteCallsMode(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("location_autocomplete_calls_mode", 5);
        }
        public static void setLocationAutocompleteCallsMode(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("location_autocomplete_calls_mode", value).apply();
        }

        /**
         * Returns 20 when nothing is stored; any int can be written, including zero or negative
         * values.
         */
        public static int getMaxInputLengthApiCall(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("maximum_input_length_for_api_call", 20);
        }
        public static void setMaxInputLengthApiCall(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("maximum_input_length_for_api_call", value).apply();
        }

        public static void setExcludeFacebookAdsFromFyber(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("advertising_data_exclude_facebook_ads_from_fyber", value).apply();
        }

        public static void setExcludeUserFromFacebookAdsClickRate(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("exclude_user_from_facebook_ads_click_rate", value).apply();
        }

        public static void setExcludeUserFromFacebookAdsMinimumClicks(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("exclude_user_from_facebook_ads_minimum_clicks", value).apply();
        }

        /**
         * Defaults to false until the setter stores true.
         */
        public static boolean getShowProAppButton(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pro_fragment_show_pro_app_button", false);
        }
        public static void setShowProAppButton(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pro_fragment_show_pro_app_button", value).apply();
        }

        /**
         * Returns the stored count, or 0 when nothing has been stored.
         */
        public static int getDialogRateUsShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("dialog_rate_us_shown", 0);
        }
        /**
         * Reads the current count, adds value and writes the sum. For example, a stored 2 with
         * value 1 becomes 3, and a negative value lowers the count. The int addition wraps past
         * Integer.MAX_VALUE.
         */
        public static void addDialogRateUsShown(Context context, int value) {
            int showTimes = getDialogRateUsShown(context);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("dialog_rate_us_shown", showTimes + value).apply();
        }

        /**
         * Defaults to false until setDialogRateUsClickedYes stores true.
         */
        public static boolean getDialogRateUsClickedYes(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dialog_rate_us_clicked_yes", false);
        }

        public static void setDialogRateUsClickedYes(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dialog_rate_us_clicked_yes", value).apply();
        }

        /**
         * An int day value under its own key; reads 0 until stored.
         */
        public static int getLastDayRateUsDialogShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("rateus_dialog_last_shown_julianday", 0);
        }
        public static void setLastDayRateUsDialogShown(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("rateus_dialog_last_shown_julianday", value).apply();
        }

        /**
         * Stores any int as given, with no range check.
         */
        public static void setDialogGoProType(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("dialog_go_pro_type_without_CURRENT", value).apply();
        }

        /**
         * An int day value that reads 0 until stored, kept apart from the rate-us and sale day
         * keys.
         */
        public static int getLastDayGoProPromotionDialogShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("go_pro_promotion_dialog_last_shown_julianday", 0);
        }
        public static void setLastDayGoProPromotionDialogShown(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("go_pro_promotion_dialog_last_shown_julianday", value).apply();
        }

        /**
         * Defaults to false. Once set to true it stays true across restarts until the setter
         * stores false.
         */
        public static boolean getFavoriteBarSetupStarted(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setup_favorite_bar_asynctask_is_started_do_not_start_again", false);
        }
        public static void setFavoriteBarSetupStarted(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("setup_favorite_bar_asynctask_is_started_do_not_start_again", value).apply();
        }

        /**
         * The key is "permission_requested_before" followed directly by
         * PermissionGroupHelper.groupToString(permissionGroup), with no separator. Each group
         * therefore has its own flag, and groups that groupToString maps to the same string share
         * one flag.
         */
        public static boolean getPermissionWasRequestedBefore(Context context, String[] permissionGroup) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("permission_requested_before" + PermissionGroupHelper.groupToString(permissionGroup), false);
        }
        /**
         * Only ever stores true for the group's key, so this method can mark a group as requested
         * but cannot clear that mark.
         */
        public static void setPermissionWasRequestedBefore(Context context, String[] permissionGroup) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("permission_requested_before" + PermissionGroupHelper.groupToString(permissionGroup), true).apply();
        }

        /**
         * Built from the same group string as the requested flag but with the
         * "permission_denied_before" prefix. Reads false until stored.
         */
        public static boolean getPermissionWasDeniedBefore(Context context, String[] permissionGroup) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("permission_denied_before"+PermissionGroupHelper.groupToString(permissionGroup), false);
        }
        /**
         * Unlike the requested flag, this setter takes the value, so the denied mark can be
         * cleared again by storing false.
         */
        public static void setPermissionWasDeniedBefore(Context context, String[] permissionGroup, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("permission_denied_before"+PermissionGroupHelper.groupToString(permissionGroup), value).apply();
        }

        /**
         * Defaults to false until setPermissionDialogShown stores true.
         */
        public static boolean getPermissionDialogShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("permission_dialog_shown", false);
        }
        public static void setPermissionDialogShown(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("permission_dialog_shown", value).apply();
        }

        /**
         * Defaults to false, so this flag stays off until setUserAgreedToSeeAds(context, true) is
         * stored.
         */
        public static boolean getUserAgreedToSeeAds(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_manually_agreed_to_see_personalized_ads", false);
        }
        public static void setUserAgreedToSeeAds(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("user_manually_agreed_to_see_personalized_ads", value).apply();
        }

        /**
         * Stores a long under "user_consent_granted_time" as given.
         */
        public static void setUserConsentGrantedTime(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("user_consent_granted_time", value).apply();
        }

        /**
         * Defaults to false until the setter stores true.
         */
        public static boolean getPrivacyPolicyDeclarationDialogLinkedContactShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("privacy_policy_declaration_dialog_linked_contact_shown", false);
        }
        public static void setPrivacyPolicyDeclarationDialogLinkedContactShown(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("privacy_policy_declaration_dialog_linked_contact_shown", value).apply();
        }

        /**
         * The default set of 20 lowercase two-letter country codes, built once when Setup is
         * initialised. It is returned as the default by getCountriesWithSchoolHolidays.
         */
        public final static Set<String> DEF_COUNTRIES_WITH_SCHOOL_HOLIDAYS =
                new HashSet<>(Arrays.asList("de", "at" , "fr", "it", "es", "nl", "be", "au", "se", "pl",
                        "cz", "sk", "ru", "dk", "hu", "ie", "no", "sg", "gr", "pt"));
        /**
         * When the key is absent, getStringSet returns DEF_COUNTRIES_WITH_SCHOOL_HOLIDAYS itself.
         * SharedPreferences also requires that returned sets are never modified, so callers should
         * copy the set before changing it.
         */
        public static Set<String> getCountriesWithSchoolHolidays(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("countries_with_school_holidays", DEF_COUNTRIES_WITH_SCHOOL_HOLIDAYS);
        }
        /**
         * Stores the set passed in under "countries_with_school_holidays". Once stored, the
         * default set is no longer returned.
         */
        public static void setCountriesWithSchoolHolidays(Context context, Set<String> values) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("countries_with_school_holidays", values).apply();
        }

        /**
         * A long that reads 0 until stored.
         */
        public static long getSchoolHolidaysForcedUpdateTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("school_holidays_forced_update_time", 0);
        }
        public static void setSchoolHolidaysForcedUpdateTime(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("school_holidays_forced_update_time", value).apply();
        }

        /**
         * Reads 0 until stored, which makes the last school holiday update look older than any
         * real time.
         */
        public static long getLastUpdateSchoolHolidays(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_update_school_holidays", 0);
        }
        public static void setLastUpdateSchoolHolidays(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_update_school_holidays", value).apply();
        }

        /**
         * Same as the school holiday time, but under its own key for public holidays.
         */
        public static long getLastUpdatePublicHolidays(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_update_public_holidays", 0);
        }
        public static void setLastUpdatePublicHolidays(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_update_public_holidays", value).apply();
        }

        /**
         * Defaults to false. Storing false and removing the key both make this method return
         * false.
         */
        public static boolean isDeleteServiceBlocked(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("delete_unused_data_job_intent_service_blocked", false);
        }
        public static void setDeleteServiceBlocked(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("delete_unused_data_job_intent_service_blocked", value).apply();
        }
        /**
         * Deletes the key instead of writing false, so contains() on the preferences reports it
         * absent afterwards, while isDeleteServiceBlocked still returns false.
         */
        public static void removeDeleteServiceBlockedPref(Context context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("delete_unused_data_job_intent_service_blocked").apply();
        }

        /**
         * A per-day counter that reads 0 until stored. The setter overwrites it, so counting and
         * resetting at a day change are up to the caller.
         */
        public static int getNumberOfTimesAdsBeenShownThisDay(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("number_of_times_ads_been_show_per_day", 0);
        }
        public static void setNumberOfTimesAdsBeenShownThisDay(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("number_of_times_ads_been_show_per_day", value).apply();
        }

        /**
         * Stores any int under "days_without_interstitial".
         */
        public static void setDaysWithoutInterstitialShown(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("days_without_interstitial", value).apply();
        }

        /**
         * Defaults to false until setCancelEventHintShown stores true.
         */
        public static boolean getCancelEventHintShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cancel_hint_shown", false);
        }
        public static void setCancelEventHintShown(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("cancel_hint_shown", value).apply();
        }

        /**
         * Defaults to false until setKeyboardShortcutsHintShown stores true.
         */
        public static boolean getKeyboardShortcutsHintShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboard_shortcuts_hint_shown", false);
        }
        public static void setKeyboardShortcutsHintShown(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("keyboard_shortcuts_hint_shown", value).apply();
        }

        /**
         * Defaults to true, so this flag reads as on until setShowCancelledEvents(context, false)
         * is stored.
         */
        public static boolean getShowCancelledEvents(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_cancelled_events", true);
        }
        public static void setShowCancelledEvents(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_cancelled_events", value).apply();
        }

        /**
         * Defaults to false until setEmoticonsDownloaded stores true.
         */
        public static boolean getEmoticonsDownloaded(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emoticons_downloaded", false);
        }
        public static void setEmoticonsDownloaded(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("emoticons_downloaded", value).apply();
        }

        /**
         * A long that reads 0 until stored.
         */
        public static long getEmoticonsLastUpdate(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("emoticon_last_update", 0);
        }
        public static void setEmoticonsLastUpdate(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("emoticon_last_update", value).apply();
        }

        /**
         * Defaults to false until setEmoticonsLoadFromStorage stores true.
         */
        public static boolean getEmoticonsLoadFromStorage(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emoticons_load_from_storage", false);
        }
        public static void setEmoticonsLoadFromStorage(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("emoticons_load_from_storage", value).apply();
        }

        /**
         * Stores the boolean under the key "installer_ps".
         */
        public static void setInstalledFromPlayStore(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("installer_ps", value).apply();
        }

        /**
         * An int that reads 0 until stored; any int can be written.
         */
        public static int getDeviceLandscapeModePossible(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("device_landscape_mode_possible", 0);
        }
        public static void setDeviceLandscapeModePossible(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("device_landscape_mode_possible", value).apply();
        }

        /**
         * An int state that reads 0 until stored.
         */
        public static int getBelgiumSchoolHolidaysReAddHintState(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("belgium_school_holidays_re_add_hint_state", 0);
        }
        public static void setBelgiumSchoolHolidaysReAddHintState(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("belgium_school_holidays_re_add_hint_state", value).apply();
        }

        /**
         * An int percentage that reads 0 until stored, with no range check.
         */
        public static int getShowSmartWatchAnnouncementPercentage(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("show_smart_watch_announcement_percentage", 0);
        }
        public static void setShowSmartWatchAnnouncementPercentage(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("show_smart_watch_announcement_percentage", value).apply();
        }

        /**
         * Defaults to false until setShowSmartWatchAnnouncement stores true.
         */
        public static boolean getShowSmartWatchAnnouncement(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_smart_watch_announcement", false);
        }
        public static void setShowSmartWatchAnnouncement(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_smart_watch_announcement", value).apply();
        }

        /**
         * Defaults to false until setMsSyncAutoColorHintShown stores true.
         */
        public static boolean getMsSyncAutoColorHintShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ms_sync_auto_color_hint_shown", false);
        }
        public static void setMsSyncAutoColorHintShown(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ms_sync_auto_color_hint_shown", value).apply();
        }

        /**
         * Defaults to true, so this hint flag is on until the setter stores false.
         */
        public static boolean getShowCustomColorOverridesCategoryColorHint(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_custom_color_overrides_category_color_hint", true);
        }
        public static void setShowCustomColorOverridesCategoryColorHint(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_custom_color_overrides_category_color_hint", value).apply();
        }

        /**
         * A null default: getMsSyncExchangeAccounts returns null, not an empty set, until a set is
         * stored. If the stored set is returned, it must not be modified.
         */
        public final static Set<String> DEF_MS_SYNC_EXCHANGE_ACCOUNTS = null;
        public static Set<String> getMsSyncExchangeAccounts(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("ms_sync_exchange_accounts", DEF_MS_SYNC_EXCHANGE_ACCOUNTS);
        }
        public static void setMsSyncExchangeAccounts(Context context, Set<String> values) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("ms_sync_exchange_accounts", values).apply();
        }

        /**
         * A null default, so getMsSyncExchangeCalendars returns null until a string is stored.
         * Storing null removes the key again.
         */
        public final static String DEF_MS_SYNC_EXCHANGE_CALENDAR = null;
        public static String getMsSyncExchangeCalendars(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("ms_sync_exchange_calendar", DEF_MS_SYNC_EXCHANGE_CALENDAR);
        }
        public static void setMsSyncExchangeCalendars(Context context, String value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ms_sync_exchange_calendar", value).apply();
        }

        /**
         * A null default, so getMsSyncExchangeTransferCompletedAccounts returns null until a set
         * is stored.
         */
        public final static Set<String> DEF_MS_SYNC_EXCHANGE_TRANSFER_COMPLETED_ACCOUNTS = null;
        public static Set<String> getMsSyncExchangeTransferCompletedAccounts(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("ms_sync_exchange_transfer_completed_accounts", DEF_MS_SYNC_EXCHANGE_TRANSFER_COMPLETED_ACCOUNTS);
        }
        public static void setMsSyncExchangeTransferCompletedAccounts(Context context, Set<String> values) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("ms_sync_exchange_transfer_completed_accounts", values).apply();
        }

        /**
         * Computed once, when Setup is first initialised, from StoreUtil.getActiveStore(). It is
         * true only if that call returned 7 at that moment. Later changes in the active store do
         * not update it, and the first use of any Setup member triggers the call.
         */
        public final static boolean DEF_ADVERTISING_DATA_SHOW_ADS_FOR_THIS_USER = StoreUtil.getActiveStore() == 7;
        public final static String DEF_FYBER_USER_ID = null;

        /**
         * The one-time copy of exported files from the legacy folder. False until the copy worker has
         * succeeded once.
         */
        public static boolean getCopiedExportedFiles(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("copied_exported_files", false);
        }
        public static void setCopiedExportedFiles(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("copied_exported_files", value).apply();
        }

        /**
         * The remote switch for Flurry analytics; on unless turned off.
         */
        public static boolean getRemoteToolsEnableFlurryAnalytics(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remote_tools_enable_flurry_analytics", true);
        }

        /**
         * The changelog version the user has seen; 0 before any.
         */
        public static int getChangelogSeenVersion(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("changelog_seen_version", 0);
        }
        /**
         * Overwrites the stored version with any int. Nothing here prevents a lower value from
         * replacing a higher one.
         */
        public static void setChangelogSeenVersion(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("changelog_seen_version", value).apply();
        }
    }

    /**
     * Cloud storage for attachments. Values are JSON written by the attachment screens; null until chosen.
     */
    public static class Attachments {
        /**
         * The key is "attachments_upload_folder_" followed by userId, so each account has its own
         * folder value. A null userId forms the key ending in "null" through string concatenation.
         */
        public static String getUploadFolderPathForAccount(Context context, String userId) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("attachments_upload_folder_" + userId, null);
        }

        /**
         * Returns null until a default upload user has been stored.
         */
        public static String getDefaultUploadUser(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("attachments_default_upload_user", null);
        }
    }

    /**
     * Birthday calendar.
     */
    public static class Birthday {
        /**
         * Returns false until "birthday_calendar_created" has been stored as true.
         */
        public static boolean isBirthdayCalendarCreated(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("birthday_calendar_created", false);
        }
    }

    /**
     * Debug switches; off in a release build.
     */
    public static class Debug {
        /**
         * Returns false unless "debug_free_mode" has been stored as true.
         */
        public static boolean getFreeMode(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("debug_free_mode", false);
        }
    }

    /**
     * Defaults for new events. Colour lists are JSON.
     */
    public static class Eventdefaults {
        /**
         * Returns the stored JSON string, or null when no colours have been saved, so callers must
         * handle null before parsing.
         */
        public static String getEventColorsLastUsed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("event_colors_last_used", null);
        }
    }

    /**
     * The invites screen. The filter is the spinner position (0 all).
     */
    public static class Invites {
        /**
         * Returns 0 until a spinner position has been stored.
         */
        public static int getInvitesFilterSelected(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("invites_filter_selected", 0);
        }
        /**
         * Stores the position as given; the caller keeps it within the spinner's range.
         */
        public static void setInvitesFilterSelected(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("invites_filter_selected", value).apply();
        }
    }

    /**
     * The month view. Colour lists are JSON.
     */
    public static class Month {
        /**
         * This is SettingsHelper.Month, separate from Settings.Month (all-day lines), so both must
         * be qualified when used together. The dark and light colour lists use separate keys and
         * read null until stored.
         */
        public static String getDarkThemesColorizeDaysCustomColorsLastUsed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("month_dark_colorize_days_colors_last_used", null);
        }

        public static String getLightThemesColorizeDaysCustomColorsLastUsed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("month_light_colorize_days_colors_last_used", null);
        }
    }

    /**
     * The stored pro, purchase and trial state. All start unset: a free user, no trial (trial start 0 = never, -1 = ended).
     */
    public static class ProStatus {
        /**
         * A long that reads 0 until stored.
         */
        public static long getBc1ProStatusExpiredDialogLastShownShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("pro_bc1_expired_dialog_last_shown", 0);
        }

        /**
         * Reads false until setCompleteProStatus stores true.
         */
        public static boolean getCompleteProStatus(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pro_complete_status", false);
        }
        public static void setCompleteProStatus(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pro_complete_status", value).apply();
        }

        /**
         * Read-only here; returns false unless "pro_force_status" has been stored as true
         * elsewhere.
         */
        public static boolean getForceProStatus(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pro_force_status", false);
        }

        /**
         * Reads false until setOwnSubscriptionActive stores true.
         */
        public static boolean getOwnSubscriptionActive(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pro_own_subscription_active", false);
        }
        public static void setOwnSubscriptionActive(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pro_own_subscription_active", value).apply();
        }

        /**
         * Reads false unless "pro_own_subscription_available" has been stored as true.
         */
        public static boolean getOwnSubscriptionAvailable(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pro_own_subscription_available", false);
        }

        /**
         * Reads false unless "pro_premium_all_features_active" has been stored as true.
         */
        public static boolean getPremiumAllFeaturesActive(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pro_premium_all_features_active", false);
        }

        /**
         * A long that reads 0 until setPurchaseTime stores a value.
         */
        public static long getPurchaseTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("pro_purchase_time", 0);
        }
        public static void setPurchaseTime(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("pro_purchase_time", value).apply();
        }

        /**
         * Reads false unless the key has been stored as true.
         */
        public static boolean getSaleForSubscriptionAvailable(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pro_sale_for_subscription_available", false);
        }

        /**
         * Reads false unless the key has been stored as true.
         */
        public static boolean getShowPlayPassSubscriptionExpiredDialog(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pro_show_play_pass_expired_dialog", false);
        }

        /**
         * Reads false until setTrialExpiredDialogShown stores true.
         */
        public static boolean getTrialExpiredDialogShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pro_trial_expired_dialog_shown", false);
        }
        public static void setTrialExpiredDialogShown(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pro_trial_expired_dialog_shown", value).apply();
        }

        /**
         * Returns 0 when nothing is stored. The setter stores any long, including -1, as given.
         */
        public static long getTryProForFreeStarted(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("pro_try_for_free_started", 0);
        }
        public static void setTryProForFreeStarted(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("pro_try_for_free_started", value).apply();
        }
    }

    /**
     * Sync state per user: the time of the last completed download (0 = none).
     */
    public static class Sync {
        /**
         * The key is "sync_updated_min_" followed by userId, so each user's value is kept apart.
         * The value reads 0 until the first set.
         */
        public static long getUpdatedMinForUser(Context context, String userId) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("sync_updated_min_" + userId, 0);
        }
        /**
         * Overwrites that user's value and leaves the values of other users alone.
         */
        public static void setUpdatedMinForUser(Context context, String userId, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("sync_updated_min_" + userId, value).apply();
        }
    }

    /**
     * Templates: the default event and task template ids (null = none) and the hint.
     */
    public static class Templates {
        /**
         * Returns null until an id is stored. Storing null removes the key again.
         */
        public static String getDefaultEventTemplateID(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("templates_default_event_template_id", null);
        }
        public static void setDefaultEventTemplateID(Context context, String value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("templates_default_event_template_id", value).apply();
        }

        /**
         * Kept under its own key, so the default task template id and the default event template
         * id change independently.
         */
        public static String getDefaultTaskTemplateID(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("templates_default_task_template_id", null);
        }
        public static void setDefaultTaskTemplateID(Context context, String value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("templates_default_task_template_id", value).apply();
        }

        /**
         * Defaults to true, so the template hint is shown until setShowTemplateHint(context,
         * false) is stored.
         */
        public static boolean getShowTemplateHint(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("templates_show_template_hint", true);
        }
        public static void setShowTemplateHint(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("templates_show_template_hint", value).apply();
        }
    }

    /**
     * Theme colours last picked, as JSON lists.
     */
    public static class Themecolor {
        /**
         * This is SettingsHelper.Themecolor, separate from Settings.Themecolor (the theme int).
         * Each of these colour-list getters reads its own key and returns null until a list is
         * stored.
         */
        public static String getDarkThemesUiElementsColorLastUsed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("theme_dark_ui_elements_colors_last_used", null);
        }

        public static String getDarkThemesWeekdayColorsLastUsed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("theme_dark_weekday_colors_last_used", null);
        }

        public static String getLightThemesUiElementsColorLastUsed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("theme_light_ui_elements_colors_last_used", null);
        }

        public static String getLightThemesWeekdayColorsLastUsed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("theme_light_weekday_colors_last_used", null);
        }
    }

    /**
     * Calendar colours: whether the colour theme is used, and the collection colours last picked (JSON).
     */
    public static class UiCalendarColors {
        /**
         * Defaults to false unless "ui_calendar_color_theme" has been stored as true.
         */
        public static boolean getCalendarColorTheme(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ui_calendar_color_theme", false);
        }

        /**
         * Returns the stored JSON list, or null when none has been saved.
         */
        public static String getCollectionColorsLastUsed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("ui_collection_colors_last_used", null);
        }
    }

    /**
     * Widgets: the UI element colours last picked (JSON).
     */
    public static class Widget {
        /**
         * Returns the stored JSON list, or null when none has been saved.
         */
        public static String getWidgetUiElementColorsLastUsed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("widget_ui_element_colors_last_used", null);
        }
    }

    /**
     * The detail screen: the short answers offered for replies, sorted.
     */
    public static class Detail {
        /**
         * Copies the stored set into a new TreeSet, so answers come back in String order, which is
         * case-sensitive: "Yes" sorts before "ok". The caller may change the copy without touching
         * the preferences. With nothing stored, the result is an empty set.
         */
        public static TreeSet<String> getShortAnswers(Context context) {
            return new TreeSet<>(PreferenceManager.getDefaultSharedPreferences(context).getStringSet("detail_short_answers", new HashSet<>()));
        }
        /**
         * Copies the caller's set into a new HashSet before storing it, so later changes to the
         * caller's set do not change the stored answers.
         */
        public static void setShortAnswers(Context context, Set<String> values) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("detail_short_answers", new HashSet<>(values)).apply();
        }
    }
}
