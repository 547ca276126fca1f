/*
 * Builds the start page of the in-app help: a search box, a feedback button and external link
 * buttons, FAQ shortcuts, knowledge base topic shortcuts, and a shortcut to the article for the
 * screen the user came from. onCreate caches the keyboard service and records whether a WebView
 * provider exists. onCreateView inflates the layout and wires three shared click listeners, each
 * of which hides the keyboard and then branches on the clicked view's id to pick a title and an
 * id. The show methods then either replace the help container with a web-based topic or article
 * fragment on the back stack, or show an error snackbar when no WebView is available. The
 * navigation position passed to newInstance chooses both the last-visited label and its article.
 */
package com.welmerel.bizcal.ui.help;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.webkit.WebViewCompat;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.BaseHelpFragment;
import com.welmerel.bizcal.util.SnackbarAndToastUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconTextView;

import java.util.Locale;

public class HelpFragmentStart extends BaseHelpFragment {

    private TextView mTvLastVisitedView;
    private TextView mTvFaqOne;
    private TextView mTvFaqTwo;
    private TextView mTvFaqThree;
    private TextView mTvFaqFour;
    private TextView mTvFaqFive;
    private TextView mTvKbOne;
    private TextView mTvKbTwo;
    private TextView mTvKbThree;
    private TextView mTvKbFour;
    private TextView mTvKbFive;
    private TextView mTvKbSix;
    private TextView mTvKbSeven;

    private int mNavPosition;

    private EditText mEditText;
    private InputMethodManager mInputMethodManager;

    private boolean mWebViewEnabled;

    /**
     * The position is stored under "nav_pos" and read back in onCreateView. A fragment with no
     * arguments keeps mNavPosition at 0, so it shows the year view entry.
     */
    public static HelpFragmentStart newInstance(int activePosition) {
        Bundle args = new Bundle();
        args.putInt("nav_pos", activePosition);

        HelpFragmentStart helpFragmentStart = new HelpFragmentStart();
        helpFragmentStart.setArguments(args);
        return helpFragmentStart;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached so that every click listener can hide the soft keyboard before navigating away.
        mInputMethodManager = (InputMethodManager) mHelpActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The WebViewCompat call returns null when no WebView package is available. The result is
        // computed once per creation and checked by all three show methods before they open a
        // web-based fragment.
        mWebViewEnabled = WebViewCompat.getCurrentWebViewPackage(mHelpActivity) != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help_start, container, false);

        mEditText = (EditText) rootView.findViewById(R.id.help_search);
        mEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(Util.getThemeDrawable(mHelpActivity, R.drawable.ic_search_24dp), null, null, null);
        mEditText.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down events are acted on; every other action is reported as handled.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // The typed text serves as both the toolbar headline and the search word. An empty
                // query is passed through unchanged.
                String searchText = mEditText.getText().toString();
                showSearchResultsInTopicFragment(searchText, searchText);

                InputMethodManager imm = (InputMethodManager) mHelpActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                }
                return false;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { //in case user clicks back button, close activity
                mHelpActivity.finish();
                return true;
            } else {
                return false;
            }
        });

        IconTextView btnSendFeedback = (IconTextView) rootView.findViewById(R.id.help_start_btn_feedback);
        TextView btnWebsite = (TextView) rootView.findViewById(R.id.help_btn_website);
        TextView btnFacebook = (TextView) rootView.findViewById(R.id.help_btn_facebook);
        TextView btnTwitter = (TextView) rootView.findViewById(R.id.help_btn_twitter);

        // When StoreUtil reports store 7, the two social network buttons are hidden. Their
        // branches in the shared listener stay wired but cannot be reached by a click.
        if (StoreUtil.getActiveStore() == 7) {
            btnFacebook.setVisibility(View.GONE);
            btnTwitter.setVisibility(View.GONE);
        }

        // One listener serves all four buttons. The feedback button returns early, and the other
        // three build a VIEW intent for their address. An id without a branch throws, so any
        // button added to this listener needs its own case.
        View.OnClickListener linkButtonsListener = v -> {

            mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

            int i = v.getId();
            Uri marketUri;
            if (i == R.id.help_start_btn_feedback) {
                showSendFeedback();
                return;
            } else if (i == R.id.help_btn_website) {
                marketUri = Uri.parse("https://www.vendor.example/");
            } else if (i == R.id.help_btn_facebook) {
                marketUri = Uri.parse("https://www.facebook.com/example-page");
            } else if (i == R.id.help_btn_twitter) {
                marketUri = Uri.parse("https://twitter.com/example-account");
            } else {
                throw new IllegalArgumentException("illegal button pressed");
            }

            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            // NEW_TASK starts the viewer for the link in its own task.
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(marketIntent);
        };

        btnSendFeedback.setOnClickListener(linkButtonsListener);
        btnWebsite.setOnClickListener(linkButtonsListener);
        btnFacebook.setOnClickListener(linkButtonsListener);
        btnTwitter.setOnClickListener(linkButtonsListener);

        //FAQ links
        mTvLastVisitedView = (TextView) rootView.findViewById(R.id.help_tv_last_visited_view);
        mTvFaqOne = (TextView) rootView.findViewById(R.id.help_faq_one);
        mTvFaqTwo = (TextView) rootView.findViewById(R.id.help_faq_two);
        mTvFaqThree = (TextView) rootView.findViewById(R.id.help_faq_three);
        mTvFaqFour = (TextView) rootView.findViewById(R.id.help_faq_four);
        mTvFaqFive = (TextView) rootView.findViewById(R.id.help_faq_five);

        // For store 8, three FAQ labels are read through a copy of the configuration with the US
        // locale, so they come from the US resources whatever the device language is. The FAQ
        // listener below switches the article ids of FAQs one, four and five for the same store.
        if (StoreUtil.getActiveStore() == 8) {
            Configuration config = new Configuration(mHelpActivity.getResources().getConfiguration());
            config.setLocale(Locale.US);
            mTvFaqOne.setText(mHelpActivity.createConfigurationContext(config).getText(R.string.week_view));
            mTvFaqFour.setText(mHelpActivity.createConfigurationContext(config).getText(R.string.pref_ui_favoritebar));
            mTvFaqFive.setText(mHelpActivity.createConfigurationContext(config).getText(R.string.search));
        }

        // Each FAQ row maps to a fixed article id. The last-visited row maps through the
        // navigation position read when the row is clicked.
        View.OnClickListener faqListener = v -> {

            mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

            String title;
            int articleId;
            int i = v.getId();

            if (i == R.id.help_tv_last_visited_view) {
                title = mTvLastVisitedView.getText().toString();
                // Positions without an article mapping open the month view article, see
                // getArticleIdOfLastVisitedView.
                articleId = getArticleIdOfLastVisitedView(mNavPosition);
            } else if (i == R.id.help_faq_one) {
                title = mTvFaqOne.getText().toString();
                // For example, store 8 gives 430132, the same id that
                // getArticleIdOfLastVisitedView returns for position 2, which matches the week
                // view label set above. Any other store gives 472458.
                articleId = StoreUtil.getActiveStore() == 8 ? 430132 : 472458;
            } else if (i == R.id.help_faq_two) {
                title = mTvFaqTwo.getText().toString();
                articleId = 1981692;
            } else if (i == R.id.help_faq_three) {
                title = mTvFaqThree.getText().toString();
                articleId = 430000;
            } else if (i == R.id.help_faq_four) {
                title = mTvFaqFour.getText().toString();
                articleId = StoreUtil.getActiveStore() == 8 ? 428382 : 359224;
            } else if (i == R.id.help_faq_five) {
                title = mTvFaqFive.getText().toString();
                articleId = StoreUtil.getActiveStore() == 8 ? 884718 : 1827433;
            } else {
                // An unmatched id falls back to the first FAQ rather than throwing, unlike the
                // link listener.
                title = mTvFaqOne.getText().toString();
                articleId = 472458;
            }
            showArticleFragment(title, articleId);
        };
        mTvLastVisitedView.setOnClickListener(faqListener);
        mTvFaqOne.setOnClickListener(faqListener);
        mTvFaqTwo.setOnClickListener(faqListener);
        mTvFaqThree.setOnClickListener(faqListener);
        mTvFaqFour.setOnClickListener(faqListener);
        mTvFaqFive.setOnClickListener(faqListener);

        //Help topics
        mTvKbOne = (TextView) rootView.findViewById(R.id.help_knowledge_base_one);
        mTvKbTwo = (TextView) rootView.findViewById(R.id.help_knowledge_base_two);
        mTvKbThree = (TextView) rootView.findViewById(R.id.help_knowledge_base_three);
        mTvKbFour = (TextView) rootView.findViewById(R.id.help_knowledge_base_four);
        mTvKbFive = (TextView) rootView.findViewById(R.id.help_knowledge_base_five);
        mTvKbSix = (TextView) rootView.findViewById(R.id.help_knowledge_base_six);
        mTvKbSeven = (TextView) rootView.findViewById(R.id.help_knowledge_base_seven);

        // Each knowledge base row maps to a fixed category id that showTopicFragment turns into a
        // collection address. An unmatched id falls back to the first topic.
        View.OnClickListener topicsListener = v -> {

            mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

            String title;
            int categoryId;
            int i = v.getId();

            if (i == R.id.help_knowledge_base_one) {
                title = mTvKbOne.getText().toString();
                categoryId = 64103;
            } else if (i == R.id.help_knowledge_base_two) {
                title = mTvKbTwo.getText().toString();
                categoryId = 63923;
            } else if (i == R.id.help_knowledge_base_three) {
                title = mTvKbThree.getText().toString();
                categoryId = 64104;
            } else if (i == R.id.help_knowledge_base_four) {
                title = mTvKbFour.getText().toString();
                categoryId = 64108;
            } else if (i == R.id.help_knowledge_base_five) {
                title = mTvKbFive.getText().toString();
                categoryId = 63924;
            } else if (i == R.id.help_knowledge_base_six) {
                title = mTvKbSix.getText().toString();
                categoryId = 64105;
            } else if (i == R.id.help_knowledge_base_seven) {
                title = mTvKbSeven.getText().toString();
                categoryId = 70226;
            } else {
                title = mTvKbOne.getText().toString();
                categoryId = 64103;
            }
            showTopicFragment(title, categoryId);
        };
        mTvKbOne.setOnClickListener(topicsListener);
        mTvKbTwo.setOnClickListener(topicsListener);
        mTvKbThree.setOnClickListener(topicsListener);
        mTvKbFour.setOnClickListener(topicsListener);
        mTvKbFive.setOnClickListener(topicsListener);
        mTvKbSix.setOnClickListener(topicsListener);
        mTvKbSeven.setOnClickListener(topicsListener);

        //version text
        TextView tvVersionNo = (TextView) rootView.findViewById(R.id.help_start_tv_version_no);
        // The localized prefix and the fixed build label are joined with a single space.
        tvVersionNo.setText(getString(R.string.help_version_text).concat(" ").concat("2.53.8 Play Store Pro"));

        //bundle arguments
        if (getArguments() != null) {
            // This runs after the listeners are created, which is fine because they read
            // mNavPosition only when clicked, so they see the value set here.
            mNavPosition = getArguments().getInt("nav_pos");
        }

        // For example, nav_pos 6 shows the task view name, and clicking it opens article 447493.
        mTvLastVisitedView.setText(getNameOfLastVisitedView(mNavPosition));

        // Hides FAQ five and topic six when StoreUtil asks for inactive pro features to be hidden.
        // Their listeners stay attached but cannot be clicked.
        if (StoreUtil.hideNotActivatedProFeatures()) {
            mTvFaqFive.setVisibility(View.GONE);
            mTvKbSix.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * shows the topic in the topic fragment
     *
     * @param headline for the toolbar
     * @param categoryId of the topic in the knowledge base
     */
    private void showTopicFragment(String headline, int categoryId) {
        // The address is the help desk base plus "/collections/" plus the category, for example
        // 64103 gives ".../collections/64103". The back stack entry lets Back return to this start
        // page.
        if (mWebViewEnabled) {
            FragmentTransaction transaction = mHelpActivity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.help_fragment_container, FeaturebasePublicTopicFragment.newInstance(headline, getHelpDeskUrl(mHelpActivity) + "/collections/" + categoryId));
            transaction.addToBackStack("help_fragment_topic");
            transaction.commit();
        } else {
            // Without a WebView, nothing is pushed, so the user stays on the start page with an
            // error message.
            SnackbarAndToastUtil.showExtendedSnackbar(mHelpActivity, getString(R.string.error), 0);
        }
    }

    /**
     * shows the search results in the topic fragment
     *
     * @param headline for the toolbar
     * @param searchWord for searching in the knowledge base
     */
    private void showSearchResultsInTopicFragment(String headline, String searchWord) {
        // This uses the same back stack name as topic browsing, so Back behaves the same for
        // search results and for topics.
        if (mWebViewEnabled) {
            FragmentTransaction transaction = mHelpActivity.getSupportFragmentManager().beginTransaction();
            // The search instance puts the topic fragment in search mode; category browsing
            // passes the topic's address instead.
            transaction.replace(R.id.help_fragment_container, FeaturebasePublicTopicFragment.newSearchInstance(headline, searchWord));
            transaction.addToBackStack("help_fragment_topic");
            transaction.commit();
        } else {
            SnackbarAndToastUtil.showExtendedSnackbar(mHelpActivity, getString(R.string.error), 0);
        }
    }

    /**
     * shows the article in the article fragment
     *
     * @param headline for toolbar
     * @param articleId of the article in the knowledge base
     */
    private void showArticleFragment(String headline, int articleId) {
        if (mWebViewEnabled) {
            FragmentTransaction transaction = mHelpActivity.getSupportFragmentManager().beginTransaction();
            // The address is the help desk base plus "/articles/" plus the article id, for example
            // 428537 gives ".../articles/428537".
            transaction.replace(R.id.help_fragment_container, FeaturebasePublicArticleFragment.newInstance(headline, getHelpDeskUrl(mHelpActivity) + "/articles/" + articleId));
            transaction.addToBackStack("help_fragment_article");
            transaction.commit();
        } else {
            SnackbarAndToastUtil.showExtendedSnackbar(mHelpActivity, getString(R.string.error), 0);
        }
    }


    /**
     * @param navPos is the position in the navigation
     * @return name of the last visited view in app
     */
    private String getNameOfLastVisitedView(int navPos) {

        // Position -1 is the detail view, and the listed positions each map to one English view
        // name. Unlisted positions such as 5, 7, 9, 10, 12 and 14 fall back to the month view
        // name, so the label always has text.
        Resources resources = getResources();
        String name;

        if (navPos == -1) {
            name = resources.getString(R.string.english_detail_view);
        } else if (navPos == 0) {
            name = resources.getString(R.string.english_year_view);
        } else if (navPos == 1) {
            name = resources.getString(R.string.english_month_view);
        } else if (navPos == 2) {
            name = resources.getString(R.string.english_week_view);
        } else if (navPos == 3) {
            name = resources.getString(R.string.english_day_view);
        } else if (navPos == 4) {
            name = resources.getString(R.string.english_agenda);
        } else if (navPos == 6) {
            name = resources.getString(R.string.english_task_view);
        } else if (navPos == 11) {
            name = resources.getString(R.string.english_calendars_tasklists_view);
        } else if (navPos == 8) {
            name = resources.getString(R.string.english_search_view);
        } else if (navPos == 13) {
            name = resources.getString(R.string.english_settings);
        } else if (navPos == 15) {
            name = resources.getString(R.string.english_go_pro);
        } else {
            name = resources.getString(R.string.english_month_view);
        }

        return name;
    }

    /**
     * Maps a navigation position to the article of the view last visited. Like
     * getNameOfLastVisitedView, any position not listed, including 13, falls back to the month
     * view article.
     */
    private int getArticleIdOfLastVisitedView(int navPos) {

        int id;

        // For example, -1 gives 429995, 1 gives 428537, and an unlisted value such as 7 also gives
        // 428537.
        if (navPos == -1) {
            id = 429995;
        } else if (navPos == 0) {
            id = 429989;
        } else if (navPos == 1) {
            id = 428537;
        } else if (navPos == 2) {
            id = 430132;
        } else if (navPos == 3) {
            id = 428463;
        } else if (navPos == 4) {
            id = 428534;
        } else if (navPos == 6) {
            id = 447493;
        } else if (navPos == 11) {
            id = 430137;
        } else if (navPos == 8) {
            id = 430135;
        } else if (navPos == 15) {
            id = 447497;
        } else {
            id = 428537;
        }

        return id;
    }
}
