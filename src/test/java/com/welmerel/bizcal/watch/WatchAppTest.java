/*
 * Drives the watch app under Robolectric against a paired-phone object that WatchRun.givePhoneData
 * fills with a short agenda, two collections and settings whose week starts on Monday. Most tests
 * first pass the trial screen through agenda(), then act through real views, started intents,
 * notification actions or the tile host. They then check what the phone object received in its
 * items or messages. Screens opened for a result are built with open or openForResult and answered
 * with handBack, so each step has to follow the order in which the app starts those screens.
 * settle() follows each action that talks to the phone, because answers arrive through the main
 * looper and the watch's message threads.
 */
package com.welmerel.bizcal.watch;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.tiles.TileBuilders;
import androidx.wear.tiles.TimelineBuilders.TimelineEntry;

import com.google.android.gms.wearable.DataMap;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.watch.alerts.WatchAlertActionService;
import com.welmerel.bizcal.watch.data.WatchEventLoader;
import com.welmerel.bizcal.watch.misc.ConnectionInfoListener;
import com.welmerel.bizcal.watch.model.MinimalBaseItem;
import com.welmerel.bizcal.watch.model.MinimalEvent;
import com.welmerel.bizcal.watch.model.WatchBaseCollection;
import com.welmerel.bizcal.watch.model.WatchBaseItem;
import com.welmerel.bizcal.watch.model.WatchEvent;
import com.welmerel.bizcal.watch.model.WatchTask;
import com.welmerel.bizcal.watch.model.util.WatchModelUtil;
import com.welmerel.bizcal.watch.ui.WatchCollectionSelectionActivity;
import com.welmerel.bizcal.watch.ui.WatchConfirmationDialogActivity;
import com.welmerel.bizcal.watch.ui.WatchDetailActivity;
import com.welmerel.bizcal.watch.ui.WatchMainActivity;
import com.welmerel.bizcal.watch.ui.WatchMonthActivity;
import com.welmerel.bizcal.watch.ui.WatchVoiceInputHelpActivity;
import com.welmerel.bizcal.watch.ui.content.WatchMonthRowAdapter;
import com.welmerel.bizcal.watch.ui.tiles.UpcomingEventTileService;
import com.welmerel.bizcal.watch.ui.tiles.WatchDetailTilesActivity;
import com.welmerel.languageparsing.LanguageParser;
import com.zennorix.wear.datetimepicker.widget.DatePicker;
import com.zennorix.wear.datetimepicker.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.wear.PairedPhoneStandIn;
import standin.wear.TileHostStandIn;

import static com.welmerel.bizcal.watch.WatchRun.findRow;
import static com.welmerel.bizcal.watch.WatchRun.findRowWithText;
import static com.welmerel.bizcal.watch.WatchRun.handBack;
import static com.welmerel.bizcal.watch.WatchRun.open;
import static com.welmerel.bizcal.watch.WatchRun.openForResult;
import static com.welmerel.bizcal.watch.WatchRun.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch app's jobs from WatchMainActivity, the tile host and the notification actions,
 * against the paired-phone stand-in holding WatchRun's agenda; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchAppTest {
    /**
     * The phone object of the current test. Tests set its state (trial, nearby, app installed,
     * items) before building an activity, then read its items and messages afterwards.
     */
    private PairedPhoneStandIn mPhone;

    /**
     * Runs before each test, so every test starts from the same phone agenda. A test that needs
     * another phone state changes it before its first activity is built.
     */
    @Before
    public void givePhone() {
        mPhone = PairedPhoneStandIn.get();
        WatchRun.givePhoneData(mPhone);
    }

    /**
     * Starts the main screen with the trial still running and dismisses the trial hint with its OK
     * button. Without the running trial the main screen shows the trial-ended screen instead. The
     * settles let the phone's answers arrive, so the returned screen already lists the phone's
     * items.
     */
    private WatchMainActivity agenda() throws InterruptedException {
        mPhone.setTrialRunning(true);
        WatchMainActivity main = Robolectric.buildActivity(WatchMainActivity.class).setup().visible().get();
        settle();
        main.findViewById(R.id.trial_button_ok).performClick();
        settle();
        return main;
    }

    /**
     * True when any message the watch sent starts with the prefix, so a check can ignore the JSON
     * that follows the path.
     */
    private boolean sent(String prefix) {
        return mPhone.getMessages().stream().anyMatch(message -> message.startsWith(prefix));
    }

    /**
     * Text of the status view that the main screen uses for the trial-ended, connect and
     * app-missing messages.
     */
    private static String shown(Activity activity) {
        return ((TextView) activity.findViewById(R.id.phone_or_app_missing)).getText().toString();
    }

    /**
     * Checking the task's checkbox must write the task back to the phone with status true. The
     * settle is needed because that write goes through the phone connection.
     */
    @Test
    public void agendaFromPhoneByDayAndTaskCheck() throws Exception {
        WatchMainActivity main = agenda();
        // The OK tap in agenda() must have stored that the trial hint was shown.
        assertTrue(com.welmerel.bizcal.watch.data.settings.WatchSettingsHelper.Setup.getTrialHintShown(main));
        assertEquals("Review", ((TextView) findRow(main, "Review").findViewById(R.id.title_text)).getText().toString());
        // Standup is a timed event at 23:00 today, so its row must show some time text; the exact
        // format is not checked.
        assertTrue(((TextView) findRowWithText(main.findViewById(R.id.recycler_launcher_view), "Standup")
                .findViewById(R.id.time_text)).getText().length() > 0);
        findRow(main, "Send report").findViewById(R.id.task_checkbox).performClick();
        settle();
        assertTrue(mPhone.getItems().contains("\"status\":true"));
    }

    /**
     * The phone's settings start weeks on Monday, so the seventh column of a month row is a
     * Sunday. A touch at width * 6.5 / 7 hits the middle of that column; for a 700 px row that is
     * x = 650. The click that follows must open the agenda scrolled to that Sunday.
     */
    @Test
    public void monthDayScrollsAgenda() throws Exception {
        WatchMainActivity main = agenda();
        // Position 0 of the agenda list is the row of navigation icons (findRow with null), which
        // holds the month icon.
        findRow(main, null).findViewById(R.id.layout_icon_month).performClick();
        WatchMonthActivity month = open(WatchMonthActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView rows = month.findViewById(R.id.month_row_recycler_view);
        View row = rows.getChildAt(0).findViewById(R.id.month_row);
        // The touch is sent before performClick so the row has a position from which to pick the
        // day.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, row.getWidth() * 6.5f / 7, 5, 0));
        rows.getChildAt(0).performClick();
        assertEquals(WatchMainActivity.class.getName(), shadowOf(month).getNextStartedActivity().getComponent().getClassName());
        // The loader singleton keeps the day the agenda should scroll to.
        long day = WatchEventLoader.getInstance(main).getScrollToDayStartTime();
        Calendar sunday = Calendar.getInstance();
        sunday.setTimeInMillis(day);
        assertEquals(Calendar.SUNDAY, sunday.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Review lasts one hour (14:00 to 15:00 tomorrow). Moving its begin to the picked day at 8:30
     * must therefore set its end to that begin plus 3600000 ms, keeping the length.
     */
    @Test
    public void rescheduleWithPickersAndDeleteAfterConfirmation() throws Exception {
        WatchMainActivity main = agenda();
        findRow(main, "Review").performClick();
        WatchDetailActivity review = openForResult(main, WatchDetailActivity.class);
        // Child 1 of the attendee layout must show the second of the two attendees the phone gave
        // for Review.
        assertEquals("Bo Chen", ((TextView) ((android.view.ViewGroup) review.findViewById(R.id.detail_attendees_list_layout)).getChildAt(1)).getText());
        review.findViewById(R.id.detail_reschedule_layout).performClick();
        // The reschedule tap opens the date dialog first, and its OK opens the time dialog. That
        // is why the latest dialog is looked up again before the time is set.
        DatePicker date = ShadowDialog.getLatestDialog().findViewById(com.zennorix.wear.datetimepicker.R.id.container);
        date.updateDate(2030, Calendar.JANUARY, 7);
        clickOk(date);
        TimePicker time = ShadowDialog.getLatestDialog().findViewById(com.zennorix.wear.datetimepicker.R.id.container);
        time.setHour(8);
        time.setMinute(30);
        clickOk(time);
        // The request codes passed to handBack are only printed; the result is matched by the
        // target class, so handBack must come after the activity has set its result.
        handBack(main, review, 1);
        settle();
        Calendar expected = Calendar.getInstance();
        // clear() drops the current seconds and milliseconds, so the expected millis match a time
        // set only to the minute.
        expected.clear();
        expected.set(2030, Calendar.JANUARY, 7, 8, 30);
        assertTrue(mPhone.getItems().contains("\"begin\":" + expected.getTimeInMillis()));
        assertTrue(mPhone.getItems().contains("\"end\":" + (expected.getTimeInMillis() + 3600000L)));

        findRow(main, "Standup").performClick();
        WatchDetailActivity standup = openForResult(main, WatchDetailActivity.class);
        standup.findViewById(R.id.detail_delete_layout).performClick();
        // Delete asks for confirmation in its own activity. Its OK result goes to the detail
        // screen first, and only then does the detail screen's result go to the main screen.
        WatchConfirmationDialogActivity confirm = openForResult(standup, WatchConfirmationDialogActivity.class);
        confirm.findViewById(R.id.confirmation_button_ok).performClick();
        handBack(standup, confirm, 100);
        handBack(main, standup, 1);
        settle();
        assertFalse(mPhone.getItems().contains("Standup"));
    }

    /**
     * Every phone item is given as an alert with an empty second map, so each of the four items
     * (three timed ones and the all-day Trip) must give one notification.
     */
    @Test
    public void reminderNotificationsAndTheirActions() throws Exception {
        agenda();
        mPhone.putAlerts(mPhone.getItems(), "{}");
        settle();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(4, shadowOf(manager).getAllNotifications().size());
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Only the task's notification is used. Its action 2 must open a screen of this
            // package, and action 1 must carry check_task, which the alert service then handles as
            // if it were tapped.
            if (!"Send report".contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TITLE))) continue;
            Intent openOnWatch = shadowOf(notification.actions[2].actionIntent).getSavedIntent();
            assertEquals(RuntimeEnvironment.getApplication().getPackageName(), openOnWatch.getComponent().getPackageName());
            Intent check = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
            assertEquals("check_task", check.getAction());
            Robolectric.buildIntentService(WatchAlertActionService.class, check).handleIntent();
        }
        settle();
        // Handling check_task must both update the task on the phone with status true and ask the
        // phone to clear the alert.
        assertTrue(sent("/update_checked_task {\"status\":true"));
        assertTrue(sent("/clear_alert"));
        // An empty alert list must remove every shown notification.
        mPhone.putAlerts("[]", "{}");
        settle();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    /**
     * The task is checked just before the tile is requested, so the tile must leave it out. Entry
     * 0 of the timeline is the "No upcoming event" fallback, and the items follow it. Each item's
     * entry is valid until that item begins, which the last checks compare against the tapped
     * item.
     */
    @Test
    public void tileTimelineOfUpcomingOpenItemsAndTap() throws Exception {
        WatchMainActivity main = agenda();
        findRow(main, "Send report").findViewById(R.id.task_checkbox).performClick();
        // Every tile request in these tests asks for a 192 by 192 tile at density 2.
        TileBuilders.Tile tile = TileHostStandIn.bind(UpcomingEventTileService.class).requestTile(192, 192, 2f);
        List<TimelineEntry> entries = tile.getTimeline().getTimelineEntries();
        assertEquals("No upcoming event", TileHostStandIn.texts(entries.get(0).getLayout().getRoot()).get(0));
        List<String> texts = new ArrayList<>();
        for (TimelineEntry entry : entries) texts.addAll(TileHostStandIn.texts(entry.getLayout().getRoot()));
        assertTrue(texts.contains("Review") && texts.contains("Room 4"));
        assertFalse(texts.contains("Send report"));
        TimelineEntry first = entries.get(1);
        Intent tap = TileHostStandIn.tap(TileHostStandIn.clickables(first.getLayout().getRoot()).get(0));
        WatchDetailTilesActivity detail = open(WatchDetailTilesActivity.class, tap);
        // The tap intent carries the item as JSON in extra_item. It is read back with the app's
        // Gson to compare it with the entry and the opened screen.
        WatchBaseItem item = WatchModelUtil.getGson().fromJson(tap.getStringExtra("extra_item"), WatchBaseItem.class);
        assertEquals(item.getBegin(), first.getValidity().getEndMillis());
        assertEquals(item.getTitle(), ((TextView) detail.findViewById(R.id.detail_title_text)).getText().toString());
    }

    /**
     * The host stays bound while the phone's items become empty. After a forced reload, the next
     * tile request must show the fallback first and no earlier item such as Review.
     */
    @Test
    public void tileDropsItemsThePhoneNoLongerHas() throws Exception {
        WatchMainActivity main = agenda();
        TileHostStandIn host = TileHostStandIn.bind(UpcomingEventTileService.class);
        assertTrue(host.requestTile(192, 192, 2f).getTimeline().getTimelineEntries().size() > 1);
        mPhone.setItems("[]");
        // true makes the loader ask the phone again rather than keep what it holds.
        WatchEventLoader.getInstance(main).loadItems(true);
        settle();
        List<String> texts = new ArrayList<>();
        for (TimelineEntry entry : host.requestTile(192, 192, 2f).getTimeline().getTimelineEntries()) {
            texts.addAll(TileHostStandIn.texts(entry.getLayout().getRoot()));
        }
        assertEquals("No upcoming event", texts.get(0));
        assertFalse(texts.toString(), texts.contains("Review"));
    }

    /**
     * Voice input first shows a help screen, and its OK result leads to the speech recognizer
     * intent. The recognizer's result is fed back as one heard phrase.
     */
    @Test
    public void spokenItemIntoChosenCollection() throws Exception {
        WatchMainActivity main = agenda();
        com.welmerel.bizcal.watch.util.WatchVoiceInputUtil.startVoiceInput(main);
        WatchVoiceInputHelpActivity help = openForResult(main, WatchVoiceInputHelpActivity.class);
        help.findViewById(R.id.voice_input_help_button_ok).performClick();
        handBack(main, help, 4);
        Intent speech = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add("Dentist tomorrow at 3 pm");
        shadowOf(main).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        // The heard phrase opens a detail screen for the new item. The calendar is chosen in the
        // collection list, whose result goes back to the detail screen, before the item's OK. The
        // phone must then hold an event titled only Dentist, with the day and time words taken out
        // of the title.
        WatchDetailActivity item = openForResult(main, WatchDetailActivity.class);
        item.findViewById(R.id.detail_calendar_layout).performClick();
        WatchCollectionSelectionActivity collections = openForResult(item, WatchCollectionSelectionActivity.class);
        findRowWithText(collections.findViewById(R.id.calendars_recycler_view), "Work").performClick();
        handBack(item, collections, 101);
        item.findViewById(R.id.detail_confirmation_button_ok).performClick();
        handBack(main, item, 5);
        settle();
        assertTrue(mPhone.getItems().contains("\"type\":\"event\",\"title\":\"Dentist\""));
    }

    // * * * rules * * *

    @Test
    public void trialEndedHidesTheAgendaAndOffersGoPro() throws Exception {
        // Without agenda() the trial is not set running, so the main screen shows the trial-ended
        // text and hides the list, and its install button sends /go_pro.
        WatchMainActivity main = Robolectric.buildActivity(WatchMainActivity.class).setup().visible().get();
        settle();
        assertEquals(main.getString(R.string.watch_trial_ended), shown(main));
        assertEquals(View.GONE, main.findViewById(R.id.main_list_layout).getVisibility());
        main.findViewById(R.id.button_install).performClick();
        settle();
        assertTrue(sent("/go_pro"));
    }

    @Test
    public void noPhoneAndNothingCachedAsksToConnect() throws Exception {
        // With the phone away and no earlier load in this test, nothing is cached, so the main
        // screen must ask to connect a phone.
        mPhone.setNearby(false);
        WatchMainActivity main = Robolectric.buildActivity(WatchMainActivity.class).setup().visible().get();
        settle();
        assertEquals(main.getString(R.string.connect_android_phone), shown(main));
    }

    @Test
    public void phoneAppMissingOffersInstall() throws Exception {
        // When the phone reports the app as not installed, the status text says so and the install
        // button shows the install label.
        mPhone.setAppInstalled(false);
        WatchMainActivity main = Robolectric.buildActivity(WatchMainActivity.class).setup().visible().get();
        settle();
        assertEquals(main.getString(R.string.phone_app_missing), shown(main));
        assertEquals(main.getString(R.string.attachment_snackbar_install), ((Button) main.findViewById(R.id.button_install)).getText().toString());
    }

    @Test
    public void cachedItemsShownWhenThePhoneIsAway() throws Exception {
        agenda();
        resetWatchProcess();
        startedWhileAwayShowsTheCachedReview();
    }

    /** Starts the watch app with the phone out of reach; the cached Review row is shown. */
    private void startedWhileAwayShowsTheCachedReview() throws Exception {
        // Set before the activity is built, so the first connection check already finds no phone.
        mPhone.setNearby(false);
        WatchMainActivity main = Robolectric.buildActivity(WatchMainActivity.class).setup().visible().get();
        settle();
        assertEquals("Review", ((TextView) findRow(main, "Review").findViewById(R.id.title_text)).getText().toString());
    }

    /**
     * Review is taken from the loader's day list at index 1 and copied through JSON, so the
     * deleted object is a separate instance. The listener forwards every result to the main screen
     * and opens the latch once the phone answers /get_items. The delete runs after that answer but
     * before the main looper is idled, and the shown list must still lack Review while keeping the
     * other items.
     */
    @Test
    public void deletionDuringALoadIsKeptAgainstThePhonesPackages() throws Exception {
        WatchMainActivity main = agenda();
        WatchEventLoader loader = WatchEventLoader.getInstance(main);
        WatchBaseItem review = WatchModelUtil.getGson().fromJson(
                WatchModelUtil.getGson().toJson(loader.getEventsWithMultiDayInstances(phoneItems()).get(1)), WatchBaseItem.class);
        CountDownLatch answered = new CountDownLatch(1);
        loader.setConnectionInfoListener(new ConnectionInfoListener() {
            @Override public void isDeviceConnectedResult(boolean connected, String path, boolean nothingLoaded) {
                main.isDeviceConnectedResult(connected, path, nothingLoaded);
                if (path.equals("/get_items")) answered.countDown();
            }
            @Override public void isPhoneAppInstalledResult(boolean installed, String path) { main.isPhoneAppInstalledResult(installed, path); }
            @Override public void proStatusResult(boolean pro, boolean trialEnded) { main.proStatusResult(pro, trialEnded); }
        });
        loader.loadItems(true);
        // The wait is bounded to five seconds, so a missing answer fails the test instead of
        // hanging it.
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        loader.deleteItem(review, WatchModelUtil.getGson().toJson(review));
        // Only the main looper is idled here, not settle(), so no further phone round trip runs
        // before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.recycler_launcher_view);
        // Rows without a title view, such as the navigation row, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title_text);
            if (title != null) titles.add(title.getText().toString());
        }
        assertTrue(titles.toString(), titles.contains("Standup") && titles.contains("Send report"));
        assertFalse(titles.contains("Review"));
    }

    /**
     * Parses the phone's item JSON into a new mutable list, so callers can remove items without
     * changing the phone object.
     */
    private ArrayList<MinimalBaseItem> phoneItems() {
        return new ArrayList<>(java.util.Arrays.asList(WatchModelUtil.getGson().fromJson(mPhone.getItems(), MinimalBaseItem[].class)));
    }

    /**
     * Both collections are calendars. A tap on Work must set the result to that collection, id c1,
     * as JSON in extra_collection.
     */
    @Test
    public void collectionsOfOneKindPickTheTappedOne() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchCollectionSelectionActivity.class)
                .putExtra("extra_collections", "[{\"type\":\"calendar\",\"id\":\"c1\",\"name\":\"Work\",\"accountType\":\"LOCAL\"},"
                        + "{\"type\":\"calendar\",\"id\":\"c2\",\"name\":\"Home\",\"accountType\":\"LOCAL\"}]");
        WatchCollectionSelectionActivity selection = open(WatchCollectionSelectionActivity.class, intent);
        findRowWithText(selection.findViewById(R.id.calendars_recycler_view), "Work").performClick();
        WatchBaseCollection chosen = WatchModelUtil.getGson().fromJson(
                shadowOf(selection).getResultIntent().getStringExtra("extra_collection"), WatchBaseCollection.class);
        assertEquals("c1", chosen.getId());
    }

    /**
     * The task is written and then read back through the base type, so the app's Gson must keep
     * both the subtype and the status. The all-day Trip spans three days from 0 (3 * 86400000 ms)
     * and must become three day items. The third starts two Julian days after the first, is marked
     * as a duplicate and keeps the original begin 0.
     */
    @Test
    public void modelKeepsTypesAndSplitsMultiDayEvents() {
        WatchTask task = new WatchTask();
        task.fromData("t", "Call", null, null, 1000L, 1000L, 0, false, null, true, "l");
        task.setStatus(true);
        WatchBaseItem read = WatchModelUtil.getGson().fromJson(WatchModelUtil.getGson().toJson(task), WatchBaseItem.class);
        assertTrue(read instanceof WatchTask && ((WatchTask) read).getStatus());

        WatchEvent trip = new WatchEvent();
        trip.fromData("e", "Trip", null, null, 0L, 3 * 86400000L, 0, true, null, true, "c");
        MinimalBaseItem minimal = new MinimalEvent();
        minimal.fromWatchBaseItem(trip);
        ArrayList<MinimalBaseItem> list = new ArrayList<>();
        list.add(minimal);
        ArrayList<WatchBaseItem> days = WatchEventLoader.getInstance(RuntimeEnvironment.getApplication()).getEventsWithMultiDayInstances(list);
        assertEquals(3, days.size());
        assertEquals(SharedDateTimeUtil.getJulianDay(0L, 0) + 2, days.get(2).getStartDay());
        assertTrue(days.get(2).isMultiDayDuplicate());
        assertEquals(0L, days.get(2).getMultiDayOriginalBegin());
    }

    /**
     * The reference time is a Wednesday at 10:00 on the 2nd, so "on Friday" means the 4th and 9:30
     * am is 570 minutes after midnight. "Task buy milk" must become an all-day task titled "Buy
     * milk", whose begin read in UTC stays on the 2nd.
     */
    @Test
    public void languageParserReadsTaskDayAndTime() {
        Calendar wednesday = Calendar.getInstance();
        wednesday.clear();
        wednesday.set(2030, Calendar.JANUARY, 2, 10, 0);
        LanguageParser.Result dentist = LanguageParser.parse("Dentist on Friday at 9:30 am", wednesday.getTimeInMillis());
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(dentist.getBegin());
        assertEquals("Dentist", dentist.getTitle());
        assertEquals(4, begin.get(Calendar.DAY_OF_MONTH));
        assertEquals(9 * 60 + 30, begin.get(Calendar.HOUR_OF_DAY) * 60 + begin.get(Calendar.MINUTE));
        LanguageParser.Result milk = LanguageParser.parse("Task buy milk", wednesday.getTimeInMillis());
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(milk.getBegin());
        assertTrue(milk.isTask() && milk.isAllDay());
        assertEquals("Buy milk", milk.getTitle());
        assertEquals(2, utc.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void monthRowsReachTheLastDayWhenItStartsARow() {
        // weeks from Monday: the grid of April 2025 starts on 31 March, the current week on 14 April;
        // the span ends on 30 June, the Monday that starts the 14th row
        Calendar gridStart = Calendar.getInstance();
        gridStart.clear();
        gridStart.set(2025, Calendar.MARCH, 31);
        Calendar currentWeek = Calendar.getInstance();
        currentWeek.clear();
        currentWeek.set(2025, Calendar.APRIL, 14);
        // The adapter gets the grid's first Monday and the current week's Monday. The expected
        // count is the 14 rows up to the row that starts on the last day, plus one more item.
        WatchMonthRowAdapter rows = new WatchMonthRowAdapter(gridStart.getTimeInMillis(), currentWeek.getTimeInMillis());
        assertEquals(14 + 1, rows.getItemCount());
    }

    /**
     * After the full load, the phone posts /items0 as the first of two packages, holding every
     * item but Review. The Review row shown before must still open Review's detail, so the
     * unfinished package must not change what a tap on a shown row resolves to.
     */
    @Test
    public void partialPackageAfterTheCompleteLoadKeepsTapsOnTheShownRows() throws Exception {
        WatchMainActivity main = agenda();
        List<MinimalBaseItem> withoutReview = phoneItems();
        withoutReview.removeIf(item -> "Review".equals(item.getTitle()));
        DataMap firstOfTwo = new DataMap();
        // Packages = 2 marks this data item as one of two, so the load stays incomplete.
        firstOfTwo.putInt("Packages", 2);
        firstOfTwo.putString("Items", WatchModelUtil.getGson().toJson(withoutReview.toArray(new MinimalBaseItem[0])));
        mPhone.putDataItem("/items0", firstOfTwo);
        settle();
        findRow(main, "Review").performClick();
        WatchDetailActivity detail = openForResult(main, WatchDetailActivity.class);
        assertEquals("Review", ((TextView) detail.findViewById(R.id.detail_title_text)).getText().toString());
    }

    @Test
    public void cacheOlderThanThreeDaysShownWhenThePhoneIsAway() throws Exception {
        agenda();
        resetWatchProcess();
        // the watch's cache of the phone's items was saved 4 days ago (past the 3 days of a start, within the 14 days when away)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("Timestamp", System.currentTimeMillis() - 4 * 86400000L).commit();
        // The restart reuses the away check, so only the stored timestamp differs from
        // cachedItemsShownWhenThePhoneIsAway.
        startedWhileAwayShowsTheCachedReview();
    }

    /**
     * The reminder text must read as the event's local date, then ", ", then the all-day label in
     * lower case. The event is placed so that the zone's offset on the day before it is smaller
     * than the offset now.
     */
    @Test
    public void allDayReminderAcrossADaylightSavingChangeShowsItsDay() throws Exception {
        // The default zone is saved here and restored in the finally block, so the change does not
        // reach later tests.
        TimeZone before = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // a zone now in daylight saving time; the event day is the first one at least 3 days ahead
        // whose whole previous day (UTC) is already on standard time
        TimeZone zone = TimeZone.getTimeZone(TimeZone.getTimeZone("Europe/Berlin").inDaylightTime(new Date(now)) ? "Europe/Berlin" : "Australia/Sydney");
        TimeZone.setDefault(zone);
        try {
            Calendar day = Calendar.getInstance();
            // Noon keeps the calendar on the same date when days are added across a clock change.
            // Starting two days ahead and adding one day before each check makes the first
            // candidate three days ahead.
            day.set(Calendar.HOUR_OF_DAY, 12);
            day.add(Calendar.DATE, 2);
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            do {
                day.add(Calendar.DATE, 1);
                utc.clear();
                utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            } while (zone.getOffset(utc.getTimeInMillis() - 86400000L) >= zone.getOffset(now));
            WatchEvent holiday = new WatchEvent();
            // The all-day event is given from one UTC midnight to the next, the same way as Trip
            // in the phone's agenda.
            holiday.fromData("e9", "Holiday", null, null, utc.getTimeInMillis(), utc.getTimeInMillis() + 86400000L, 0, true, null, true, "c1");
            MinimalBaseItem minimal = new MinimalEvent();
            minimal.fromWatchBaseItem(holiday);
            mPhone.putAlerts(WatchModelUtil.getGson().toJson(new MinimalBaseItem[]{minimal}), "{}");
            settle();
            NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            // get(0) is the only notification, because the alert list holds just the holiday.
            String text = shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            String date = DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), day.getTimeInMillis(),
                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
            assertEquals(date + ", " + RuntimeEnvironment.getApplication().getString(R.string.all_day).toLowerCase(), text);
        } finally {
            TimeZone.setDefault(before);
        }
    }

    /** A new watch process: the loader singleton is made anew. */
    private static void resetWatchProcess() throws ReflectiveOperationException {
        // The field holds the loader singleton. Setting it to null makes the next getInstance
        // build a new loader, while stored preferences such as the cache stay.
        Field instance = WatchEventLoader.class.getDeclaredField("sEventLoader");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Clicks each Button among the picker container's direct children. The tests rely on the
     * picker's OK button being one of those children.
     */
    private static void clickOk(android.view.ViewGroup picker) {
        for (int i = 0; i < picker.getChildCount(); i++) {
            if (picker.getChildAt(i) instanceof Button) picker.getChildAt(i).performClick();
        }
    }
}
