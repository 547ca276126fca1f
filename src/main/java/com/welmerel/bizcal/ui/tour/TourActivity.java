/*
 * Shows the Tour whose class name the intent carries. onCreate creates the tour by reflection and
 * lets it build its pages for the user's pro state, then wires the buttons and shows the first
 * page or the restored one. showPage redraws the one layout for a page and records mPosition; the
 * Next button and onSaveInstanceState both read that value. addList fills the text area with a
 * title and its bullet items.
 */
package com.welmerel.bizcal.ui.tour;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.util.ProUtil;

/**
 * Shows the pages of a {@link Tour} one after another: Next, and Done on the last page; the pro
 * button opens the Go-Pro screen.
 */
public class TourActivity extends BaseActivity {

    private static final String EXTRA_TOUR_CLASS = "tour_class";
    private static final String KEY_POSITION = "tour_position";

    private Tour mTour;
    private int mPosition;

    /**
     * The intent that shows the tour of the given class.
     */
    public static Intent getIntent(Context context, Class<? extends Tour> tourClass) {
        // Intent extras carry the class as a name, and onCreate loads it back with Class.forName.
        // A tour class therefore needs a public no-argument constructor.
        return new Intent(context, TourActivity.class).putExtra(EXTRA_TOUR_CLASS, tourClass.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Every failure here becomes an IllegalArgumentException that names the class: a
            // missing extra, an unknown class, a class that is not a Tour, or one without a usable
            // constructor.
            mTour = (Tour) Class.forName(getIntent().getStringExtra(EXTRA_TOUR_CLASS)).newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("no tour " + getIntent().getStringExtra(EXTRA_TOUR_CLASS), e);
        }
        // initTour must run before showPage, because the tour has no pages until it does.
        mTour.initTour(ProUtil.isUserPro(this), this);
        setContentView(R.layout.activity_tour);
        findViewById(R.id.tour_pro_button).setOnClickListener(v -> startActivity(GoProActivity.getLaunchIntent(this)));
        findViewById(R.id.tour_next_button).setOnClickListener(v -> {
            // On the last page the button closes the activity instead of moving on.
            if (mPosition < mTour.getTourPages().length - 1) {
                showPage(mPosition + 1);
            } else {
                finish();
            }
        });
        // The restored position is capped at the last page because initTour can build fewer pages
        // after recreation, for example once pro drops the pro page. A saved position of 5 with 4
        // pages shows page index 3.
        showPage(savedInstanceState == null ? 0
                : Math.min(savedInstanceState.getInt(KEY_POSITION), mTour.getTourPages().length - 1));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_POSITION, mPosition);
    }

    private void showPage(int position) {
        mPosition = position;
        TourPage[] pages = mTour.getTourPages();
        TourPage page = pages[position];

        ImageView illustration = findViewById(R.id.tour_illustration);
        illustration.setImageResource(page.mIllustration);
        // A header illustration is stretched to the full width; any other keeps its own size,
        // centred.
        illustration.setScaleType(page.mIllustrationAsHeader ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER);
        illustration.getLayoutParams().width = page.mIllustrationAsHeader
                ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;
        TextView overlay = findViewById(R.id.tour_text_overlay);
        // 0 means no overlay. Setting null clears the text left by the previous page, since the
        // same views are reused.
        overlay.setText(page.extendedTextOverlay != 0 ? getString(page.extendedTextOverlay) : null);

        LinearLayout texts = findViewById(R.id.tour_page_texts);
        // The previous page's lists are removed before this page's lists are added.
        texts.removeAllViews();
        // A primaryBulletColor of 0 falls back to the colour used for items without pro.
        int bulletColor = page.primaryBulletColor != 0 ? page.primaryBulletColor : R.color.tour_bulletpoint_not_pro_color;
        addList(texts, page.primaryTitle, page.primaryText, bulletColor);
        addList(texts, page.secondaryTitle, page.secondaryText, R.color.tour_bulletpoint_not_pro_color);

        // The pro button shows only on pages that ask for it. Below it, the indicator reads like
        // "2/4", and the button label is Next until the last page, then Done.
        findViewById(R.id.tour_pro_button).setVisibility(page.showProButton ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tour_page_indicator)).setText((position + 1) + "/" + pages.length);
        ((Button) findViewById(R.id.tour_next_button)).setText(position < pages.length - 1 ? R.string.tour_next : R.string.tour_done);
    }

    /** A title (when set) and its items, each after a bullet in the given colour. */
    private void addList(LinearLayout parent, int title, int[] items, int bulletColor) {
        if (title != 0) {
            // setTextSize(18) is in sp; the padding values are raw pixels.
            TextView titleView = new TextView(this);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setPadding(0, 24, 0, 8);
            parent.addView(titleView);
        }
        if (items != null) {
            for (int item : items) {
                // The bullet character is followed by two spaces. The span covers only index 0 to
                // 1, so only the bullet takes the colour.
                SpannableString text = new SpannableString("\u25CF  " + getString(item));
                text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, bulletColor)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView itemView = new TextView(this);
                itemView.setText(text);
                parent.addView(itemView);
            }
        }
    }
}
