/*
 * Shows one help article from a URL in a WebView that sits under a headline inside a ScrollView.
 * onCreateView loads the URL, or restores saved WebView state, and installs a WebViewClient. That
 * client keeps article links on the help host inside the view and sends every other link to an
 * ACTION_VIEW intent. After each page finishes, a script cuts the page down to the article body
 * and returns its title. The WebView is then resized to the full content height several times, so
 * only the outer ScrollView scrolls. A touch listener tells taps from drags and opens tapped
 * images in HelpImageDialog. onDestroyView destroys the WebView and nulls the view fields, and the
 * async callbacks check these before use.
 */
package com.welmerel.bizcal.ui.help;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.BaseHelpFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.util.Util;

public class FeaturebasePublicArticleFragment extends BaseHelpFragment {
    private ScrollView mScrollView;
    private TextView mHeadline;
    private ProgressBar mProgress;
    private WebView mWebView;
    /**
     * The touch-down point and the moved flag carry state across the events of one gesture and are
     * reset on each ACTION_DOWN.
     */
    private float mTouchDownX;
    private float mTouchDownY;
    private int mTouchSlop;
    private boolean mTouchMoved;

    /**
     * Title and URL go in the arguments bundle so that a recreated fragment can read them again
     * through requireArguments().
     */
    public static FeaturebasePublicArticleFragment newInstance(String title, String url) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);

        FeaturebasePublicArticleFragment fragment = new FeaturebasePublicArticleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_featurebase_public_article, root, false);
        // The inflated layout's root must be a ScrollView, or this cast throws.
        mScrollView = (ScrollView) view;
        mHeadline = view.findViewById(R.id.help_public_article_headline);
        mHeadline.setText(requireArguments().getString("title"));
        mProgress = view.findViewById(R.id.help_public_article_loading);
        mWebView = view.findViewById(R.id.help_public_article_web_view);
        mTouchSlop = ViewConfiguration.get(requireContext()).getScaledTouchSlop();

        view.findViewById(R.id.help_public_article_btn_feedback).setOnClickListener(v -> showSendFeedback());

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Scrollbars and nested scrolling are off because the WebView is sized to its whole
        // content and the enclosing ScrollView does the scrolling.
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setNestedScrollingEnabled(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showLoadingState();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request != null ? request.getUrl() : null;
                Uri helpDesk = Uri.parse(getHelpArticlesUrl(view.getContext()));
                // Only article pages on the help host stay inside the WebView. Any other
                // link is handed to another app, and a request without a URI is swallowed.
                if (uri != null
                        && helpDesk.getScheme().equalsIgnoreCase(uri.getScheme())
                        && helpDesk.getHost().equalsIgnoreCase(uri.getHost())
                        && uri.getPath() != null
                        && uri.getPath().contains("/help/articles/")) {
                    showLoadingState();
                    return false;
                }
                // Reached only for non-article links or a null URI.
                if (uri == null) {
                    return true;
                }

                // If no app can handle the link, the exception is dropped and the tap does
                // nothing; returning true in either case keeps the WebView from navigating.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished page, including article links followed inside the
                // view.
                isolateArticleContent();
            }
        });
        // The listener only watches events; returning false lets the WebView still scroll and
        // follow links.
        mWebView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mTouchDownX = event.getX();
                mTouchDownY = event.getY();
                mTouchMoved = false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // For example, with a slop of 24 px, a press at (100,100) and a move to (110,130)
                // gives dy = 30 > 24, so the gesture counts as a drag and no image dialog opens.
                if (Math.abs(event.getX() - mTouchDownX) > mTouchSlop
                        || Math.abs(event.getY() - mTouchDownY) > mTouchSlop) {
                    mTouchMoved = true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (!mTouchMoved) {
                    // Opens the dialog only for an image or an image inside a link, and only when
                    // the hit test gives a non-null extra, which is passed to the dialog bundle.
                    WebView.HitTestResult result = ((WebView) v).getHitTestResult();
                    int type = result.getType();
                    if (result.getExtra() != null
                            && (type == WebView.HitTestResult.IMAGE_TYPE
                            || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                        DialogActivity.open(this, 0, HelpImageDialog.class, HelpImageDialog.createBundle(result.getExtra()));
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture is treated as moved, so its ACTION_UP, if one comes, opens
                // nothing.
                mTouchMoved = true;
            }

            return false;
        });

        // A restored WebView already holds its page history, so the argument URL is loaded only on
        // a fresh start.
        if (savedInstanceState == null) {
            mWebView.loadUrl(requireArguments().getString("url"));
        } else {
            mWebView.restoreState(savedInstanceState);
        }

        return view;
    }

    /**
     * If the page has no article content, the script returns null and leaves the page as it is.
     * Otherwise it replaces the body with a copy of the content and hides matching messenger
     * elements, also removing any that are inserted later. It also widens large images, those of
     * at least 160×200 natural pixels, to their current width clamped between 60% and 80% of the
     * column. For a 400 px column, a 200 px image becomes 240 px and a 500 px image becomes 320
     * px. Images not loaded yet are sized once their load event fires.
     */
    private void isolateArticleContent() {
        String script = "(function(){"
                + "const title=document.querySelector('article h1');"
                + "const content=document.querySelector('article .installation-content');"
                + "if(!content)return null;"
                + "const clone=content.cloneNode(true);"
                + "document.body.replaceChildren(clone);"
                + "document.documentElement.style.background='transparent';"
                + "document.body.style.cssText='margin:0;padding:16px;background:transparent;overflow-wrap:anywhere';"
                + "const style=document.createElement('style');"
                + "style.textContent='img,video,iframe{max-width:100%;height:auto}'"
                + "+'#fb-messenger-root,[id^=\"fb-messenger\"],[class*=\"fb-messenger\"]{display:none!important}';"
                + "document.head.appendChild(style);"
                + "const sizeScreenshot=img=>{"
                + "if(img.naturalWidth<160||img.naturalHeight<200)return;"
                + "const columnWidth=clone.getBoundingClientRect().width;"
                + "if(!columnWidth)return;"
                + "const currentWidth=img.getBoundingClientRect().width;"
                + "const width=Math.round(Math.min(columnWidth*.8,Math.max(columnWidth*.6,currentWidth)));"
                + "img.style.setProperty('width',width+'px','important');"
                + "img.style.setProperty('min-width',width+'px','important');"
                + "img.style.setProperty('max-width',width+'px','important');"
                + "img.style.setProperty('height','auto','important');"
                + "img.style.setProperty('display','block','important');"
                + "img.style.setProperty('margin-left','auto','important');"
                + "img.style.setProperty('margin-right','auto','important');"
                + "};"
                + "clone.querySelectorAll('img').forEach(img=>{"
                + "if(img.complete)sizeScreenshot(img);"
                + "else img.addEventListener('load',()=>sizeScreenshot(img),{once:true});"
                + "});"
                + "const removeMessenger=()=>document.querySelectorAll('#fb-messenger-root,'"
                + "+'[id^=\"fb-messenger\"],[class*=\"fb-messenger\"]').forEach(element=>element.remove());"
                + "removeMessenger();"
                + "new MutationObserver(removeMessenger).observe(document.documentElement,{childList:true,subtree:true});"
                + "return title?(title.textContent||'').trim():'';"
                + "})()";

        // The callback gets the script result as JSON text: "\"Setup\"" decodes to Setup, and
        // "null" decodes to null, which keeps the headline from the arguments.
        mWebView.evaluateJavascript(script, result -> {
            // The view may have been torn down while the script ran.
            if (!isAdded() || mWebView == null) {
                return;
            }
            String title = result != null ? Util.getGson().fromJson(result, String.class) : null;
            if (title != null && !title.isEmpty()) {
                mHeadline.setText(title);
            }
            updateWebViewHeight();
            mProgress.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            // Later passes pick up height changes from images and layout that settle after the
            // first measurement; each pass returns early once the view is destroyed.
            mWebView.postDelayed(this::updateWebViewHeight, 300);
            mWebView.postDelayed(this::updateWebViewHeight, 1000);
            mWebView.postDelayed(this::updateWebViewHeight, 2000);
            mWebView.postDelayed(this::updateWebViewHeight, 4000);
        });
    }

    /**
     * Collapses the WebView to 1 px so the previous page's height does not linger while the next
     * page loads.
     */
    private void showLoadingState() {
        if (mProgress == null || mWebView == null) {
            return;
        }

        mProgress.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams lp = mWebView.getLayoutParams();
        lp.height = 1;
        mWebView.setLayoutParams(lp);

        if (mScrollView != null) {
            // Posted so the scroll happens after the layout pass that applies the new height.
            mScrollView.post(() -> mScrollView.scrollTo(0, 0));
        }
    }

    private void updateWebViewHeight() {
        if (mWebView == null) {
            return;
        }
        mWebView.evaluateJavascript("Math.max(document.body.scrollHeight,document.documentElement.scrollHeight)",
                this::applyWebViewHeight);
    }

    /**
     * The height arrives in CSS pixels, with any quotes stripped, and is multiplied by the screen
     * density: 1500 × 2.75 gives 4125 px, with a floor of 1. Non-numeric results are ignored.
     * Layout params are reapplied only when the height changes, which avoids a needless relayout.
     */
    private void applyWebViewHeight(String heightResult) {
        if (mWebView == null || heightResult == null || "null".equals(heightResult)) {
            return;
        }
        try {
            float cssHeight = Float.parseFloat(heightResult.replace("\"", ""));
            int pixelHeight = Math.max(1, Math.round(cssHeight
                    * getResources().getDisplayMetrics().density));
            ViewGroup.LayoutParams lp = mWebView.getLayoutParams();
            if (lp.height != pixelHeight) {
                lp.height = pixelHeight;
                mWebView.setLayoutParams(lp);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the WebView history so that onCreateView can restore the page instead of reloading
        // the argument URL.
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            // Detaching the client stops page callbacks from reaching this fragment. Nulling the
            // fields makes pending script callbacks and delayed height updates return early.
            mWebView.stopLoading();
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }
        mProgress = null;
        mHeadline = null;
        mScrollView = null;
        super.onDestroyView();
    }
}
