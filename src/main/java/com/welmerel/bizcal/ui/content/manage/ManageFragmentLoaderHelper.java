/*
 * Builds the row lists the manage screen shows for calendars, task lists, birthday sources and
 * collection groups, each through a static call that first loads real data via the loader helpers.
 * Between account groups and at list ends it adds placeholder models carrying only an account name
 * and type, which serve as settings, separator or empty-state rows. It also tracks the highest
 * favorite value for the adapter. Calendar and task list rows come back wrapped in
 * AsyncTaskLoaderItemsWrapper, while birthday and collection group rows are pushed straight into
 * the given ManageFragmentRecyclerViewAdapter.
 */
package com.welmerel.bizcal.ui.content.manage;

import android.content.Context;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.CollectionGroup;
import com.welmerel.bizcal.data.model.birthday.BirthdayAccount;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.ops.CollectionGroupLoaderHelper;
import com.welmerel.bizcal.data.ops.TasklistLoaderHelper;
import com.welmerel.bizcal.data.sync.noos.UserManagerHelper;
import com.dorderex.noos.auth.User;
import com.dorderex.noos.auth.UserService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

abstract class ManageFragmentLoaderHelper {
    /**
     * Puts visible accounts before hidden ones. Ties return 0 and Collections.sort is stable, so
     * each group keeps the loader's order.
     */
    private static final Comparator<BirthdayAccount> BIRTHDAY_ACCOUNT_COMPARATOR = (book1, book2) -> {
        if (book1.isVisible() && !book2.isVisible()) {
            return -1;
        } else if (!book1.isVisible() && book2.isVisible()) {
            return 1;
        }
        return 0;
    };

    //returns the calendars but with added settings items and order; the returned item is of type AsyncTaskLoaderItemsWrapper
    static AsyncTaskLoaderItemsWrapper loadCalendars(Context context, boolean sorUserIncludesSchoolHolidays, List<User> userModels, String schoolHolidaysCountry, Set<String> hiddenCalendarIds) {
        // A missing context yields null rather than an empty wrapper, so callers must handle null.
        if (context == null) {
            return null;
        }

        ArrayList<BaseCollection> items = CalendarLoaderHelper.loadCalendarsList(context, false, true, false, false, hiddenCalendarIds);

        //get all SOR accounts to compare them afterwards to them of type GAPI
        List<User> sorAccounts = null;
        // SOR users are users with access to neither Google nor Microsoft calendars, plus any user
        // whose id equals schoolHolidaysCountry. With no users the list stays null and the SOR
        // check below is skipped.
        if (userModels != null && userModels.size() > 0) {
            sorAccounts = new ArrayList<>();
            for (User userModel : userModels) {
                if (!userModel.hasAccessTo(UserService.GOOGLE_CALENDAR) && !userModel.hasAccessTo(UserService.MICROSOFT_CALENDAR)) {
                    sorAccounts.add(userModel);
                } else if (schoolHolidaysCountry != null && userModel.getId().equals(schoolHolidaysCountry)) {
                    sorAccounts.add(userModel);
                }
            }
        }

        String lastAccount = null;
        String lastAccountType = null;

        ArrayList<BaseCollection> itemsWithSettings = new ArrayList<>();
        //loop through the Calendars, e.g. from different accounts
        for (BaseCollection item : items) {
            //SOR calendars whose account name matches one of these users are marked and added on their own
            if (item.getAccountType() != null && item.getAccountType().equals("com.welmerel.bizcal.pro") && sorAccounts != null && sorAccounts.size() > 0) {
                //is there an user with an SOR account with the same email?
                boolean accountDeleted = true;
                for (User sorAccount : sorAccounts) {
                    if (UserManagerHelper.getDisplayableAccountNameWithSuffix(sorAccount).equals(item.getAccountName())) {
                        accountDeleted = false;
                        break;
                    }
                }

                // A pro-type calendar whose account name equals an SOR user's displayable name
                // with suffix is flagged and added on its own. The continue skips the lastAccount
                // update, so it neither ends nor starts a group and gets no settings row.
                if (!accountDeleted) {
                    BaseCollection localCalendar = item;
                    localCalendar.setAccountDeletedButCollectionStillInDatabase(true);
                    itemsWithSettings.add(localCalendar);
                    continue;
                }
            }
            //new account
            if ((lastAccount != null || lastAccountType != null) && (item.getAccountType() == null || !item.getAccountType().equals(lastAccountType) || !item.getAccountName().equals(lastAccount))) {
                //only add a settings row for Google and SOR accounts
                if (lastAccountType != null && (lastAccountType.equals("com.google") || lastAccountType.equals("com.welmerel.bizcal.pro"))) {
                    // When the account changes, a settings row for the finished account is added
                    // only if its type is com.google or com.welmerel.bizcal.pro. For example,
                    // A(google), A(google), B(local) become A, A, settings A, B.
                    BaseCollection settingsTempItem = new CalendarModel();
                    settingsTempItem.setAccountName(lastAccount);
                    settingsTempItem.setAccountType(lastAccountType);
                    itemsWithSettings.add(settingsTempItem);
                }
            }
            //adds the actual calendar
            lastAccount = item.getAccountName();
            lastAccountType = item.getAccountType();
            itemsWithSettings.add(item);
        }

        //add additional settings item for the last account entry
        if (lastAccountType != null && (lastAccountType.equals("com.google") || lastAccountType.equals("com.welmerel.bizcal.pro"))) {
            // The loop closes a group only when the next account starts, so the last group gets
            // its settings row here, under the same type rule.
            BaseCollection settingsTempItem = new CalendarModel();
            settingsTempItem.setAccountName(lastAccount);
            settingsTempItem.setAccountType(lastAccountType);
            itemsWithSettings.add(settingsTempItem);
        }

        // -1 means the group was not found. The loop keeps the last matching index, so each insert
        // lands after the final row of its group.
        int positionSchoolHoliday = -1;
        int positionHoliday = -1;
        int positionLocal = -1;
        int highestFavorite = -1;

        //search for the position of the local calendar account
        if (!itemsWithSettings.isEmpty()) {
            for (int i = 0; i < itemsWithSettings.size(); i++) {
                BaseCollection item = itemsWithSettings.get(i);
                // highestFavorite here also includes the settings rows added above.
                highestFavorite = Math.max(item.getFavorite(), highestFavorite);

                if (item.isLocalCalendarAccount() && item.getAccountName() != null) {
                    if (item.getAccountName().startsWith("holidays_account")) {
                        positionHoliday = i;
                    } else if (item.getAccountName().startsWith("school_holidays")) {
                        positionSchoolHoliday = i;
                        // Finding a school holidays calendar forces the extra school holidays row
                        // below, even when the caller passed false.
                        sorUserIncludesSchoolHolidays = true;
                    } else if (item.isLocalCalendarAccount()) {
                        positionLocal = i;
                    }
                }
            }
        }


        BaseCollection extraHolidayAccount = new CalendarModel();
        extraHolidayAccount.setAccountName("holidays_account");
        extraHolidayAccount.setAccountType("LOCAL");

        if (positionHoliday != -1) {
            // The extra holidays row goes right after the holidays group. The local and school
            // holiday positions are increased by one to follow the shift this insert causes.
            itemsWithSettings.add(positionHoliday + 1, extraHolidayAccount);
            positionLocal = positionLocal != -1 ? positionLocal + 1 : positionLocal;
            positionSchoolHoliday = positionSchoolHoliday != -1 ? positionSchoolHoliday + 1 : positionSchoolHoliday;
        }

        BaseCollection extraSchoolHolidayAccount = new CalendarModel();
        // Without the flag this model gets no name or type, and neither school holiday insert
        // below uses it.
        if (sorUserIncludesSchoolHolidays) {
            extraSchoolHolidayAccount.setAccountName("school_holidays");
            extraSchoolHolidayAccount.setAccountType("LOCAL");
        }

        if (sorUserIncludesSchoolHolidays && positionSchoolHoliday != -1) {
            itemsWithSettings.add(positionSchoolHoliday + 1, extraSchoolHolidayAccount);
            positionLocal = positionLocal != -1 ? positionLocal + 1 : positionLocal;
        }

        BaseCollection extraLocalAccount = new CalendarModel();
        extraLocalAccount.setAccountName("local_account");
        extraLocalAccount.setAccountType("LOCAL");

        if (positionLocal != -1) {
            itemsWithSettings.add(positionLocal + 1, extraLocalAccount);
        }

        // Groups that were not found get their extra row appended at the end, in the order
        // holidays, school holidays, local.
        if (positionHoliday == -1) {
            itemsWithSettings.add(extraHolidayAccount);
        }

        if (sorUserIncludesSchoolHolidays && positionSchoolHoliday == -1) {
            itemsWithSettings.add(extraSchoolHolidayAccount);
        }

        if (positionLocal == -1) {
            itemsWithSettings.add(extraLocalAccount);
        }

        // toArray into CalendarModel[] throws ArrayStoreException if any row is not a
        // CalendarModel, so every row added above must be one.
        return new AsyncTaskLoaderItemsWrapper(itemsWithSettings.toArray(new CalendarModel[0]), highestFavorite);
    }

    static AsyncTaskLoaderItemsWrapper loadTaskLists(Context context, List<User> userModels, String schoolHolidaysCountry) {
        if (context == null) {
            return null;
        }

        Tasklist[] items = TasklistLoaderHelper.loadTasklists(context, null, false, true, false);
        int highestFavorite = -1;

        //get all SOR accounts to compare them afterwards to them of type GAPI
        List<User> sorAccounts = null;
        // Same SOR rule as for calendars, but based on access to Google or Microsoft Tasks.
        if (userModels != null && userModels.size() > 0) {
            sorAccounts = new ArrayList<>();
            for (User userModel : userModels) {
                if (!userModel.hasAccessTo(UserService.GOOGLE_TASKS) && !userModel.hasAccessTo(UserService.MICROSOFT_TASKS)) {
                    sorAccounts.add(userModel);
                } else if (schoolHolidaysCountry != null && userModel.getId().equals(schoolHolidaysCountry)) {
                    sorAccounts.add(userModel);
                }
            }
        }

        ArrayList<BaseCollection> itemsWithSettings = new ArrayList<>();
        String lastAccount = null;
        String lastAccountType = null;

        //loop through the task lists, e.g. from different accounts
        for (BaseCollection item : items) {
            //SOR task lists whose account name matches one of these users are marked and added on their own
            if (item.getAccountType().equals("com.welmerel.bizcal.pro") && sorAccounts != null && sorAccounts.size() > 0) {
                //is there an user with an SOR account with the same email?
                boolean accountDeleted = true;
                for (User sorAccount : sorAccounts) {
                    if (UserManagerHelper.getDisplayableAccountNameWithSuffix(sorAccount).equals(item.getAccountName())) {
                        accountDeleted = false;
                        break;
                    }
                }

                // Matched SOR task lists are flagged and added on their own as for calendars, but
                // still count toward highestFavorite.
                if (!accountDeleted) {
                    BaseCollection localCalendar = item;
                    localCalendar.setAccountDeletedButCollectionStillInDatabase(true);
                    itemsWithSettings.add(localCalendar);
                    highestFavorite = Math.max(item.getFavorite(), highestFavorite);
                    continue;
                }
            }
            // getAccountType is called on each task list without a null check, so every task list
            // needs a non-null type. Any finished account with a name and type gets a settings
            // row, not only Google and SOR ones.
            if ((lastAccount != null || lastAccountType != null) && (!item.getAccountType().equals(lastAccountType) || !item.getAccountName().equals(lastAccount))) {
                if (lastAccount != null && lastAccountType != null) {
                    BaseCollection settingsTempItem = new Tasklist();
                    settingsTempItem.setAccountName(lastAccount);
                    settingsTempItem.setAccountType(lastAccountType);
                    itemsWithSettings.add(settingsTempItem);
                }
            }
            itemsWithSettings.add(item);
            lastAccount = item.getAccountName();
            lastAccountType = item.getAccountType();
            // Only real task lists update highestFavorite; settings rows never do, unlike in
            // loadCalendars.
            highestFavorite = Math.max(item.getFavorite(), highestFavorite);
        }

        // The closing settings row is added with no check. An empty load therefore still returns
        // one row, whose account name and type are null.
        BaseCollection settingsTempItem = new Tasklist();
        settingsTempItem.setAccountName(lastAccount);
        settingsTempItem.setAccountType(lastAccountType);
        itemsWithSettings.add(settingsTempItem);

        return new AsyncTaskLoaderItemsWrapper(itemsWithSettings.toArray(new BaseCollection[0]), highestFavorite);
    }

    static void loadBirthdayItems(Context context, ManageFragmentRecyclerViewAdapter adapter) {
        // Nothing is pushed to the adapter when either argument is null.
        if (context == null || adapter == null) {
            return;
        }

        BirthdayType[] birthdayTypes = BirthdayLoaderHelper.loadBirthdayTypes(context);
        // Stays -1 when there are no birthday types.
        int favoriteCount = -1;
        for (BirthdayType birthdayType : birthdayTypes) {
            favoriteCount = Math.max(favoriteCount, birthdayType.getFavorite());
        }
        adapter.setItems(birthdayTypes, favoriteCount, true);

        List<BirthdayAccount> results = BirthdayLoaderHelper.loadBirthdayAccounts(context, true);

        Collections.sort(results, BIRTHDAY_ACCOUNT_COMPARATOR);

        // After sorting, the first hidden account is where a blank separator goes. For example,
        // [V, V, H] becomes [V, V, blank, H, blank] with the trailing blank. All visible adds no
        // separator; all hidden puts it at index 0.
        int indexSeparator = -1;
        for (int i = 0; i < results.size(); i++) {
            BirthdayAccount birthdayAccount = results.get(i);
            if (!birthdayAccount.isVisible()) {
                indexSeparator = i;
                break;
            }
        }
        if (indexSeparator > -1) {
            results.add(indexSeparator, new BirthdayAccount());
        }

        // A blank BirthdayAccount is always appended as the last row.
        results.add(new BirthdayAccount());
        adapter.setBirthdayAccounts(results);
    }

    static void loadCollectionGroups(Context context, ManageFragmentRecyclerViewAdapter adapter, ManageFragment fragment) {
        if (context == null) {
            return;
        }

        ArrayList<CollectionGroup> collectionGroups = CollectionGroupLoaderHelper.loadCollectionGroupsList(context, false);
        CollectionGroup settingsTempItem;
        int collectionGroupsCount = collectionGroups.size();
        // The fragment gets the count of real groups before any placeholder is added. fragment is
        // used without a null check, so it must be non-null.
        fragment.mCollectionGroupsCount = collectionGroupsCount;
        int highestFavorite = -1;
        //loop through the collection groups
        for (CollectionGroup item : collectionGroups) {
            highestFavorite = Math.max(highestFavorite, item.getFavorite());
        }

        //add empty state in case there are no collection groups
        if (collectionGroups.size() == 0) {
            // An empty list gets an empty-state placeholder and then the settings placeholder,
            // ending with two rows; n groups end with n+1 rows.
            settingsTempItem = new CollectionGroup();
            settingsTempItem.setAccountName("collection_groups");
            settingsTempItem.setAccountType("collection_groups");
            collectionGroups.add(settingsTempItem);
        }

        //add settings item in any case
        settingsTempItem = new CollectionGroup();
        settingsTempItem.setAccountName("collection_groups");
        settingsTempItem.setAccountType("collection_groups");
        collectionGroups.add(settingsTempItem);

        // With a null adapter only the fragment's count changes.
        if (adapter != null) {
            adapter.setItems(collectionGroups.toArray(new BaseCollection[0]), highestFavorite, true);
            adapter.setBirthdayAccounts(null);
        }
    }
}
