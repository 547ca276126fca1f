/*
 * Opens the emoticon dialog through DialogsRun, optionally switches its page, clicks one cell and
 * reads back the "emoticon_str" extra. The tests check which page opens for a selection, the
 * locale rule for the first symbols, and the history tab. Each pick reuses the same Caller, whose
 * result fields are overwritten per dialog.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;

import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.ops.HistoryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class EmoticonsDialogFragmentTest {

    /**
     * Saved at construction so restoreLocale can undo the Japanese default set by the symbol test,
     * which would otherwise carry into later tests.
     */
    private final Locale mLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    /**
     * A page of -1 keeps the page the dialog opened on; the cell counts from 0 on the visible
     * page.
     */
    private static String pick(DialogsRun.Caller caller, String selected, int page, int cell) {
        DialogActivity dialog = DialogsRun.open(caller, 6, EmoticonsDialogFragment.class, EmoticonsDialogFragment.createBundle(selected));
        if (page >= 0) {
            ((EmoticonsDialogFragment) dialog.getSupportFragmentManager().getFragments().get(0)).setPage(page);
            DialogsRun.idle();
        }
        DialogsRun.emoticonCell(dialog, cell).performClick();
        DialogsRun.handBack(caller, dialog);
        assertEquals(Activity.RESULT_OK, caller.resultCode);
        // Null when the clicked cell carries no emoticon, as the history tab's first cell does.
        return caller.data.getStringExtra("emoticon_str");
    }

    @Test
    public void aCellOfTheSelectedCategoryComesBack() {
        DialogsRun.Caller caller = DialogsRun.startMain();
        // the selected emoticon's category (sport, tab 5) opens
        assertEquals("emoticon_sport_1", pick(caller, "emoticon_sport_7", -1, 0));
        assertEquals("emoticon_vehicle_3", pick(caller, null, -1, 2));
    }

    @Test
    public void theFirst13SymbolsAreForJapaneseOnly() {
        DialogsRun.Caller caller = DialogsRun.startMain();
        // Page 7, cell 0 gives symbol 14 in the default locale but symbol 1 under Locale.JAPAN, so
        // outside Japanese the first 13 symbols are left out of the grid.
        assertEquals("emoticon_symbol_14", pick(caller, null, 7, 0));
        Locale.setDefault(Locale.JAPAN);
        assertEquals("emoticon_symbol_1", pick(caller, null, 7, 0));
    }

    @Test
    public void withHistoryTheHistoryTabOpensAndItsFirstCellIsNoEmoticon() {
        DialogsRun.Caller caller = DialogsRun.startMain();
        HistoryItem used = new HistoryItem(2, "emoticon_food_4");
        used.setCount(3);
        new HistoryManager(caller.requireContext()).addOrEditItem(used);
        // The stored item makes the history tab open; cell 1 holds the used emoticon because cell
        // 0 is the empty choice.
        assertEquals("emoticon_food_4", pick(caller, null, -1, 1));
        assertNull(pick(caller, "emoticon_food_4", -1, 0));
    }
}
