/*
 * Works out which pro features the user has and keeps that answer as a bit mask in one static
 * cache, backed by a private preferences file. The feature-set getters fill the cache from sources
 * in a fixed order: settings flags, the trial window and the build flavor first, then installed
 * companion packages, then the stored mask. The Activity-based getter may also start an in-app
 * billing query, and ProUtilInventoryListener later writes the store's answer back through
 * addToFeatureSetAndSave. The trial helpers read and reset the trial start time, and the
 * isFeatureEnabled variants test bits against the cached mask.
 */
package com.welmerel.bizcal.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.inappbilling.BaseInAppBilling;
import com.welmerel.bizcal.inappbilling.InAppBilling;
import com.welmerel.bizcal.ui.content.profragment.trial.TryProForFreeTourActivity;
import com.welmerel.bizcal.util.pro.ProPreferences;

/**
 * Defines helper methods for handling pro features.
 */
public abstract class ProUtil {

    private static boolean isDebug() {
        return false;
    }

    /**
     * Holds the currently purchased pro features as bit mask.
     * This value is stored locally in the preferences and will be updated as soon as the server
     * in-app-billing retrieval is completed.
     * <p/>
     * null = not loaded yet
     * 0 = Free version
     * 7 = Pro Package
     * 15 = Pro Package with own subscription
     */
    private static Integer sFeatureSet;

    /**
     * Forces a reload, so the stored complete-pro flag is ignored and the status is derived again,
     * and it allows the online check; the Activity serves as both Activity and Context.
     */
    public static void updateProStatus(Activity activity, BaseInAppBilling billing) {
        getCurrentFeatureSet(activity, activity, billing, true, true);
    }
    
    /**
     * Gets the current feature set of the user.
     * @param activity The calling Activity.
     * @param context The applications context.
     * @param billing The billing to retrieve the feature set
     * @param forceReload Whether the feature set should be reloaded or the cached value be used.
     * @param useInternet Defines if the pro status should be updated online.
     * @return The current feature set
     * 0 = No pro features purchased
     * 7 = All pro features purchased
     * other value = Combination of enabled pro features
     *
     */
    public static int getCurrentFeatureSet(Activity activity, Context context, BaseInAppBilling billing, boolean forceReload, boolean useInternet) {
        if (isDebug() && SettingsHelper.Debug.getFreeMode(context != null ? context : activity)) {
            return 0;
        }

        // The cache is reused unless it is empty or a reload is forced, so later changes to the
        // settings stay hidden until a forced reload or a save method replaces the value.
        if (sFeatureSet == null || forceReload) {
            // Any of these makes the user fully pro without asking the store. The stored
            // complete-pro flag counts only on a plain read, so a forced reload must earn pro
            // status again from the other sources. Because of short-circuiting, trialRunning is
            // evaluated only if the earlier conditions are false, and it may rewrite the trial
            // start.
            if ((SettingsHelper.ProStatus.getCompleteProStatus(context) && !forceReload)
                    || SettingsHelper.ProStatus.getForceProStatus(context)
                    || StoreUtil.isBC2ProFlavor() || trialRunning(context)
                    || isDebug()) {
                // This branch returns at once and never starts an online check.
                sFeatureSet = SettingsHelper.ProStatus.getOwnSubscriptionActive(context) ? 15 : 7;
                return sFeatureSet;
            }

            if (isProAppInstalled(context, "com.welmerel.bizcal.pro") || isUserProBecauseBc1IsInstalled(context)) {
                sFeatureSet = 7;
                if (useInternet) {
                    // Passes 7 as the known set. In ProUtilInventoryListener, 7 matches neither
                    // the below-7 case nor the zero case, so nothing is written back from this
                    // path.
                    checkProStatusOnline(activity, billing, sFeatureSet);
                }
            } else {
                // Falls back to the mask last saved in preferences, which is 0 when nothing has
                // been saved yet.
                sFeatureSet = loadFeatureSetFromSettings(context != null ? context : activity);
                // A stored 7 is rechecked online only when allowedToRemoveProStatus permits
                // dropping it. Any other stored value, including 0 and 15, is rechecked whenever
                // useInternet is true.
                if (useInternet && (sFeatureSet != 7 || allowedToRemoveProStatus(context == null ? activity : context))) {
                    // Passes 0 instead of the stored value. The listener therefore saves 7 when
                    // the store reports a purchase and 0 when it reports none, and saving 0 also
                    // clears the complete-pro flag where allowed.
                    checkProStatusOnline(activity, billing, 0);
                }
            }
        }

        return sFeatureSet;
    }

    /**
     * Resolves the set in the same order as getCurrentFeatureSet but needs only a Context and
     * never goes online. Both methods fill the same cache.
     */
    public static int getCurrentFeatureSetAndCheckForProApps(Context context, boolean forceReload) {
        if (isDebug() && SettingsHelper.Debug.getFreeMode(context)) {
            return 0;
        }

        if (sFeatureSet == null || forceReload) {
            if ((SettingsHelper.ProStatus.getCompleteProStatus(context) && !forceReload)
                    || SettingsHelper.ProStatus.getForceProStatus(context)
                    || StoreUtil.isBC2ProFlavor() || trialRunning(context)
                    || isDebug()) {
                sFeatureSet = SettingsHelper.ProStatus.getOwnSubscriptionActive(context) ? 15 : 7;
                return sFeatureSet;
            }

            if (isProAppInstalled(context, "com.welmerel.bizcal.pro") || isUserProBecauseBc1IsInstalled(context)) {
                sFeatureSet = 7;
            } else {
                sFeatureSet = loadFeatureSetFromSettings(context);
            }
        }

        return sFeatureSet;
    }

    /**
     * Does nothing without an Activity. A null billing is replaced by a new InAppBilling built
     * from the Activity for this call only.
     */
    private static void checkProStatusOnline(Activity activity, BaseInAppBilling billing, int currentFeatureSet) {
        if (activity == null) {
            return;
        }

        if (billing == null) {
            billing = new InAppBilling(activity);
        }

        loadFeatureSetFromServer(activity, billing, currentFeatureSet);
    }

    /**
     * Reads the mask from the private pro_packages file, returning 0 when the key is absent; the
     * static cache is not touched.
     */
    public static Integer loadFeatureSetFromSettings(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pro_packages", Context.MODE_PRIVATE);
        return pref.getInt("key_packages", 0);
    }

    /**
     * sFeatureSet must be set before this call, because it is unboxed here. The mask is written
     * with apply, which returns before the write reaches disk.
     */
    private static void saveFeatureSetToSettings(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pro_packages", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("key_packages", sFeatureSet);
        editor.apply();

        // Below 7, the complete-pro flag is cleared only when removal is allowed. At 7 or above,
        // the trial start becomes -1, after which trialRunning returns false.
        if (sFeatureSet < 7 && allowedToRemoveProStatus(context)) {
            SettingsHelper.ProStatus.setCompleteProStatus(context, false);
        } else if (sFeatureSet >= 7) {
            SettingsHelper.ProStatus.setTryProForFreeStarted(context, -1);
        }

        // This method only ever sets the own-subscription flag, so saving any other value leaves
        // the flag unchanged.
        if (sFeatureSet == 15) {
            SettingsHelper.ProStatus.setOwnSubscriptionActive(context, true);
        }
    }

    /**
     * True when any of three ProStatus flags is set, when the purchase time lies within the last
     * 14 days, or when no purchase time exists but the expired-dialog timestamp is nonzero. The 14
     * days come to 1000*60*60*24*14 = 1,209,600,000 ms, which still fits in an int.
     */
    private static boolean allowedToRemoveProStatus(Context context) {
        return SettingsHelper.ProStatus.getPremiumAllFeaturesActive(context) || SettingsHelper.ProStatus.getOwnSubscriptionActive(context) || SettingsHelper.ProStatus.getShowPlayPassSubscriptionExpiredDialog(context) ||
                SettingsHelper.ProStatus.getPurchaseTime(context) > (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 14)) ||
                (SettingsHelper.ProStatus.getPurchaseTime(context) == 0 && SettingsHelper.ProStatus.getBc1ProStatusExpiredDialogLastShownShown(context) != 0);
    }

    private static void loadFeatureSetFromServer(Activity activity, BaseInAppBilling billing, int currentFeatureSet) {
        // The inventory query runs inside the setup callback rather than directly. Its result
        // arrives later in ProUtilInventoryListener, not in this method.
        billing.setupInAppBilling(() -> billing.updateInventory(true,
                        new ProUtilInventoryListener(billing, activity, currentFeatureSet)),
                false);

    }
    

    /**
     * A trial runs for 604,800,000 ms (7 days) from the stored start. A start of 0 or -1 gives an
     * end near the epoch, so the result is false. A start in the future is pulled back to now and
     * saved, which grants 7 days from this call.
     */
    public static boolean trialRunning(Context context) {
        long now = System.currentTimeMillis();

        long start = SettingsHelper.ProStatus.getTryProForFreeStarted(context);
        if (now < start) {
            start = now;
            SettingsHelper.ProStatus.setTryProForFreeStarted(context, start);
        }

        long end = start + (1000 * 60 * 60 * 24 * 7);
        long diff = end - now;

        return diff > 0;
    }

    /**
     * Acts only on a started trial whose 7 days are over. While the expired-dialog flag is unset,
     * it launches the trial tour screen with argument 2; once the flag is set, it ends the trial.
     */
    public static void checkTrialTime(Activity activity) {
        long startTime = SettingsHelper.ProStatus.getTryProForFreeStarted(activity);
        if (startTime > 0 && (startTime + (1000 * 60 * 60 * 24 * 7) - System.currentTimeMillis()) <= 0) {
            if (!SettingsHelper.ProStatus.getTrialExpiredDialogShown(activity)) {
                Intent intent = TryProForFreeTourActivity.getIntent(activity, 2);
                activity.startActivity(intent);
            } else {
                endTrialAndResetProSettings(activity);
            }
        }
    }

    /**
     * Storing -1 first makes trialRunning false, so the forced reload below derives the set
     * without the trial. With no billing and no internet, only local sources decide.
     */
    public static void endTrialAndResetProSettings(Activity activity) {
        SettingsHelper.ProStatus.setTryProForFreeStarted(activity, -1);
        getCurrentFeatureSet(activity, activity, null, true, false);
        if (!ProUtil.isUserProBecauseBc1IsInstalled(activity)) {
            // Pro preferences are kept while the companion-package rule still makes the user pro.
            ProPreferences.Companion.resetProPreferences(activity);
        }
    }

    /**
     * Checks if user has bought any of the pro features.
     *
     * @param context The application context.
     * @return True if user bought any of the pro packages, false otherwise.
     */
    public static boolean isAnyProFeatureEnabled(Context context) {
        if (isDebug() && SettingsHelper.Debug.getFreeMode(context)) {
            return false;
        }

        // Any nonzero mask counts, so a single feature bit is enough. This uses the Context-only
        // path and may fill the cache.
        return getCurrentFeatureSetAndCheckForProApps(context, false) != 0;
    }

    /**
     * Writes 0 directly instead of going through saveFeatureSetToSettings, so the complete-pro
     * flag, the trial start and the subscription flag keep their values.
     */
    public static void setToFreeUser(Context context) {
        sFeatureSet = 0;
        SharedPreferences pref = context.getSharedPreferences("pro_packages", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("key_packages", sFeatureSet);
        editor.apply();
    }

    public static boolean isUserPro(Context context) {
        // Reads only the complete-pro flag, not the mask. It can therefore differ from
        // isAnyProFeatureEnabled, for example during a trial, which yields 7 without setting the
        // flag.
        return SettingsHelper.ProStatus.getCompleteProStatus(context);
    }

    public static boolean isSaleRunningOnGivenDay(Context context, int julianDay) {
        int julianDayStart = SettingsHelper.Setup.getSaleDataJulianDayStart(context);
        int julianDayEnd = SettingsHelper.Setup.getSaleDataJulianDayEnd(context);
        // Both bounds must be positive, and the range is inclusive: with start 100 and end 105,
        // days 100 and 105 count but 106 does not.
        return (julianDayStart > 0 && julianDayEnd > 0 && (julianDay >= julianDayStart) && (julianDay <= julianDayEnd));
    }

    public static boolean fullProPackagePurchased(BaseInAppBilling billing, boolean checkBC1Pro,
                                                  boolean checkBizCalPro, Context context) {
        // The store's purchase records are checked first, and the two flags let the caller also
        // count installed packages. ProUtilInventoryListener passes false for both flags.
        return billing.itemPurchased(1)
                || billing.itemPurchased(2)
                || billing.itemPurchased(4)
                || billing.itemPurchased(7)
                || billing.itemPurchased(billing.getProductIdForUpgradePackage())
                || billing.itemPurchased(billing.getProductIdForUpgradePackageSupport())
                || billing.itemPurchased(billing.getProductIdForSpecialOffer())
                || (checkBC1Pro && isUserProBecauseBc1IsInstalled(context))
                || (checkBizCalPro && isProAppInstalled(context, "com.welmerel.bizcal.pro"));
    }

    public static void addToFeatureSetAndSave(Context context, int featureSet) {
        // Replaces the cached mask instead of OR-ing bits into it. It must be assigned before
        // saveFeatureSetToSettings, which reads the static field.
        sFeatureSet = featureSet;
        saveFeatureSetToSettings(context);
        // Recording now as the purchase time keeps allowedToRemoveProStatus true for the next 14
        // days.
        if (featureSet >= 7) {
            SettingsHelper.ProStatus.setCompleteProStatus(context, true);
            SettingsHelper.ProStatus.setPurchaseTime(context, System.currentTimeMillis());
        }
    }

    /**
     * Uses the cached set without forcing a reload or going online.
     */
    public static boolean isFeatureEnabled(Activity activity, Context context, int featureSet) {
        if (isDebug() && SettingsHelper.Debug.getFreeMode(context != null ? context : activity)) {
            return false;
        }

        int currentFeatureSet = getCurrentFeatureSet(activity, context, null, false, false);
        // Every requested bit must be present. With a current set of 15, asking for 7 gives 15 & 7
        // = 7 and passes; with 0 it fails; asking for 0 always passes.
        return (currentFeatureSet & featureSet) == featureSet;
    }

    public static boolean isFeatureEnabled(Context context, int featureSet) {
        if (isDebug() && SettingsHelper.Debug.getFreeMode(context)) {
            return false;
        }

        int currentFeatureSet = getCurrentFeatureSetAndCheckForProApps(context, false);
        return (currentFeatureSet & featureSet) == featureSet;
    }

    public static boolean isWeatherFeatureEnabled(Activity activity, Context context) {
        // Asks for all bits of 7, so a mask holding only some of them is not enough.
        return isFeatureEnabled(activity, context, 7);
    }

    // Not available while a trial is running or its expiry dialog has not been shown yet
    public static boolean isLocationAutocompletionProEnabled(Activity activity, Context context) {
        long startTime = SettingsHelper.ProStatus.getTryProForFreeStarted(context);
        // Ending a trial stores -1, so a start above 0 marks a trial that was begun. The
        // companion-package rule lifts this block.
        if (startTime > 0 && !ProUtil.isUserProBecauseBc1IsInstalled(context)
                && ((startTime + (1000 * 60 * 60 * 24 * 7) - System.currentTimeMillis() > 0) || !SettingsHelper.ProStatus.getTrialExpiredDialogShown(context))) {
            return false;
        } else {
            return ProUtil.isFeatureEnabled(activity, context, 7);
        }
    }

    /**
     * A null context or package manager counts as not installed. A missing package makes
     * getPackageInfo throw, which is logged and also yields false.
     */
    public static boolean isProAppInstalled(Context context, String packageName) {
        PackageInfo packInfo = null;
        if (context != null) {
            PackageManager pm = context.getPackageManager();

            try {
                if (pm == null) {
                    return false;
                }

                packInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.logException(e);
            }
        }

        return packInfo != null;
    }

    /**
     * True only when both named packages are installed, the pro package's first install time lies
     * before the fixed timestamp, and the expired-dialog setting is not -1. A missing first
     * package throws before the second lookup, which leaves the second info null, so the result is
     * false.
     */
    @SuppressWarnings("RedundantIfStatement")
    public static boolean isUserProBecauseBc1IsInstalled(Context context) {
        PackageInfo packageInfoBc1 = null, packageInfoBc2 = null;
        PackageManager pack = context.getPackageManager();
        if (pack != null) {
            try {
                packageInfoBc1 = pack.getPackageInfo("mikado.bizcalpro", PackageManager.GET_META_DATA);

                if (packageInfoBc1 != null) {
                    // The second package is looked up only after the first lookup succeeds.
                    packageInfoBc2 = pack.getPackageInfo("com.welmerel.bizcal.pro", 0);
                }
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.logException(e);
            }
        }

        if (packageInfoBc2 == null || (packageInfoBc2.firstInstallTime >= 1717200000000L) || SettingsHelper.ProStatus.getBc1ProStatusExpiredDialogLastShownShown(context) == -1) {
            return false;
        } else {
            return true;
        }
    }
}
