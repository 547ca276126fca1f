/*
 * Builds a purchase screen for one upgrade offer that shows either a one-time purchase button or
 * monthly and yearly subscription choices, depending on network state, the last billing query,
 * feature flags, sale status and what is already owned. getContentView must run before init,
 * because it reads the fragment arguments and binds every view field that init and its helpers
 * write to. init picks one display state and attaches click handlers that call the billing object
 * or open the store link. mProductIdOffer is shared state: init may overwrite it, and the click
 * handlers read it later, at click time. onActivityResult records a finished purchase and replaces
 * this screen with the tour activity.
 */
package com.welmerel.bizcal.ui.content.profragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.inappbilling.BaseInAppBilling;
import com.welmerel.bizcal.ui.content.profragment.trial.TryProForFreeTourActivity;
import com.welmerel.bizcal.ui.dialogs.BC1ProStatusExpiredDialog;
import com.welmerel.bizcal.ui.sale.UserActivation;
import com.welmerel.bizcal.util.NetworkUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;

import java.util.concurrent.TimeUnit;

/**
 * Abstract base for the single-package screen. Subclasses inherit the view binding, the state
 * selection in init and the result handling, and get mActivity and the billing access from
 * BaseGoProFragment.
 */
public abstract class GoProSinglePackageBaseFragment extends BaseGoProFragment {

    private Button mButtonGoPro;
    private Button mButtonDownloadPro;
    private TextView mTextTrialRunning;
    private LinearLayout mOneTimePaymentLayout;
    private ProgressBar mProgressBar;
    /**
     * Comes from the "link_to_pro_version" argument. When true, the main button opens the store
     * link instead of starting a billing flow, and the failed-query error state is skipped.
     */
    boolean mLinkToProVersion = false;
    /**
     * Starts as the "product_id_offer" argument, but init may replace it with the billing
     * special-offer id or clear it to null. Click handlers read it only when clicked, so they see
     * the value as init left it.
     */
    String mProductIdOffer;


    private LinearLayout mSubscriptionLayout;
    private LinearLayout mSubscriptionMonthlyLayout;
    private LinearLayout mSubscriptionYearlyLayout;
    private TextView mSubscriptionMonthlyPrice;
    private TextView mSubscriptionYearlyPrice;
    private TextView mSubscriptionTrialText;
    private TextView mSubscriptionDiscountText;
    private TextView mSubscriptionActiveText;
    private TextView mSubscriptionManageText;
    private TextView mCancelAnytimeText;

    /**
     * The default and sale button layouts are alternatives, and init makes exactly one of them
     * visible inside the subscription layout.
     */
    private LinearLayout mSubscriptionDefaultButtonLayout;
    private LinearLayout mSubscriptionSaleButtonLayout;
    private TextView mSubscriptionSaleHeadline;
    private LinearLayout mSubscriptionSaleMonthlyLayout;
    private LinearLayout mSubscriptionSaleYearlyLayout;
    private TextView mSubscriptionSaleMonthlyPrice;
    private TextView mSubscriptionSaleYearlyPrice;
    private TextView mSubscriptionSaleMonthlyText;
    private TextView mSubscriptionSaleYearlyText;
    private TextView mSubscriptionSaleMonthlyAfterwardsText;
    private TextView mSubscriptionSaleYearlyAfterwardsText;

    // Currency markers shown in a smaller size inside subscription prices
    private static final String[] CURRENCY_LIST = {"€", "US$", "AU$", "CA$", "NZ$", "Mex$", "HK$", "NT$", "A$", "R$", "$",
            "£", "DKK", "NOK", "PLN", "RUB", "SEK", "CHF", "SGD", "CZK", "TRY", "HUF", "EUR", "GBP", "USD", "AUD", "KR.", "JP¥",
            "¥", "FT", "Kč", "₺", "₩", "₪", "₹", "zł", "₽", "원", "₯", "₱", "د.ك"};


    /**
     * Reads the arguments, binds every view used later, and sets the initial visibility of the
     * download button and the trial hint. Nothing is done when view is null, which leaves the
     * fields null for init.
     */
    public void getContentView(View view) {
        if (view != null) {
            // Without arguments the two fields keep their defaults: false and null.
            if (getArguments() != null) {
                mLinkToProVersion = getArguments().getBoolean("link_to_pro_version", false);
                mProductIdOffer = getArguments().getString("product_id_offer");
            }

            mProgressBar = view.findViewById(R.id.go_pro_single_progress_bar);
            mButtonGoPro = view.findViewById(R.id.fragment_go_pro_button);
            mButtonDownloadPro = view.findViewById(R.id.fragment_download_pro_button);
            mTextTrialRunning = view.findViewById(R.id.fragment_go_pro_trial_running_hint);
            mOneTimePaymentLayout = view.findViewById(R.id.fragment_go_pro_one_time_payment_layout);
            mSubscriptionLayout = view.findViewById(R.id.fragment_go_pro_subscription_layout);
            mSubscriptionMonthlyLayout = view.findViewById(R.id.fragment_go_pro_subscription_monthly_layout);
            mSubscriptionYearlyLayout = view.findViewById(R.id.fragment_go_pro_subscription_yearly_layout);

            mSubscriptionMonthlyPrice = view.findViewById(R.id.fragment_go_pro_subscription_monthly_price);
            mSubscriptionYearlyPrice = view.findViewById(R.id.fragment_go_pro_subscription_yearly_price);
            mSubscriptionTrialText = view.findViewById(R.id.fragment_go_pro_subscription_trial_hint);
            mSubscriptionDiscountText = view.findViewById(R.id.fragment_go_pro_subscription_yearly_discount);
            mSubscriptionActiveText = view.findViewById(R.id.fragment_go_pro_subscription_active_text);
            mSubscriptionManageText = view.findViewById(R.id.fragment_go_pro_subscription_manage_text);

            mSubscriptionDefaultButtonLayout = view.findViewById(R.id.fragment_go_pro_subscription_default_button_layout);
            mSubscriptionSaleButtonLayout = view.findViewById(R.id.fragment_go_pro_subscription_sale_button_layout);
            mSubscriptionSaleHeadline = view.findViewById(R.id.fragment_go_pro_subscription_sale_headline);
            mSubscriptionSaleMonthlyLayout = view.findViewById(R.id.fragment_go_pro_subscription_sale_monthly_layout);
            mSubscriptionSaleYearlyLayout = view.findViewById(R.id.fragment_go_pro_subscription_sale_yearly_layout);

            mSubscriptionSaleMonthlyPrice = view.findViewById(R.id.fragment_go_pro_subscription_sale_monthly_price);
            mSubscriptionSaleYearlyPrice = view.findViewById(R.id.fragment_go_pro_subscription_sale_yearly_price);
            mSubscriptionSaleMonthlyText = view.findViewById(R.id.fragment_go_pro_subscription_sale_monthly_text);
            mSubscriptionSaleYearlyText = view.findViewById(R.id.fragment_go_pro_subscription_sale_yearly_text);
            mSubscriptionSaleMonthlyAfterwardsText = view.findViewById(R.id.fragment_go_pro_subscription_sale_monthly_afterwards_text);
            mSubscriptionSaleYearlyAfterwardsText = view.findViewById(R.id.fragment_go_pro_subscription_sale_yearly_afterwards_text);
            mCancelAnytimeText = view.findViewById(R.id.fragment_go_pro_subscription_cancel_anytime_text);

            // The trial end is the stored start time plus seven days of milliseconds. For example,
            // a trial started two days ago leaves about five days, so the hint stays visible.
            boolean showProAppButton = SettingsHelper.Setup.getShowProAppButton(mActivity);
            // The free trial runs for seven days after it was started
            long trialPhaseRemaining = SettingsHelper.ProStatus.getTryProForFreeStarted(mActivity) + AlarmManager.INTERVAL_DAY * 7
                    - System.currentTimeMillis();

            mButtonDownloadPro.setVisibility(showProAppButton ? View.VISIBLE : View.GONE);
            // The hint is hidden when no trial was ever started (stored start of 0) or when the
            // seven days have run out (remaining at or below zero).
            mTextTrialRunning.setVisibility(SettingsHelper.ProStatus.getTryProForFreeStarted(mActivity) == 0 || trialPhaseRemaining <= 0 ? View.GONE : View.VISIBLE);
            // Tints the indeterminate spinner white. init hides the spinner again once billing
            // data is available.
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Chooses one display state in order: no network, a failed billing query, a subscription
     * offer, an owned subscription, the one-time purchase path, or the purchased-text path when
     * the feature check says a purchase is in use. Nothing happens if mActivity or its billing
     * object is null, so a later call is needed once billing is ready.
     */
    public void init() {
        if (mActivity != null) {
            final BaseInAppBilling inAppBilling = mActivity.getInAppBilling();
            if (inAppBilling != null) {
                // Captured once as a final local, so the error-state click handler below uses the
                // value from this call, not a later one.
                final boolean isSubscriptionAvailable = inAppBilling.isSubscriptionAvailable();

                mProgressBar.setVisibility(View.GONE);

                // Without a connection, the button becomes a non-clickable notice and no
                // subscription prices are shown.
                if (!NetworkUtil.checkNetworkConnection(mActivity)) {
                    mOneTimePaymentLayout.setVisibility(View.VISIBLE);
                    mSubscriptionLayout.setVisibility(View.GONE);
                    mButtonGoPro.setClickable(false);
                    mButtonGoPro.setTypeface(null, Typeface.BOLD);
                    mButtonGoPro.setText(R.string.no_internet_connection);
                    mButtonGoPro.setContentDescription(mActivity.getString(R.string.no_internet_connection));
                    mButtonDownloadPro.setVisibility(View.GONE);
                } else if (!inAppBilling.getLastQuerySuccessful() && !SettingsHelper.ProStatus.getForceProStatus(mActivity) && !mLinkToProVersion) {
                    mOneTimePaymentLayout.setVisibility(View.VISIBLE);
                    mSubscriptionLayout.setVisibility(View.GONE);
                    mButtonGoPro.setClickable(false);
                    mButtonGoPro.setTypeface(null, Typeface.BOLD);
                    mButtonGoPro.setText(R.string.error_short);
                    mButtonGoPro.setContentDescription(mActivity.getString(R.string.error_short));
                    mButtonDownloadPro.setVisibility(View.GONE);
                    mButtonGoPro.setOnClickListener(v -> {
                        if (mLinkToProVersion) {
                            if (mActivity != null) {
                                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getLinkToProVersion())));
                            }
                        } else {
                            // In this error state the handler starts a one-time purchase only when
                            // subscriptions are unavailable. It uses the special offer id if it
                            // matches billing's current one, otherwise the package code 7.
                            if (!isSubscriptionAvailable) {
                                if (mProductIdOffer != null && mProductIdOffer.equals(inAppBilling.getProductIdForSpecialOffer())) {
                                    inAppBilling.onProPackageSelected(mProductIdOffer);
                                } else {
                                    inAppBilling.onProPackageSelected(7);
                                }
                            }
                        }
                    });
                } else {
                    // The subscription and one-time paths run when this feature check is false, or
                    // when pro comes from the other installed app. Otherwise the last else shows
                    // the purchased text.
                    boolean usePurchase = ProUtil.isFeatureEnabled(mActivity, mActivity, 7);
                    if (!usePurchase || ProUtil.isUserProBecauseBc1IsInstalled(mActivity)) {
                        if (isSubscriptionAvailable && !ProUtil.fullProPackagePurchased(inAppBilling, false, false, mActivity)) {
                            // If the subscription item is not owned, both subscription choices are
                            // offered. If it is owned, the else branch shows its status and the
                            // manage button.
                            if (!inAppBilling.itemPurchased("not_available_4")) {
                                mOneTimePaymentLayout.setVisibility(View.GONE);
                                mSubscriptionLayout.setVisibility(View.VISIBLE);

                                boolean isSaleActive = UserActivation.getInstance(mActivity, false).isSaleActive(mActivity);

                                // These are the formatted display prices with no sale offer. The
                                // sale branch reuses them in its "afterwards" texts.
                                String priceMonthly = inAppBilling.getPriceForSubscription("not_available_4",
                                        "not_available_5", null, false);
                                String priceYearly = inAppBilling.getPriceForSubscription("not_available_4",
                                        "not_available_8", null, false);


                                if (!isSaleActive) {
                                    // With the last argument true, the result is parsed as a long,
                                    // so a non-numeric string throws NumberFormatException here.
                                    long priceForSubscription = Long.parseLong(inAppBilling.getPriceForSubscription("not_available_4",
                                            "not_available_5", null, true));
                                    long priceForSubscriptionYearly = Long.parseLong(inAppBilling.getPriceForSubscription("not_available_4",
                                            "not_available_8", null, true));

                                    setPriceAndClickListener(mSubscriptionMonthlyLayout, mSubscriptionMonthlyPrice, priceMonthly, "not_available_4",
                                            "not_available_5", false, inAppBilling);
                                    setPriceAndClickListener(mSubscriptionYearlyLayout, mSubscriptionYearlyPrice, priceYearly, "not_available_4",
                                            "not_available_8", false, inAppBilling);

                                    // Discount is the yearly price's saving against twelve monthly
                                    // payments, rounded down. For example, monthly 500 and yearly
                                    // 4800 give (6000 - 4800) / 6000 * 100 = 20. A result of 16.67
                                    // becomes 16. A monthly value of 0 gives a float NaN or
                                    // infinity, not an exception.
                                    float percent = (float) (priceForSubscription * 12L - priceForSubscriptionYearly) / (priceForSubscription * 12L) * 100f;
                                    int discount = (int) Math.floor(percent);
                                    mSubscriptionDiscountText.setText(getString(R.string.subscription_discount, discount));
                                    mSubscriptionDefaultButtonLayout.setVisibility(View.VISIBLE);
                                    mSubscriptionSaleButtonLayout.setVisibility(View.GONE);
                                    mSubscriptionSaleHeadline.setVisibility(View.GONE);
                                } else {
                                    // Sets the bottom padding to a quarter of the dimension. For
                                    // example, 32 px becomes 8. The sale layout reuses the
                                    // subscription container with this tighter bottom edge.
                                    mSubscriptionLayout.setPadding(mSubscriptionLayout.getPaddingLeft(), mSubscriptionLayout.getPaddingTop(), mSubscriptionLayout.getPaddingRight(), Math.round(mActivity.getResources().getDimension(R.dimen.go_pro_fragment_padding) / 4f));

                                    // On a landscape phone the cancel-anytime text is hidden to
                                    // save vertical space. Tablets and portrait keep it.
                                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !Util.isTablet(mActivity)) {
                                        mCancelAnytimeText.setVisibility(View.GONE);
                                    }

                                    // Passing an offer id as the third argument asks for the sale
                                    // price. The regular prices above stay as the later renewal
                                    // prices.
                                    String priceSaleMonthly = inAppBilling.getPriceForSubscription("not_available_4",
                                            "not_available_5", "not_available_7", false);
                                    String priceSaleYearly = inAppBilling.getPriceForSubscription("not_available_4",
                                            "not_available_8", "not_available_10", false);

                                    mSubscriptionDefaultButtonLayout.setVisibility(View.GONE);
                                    mSubscriptionSaleButtonLayout.setVisibility(View.VISIBLE);

                                    // The headline and the monthly text get fixed format
                                    // arguments, 50 and 3, not values read from billing.
                                    mSubscriptionSaleHeadline.setText(mActivity.getString(R.string.sale_dialog_price_long, 50));
                                    mSubscriptionSaleHeadline.setVisibility(View.VISIBLE);

                                    mSubscriptionSaleMonthlyText.setText(mActivity.getString(R.string.first_x_months, 3));
                                    mSubscriptionSaleYearlyText.setText(mActivity.getString(R.string.first_year));

                                    mSubscriptionSaleMonthlyAfterwardsText.setText(mActivity.getString(R.string.afterwards_monthly, priceMonthly));
                                    mSubscriptionSaleYearlyAfterwardsText.setText(mActivity.getString(R.string.afterwards_yearly, priceYearly));

                                    // The sale buttons pass true for useSale, which changes the
                                    // trial offer lookup and the cancel-anytime wording inside the
                                    // helper.
                                    setPriceAndClickListener(mSubscriptionSaleMonthlyLayout, mSubscriptionSaleMonthlyPrice, priceSaleMonthly, "not_available_4",
                                            "not_available_5", true, inAppBilling);
                                    setPriceAndClickListener(mSubscriptionSaleYearlyLayout, mSubscriptionSaleYearlyPrice, priceSaleYearly, "not_available_4",
                                            "not_available_8", true, inAppBilling);
                                }
                            } else {
                                mOneTimePaymentLayout.setVisibility(View.VISIBLE);
                                mSubscriptionLayout.setVisibility(View.GONE);

                                // The subscription is owned here, so the isPurchased argument is
                                // true, which shows its trial or active status and the manage
                                // button.
                                boolean autoRenewing = inAppBilling.isSubscriptionAutoRenewing("not_available_4");
                                boolean inTrialPhase = inAppBilling.isSubscriptionInTrialPhase("not_available_4", mActivity);
                                showPurchasedText(true, autoRenewing, inTrialPhase);
                            }
                        } else {
                            mOneTimePaymentLayout.setVisibility(View.VISIBLE);
                            mSubscriptionLayout.setVisibility(View.GONE);

                            // A null price means no price is known for the full package. Below it
                            // leads to the error label, or blocks the sale and offer paths.
                            String price = inAppBilling.getPriceForItem("pro_package_full");
                            boolean fullProPackagePurchased = inAppBilling.itemPurchased("pro_package_full");
                            boolean hasSpecialOffer = false;
                            boolean usesRegularPrice = false;

                            // Any result other than -2 switches to the billing special offer and
                            // allows that offer even when the feature check above is true.
                            if (BC1ProStatusExpiredDialog.getFirstDayIfBc1ProStatusSaleIsActive(mActivity) != -2) {
                                usesRegularPrice = true;
                                mProductIdOffer = inAppBilling.getProductIdForSpecialOffer();
                            }

                            // Because && binds tighter than ||, this reads (link requested, or not
                            // purchased with a known price) and sale active and the feature check
                            // false.
                            if ((mLinkToProVersion || !fullProPackagePurchased && price != null)
                                    && UserActivation.getInstance(mActivity, false).isSaleActive(mActivity) && !usePurchase) {
                                // The sale label shows the old price struck through, the current
                                // package price in bold, and the percentage below it.
                                int percentage = UserActivation.getInstance(mActivity, false).getPriceInPercent();
                                String priceForItem = inAppBilling.getPriceForItem(7);
                                String oldPrice = UserActivation.getInstance(mActivity, false).getOldPriceForSale(mActivity, priceForItem);
                                showSalePrices(oldPrice, priceForItem, percentage, price);

                                hasSpecialOffer = true;
                                // Clearing the offer id makes the later click handler fall back to
                                // the package code 7 during a sale.
                                mProductIdOffer = null;
                            } else if (mProductIdOffer != null && mProductIdOffer.equals(inAppBilling.getProductIdForSpecialOffer()) &&
                                    !mLinkToProVersion && !fullProPackagePurchased && price != null && (!usePurchase || usesRegularPrice)) {
                                // For the special offer, the regular price is shown struck through
                                // as the old price and the offer's price as the new one, with a
                                // fixed 30 as the percentage.
                                String priceForItem = inAppBilling.getPriceForItem(mProductIdOffer);
                                showSalePrices(price, priceForItem, 30, price);
                                hasSpecialOffer = true;
                            }

                            if (mLinkToProVersion) {
                                mButtonGoPro.setTypeface(null, Typeface.BOLD);
                                // A sale or offer label set above is kept. The plain upgrade label
                                // is used only when neither applied.
                                if (!hasSpecialOffer) {
                                    mButtonGoPro.setText(R.string.upgrade_now);
                                    mButtonGoPro.setContentDescription(mActivity.getString(R.string.upgrade_now));
                                }
                                setBiggerStartEndPaddingForButton(mButtonGoPro);
                                mButtonGoPro.setClickable(true);
                                mButtonDownloadPro.setClickable(false);
                            } else {
                                // An owned package turns both buttons inert and hides the trial
                                // hint.
                                if (fullProPackagePurchased) {
                                    mButtonGoPro.setTypeface(null, Typeface.BOLD);
                                    mButtonGoPro.setText(R.string.purchased);
                                    mButtonGoPro.setContentDescription(mActivity.getString(R.string.purchased));
                                    setBiggerStartEndPaddingForButton(mButtonGoPro);

                                    mButtonGoPro.setClickable(false);
                                    mButtonDownloadPro.setClickable(false);
                                    mTextTrialRunning.setVisibility(View.GONE);
                                } else if (price == null) {
                                    mButtonGoPro.setTypeface(null, Typeface.BOLD);
                                    mButtonGoPro.setText(R.string.error_short);
                                    mButtonGoPro.setContentDescription(mActivity.getString(R.string.error_short));
                                    setBiggerStartEndPaddingForButton(mButtonGoPro);

                                    mButtonGoPro.setClickable(false);
                                    mButtonDownloadPro.setClickable(false);
                                } else {
                                    if (!hasSpecialOffer) {
                                        // Only the "go pro" part is bold. Two spaces separate it
                                        // from the plain price, for example "Go Pro  4,99 €".
                                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(mActivity.getString(R.string.go_pro));
                                        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        spannableStringBuilder.append("  ");
                                        spannableStringBuilder.append(price);
                                        setBiggerStartEndPaddingForButton(mButtonGoPro);
                                        mButtonGoPro.setText(spannableStringBuilder);
                                        mButtonGoPro.setContentDescription(spannableStringBuilder);
                                    } else {
                                        setBiggerStartEndPaddingForButton(mButtonGoPro);
                                    }
                                    mButtonGoPro.setClickable(true);
                                    mButtonDownloadPro.setClickable(true);
                                }
                            }

                            // A handler is attached only in the clickable states set above, so
                            // purchased and error buttons get none from this block.
                            if (mButtonGoPro.isClickable()) {
                                mButtonGoPro.setOnClickListener(v -> {
                                    if (mLinkToProVersion) {
                                        if (mActivity != null) {
                                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getLinkToProVersion())));
                                        }
                                    } else {
                                        // mProductIdOffer is read at click time, so the value left
                                        // by the sale and offer checks above decides which
                                        // purchase starts.
                                        if (mProductIdOffer != null && mProductIdOffer.equals(inAppBilling.getProductIdForSpecialOffer())) {
                                            inAppBilling.onProPackageSelected(mProductIdOffer);
                                        } else {
                                            inAppBilling.onProPackageSelected(7);
                                        }
                                    }
                                });
                            }

                            // Read into a local so the lambda below can capture it. An empty link
                            // keeps the download button hidden.
                            String linkToProVersion = StoreUtil.getLinkToProVersion();
                            if (mButtonDownloadPro.isClickable() && SettingsHelper.Setup.getShowProAppButton(mActivity) &&
                                    !TextUtils.isEmpty(linkToProVersion)) {
                                // While the matching special offer is shown, the download button
                                // is hidden so only the offer button remains.
                                if (mProductIdOffer == null || !mProductIdOffer.equals(inAppBilling.getProductIdForSpecialOffer())) {
                                    mButtonDownloadPro.setVisibility(View.VISIBLE);
                                    mButtonDownloadPro.setOnClickListener(v -> {
                                        if (mActivity != null) {
                                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkToProVersion)));
                                        }
                                    });
                                } else {
                                    mButtonDownloadPro.setVisibility(View.GONE);
                                }
                            } else {
                                mButtonDownloadPro.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // The autorenew and trial checks run only when the subscription is owned.
                        // Otherwise both pass false.
                        boolean subscriptionPurchased = inAppBilling.itemPurchased("not_available_4");
                        showPurchasedText(subscriptionPurchased,
                                subscriptionPurchased && inAppBilling.isSubscriptionAutoRenewing("not_available_4"),
                                subscriptionPurchased && inAppBilling.isSubscriptionInTrialPhase("not_available_4", mActivity));
                    }
                }
                // Forces a redraw of the views whose text, typeface or visibility may have changed
                // in the branches above.
                mButtonGoPro.invalidate();
                mButtonDownloadPro.invalidate();
                mTextTrialRunning.invalidate();
            }
        }
    }

    /**
     * With isPurchased false, the button becomes an inert "purchased" label. With it true, the
     * status line is picked from the trial flag and renewal flag, and the button opens the store's
     * subscription page and closes the activity. Both cases hide the download button and trial
     * hint.
     */
    private void showPurchasedText(boolean isPurchased, boolean isAutoRenewing, boolean isTrialActive) {
        if (!isPurchased) {
            mButtonGoPro.setTypeface(null, Typeface.BOLD);
            mButtonGoPro.setText(R.string.purchased);
            mButtonGoPro.setContentDescription(mActivity.getString(R.string.purchased));
            mButtonGoPro.setClickable(false);
        } else {
            if (isTrialActive) {
                // The four status strings cover trial or not, each with renewal on or canceled.
                // The manage hint offers cancelling when renewing, or resubscribing otherwise.
                mSubscriptionActiveText.setText(isAutoRenewing ? R.string.subscription_trial_active : R.string.subscription_trial_active_but_canceled);
            } else {
                mSubscriptionActiveText.setText(isAutoRenewing ? R.string.subscription_active : R.string.subscription_active_but_canceled);
            }
            mSubscriptionManageText.setText(isAutoRenewing ? R.string.manage_subscription_cancel : R.string.manage_subscription_resubscribe);
            mSubscriptionManageText.setVisibility(View.VISIBLE);
            mSubscriptionActiveText.setVisibility(View.VISIBLE);

            mButtonGoPro.setText(R.string.manage_subscription);
            mButtonGoPro.setContentDescription(mActivity.getString(R.string.manage_subscription));
            mButtonGoPro.setClickable(true);
            mButtonGoPro.setOnClickListener(view -> {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=pro_subscription&package=com.welmerel.bizcal")));
                mActivity.finish();
            });
        }
        mButtonDownloadPro.setVisibility(View.GONE);
        mTextTrialRunning.setVisibility(View.GONE);
    }

    /**
     * Shows a price with its currency marker at 80% size and binds the layout's click to a
     * subscription purchase. The trial and cancel-anytime texts are shared views, so each call
     * overwrites them and the last call, the yearly one, decides what they show.
     */
    private void setPriceAndClickListener(LinearLayout button, TextView textView, String priceString, String proPackageFull, String subscription, boolean useSale,
                                          BaseInAppBilling inAppBilling) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(priceString);

        // Only the first matching marker, and only its first occurrence, gets the smaller size. A
        // price with no listed marker stays unchanged.
        for (String currency : CURRENCY_LIST) {
            if (priceString.contains(currency)) {
                int start = priceString.indexOf(currency);
                RelativeSizeSpan sizeSpanLight = new RelativeSizeSpan(.8f);
                ssb.setSpan(sizeSpanLight, start, start + currency.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                break;
            }
        }

        textView.setText(ssb);

        // The trial offer id depends on whether the sale is used. It is kept only if billing
        // reports that trial phase as available.
        final String trialPhaseOfferId = inAppBilling.getTrialOfferId(proPackageFull, subscription, useSale);
        boolean hasTrialPhase = inAppBilling.isTrialPhaseAvailable(proPackageFull, subscription, trialPhaseOfferId);
        String tempSubscriptionOfferId = hasTrialPhase ? trialPhaseOfferId : null;
        if (hasTrialPhase) {
            mSubscriptionTrialText.setText(getString(R.string.trial_phase, 7));
            mSubscriptionTrialText.setVisibility(View.VISIBLE);
            mCancelAnytimeText.setText(useSale ?
                    R.string.price_subscription_cancel_anytime_sale : R.string.price_subscription_cancel_anytime);
        } else {
            // Without a trial text above it, the cancel-anytime text gets extra top padding
            // instead. setPadding replaces the value, so repeated calls do not add up.
            mCancelAnytimeText.setPadding(mCancelAnytimeText.getPaddingLeft(), Math.round(mActivity.getResources().getDimension(R.dimen.pro_feature_base_margin)),
                    mCancelAnytimeText.getPaddingRight(), mCancelAnytimeText.getPaddingBottom());
            mSubscriptionTrialText.setVisibility(View.GONE);
            mCancelAnytimeText.setText(useSale ?
                    R.string.price_subscription_cancel_anytime_without_trial_sale : R.string.price_subscription_cancel_anytime_without_trial);
        }

        // Copied into an effectively final local for the lambda. It is null when no trial is
        // available.
        final String offerId = tempSubscriptionOfferId;
        button.setOnClickListener(v -> inAppBilling.onSubscriptionSelected(proPackageFull, subscription, offerId));
    }

    /**
     * Splits a duration into whole days, the leftover hours and the leftover minutes, dropping
     * seconds, and formats them into the given string. For example, 93,784,000 ms gives 1 day, 26
     * - 24 = 2 hours and 1563 - 26 * 60 = 3 minutes.
     */
    public static String getCounterFormatArgs(Context context, int stringResId, long timeRemaining) {
        long days = TimeUnit.MILLISECONDS.toDays(timeRemaining);
        long hours = TimeUnit.MILLISECONDS.toHours(timeRemaining) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(timeRemaining));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeRemaining) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeRemaining));

        return context.getString(stringResId, days, hours, minutes);
    }

    /**
     * With an old price, the label is the struck-through colored old price, the bold new price,
     * and a smaller percentage line. With an empty or null old price, it is a bold "go pro" plus
     * the regular price, or "upgrade now" when regularPrice is null, followed by the same
     * percentage line.
     */
    private void showSalePrices(String oldPrice, String price, int percentage, String regularPrice) {
        if (!TextUtils.isEmpty(oldPrice)) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(oldPrice);
            spannableStringBuilder.setSpan(new StrikethroughSpan(), 0, oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The fixed ARGB color sets the struck-through old price apart from the bold new
            // price.
            spannableStringBuilder.setSpan(new ForegroundColorSpan(0xFFFBB4AF), 0, oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append("  ");
            int startOfPrice = spannableStringBuilder.length();
            spannableStringBuilder.append(price);
            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), startOfPrice, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append("\n");
            // Span offsets are taken from the builder length before each append, so each style
            // covers only the text appended after it.
            int startOfBlub = spannableStringBuilder.length();
            spannableStringBuilder.append(mActivity.getString(R.string.sale_dialog_price_long, percentage));
            // 0.55 relative size keeps the percentage line well below the price text in the same
            // button.
            spannableStringBuilder.setSpan(new RelativeSizeSpan(.55f), startOfBlub, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            setBiggerStartEndPaddingForButton(mButtonGoPro);
            mButtonGoPro.setText(spannableStringBuilder);
            mButtonGoPro.setContentDescription(spannableStringBuilder);
        } else {
            SpannableStringBuilder goProStringBuilder = new SpannableStringBuilder(mActivity.getString(regularPrice != null ? R.string.go_pro : R.string.upgrade_now));
            goProStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, goProStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (regularPrice != null) {
                goProStringBuilder.append("  ");
                goProStringBuilder.append(regularPrice);
            }
            goProStringBuilder.append("\n");
            int startOfPercentage = goProStringBuilder.length();
            goProStringBuilder.append(mActivity.getString(R.string.sale_dialog_price_long, percentage));
            goProStringBuilder.setSpan(new RelativeSizeSpan(.55f), startOfPercentage, goProStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            setBiggerStartEndPaddingForButton(mButtonGoPro);
            mButtonGoPro.setText(goProStringBuilder);
            mButtonGoPro.setContentDescription(goProStringBuilder);
        }
    }

    /**
     * Acts only on RESULT_OK. Request code 15 records feature 15 and shows "subscribed". The codes
     * 7, 42 and 44 record feature 7 and show "purchased". All four then open the tour with 3 and
     * finish this activity. Code 555 opens the tour with 0 and finishes without recording
     * anything.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 7 || requestCode == 42 ||
                    requestCode == 44 || requestCode == 15) {
                boolean isSubscription = requestCode == 15;
                ProUtil.addToFeatureSetAndSave(mActivity, isSubscription ? 15 : 7);
                mButtonGoPro.setText(mActivity.getString(isSubscription ? R.string.subscribed : R.string.purchased));
                mButtonGoPro.setContentDescription(mActivity.getString(isSubscription ? R.string.subscribed : R.string.purchased));
                mButtonDownloadPro.setVisibility(View.GONE);
                mTextTrialRunning.setVisibility(View.GONE);

                Intent intentTourStart = TryProForFreeTourActivity.getIntent(mActivity, 3);
                mActivity.startActivity(intentTourStart);
                mActivity.finish();
            } else if (requestCode == 555) {
                Intent intentTourStart = TryProForFreeTourActivity.getIntent(mActivity, 0);
                mActivity.startActivity(intentTourStart);
                mActivity.finish();
            }
        }
    }

    /**
     * Sets start and end padding to 32 dp converted to pixels and truncated. For example, a
     * density of 2.0 gives 64 px and 2.625 gives 84. Relative padding follows right-to-left
     * layouts, and top and bottom padding are kept.
     */
    private void setBiggerStartEndPaddingForButton(Button button) {
        if (mActivity == null || button == null) {
            return;
        }

        int dpHorizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, mActivity.getResources().getDisplayMetrics());
        button.setPaddingRelative(dpHorizontal, button.getPaddingTop(), dpHorizontal,
                button.getPaddingBottom());
    }
}
