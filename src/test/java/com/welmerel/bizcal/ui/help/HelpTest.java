/*
 * Drives the help screens in Robolectric against the desk that setUp starts through
 * HelpDeskStandIn.start and HelpRun.fill, with HelpRun.installWebView run before each test. Each
 * test builds a HelpActivity, either from MainActivity's help menu item or from
 * HelpActivity.getIntent with a nav position. It then clicks through topics, articles and the last
 * visited view. search types into the start page's field and waits for either the result list or
 * the empty text, and texts flattens a view tree into the strings of its shown TextViews, which
 * the list assertions compare.
 */
package com.welmerel.bizcal.ui.help;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.help.HelpDeskStandIn;
import standin.help.ShadowWebViewEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Started fresh in setUp and stopped in tearDown; one test stops it early, after which a
     * search shows the error text.
     */
    private HelpDeskStandIn mDesk;

    @Before
    public void setUp() throws Exception {
        mDesk = HelpRun.fill(HelpDeskStandIn.start(ApplicationProvider.getApplicationContext()));
        HelpRun.installWebView();
    }

    @After
    public void tearDown() {
        mDesk.stop();
    }

    @Test
    public void helpFromTheMenuListsATopicOpensAnArticleAndSearches() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.nav_help);
        // The help screen is built from the intent MainActivity started, so the menu item's intent
        // is tested too; visible() attaches the window, without which isShown is false and texts()
        // would return nothing.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();

        help.findViewById(R.id.help_knowledge_base_two).performClick();
        ViewGroup articles = HelpRun.awaitShown(help, R.id.help_articles_container);
        assertEquals(Arrays.asList("Year view", "Month view"), texts(articles));

        // Child index 2 is taken to be the Month view row; the headline assertion below confirms
        // which article opened.
        articles.getChildAt(2).performClick();
        WebView page = HelpRun.awaitShown(help, R.id.help_public_article_web_view);
        assertEquals("Month view", ((TextView) help.findViewById(R.id.help_public_article_headline)).getText().toString());
        assertEquals("Tap a day to see its events; a reminder bell marks events with alarms.", ShadowWebViewEngine.getPageText(page));

        // Pops every back stack entry, the first one included, to get back to the start page,
        // where search() finds its R.id.help_search field.
        help.getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Month view is a hit for "reminder" although its title lacks the word; its article text
        // checked above contains it.
        assertEquals(Arrays.asList("Reminders", "Month view"), texts(search(help, "reminder")));
    }

    @Test
    public void aSearchWithoutHitsSaysSoAndAnUnreachableHelpDeskIsAnError() {
        HelpActivity help = open(0);
        search(help, "holiday");
        // A search with no hits puts the no-results string into the topic empty view.
        TextView empty = HelpRun.awaitShown(help, R.id.help_topic_empty_view);
        assertEquals(help.getString(R.string.help_search_no_results), empty.getText().toString());

        // With the desk stopped, the next search from the topic page's own search field must
        // replace the no-results text with the error text in the same view.
        mDesk.stop();
        EditText again = help.findViewById(R.id.help_topic_headline_search);
        again.setText("week");
        again.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The wait covers a search result that arrives after onEditorAction has returned.
        HelpRun.await(() -> help.getString(R.string.help_search_error).equals(empty.getText().toString()));
        assertEquals(help.getString(R.string.help_search_error), empty.getText().toString());
        assertTrue(empty.isShown());
    }

    @Test
    public void theLastVisitedViewOpensItsArticleAndWithoutAWebViewNothingOpens() {
        // Nav position 1 makes the last visited view read Month view, and clicking it opens that
        // article.
        HelpActivity help = open(1);
        TextView lastVisited = help.findViewById(R.id.help_tv_last_visited_view);
        assertEquals("Month view", lastVisited.getText().toString());
        lastVisited.performClick();
        WebView page = HelpRun.awaitShown(help, R.id.help_public_article_web_view);
        assertTrue(ShadowWebViewEngine.getPageText(page).startsWith("Tap a day"));

        // Clearing Robolectric's current WebView package makes the device report no WebView
        // provider for the open(4) screen below.
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(null);
        HelpActivity noWebView = open(4);
        noWebView.findViewById(R.id.help_knowledge_base_one).performClick();
        // Runs queued main-thread work, so any fragment transaction from the click is committed
        // before the back stack is counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, noWebView.getSupportFragmentManager().getBackStackEntryCount());
        // The error string is looked for in the whole decor view, because it need not appear
        // inside any particular container.
        assertTrue(texts((ViewGroup) noWebView.getWindow().getDecorView()).contains(noWebView.getString(R.string.error)));
    }

    @Test
    public void aLastVisitedViewWithoutItsOwnArticleOpensTheMonthViewArticle() {
        // This position has no article of its own, so the last visited view falls back to Month
        // view and opens that article.
        HelpActivity help = open(10); // Invites
        TextView lastVisited = help.findViewById(R.id.help_tv_last_visited_view);
        assertEquals("Month view", lastVisited.getText().toString());
        lastVisited.performClick();
        WebView page = HelpRun.awaitShown(help, R.id.help_public_article_web_view);
        assertTrue(ShadowWebViewEngine.getPageText(page).startsWith("Tap a day"));
    }

    /**
     * Builds HelpActivity straight from HelpActivity.getIntent without going through MainActivity,
     * and makes it visible so isShown checks work.
     */
    private static HelpActivity open(int navPosition) {
        Context context = ApplicationProvider.getApplicationContext();
        return Robolectric.buildActivity(HelpActivity.class, HelpActivity.getIntent(context, navPosition)).setup().visible().get();
    }

    /** Searches from the start page and returns the result list once it or the empty text shows. */
    private static ViewGroup search(HelpActivity help, String words) {
        EditText field = help.findViewById(R.id.help_search);
        field.setText(words);
        // Enter is sent as a single ACTION_DOWN key event; the wait accepts either outcome, so a
        // search without hits also ends it.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        HelpRun.await(() -> shown(help, R.id.help_articles_container) || shown(help, R.id.help_topic_empty_view));
        // Returned even when only the empty view showed; callers that expect no hits read the
        // empty view instead.
        return help.findViewById(R.id.help_articles_container);
    }

    private static boolean shown(HelpActivity help, int id) {
        // The null check covers views that are not in the hierarchy yet.
        return help.findViewById(id) != null && help.findViewById(id).isShown();
    }

    /**
     * Walks the tree depth first in child order and keeps the text of shown TextViews only; a
     * TextView under a hidden parent is skipped too, since isShown checks ancestors. EditText is a
     * TextView, so the text of a shown search field is included.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                texts.addAll(texts((ViewGroup) child));
            } else if (child instanceof TextView && child.isShown()) {
                texts.add(((TextView) child).getText().toString());
            }
        }
        return texts;
    }
}
