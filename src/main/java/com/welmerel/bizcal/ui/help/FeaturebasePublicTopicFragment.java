/*
 * Lists help articles by loading a help desk page in an off-screen WebView with JavaScript on and
 * scraping its article links, for either a fixed topic page or a typed search query. onCreateView
 * either re-renders cached articles or calls createScraper, whose page-finished callback starts
 * either extractArticles (topic mode) or startPublicSearch (search mode, which then schedules
 * extractArticles). Both script steps retry on a delay through postDelayed until the page is ready
 * or an attempt limit is reached, then show articles, no results or an error. The retry counters
 * and flags are shared state that runSearch and createScraper reset, and onDestroyView nulls
 * mScraper so late callbacks stop.
 */
package com.welmerel.bizcal.ui.help;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.BaseHelpFragment;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconTextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class FeaturebasePublicTopicFragment extends BaseHelpFragment {
    /**
     * Kept on the fragment rather than the view, so after the view is destroyed and recreated (for
     * example on return from an opened article), onCreateView can render this list without
     * scraping again.
     */
    private final List<PublicArticle> mArticles = new ArrayList<>();

    private TextView mEmptyView;
    private View mLoadingView;
    private View mFeedbackContainer;
    private LinearLayout mArticleContainer;
    private EditText mSearch;

    private WebView mScraper;
    private String mSearchQuery;
    /**
     * True while the search script is being evaluated, so a second onPageFinished during that time
     * does not dispatch the search twice.
     */
    private boolean mSearchDispatchInProgress;
    private boolean mSearchStarted;
    /**
     * Counted before each script run and compared with limits of 20 search starts and 12
     * extractions.
     */
    private int mSearchStartAttempts;
    private int mExtractionAttempts;

    public static FeaturebasePublicTopicFragment newInstance(String title, String url) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        FeaturebasePublicTopicFragment fragment = new FeaturebasePublicTopicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The url stored here is not what search mode loads: createScraper and runSearch load
     * getHelpDeskUrl whenever a search query is present.
     */
    public static FeaturebasePublicTopicFragment newSearchInstance(String title, String query) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", "https://helpdesk.example/help");
        args.putString("search_query", query);
        FeaturebasePublicTopicFragment fragment = new FeaturebasePublicTopicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.fragment_help_topic, container, false);

        TextView headline = (TextView) baseView.findViewById(R.id.help_topic_headline);
        headline.setText(requireArguments().getString("title"));
        headline.setVisibility(View.VISIBLE);
        // Null selects topic mode; any non-null value, even empty, selects search mode.
        mSearchQuery = requireArguments().getString("search_query");

        mSearch = (EditText) baseView.findViewById(R.id.help_topic_headline_search);
        mSearch.setCompoundDrawablesRelativeWithIntrinsicBounds(Util.getThemeDrawable(requireContext(), R.drawable.ic_search_24dp), null, null, null);
        if (mSearchQuery == null) {
            mSearch.setVisibility(View.GONE);
        } else {
            headline.setVisibility(View.GONE);
            mSearch.setText(mSearchQuery);
            mSearch.setVisibility(View.VISIBLE);
            mSearch.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
                // Fires on an Enter key-down or on any IME action other than unspecified; a blank
                // query still consumes the event but starts no search.
                if (((event != null && event.getAction() == KeyEvent.ACTION_DOWN)
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId != EditorInfo.IME_ACTION_UNSPECIFIED) {
                    String query = mSearch.getText().toString().trim();
                    if (!query.isEmpty()) {
                        InputMethodManager imm = (InputMethodManager) requireContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
                        }
                        runSearch(query);
                    }
                    return true;
                }
                return false;
            });
        }

        mArticleContainer = (LinearLayout) baseView.findViewById(R.id.help_articles_container);
        mLoadingView = baseView.findViewById(R.id.help_loading);
        mEmptyView = (TextView) baseView.findViewById(R.id.help_topic_empty_view);
        mFeedbackContainer = baseView.findViewById(R.id.help_topic_feedback_container);
        mFeedbackContainer.setVisibility(View.VISIBLE);
        ((IconTextView) baseView.findViewById(R.id.help_topic_btn_feedback)).setOnClickListener(v -> showSendFeedback());

        // A non-empty list means articles were already scraped for this fragment instance, so no
        // new WebView is created.
        if (!mArticles.isEmpty()) {
            showArticles();
        } else {
            createScraper();
        }
        return baseView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createScraper() {
        // Reset so a fresh page runs the search and extraction with full retry budgets.
        mSearchStarted = false;
        mSearchDispatchInProgress = false;
        mSearchStartAttempts = 0;
        mExtractionAttempts = 0;
        mScraper = new WebView(requireContext());
        mScraper.getSettings().setJavaScriptEnabled(true);
        mScraper.getSettings().setDomStorageEnabled(true);
        mScraper.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request != null ? request.getUrl() : null;
                // Returns true to block navigation when the request has no URL or its host differs
                // from the help desk host, keeping the scraper on the help desk site.
                return uri == null || !Uri.parse(getHelpDeskUrl(view.getContext())).getHost().equalsIgnoreCase(uri.getHost());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Once the search is submitted, later page-finished events do nothing in search
                // mode; extraction is then driven only by the delayed retries.
                if (mSearchQuery != null && !mSearchStarted && !mSearchDispatchInProgress) {
                    startPublicSearch(mSearchQuery);
                } else if (mSearchQuery == null) {
                    extractArticles();
                }
            }
        });
        mScraper.loadUrl(mSearchQuery == null ? requireArguments().getString("url") : getHelpDeskUrl(requireContext()));
    }

    private void runSearch(String query) {
        mSearchQuery = query;
        // Written into the arguments so a recreated view shows the new query as its search text.
        requireArguments().putString("title", query);
        requireArguments().putString("search_query", query);
        mArticles.clear();
        mExtractionAttempts = 0;
        mSearchStartAttempts = 0;
        mSearchStarted = false;
        mSearchDispatchInProgress = false;
        mArticleContainer.removeAllViews();
        mArticleContainer.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);

        if (mScraper == null) {
            createScraper();
        } else {
            // Reusing the WebView: reloading triggers onPageFinished, which submits the new query
            // because mSearchStarted was just cleared.
            mScraper.stopLoading();
            mScraper.loadUrl(getHelpDeskUrl(requireContext()));
        }
    }

    private void startPublicSearch(String query) {
        if (mScraper == null) {
            return;
        }
        mSearchDispatchInProgress = true;
        mSearchStartAttempts++;
        // Gson encoding turns the query into a quoted, escaped string literal, so it can be
        // spliced into the script as a JavaScript value.
        String quotedQuery = Util.getGson().toJson(query);
        // Sets the field through the prototype value setter and then fires input, change and Enter
        // key events, so page scripts that listen for these see a typed search; returns false when
        // the field is not yet in the page.
        String submitSearch = "(function(){"
                + "const input=document.querySelector('#algolia_search');"
                + "if(!input)return false;"
                + "input.focus();"
                + "const descriptor=Object.getOwnPropertyDescriptor(window.HTMLTextAreaElement.prototype,'value');"
                + "if(descriptor&&descriptor.set){descriptor.set.call(input," + quotedQuery + ");}else{input.value=" + quotedQuery + ";}"
                + "const inputEvent=window.InputEvent?new InputEvent('input',{bubbles:true,inputType:'insertText',data:" + quotedQuery + "}):new Event('input',{bubbles:true});"
                + "input.dispatchEvent(inputEvent);"
                + "input.dispatchEvent(new Event('change',{bubbles:true}));"
                + "input.dispatchEvent(new KeyboardEvent('keydown',{bubbles:true,key:'Enter',code:'Enter',keyCode:13}));"
                + "input.dispatchEvent(new KeyboardEvent('keyup',{bubbles:true,key:'Enter',code:'Enter',keyCode:13}));"
                + "return true;"
                + "})()";
        mScraper.evaluateJavascript(submitSearch, value -> {
            if (mScraper == null) {
                return;
            }
            mSearchDispatchInProgress = false;
            // evaluateJavascript reports the script result as JSON text, so a found field arrives
            // as the string true.
            if ("true".equals(value)) {
                mSearchStarted = true;
                new StringBuilder().append("Public Featurebase search submitted after ").append(mSearchStartAttempts)
                        .append(" attempt(s)");
                mExtractionAttempts = 0;
                // Gives the page 750 ms to show results before the first extraction attempt.
                postDelayed(this::extractArticles, 750);
            } else if (mSearchStartAttempts < 20) {
                new StringBuilder().append("Featurebase search field not ready; retry ").append(mSearchStartAttempts);
                postDelayed(() -> {
                    // Skips the retry if runSearch has since switched to a different query.
                    if (query.equals(mSearchQuery)) {
                        startPublicSearch(query);
                    }
                }, 500);
            } else {
                showError();
            }
        });
    }

    private void extractArticles() {
        if (mScraper == null) {
            return;
        }
        mExtractionAttempts++;
        // Collects anchors whose href contains /help/articles/, drops those with empty text, and
        // keeps the first anchor per URL, since Set.add returns the set, which is truthy.
        mScraper.evaluateJavascript("(function(){"
                + "const seen=new Set();"
                + "return JSON.stringify(Array.from(document.querySelectorAll('a[href*=\"/help/articles/\"]'))"
                + ".map(a=>({title:(a.textContent||'').trim(),url:a.href}))"
                + ".filter(a=>a.title&&a.url&&!seen.has(a.url)&&seen.add(a.url)));"
                + "})()", this::parseArticles);
    }

    /**
     * Runs as the evaluateJavascript callback; it may arrive after the view is gone, hence the
     * isAdded and mScraper checks.
     */
    private void parseArticles(String value) {
        if (!isAdded() || mScraper == null) {
            return;
        }
        List<PublicArticle> parsedArticles = new ArrayList<>();
        try {
            // The script returns a JSON string, which evaluateJavascript encodes again, so the
            // value is decoded once to a String and then parsed as an array; a script result of
            // null decodes to null and counts as no links.
            String json = value == null ? null : Util.getGson().fromJson(value, String.class);
            if (json != null) {
                JsonElement root = JsonParser.parseString(json);
                if (root.isJsonArray()) {
                    for (JsonElement item : root.getAsJsonArray()) {
                        if (!item.isJsonObject()) {
                            continue;
                        }
                        JsonObject object = item.getAsJsonObject();
                        JsonElement titleElement = object.get("title");
                        JsonElement urlElement = object.get("url");
                        // Items whose title or url is missing or not a string are skipped rather
                        // than failing the whole batch.
                        if (titleElement == null || !titleElement.isJsonPrimitive()
                                || !titleElement.getAsJsonPrimitive().isString()
                                || urlElement == null || !urlElement.isJsonPrimitive()
                                || !urlElement.getAsJsonPrimitive().isString()) {
                            continue;
                        }
                        String title = titleElement.getAsString().trim();
                        String url = urlElement.getAsString().trim();
                        if (!title.isEmpty() && !url.isEmpty()) {
                            parsedArticles.add(new PublicArticle(title, url));
                        }
                    }
                }
            }
        } catch (JsonParseException e) {
            // Treat malformed extraction as "no links yet" and retry.
        }

        if (parsedArticles.isEmpty()) {
            // The counter is raised before each extraction, so exactly 12 extractions run, 500 ms
            // apart after the first, before giving up.
            if (mExtractionAttempts < 12) {
                new StringBuilder().append("No public article links yet; extraction retry ")
                        .append(mExtractionAttempts);
                postDelayed(this::extractArticles, 500);
            } else if (mSearchQuery != null) {
                showNoResults();
            } else {
                showError();
            }
            return;
        }

        mArticles.clear();
        mArticles.addAll(parsedArticles);
        new StringBuilder().append("Extracted ").append(mArticles.size()).append(" public Featurebase article(s)");
        showArticles();
    }

    /**
     * Uses the article container's handler; before the view exists the runnable is dropped, and
     * runnables queued before onDestroyView still run but return early because mScraper is null.
     */
    private void postDelayed(Runnable runnable, long delayMillis) {
        if (mArticleContainer != null) {
            mArticleContainer.postDelayed(runnable, delayMillis);
        }
    }

    private void showArticles() {
        mLoadingView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mArticleContainer.removeAllViews();
        mArticleContainer.setVisibility(View.VISIBLE);
        mArticleContainer.setGravity(Gravity.TOP);

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (int i = 0; i < mArticles.size(); i++) {
            PublicArticle article = mArticles.get(i);
            // Dividers go only between rows, so n articles give n minus 1 dividers.
            if (i > 0) {
                mArticleContainer.addView(inflater.inflate(R.layout.help_text_view_divider, mArticleContainer, false));
            }
            TextView articleView = (TextView) inflater.inflate(R.layout.help_text_view, mArticleContainer, false);
            articleView.setText(article.title);
            articleView.setOnClickListener(v -> openArticle(article));
            mArticleContainer.addView(articleView);
        }
        mFeedbackContainer.setVisibility(View.VISIBLE);
    }

    private void showNoResults() {
        mLoadingView.setVisibility(View.GONE);
        mArticleContainer.setVisibility(View.GONE);
        mEmptyView.setText(R.string.help_search_no_results);
        mEmptyView.setVisibility(View.VISIBLE);
        mFeedbackContainer.setVisibility(View.VISIBLE);
    }

    private void showError() {
        mLoadingView.setVisibility(View.GONE);
        mArticleContainer.setVisibility(View.GONE);
        mEmptyView.setText(R.string.help_search_error);
        mEmptyView.setVisibility(View.VISIBLE);
        mFeedbackContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces this fragment and adds the change to the back stack, so Back destroys the article
     * view and onCreateView rebuilds this list from mArticles.
     */
    private void openArticle(PublicArticle article) {
        mHelpActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.help_fragment_container,
                        FeaturebasePublicArticleFragment.newInstance(article.title, article.url))
                .addToBackStack("featurebase_public_article")
                .commit();
    }

    @Override
    public void onDestroyView() {
        // Clearing the client stops further page-finished callbacks, and nulling the field makes
        // pending script callbacks and delayed retries return early.
        if (mScraper != null) {
            mScraper.stopLoading();
            mScraper.setWebViewClient(null);
            mScraper.destroy();
            mScraper = null;
        }
        super.onDestroyView();
    }

    /**
     * Immutable title and URL pair for one scraped link, both trimmed and non-empty when created
     * by parseArticles.
     */
    private static final class PublicArticle {
        final String title;
        final String url;

        PublicArticle(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }
}
