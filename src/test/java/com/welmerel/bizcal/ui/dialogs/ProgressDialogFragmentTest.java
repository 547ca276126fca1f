/*
 * Shows ProgressDialogFragment on MainActivity through showDialog and checks its shown texts and
 * buttons, once in byte units and once in percent with a replaced title. Both dialogs append to
 * mCalls, so the final assertion also proves that the first dialog's cancel added nothing.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.AlertDialog;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.BaseAndroidDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogFragmentTest {

    /**
     * The OK and cancel callbacks of every dialog shown in a test append here, in call order.
     */
    private final List<String> mCalls = new ArrayList<>();

    private ProgressDialogFragment show(BaseActivity activity, int max, boolean percent) {
        ProgressDialogFragment dialog = (ProgressDialogFragment) BaseAndroidDialogFragment.showDialog(ProgressDialogFragment.class, activity,
                ProgressDialogFragment.getExtras(max, percent), "Copying", R.string.cancel, R.string.ok,
                values -> mCalls.add("ok"), d -> mCalls.add("cancel"));
        DialogsRun.idle();
        return dialog;
    }

    @Test
    public void progressInUnitsAndPercentAndCancelOnlyWhileRunning() {
        BaseActivity main = (BaseActivity) DialogsRun.startMain().requireActivity();
        ProgressDialogFragment bytes = show(main, 3500000, false);
        // 1572864 is 1.5 times 1048576 and 3500000 about 3.34 times; the assertion shows them as
        // "2" and "3" with "MB", and OK is still disabled at this point.
        bytes.updateProgress(1572864, 3500000);
        assertEquals(List.of("Copying", "2", " / ", "3", "MB", "Cancel", "OK"), DialogsRun.texts(bytes.getDialog().getWindow().getDecorView()));
        AlertDialog alert = (AlertDialog) bytes.getDialog();
        assertFalse(alert.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // finished: OK enabled, a cancel is no longer forwarded
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        alert.cancel();
        DialogsRun.idle();
        assertTrue(mCalls.isEmpty());

        // Max is 0 here; the 2048 passed to updateProgress is the total, so 512 shows as 25 with
        // "%", and "Halfway" replaces the title.
        ProgressDialogFragment percent = show(main, 0, true);
        percent.updateProgress(512, 2048, "Halfway");
        assertEquals(List.of("Halfway", "25", " / ", "%", "Cancel", "OK"), DialogsRun.texts(percent.getDialog().getWindow().getDecorView()));
        ((AlertDialog) percent.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        DialogsRun.idle();
        assertEquals(List.of("cancel"), mCalls);
    }
}
