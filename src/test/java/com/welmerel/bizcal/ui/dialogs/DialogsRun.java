/*
 * Drives each dialog of the package end to end under Robolectric. startMain puts a Caller fragment
 * into MainActivity, and open lets the production code start a DialogActivity for result, then
 * builds that activity from the captured intent. The run clicks or picks inside the dialog, and
 * handBack feeds the finished activity's result code and intent back to the Caller, which prints
 * them. The Caller's pending intent is shared between open and handBack, so each open needs its
 * own handBack before the next open. Between steps idle runs the main looper so posted
 * transactions, dismissals and results take effect.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.calendar.recurrencepicker.RecurrencePicker;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.BaseAndroidDialogFragment;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.history.AutoFillTaskTest;
import com.welmerel.bizcal.ui.dialogs.timezone.TimeZoneFilterTest;
import com.welmerel.bizcal.ui.dialogs.timezone.TimeZoneItem;
import com.welmerel.bizcal.ui.dialogs.timezone.TimeZoneUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.device.DeviceLauncher;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start for the device launcher: a fragment in MainActivity opens each dialog the way
 * the code opens it (DialogActivity.open for result, or showDialog on the activity), the run makes
 * a choice, and the result handed back is printed.
 */
public class DialogsRun implements Runnable {

    /** The fragment in MainActivity that opens the dialogs; keeps and prints what comes back. */
    public static class Caller extends Fragment {
        /**
         * The intent the last open started the DialogActivity with; handBack passes it to
         * receiveResult to find the matching request, and every open overwrites it.
         */
        public Intent pending;
        /**
         * Overwritten by each delivered result; tests read it after handBack, so if no result
         * arrives the value from an earlier dialog remains.
         */
        public int resultCode;
        /**
         * Null when the dialog finished without a result intent, as after the back press in
         * RecurrencePickerDialogTest.
         */
        public Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
            // Prints for example "result 7: OK " followed by the sorted extras; any code other
            // than RESULT_OK is printed as CANCELED.
            System.out.println("result " + requestCode + ": " + (resultCode == Activity.RESULT_OK ? "OK " : "CANCELED ") + extras(data));
        }
    }

    @Override
    public void run() {
        try {
            Caller caller = startMain();
            // The activity rather than the fragment is needed for the content-provider inserts and
            // for showDialog further down.
            MainActivity main = (MainActivity) caller.requireActivity();

            // recurrence picker (EditActivity's repeat field): weekly until a date from the date picker
            DialogActivity recurrence = open(caller, 5, RecurrencePickerDialog.class,
                    RecurrencePickerDialog.createBundle(1798102800000L, "Europe/Berlin", null, true, false, false));
            // DatePicker months count from zero, so month 0 is the first month, which is why
            // RecurrencePickerDialogTest expects the rule to start with
            // FREQ=WEEKLY;UNTIL=20270131.
            RecurrencePicker picker = chooseWeeklyUntil(recurrence, 2027, 0, 31);
            // Shown before the positive click, because that click finishes the activity; handBack
            // would throw otherwise.
            DeviceLauncher.show(recurrence, "RecurrencePicker");
            click(recurrence, null, R.id.dialog_positive_button);
            handBack(caller, recurrence);

            // emoticons (EditActivity's emoticon field): a vehicle
            DialogActivity emoticons = open(caller, 6, EmoticonsDialogFragment.class, EmoticonsDialogFragment.createBundle(null));
            DeviceLauncher.show(emoticons, "Emoticons");
            // Cell 2 is the third cell of the page the dialog opens on; with nothing selected and
            // no history that gives emoticon_vehicle_3, as EmoticonsDialogFragmentTest asserts.
            emoticonCell(emoticons, 2).performClick();
            handBack(caller, emoticons);

            // delete recurring events (the main screen's multi-delete): all of the synced series, the local one from now on
            long calendarId = insertCalendar(main);
            BaseItem[] items = {DeleteRecurringEventsFragmentTest.event(main, calendarId, "Standup", "FREQ=DAILY", "S1"),
                    DeleteRecurringEventsFragmentTest.event(main, calendarId, "Dentist", null, "S2"),
                    DeleteRecurringEventsFragmentTest.event(main, calendarId, "Gym", "FREQ=WEEKLY", null)};
            // The items travel to the dialog as a Gson JSON string inside the bundle, so BaseItem
            // has to round-trip through Gson.
            DialogActivity delete = open(caller, 7, DeleteRecurringEventsFragment.class,
                    DeleteRecurringEventsFragment.createBundle(Util.getGson().toJson(items), 2));
            DeviceLauncher.show(delete, "DeleteRecurringEvents");
            DeleteRecurringEventsFragmentTest.choose(delete, 0, 2);
            click(delete, null, R.id.dialog_positive_button);
            handBack(caller, delete);

            // calendar choose (EditActivity's calendar field): the provider's calendars and task lists, the stored templates
            CalendarChooseDialogFragmentTest.seed(main);
            DialogActivity choose = open(caller, 8, CalendarChooseDialogFragment.class, CalendarChooseDialogFragmentTest.bundle(main, -1));
            DeviceLauncher.show(choose, "CalendarChoose");
            CalendarChooseDialogFragmentTest.row(choose, "Work").performClick();
            handBack(caller, choose);

            // collection group (the manage screen's "create group"): name, colour from the picker, members Work and Home
            DialogActivity group = open(caller, 9, CollectionGroupDialogFragment.class, CollectionGroupDialogFragment.createBundle(null, 0, true));
            CollectionGroupDialogFragmentTest.fill(group, "Team", "Work", "Home");
            DeviceLauncher.show(group, "CollectionGroup");
            // The colour click opens the picker inside the same DialogActivity; it is shown before
            // index 15 is picked and the group is confirmed.
            click(group, null, R.id.calendaredit_color);
            DeviceLauncher.show(group, "CollectionGroupColor");
            CollectionGroupDialogFragmentTest.pickColor(group, 15);
            click(group, null, R.id.dialog_positive_button);
            handBack(caller, group);
            System.out.println("group: " + CollectionGroupDialogFragmentTest.stored(main));

            // history auto-fill from the calendar's events, then the history's event titles
            calendarId = insertCalendar(main);
            for (String title : new String[]{"Review", "Lunch", "Review"}) {
                insertEvent(main, calendarId, title, null);
            }
            // Type 2 is the event-title history, as AutoFillTaskTest shows; fill returns after the
            // task's onPostExecute or its time limit.
            AutoFillTaskTest.fill(main, 2, String.valueOf(calendarId));
            System.out.println("history (event titles): " + AutoFillTaskTest.contents(new HistoryManager(main), 2));

            // time zones: the list, a search, and the zone stored in the history
            ArrayList<TimeZoneItem> zones = TimeZoneUtil.loadAvailableTimeZones(true, "AM", "PM");
            System.out.println("time zones: " + zones.size());
            // The lower-case query still matches Berlin, because matching ignores case and
            // surrounding spaces, as TimeZoneFilterTest checks.
            for (TimeZoneItem zone : TimeZoneFilterTest.filter(zones, "berl")) {
                System.out.println("  berl: " + zone.getDisplayableTimeZoneName() + " | " + zone.getDisplayableCityName()
                        + " | " + zone.getDisplayableCountryName() + " | " + zone.getDisplayableOffset());
            }
            TimeZoneUtil.storeTimeZoneInHistoryDatabase(main, "Europe/Berlin");
            // get(0) is the most used history zone, here the one just stored.
            System.out.println("time zone history: " + TimeZoneUtil.loadHistoryTimeZones(main, true, "AM", "PM").get(0).getTimeZone().getID());

            // progress dialog on the activity
            ProgressDialogFragment progress = (ProgressDialogFragment) BaseAndroidDialogFragment.showDialog(ProgressDialogFragment.class, main,
                    ProgressDialogFragment.getExtras(0, false), "Copying", R.string.cancel, R.string.ok,
                    values -> System.out.println("progress: OK"), dialog -> System.out.println("progress: cancelled"));
            // Runs the work queued by showDialog, so getDialog returns the dialog before
            // updateProgress and the text dump use it.
            idle();
            // The extras were built with max 0, so the second argument supplies the total, as in
            // the percent case of ProgressDialogFragmentTest.
            progress.updateProgress(1536, 3500000);
            // texts collects every shown non-empty TextView, so the button labels appear alongside
            // the title and the numbers.
            System.out.println("progress dialog: " + texts(progress.getDialog().getWindow().getDecorView()));
            ((AlertDialog) progress.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Runs whatever the negative click queued before run returns, so the cancel output
            // appears in the printout.
            idle();
        } catch (Exception e) {
            // Runnable.run cannot throw checked exceptions, such as the InterruptedException of
            // the fill and filter helpers, so they are wrapped.
            throw new RuntimeException(e);
        }
    }

    /** Starts MainActivity with the caller fragment in it. */
    public static Caller startMain() {
        // setup drives the activity to resumed, and visible attaches its window so views report
        // isShown, which texts relies on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Caller caller = new Caller();
        // commitNow adds the fragment synchronously, so requireActivity works as soon as startMain
        // returns.
        main.getSupportFragmentManager().beginTransaction().add(caller, "caller").commitNow();
        return caller;
    }

    /** Opens the dialog from the caller as the code does and starts the DialogActivity it asked for. */
    public static DialogActivity open(Caller caller, int requestCode, Class<? extends Fragment> dialog, Bundle args) {
        // Under Robolectric this only records a started-for-result intent; no activity is created
        // by it.
        DialogActivity.open(caller, requestCode, dialog, args);
        // Takes the recorded intent off the shadow's list; if open started nothing this returns
        // null and the next line throws NullPointerException.
        ShadowActivity.IntentForResult started = shadowOf(caller.requireActivity()).getNextStartedActivityForResult();
        caller.pending = started.intent;
        // Built from that same intent, so the activity receives the dialog class and arguments
        // exactly as the production code packed them.
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, started.intent).setup().visible().get();
        // Runs what the new activity posted while starting, so the dialog's views exist when the
        // caller gets the activity back.
        idle();
        return activity;
    }

    /** Hands the finished dialog's result to the caller. */
    public static void handBack(Caller caller, DialogActivity dialog) {
        // A dialog that has not finished has no final result; throwing here stops a test at the
        // click that failed to close the dialog.
        if (!dialog.isFinishing()) {
            throw new IllegalStateException("dialog still open");
        }
        // The code and intent are what the dialog last set, or RESULT_CANCELED with null data if
        // it never called setResult.
        shadowOf(caller.requireActivity()).receiveResult(caller.pending, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /** Clicks the view in the fragment with the tag (null: the first dialog). */
    public static void click(DialogActivity activity, String tag, int id) {
        // With tag null the first fragment in the manager's list is used, which is the hosted
        // dialog; a nested picker such as "datepicker" has to be named by its tag.
        Fragment fragment = tag == null ? activity.getSupportFragmentManager().getFragments().get(0)
                : activity.getSupportFragmentManager().findFragmentByTag(tag);
        // requireView throws for a fragment without a view, and findViewById returns null for an
        // id outside that view, so a wrong id fails here.
        fragment.requireView().findViewById(id).performClick();
        // Lets dismissals, new fragments and any setResult and finish that the click posted take
        // effect before the caller looks.
        idle();
    }

    /** Sets the recurrence picker to weekly, ending on the day picked in the date picker. */
    public static RecurrencePicker chooseWeeklyUntil(DialogActivity activity, int year, int month, int day) {
        // The picker's children are reached by position: 0 and 4 are spinners and 5 opens the date
        // picker; selections 2 and 1 yield a rule starting with FREQ=WEEKLY;UNTIL, as
        // RecurrencePickerDialogTest asserts.
        RecurrencePicker picker = find(activity.getWindow().getDecorView(), RecurrencePicker.class);
        ((Spinner) picker.getChildAt(0)).setSelection(2);
        ((Spinner) picker.getChildAt(4)).setSelection(1);
        // Lets the spinners' selection handling run before the end-date view is clicked.
        idle();
        picker.getChildAt(5).performClick();
        idle();
        // The date picker is a separate fragment in the same activity; its positive button closes
        // only it and leaves the recurrence dialog open.
        Fragment datePicker = activity.getSupportFragmentManager().findFragmentByTag("datepicker");
        find(datePicker.requireView(), DatePicker.class).updateDate(year, month, day);
        click(activity, "datepicker", R.id.dialog_positive_button);
        return picker;
    }

    /** The emoticon image of the cell at the position on the page shown. */
    public static View emoticonCell(DialogActivity activity, int position) {
        // The pager keeps neighbouring pages as children too, so the loop keeps the child whose
        // left edge equals the pager's scroll position, the page on screen.
        ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class);
        GridView grid = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView candidate = pager.getChildAt(i).findViewById(R.id.dialog_grid_emoticons);
            if (pager.getAdapter().isViewFromObject(pager.getChildAt(i), pager.getChildAt(i)) && pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                grid = candidate;
            }
        }
        // GridView creates cell views only in layout, so it is measured and laid out at a fixed
        // 480 by 800 first; if no page matched, grid is still null and this throws.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        idle();
        // Only cells that fit in 480 by 800 exist as children, so the position must lie within
        // them.
        return grid.getChildAt(position).findViewById(R.id.emoticon_dialog_iv);
    }

    /**
     * Creates a new local calendar on every call, all with the same account and display name, and
     * returns its row id.
     */
    public static long insertCalendar(Activity activity) {
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL");
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Mine");
        // Calendars may only be inserted by a sync adapter, so the URI carries
        // CALLER_IS_SYNCADAPTER together with the account name and type as query parameters.
        return ContentUris.parseId(activity.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "me")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL").build(), calendar));
    }

    /**
     * Adds a single event starting now with the given title and location, where null stores none,
     * and returns its id; no end time or rule is set.
     */
    public static long insertEvent(Activity activity, long calendarId, String title, String location) {
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.EVENT_LOCATION, location);
        event.put(CalendarContract.Events.DTSTART, System.currentTimeMillis());
        return ContentUris.parseId(activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event));
    }

    /**
     * Runs every task already due on the main looper without moving the clock, so delayed posts
     * stay queued.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first, checking the view itself before its children in order, and returns the
     * first match or null; with several views of a type, the earliest in the tree wins.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown texts under the view. */
    public static List<String> texts(View view) {
        // Walks the tree in pre-order, so the title comes before the body and the buttons; buttons
        // count because Button is a TextView, which gives the trailing "Cancel", "OK" in
        // ProgressDialogFragmentTest.
        List<String> texts = new ArrayList<>();
        // Hidden views and empty texts are dropped; isShown also requires every ancestor to be
        // visible.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Gives the action if there is one, then the extras as key=value pairs each ended by "; "
     * inside braces, for example "{emoticon_str=emoticon_vehicle_3; }"; null data or no extras
     * give "{}".
     */
    public static String extras(Intent data) {
        if (data == null || data.getExtras() == null) {
            return (data != null && data.getAction() != null ? data.getAction() + " " : "") + "{}";
        }
        StringBuilder text = new StringBuilder(data.getAction() != null ? data.getAction() + " " : "").append('{');
        // The TreeSet sorts the keys, so the printed order doesn't depend on the Bundle's internal
        // order.
        for (String key : new TreeSet<>(data.getExtras().keySet())) {
            text.append(key).append('=').append(data.getExtras().get(key)).append("; ");
        }
        return text.append('}').toString();
    }
}
