/*
 * Robolectric tests of the collection-group dialog that reuse the calendar-choose test's seed
 * data. A test types a name, ticks member collections by their shown title, picks a palette colour
 * in the colour picker sub-dialog, and confirms. The stored helper then reads the groups back from
 * the collection_groups preferences through CollectionGroupLoaderHelper. It flattens them into one
 * string for comparison.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.CollectionGroup;
import com.welmerel.bizcal.data.ops.CollectionGroupLoaderHelper;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.util.EventUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class CollectionGroupDialogFragmentTest {

    /** A new group with a name, a palette colour and two members is stored; editing it again shows them. */
    @Test
    public void createsGroup() {
        DialogsRun.Caller caller = DialogsRun.startMain();
        CalendarChooseDialogFragmentTest.seed(caller.requireActivity());
        DialogActivity dialog = DialogsRun.open(caller, 9, CollectionGroupDialogFragment.class, CollectionGroupDialogFragment.createBundle(null, 0, true));
        // Work is a calendar and Home a task list, so the group mixes both kinds of collection.
        fill(dialog, "Team", "Work", "Home");
        // The colour button opens the picker sub-dialog that pickColor then finds by its fragment
        // tag.
        DialogsRun.click(dialog, null, R.id.calendaredit_color);
        pickColor(dialog, 15);
        DialogsRun.click(dialog, null, R.id.dialog_positive_button);
        DialogsRun.handBack(caller, dialog);
        assertEquals("action_save_calendar", caller.data.getAction());
        // Members are sorted by name in stored, so ticking Work before Home still yields [Home,
        // Work]; the colour is the hex of the palette entry at position 15.
        assertEquals("Team #ff4986e7 [Home, Work]", stored(caller.requireActivity()));
    }

    /** An empty name keeps the dialog open and stores nothing. */
    @Test
    public void emptyNameIsRefused() {
        DialogsRun.Caller caller = DialogsRun.startMain();
        DialogActivity dialog = DialogsRun.open(caller, 9, CollectionGroupDialogFragment.class, CollectionGroupDialogFragment.createBundle(null, 0));
        // With nothing typed, the positive button must neither finish the dialog nor write
        // preferences, so stored finds no groups and returns the empty string.
        DialogsRun.click(dialog, null, R.id.dialog_positive_button);
        assertFalse(dialog.isFinishing());
        assertEquals("", stored(caller.requireActivity()));
    }

    /** Types the name and ticks the collections with these names. */
    public static void fill(DialogActivity dialog, String name, String... members) {
        EditText nameEdit = dialog.findViewById(R.id.calendaredit_name);
        nameEdit.setText(name);
        ListView list = dialog.findViewById(R.id.collections_list);
        for (String member : members) {
            // Each adapter position gets a fresh view from getView, and its title is compared with
            // the member name; every match is clicked, and a name that matches no row is skipped
            // without failing.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (member.equals(((android.widget.TextView) row.findViewById(R.id.list_picker_item_title)).getText().toString())) {
                    list.performItemClick(row, i, i);
                }
            }
        }
        DialogsRun.idle();
    }

    /** Taps the colour at the position in the colour picker sub-dialog. */
    public static void pickColor(DialogActivity dialog, int position) {
        GridView grid = DialogsRun.find(dialog.getSupportFragmentManager().findFragmentByTag("colorpicker").requireView(), GridView.class);
        // The click goes through the grid's item listener with no view, using the position as the
        // id.
        grid.performItemClick(null, position, position);
        DialogsRun.idle();
    }

    /** The stored groups: name, colour and member names. */
    public static String stored(Context context) {
        StringBuilder text = new StringBuilder();
        // Empty preferences skip the id lookup; otherwise each id found is loaded against the
        // current calendars, task lists and birthday types, and the groups are appended one after
        // another with no separator.
        for (String id : context.getSharedPreferences("collection_groups", Context.MODE_PRIVATE).getAll().isEmpty() ? new String[0] : ids(context)) {
            CollectionGroup group = CollectionGroupLoaderHelper.loadCollectionGroup(context, id, collections(context, true), collections(context, false),
                    com.welmerel.bizcal.data.ops.BirthdayLoaderHelper.loadBirthdayTypes(context));
            List<String> names = new ArrayList<>();
            for (BaseCollection member : group.getCollections()) {
                names.add(member.getName());
            }
            names.sort(null);
            text.append(group.getName()).append(" #").append(Integer.toHexString(group.getColor())).append(' ').append(names);
        }
        return text.toString();
    }

    private static String[] ids(Context context) {
        // Ids are pulled from the stored groups JSON with a regex on each mId field rather than by
        // parsing it; a missing key falls back to an empty array and so to no ids.
        String json = context.getSharedPreferences("collection_groups", Context.MODE_PRIVATE).getString("groups", "[]");
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\"mId\":\"([^\"]+)\"").matcher(json);
        List<String> ids = new ArrayList<>();
        while (matcher.find()) {
            ids.add(matcher.group(1));
        }
        return ids.toArray(new String[0]);
    }

    /**
     * Builds the candidate members: calendars from CalendarLoaderHelper when the flag is set,
     * otherwise every task list row in the tasks provider turned into a Tasklist.
     */
    private static ArrayList<BaseCollection> collections(Context context, boolean calendars) {
        ArrayList<BaseCollection> collections = new ArrayList<>();
        if (calendars) {
            for (BaseCollection calendar : com.welmerel.bizcal.data.ops.CalendarLoaderHelper.loadCalendars(context, false, false, false)) {
                collections.add(calendar);
            }
        } else {
            try (android.database.Cursor cursor = context.getContentResolver().query(com.welmerel.bc2contract.TasksContract.Tasklists.CONTENT_URI, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    collections.add(new com.welmerel.bizcal.data.model.tasks.Tasklist().fromCursor(cursor, context));
                }
            }
        }
        return collections;
    }
}
