/*
 * Robolectric tests of the calendar-choose dialog. Each test seeds the content providers and the
 * template store through the main activity. It then builds the dialog's argument bundle from what
 * those stores return, opens the dialog from a caller, and clicks, long-presses or reads its
 * views. A choice comes back to the caller as a JSON string extra, parsed with the app's Gson. The
 * helpers seed, bundle and row are public so other dialog tests can reuse the same data and find
 * list rows by their text; seed must run before bundle, since bundle only reads what is already
 * stored.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TextView;

import com.welmerel.bc2contract.TasksContract;
import com.google.android.material.tabs.TabLayout;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.Template;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.ops.TemplatesManager;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CalendarChooseDialogFragmentTest {

    /** Choosing a calendar returns it as JSON; a dialog given only task lists offers only them. */
    @Test
    public void choosesCollection() {
        // The caller's activity owns the resolver and stores that seed writes and bundle reads, so
        // both helpers are given it rather than the dialog.
        DialogsRun.Caller caller = DialogsRun.startMain();
        seed(caller.requireActivity());
        DialogActivity dialog = DialogsRun.open(caller, 8, CalendarChooseDialogFragment.class, bundle(caller.requireActivity(), -1));
        row(dialog, "Work").performClick();
        // handBack returns the dialog's result to the caller, whose data intent then holds the
        // chosen item as JSON under the return key.
        DialogsRun.handBack(caller, dialog);
        CalendarModel chosen = Util.getGson().fromJson(caller.data.getStringExtra("calendar.choose.dialog.intent.return.item.COLLECTION"), CalendarModel.class);
        assertEquals("Work", chosen.getName());
        assertEquals("me@example.com", chosen.getAccountName());

        // Removing the calendar and birthday extras leaves the task list Home as the only
        // collection offered, so Work must not be found among the shown views below.
        Bundle tasklistsOnly = bundle(caller.requireActivity(), -1);
        tasklistsOnly.remove("calendar.choose.dialog.intent.extra.list.items.CALENDARS");
        tasklistsOnly.remove("calendar.choose.dialog.intent.extra.list.items.BIRTHDAYS");
        dialog = DialogsRun.open(caller, 8, CalendarChooseDialogFragment.class, tasklistsOnly);
        View home = row(dialog, "Home");
        assertNull(withText(dialog.getWindow().getDecorView(), "Work"));
        home.performClick();
        DialogsRun.handBack(caller, dialog);
        assertEquals("Home", Util.getGson().fromJson(caller.data.getStringExtra("calendar.choose.dialog.intent.return.item.COLLECTION"), Tasklist.class).getName());
    }

    /**
     * Templates tab: a long press makes a template the default and a second one clears it; Delete
     * asks first, and OK removes the template from the store and the list.
     */
    @Test
    public void templateDefaultAndDelete() {
        DialogsRun.Caller caller = DialogsRun.startMain();
        seed(caller.requireActivity());
        // Tab 2 opens on the templates page, where both seeded templates are listed.
        DialogActivity dialog = DialogsRun.open(caller, 8, CalendarChooseDialogFragment.class, bundle(caller.requireActivity(), 2));
        View row = row(dialog, "Weekly meeting");
        // The first long press stores the template's id t1 as the default event template; the row
        // is looked up again before the second press, which clears the setting back to null.
        row.performLongClick();
        assertEquals("t1", SettingsHelper.Templates.getDefaultEventTemplateID(dialog));
        row(dialog, "Weekly meeting").performLongClick();
        assertNull(SettingsHelper.Templates.getDefaultEventTemplateID(dialog));

        row(dialog, "Shopping").findViewById(R.id.manage_item_delete).performClick();
        // Delete only shows a confirmation; idling lets that message fragment be added before it
        // is looked up by its tag.
        DialogsRun.idle();
        AlertDialog confirm = (AlertDialog) ((MessageDialogFragment) dialog.getSupportFragmentManager()
                .findFragmentByTag("TAG:message.dialog.fragment.calendar.choose")).getDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DialogsRun.idle();
        // A fresh TemplatesManager reads the stored templates, so this checks that the removal was
        // saved and not only that the row left the list.
        List<Template> left = new TemplatesManager(dialog).getTemplates();
        assertEquals(1, left.size());
        assertEquals("Weekly meeting", left.get(0).getTemplateName());
        assertNull(withText(dialog.getWindow().getDecorView(), "Shopping"));
    }

    /**
     * A dialog with birthdays but no templates moves the birthday tab for itself only: the next
     * dialog's template tab lists the templates, and a birthday selected in it opens its birthday tab.
     */
    @Test
    public void aDialogWithoutTemplatesLeavesTheTabsOfTheNextAsTheyAre() {
        DialogsRun.Caller caller = DialogsRun.startMain();
        seed(caller.requireActivity());
        // Any Birthday instance is enough as the selected item, so the abstract members are
        // stubbed: fromCursor returns the object itself, getReminders returns null and save does
        // nothing.
        Birthday birthday = new Birthday() {
            @Override public BaseItem fromCursor(Cursor cursor, Context context) { return this; }
            @Override public List getReminders(ContentResolver resolver) { return null; }
            @Override public void save(Context context, int mode, Object cookie) { }
        };
        // Without templates, the selected birthday makes this dialog open on its Birthdays tab.
        DialogActivity withoutTemplates = DialogsRun.open(caller, 8, CalendarChooseDialogFragment.class, bundle(caller.requireActivity(), -1, birthday, false));
        assertEquals("Birthdays", selectedTab(withoutTemplates));

        // The second dialog gets the same birthday but with templates; it must still select
        // Birthdays and also list the template, so the first dialog's tab choice did not carry
        // over.
        DialogActivity dialog = DialogsRun.open(caller, 8, CalendarChooseDialogFragment.class, bundle(caller.requireActivity(), -1, birthday, true));
        assertEquals("Birthdays", selectedTab(dialog));
        assertNotNull(withText(dialog.getWindow().getDecorView(), "Weekly meeting"));
    }

    /** Calendars and birthdays without task lists: both tabs show, and the birthday tab asked for opens. */
    @Test
    public void calendarsAndBirthdaysWithoutTaskListsShowTheirTwoTabs() {
        DialogsRun.Caller caller = DialogsRun.startMain();
        seed(caller.requireActivity());
        // Tab 3 asks for the birthday page; with no selected item, no templates and the task list
        // extra removed, only the calendar and birthday tabs remain.
        Bundle args = bundle(caller.requireActivity(), 3, null, false);
        args.remove("calendar.choose.dialog.intent.extra.list.items.TASKLISTS");
        DialogActivity dialog = DialogsRun.open(caller, 8, CalendarChooseDialogFragment.class, args);
        TabLayout tabs = DialogsRun.find(dialog.getWindow().getDecorView(), TabLayout.class);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(2, tabs.getTabCount());
        assertEquals("Birthdays", selectedTab(dialog));
    }

    /**
     * Returns the label of the selected tab of the TabLayout that DialogsRun.find returns from the
     * dialog's window.
     */
    private static String selectedTab(DialogActivity dialog) {
        TabLayout tabs = DialogsRun.find(dialog.getWindow().getDecorView(), TabLayout.class);
        return String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
    }

    /** Inserts the calendars Work (synced) and Private (local), the task list Home and two templates. */
    public static void seed(Activity activity) {
        // Work is inserted under a synced account type and Private under LOCAL; both get owner
        // access through insertCalendar.
        insertCalendar(activity, "Work", "me@example.com", "com.google", 0xFF3366CC);
        insertCalendar(activity, "Private", "me", "LOCAL", 0xFF33AA33);
        // The task list goes straight into the tasks provider by its column names, with a LOCAL
        // account.
        ContentValues tasklist = new ContentValues();
        tasklist.put("tasklist_name", "Home");
        tasklist.put("tasklist_color", 0xFFCC6633);
        tasklist.put("tasklist_account_name", "local");
        tasklist.put("tasklist_account_type", "LOCAL");
        activity.getContentResolver().insert(TasksContract.Tasklists.CONTENT_URI, tasklist);
        TemplatesManager templates = new TemplatesManager(activity);
        // The ids t1 and t2 are what the default-template setting stores, and the names are what
        // the rows show.
        templates.saveTemplate(new Template("t1", "Weekly meeting", true, null, null));
        templates.saveTemplate(new Template("t2", "Shopping", false, null, 0xFFAA0000));
    }

    /** The dialog's bundle with all calendars, task lists, birthday types and templates. */
    public static Bundle bundle(Activity activity, int tab) {
        return bundle(activity, tab, null, true);
    }

    /** As above, with the item selected in the caller, and the templates only if asked for. */
    public static Bundle bundle(Activity activity, int tab, BaseItem selected, boolean withTemplates) {
        // Task lists are read back from the provider sorted by name, so the bundle lists them in
        // that order; each cursor row becomes a Tasklist through fromCursor.
        List<Tasklist> tasklists = new ArrayList<>();
        try (android.database.Cursor cursor = activity.getContentResolver().query(TasksContract.Tasklists.CONTENT_URI, null, null, null, "tasklist_name")) {
            while (cursor.moveToNext()) {
                tasklists.add(new Tasklist().fromCursor(cursor, activity));
            }
        }
        BirthdayType[] birthdays = BirthdayLoaderHelper.loadBirthdayTypes(activity);
        // A null template array is passed when withTemplates is false, which is how the tests
        // build a dialog without a templates list; the selected item and tab are passed as given.
        return CalendarChooseDialogFragment.createBundle(CalendarLoaderHelper.loadCalendars(activity, true, false, false),
                tasklists.toArray(new Tasklist[0]), birthdays, withTemplates ? new TemplatesManager(activity).getTemplates().toArray(new Template[0]) : null,
                selected, tab);
    }

    /** The row (the clickable view) of the list item with the text, on the page shown. */
    public static View row(DialogActivity activity, String text) {
        // Measuring and laying out the decor view at a fixed 480 by 800 makes the list views
        // create their rows; idling then runs any posted work before the search.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        DialogsRun.idle();
        // The text must be shown on the page, since withText returns null otherwise; the loop then
        // climbs from the TextView to the first ancestor with a click listener, which for Shopping
        // is the row holding its delete button.
        View view = withText(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Depth-first search in child order that returns the first TextView that is shown and whose
     * text equals the given text exactly, or null when none matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void insertCalendar(Activity activity, String name, String account, String type, int color) {
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, type);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        calendar.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        // CalendarContract lets calendars be inserted only by a sync adapter, so the URI sets the
        // caller flag and repeats the account name and type as query parameters.
        activity.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, type).build(), calendar);
    }
}
