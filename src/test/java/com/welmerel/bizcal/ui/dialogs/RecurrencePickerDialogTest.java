/*
 * Opens RecurrencePickerDialog through DialogsRun with a fixed start time and the Berlin zone. The
 * tests drive its spinners and the nested "datepicker" fragment, then check the extras handed back
 * ("rrule", "repeat_forever", "repeat_from_completion_date") or a cancelled result with no data.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.widget.Spinner;

import com.android.calendar.recurrencepicker.RecurrencePicker;
import com.welmerel.bizcal.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecurrencePickerDialogTest {

    /**
     * Start time in milliseconds passed to every dialog here; DialogsRun uses the same value.
     */
    private static final long START = 1798102800000L;

    @Test
    public void weeklyUntilThePickedDateComesBackAsRule() {
        DialogsRun.Caller caller = DialogsRun.startMain();
        DialogActivity dialog = DialogsRun.open(caller, 5, RecurrencePickerDialog.class,
                RecurrencePickerDialog.createBundle(START, "Europe/Berlin", null, true, false, false));
        DialogsRun.chooseWeeklyUntil(dialog, 2027, 0, 31);
        // the date picker is gone, the recurrence dialog is shown again with its choices
        assertFalse(dialog.isFinishing());
        DialogsRun.click(dialog, null, R.id.dialog_positive_button);
        DialogsRun.handBack(caller, dialog);

        assertEquals(Activity.RESULT_OK, caller.resultCode);
        // The picker fixes only the date of UNTIL; startsWith leaves the rest of the value
        // unchecked.
        assertTrue(caller.data.getStringExtra("rrule").startsWith("FREQ=WEEKLY;UNTIL=20270131"));
        // The defaults passed are true, so these assertions also prove that both extras are
        // present and false.
        assertFalse(caller.data.getBooleanExtra("repeat_forever", true));
        assertFalse(caller.data.getBooleanExtra("repeat_from_completion_date", true));
    }

    @Test
    public void aRuleWithoutEndRepeatsForeverAndNoRuleSendsNoForeverFlag() {
        DialogsRun.Caller caller = DialogsRun.startMain();
        DialogActivity dialog = DialogsRun.open(caller, 5, RecurrencePickerDialog.class,
                RecurrencePickerDialog.createBundle(START, "Europe/Berlin", "FREQ=DAILY;INTERVAL=2", false, false, false));
        DialogsRun.click(dialog, null, R.id.dialog_positive_button);
        DialogsRun.handBack(caller, dialog);
        assertEquals("FREQ=DAILY;INTERVAL=2", caller.data.getStringExtra("rrule"));
        // With false as the default, this proves the flag is sent as true for a rule without an
        // end.
        assertTrue(caller.data.getBooleanExtra("repeat_forever", false));

        dialog = DialogsRun.open(caller, 5, RecurrencePickerDialog.class,
                RecurrencePickerDialog.createBundle(START, "Europe/Berlin", "FREQ=DAILY", true, false, false));
        RecurrencePicker picker = DialogsRun.find(dialog.getWindow().getDecorView(), RecurrencePicker.class);
        ((Spinner) picker.getChildAt(0)).setSelection(0);
        DialogsRun.click(dialog, null, R.id.dialog_positive_button);
        DialogsRun.handBack(caller, dialog);
        assertNull(caller.data.getStringExtra("rrule"));
        assertFalse(caller.data.hasExtra("repeat_forever"));
    }

    @Test
    public void cancellingTheDatePickerKeepsTheRuleAndBackCancelsTheDialog() {
        DialogsRun.Caller caller = DialogsRun.startMain();
        DialogActivity dialog = DialogsRun.open(caller, 5, RecurrencePickerDialog.class,
                RecurrencePickerDialog.createBundle(START, "Europe/Berlin", "FREQ=WEEKLY;UNTIL=20270331T225959Z", false, false, false));
        RecurrencePicker picker = DialogsRun.find(dialog.getWindow().getDecorView(), RecurrencePicker.class);
        picker.getChildAt(5).performClick();
        DialogsRun.idle();
        // The date picker's negative button closes only that fragment; the picker keeps the UNTIL
        // date it opened with.
        DialogsRun.click(dialog, "datepicker", R.id.dialog_negative_button);
        assertTrue(picker.getRrule().contains("UNTIL=20270331"));

        // The back press ends the whole DialogActivity with RESULT_CANCELED and no intent, which
        // handBack still delivers.
        dialog.onBackPressed();
        DialogsRun.handBack(caller, dialog);
        assertEquals(Activity.RESULT_CANCELED, caller.resultCode);
        assertNull(caller.data);
    }
}
