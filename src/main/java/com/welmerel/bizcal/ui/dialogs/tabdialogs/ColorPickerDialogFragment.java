/*
 * Shows a color picker dialog whose first tab lays out swatches in one or two GridLayouts and, for
 * some inputs, a second tab lists categories through a CategoriesRecyclerViewAdapter. The static
 * showDialog overloads pass positional values that the constructor unpacks into fields; onCreate
 * either keeps those or restores them from the saved Bundle, then derives the start color, the
 * last-used colors read from settings and the swatch padding. getTabContentView builds each page,
 * getColors merges base, last-used, temporary and start colors into one array, and fillColorGrid
 * binds the swatches with this fragment as their click listener. Clicks and the custom-picker
 * callback change mSelectedColor and redraw the grids, and returnValues packs the selection,
 * temporary colors, pass-through values and chosen categories into a Bundle.
 */
package com.welmerel.bizcal.ui.dialogs.tabdialogs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmerel.bizcal.appwidgets.configuration.settings.WidgetPreferenceFragment;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.Category;
import com.welmerel.bizcal.data.ops.CategoriesLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.content.CategoriesRecyclerViewAdapter;
import com.welmerel.bizcal.ui.content.MonthFragment;
import com.welmerel.bizcal.ui.content.detailfragment.DetailFragment;
import com.welmerel.bizcal.ui.content.detailfragment.DetailFragmentPage;
import com.welmerel.bizcal.ui.dialogs.AddCategoriesDialogFragment;
import com.welmerel.bizcal.ui.dialogs.CalendarEditDialogFragment;
import com.welmerel.bizcal.ui.dialogs.CustomColorPickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.MessageDialogFragment;
import com.welmerel.bizcal.ui.dialogs.TemplateDialogFragment;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.ui.settings.ThemeColorPreferences;
import com.welmerel.bizcal.util.ABTesting;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ColorTextView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

public class ColorPickerDialogFragment extends TabBarDialogFragment implements View.OnClickListener {

    /**
     * Colors parsed from the settings JSON picked by mLastUsedColorType; loaded in onCreate and
     * must exist before getColors runs, since getColors reads its length.
     */
    private int[] mLastUsedCustomColors;
    /**
     * Swatches for the first grid; in base-item and MS modes this is mPreLoadedColors itself,
     * otherwise the merged list from getColors. The pro check in onClick treats membership here as
     * the free set.
     */
    private int[] mColors;
    /**
     * Swatches for the second grid, filled only in base-item or MS mode; otherwise it stays null
     * and updateColorGrids skips that grid.
     */
    private int[] mExtraColors;
    private GridLayout mColorGridOne;
    private ColorTextView mButton;
    private ColorTextView mPicker;
    /**
     * Inset in pixels put around unselected swatches; the selected one gets zero padding so it
     * draws larger than its neighbours.
     */
    private int mColorPadding;
    private GridLayout mExtraColorGrid;

    private int[] mPreLoadedColors;
    /**
     * The color currently chosen; Integer.MAX_VALUE marks the no-fill choice when
     * mCustomButtonIsNoFill is set.
     */
    private int mSelectedColor;
    /**
     * Snapshot of the selection at creation; getColors appends it as an extra swatch when no other
     * list holds it.
     */
    private int mStartColor;
    private boolean mCustomPicker;
    private boolean mShowOpacity;
    /**
     * Chooses which stored last-used list getLastUsedColors reads; values outside the handled
     * cases give an empty list.
     */
    private int mLastUsedColorType;
    private boolean mForceLtr;
    private String mAccountType;
    private boolean mIsBaseItem;
    private String mCustomColorButtonTxt;
    /**
     * Color shown on the custom button; when it equals the selection, the calendar color counts as
     * chosen.
     */
    private int mCustomColor;
    private boolean mCustomButtonIsNoFill;
    /**
     * Colors picked through the custom picker during this session; appended after the last-used
     * colors and returned so the caller can keep them.
     */
    private int[] mTmpCustomColors;
    /**
     * The four untouched fields are never changed here: they are taken in, saved, restored and
     * copied unchanged into the result Bundle.
     */
    private BaseItem[] mUntouchedValueItems;
    private int mUntouchedValueInt;
    private String mUntouchedValueString;
    private String mUntouchedValueString2;
    /**
     * Set when the custom button's color (or the first selected category's color) is the current
     * choice; cleared by any swatch or custom-picker choice.
     */
    private boolean mCalendarColorSelected;
    private boolean mIsMsSyncCollection;
    /**
     * While true and the caller is a CalendarEditDialogFragment, the positive button asks a
     * confirmation question before finishing.
     */
    private boolean mMsShowAutoColorMessage;
    private ArrayList<Category> mSelectedCategories;
    private int mInitialTabPos;
    /**
     * Color of the first category passed in; onCreate compares the selection against it to decide
     * whether the calendar color counts as chosen.
     */
    private int mInitialCategoryColor;
    private boolean mShowOnlyCategories;
    private String mAccountName;
    private CategoriesRecyclerViewAdapter mCategoriesAdapter;

    /**
     * Short form for callers that need no custom button or categories; the eight values after the
     * listeners land in the constructor's args.length == 8 branch.
     */
    public static void showDialog(BaseActivity activity, Fragment caller,
                                  String tag,
                                  OnPositiveButtonClickedListener positiveListener,
                                  int[] preLoadedColors, int selectedColor,
                                  boolean customPicker, boolean showOpacity,
                                  int lastUsedColorType,
                                  boolean forceLtr,
                                  String untouchedValueString,
                                  String untouchedValueString2) {
        // The trailing values are listed in the exact order the constructor reads them by index,
        // so reordering either side breaks the unpacking.
        showDialog(ColorPickerDialogFragment.class, activity, caller, tag, R.string.cancel, R.string.ok,
                positiveListener, null, null, null, preLoadedColors, selectedColor,
                customPicker, showOpacity, lastUsedColorType, forceLtr, untouchedValueString, untouchedValueString2);
    }

    /**
     * Full form; its eighteen trailing values reach the deepest constructor branch, which also
     * unpacks categories, the only-categories flag and the account name.
     */
    public static void showDialog(BaseActivity activity, Fragment caller,
                                  String tag,
                                  OnPositiveButtonClickedListener positiveListener,
                                  int[] preLoadedColors, int selectedColor,
                                  boolean customPicker, boolean showOpacity,
                                  int lastUsedColorType,
                                  String customColorButtonTxt,
                                  int customColor,
                                  boolean customButtonIsNoFill,
                                  boolean isBaseItem,
                                  String accountType,
                                  int[] tmpCustomColors,
                                  BaseItem[] untouchedValueItems,
                                  int untouchedValueInt,
                                  boolean isMsSyncCollection,
                                  boolean msShowAutoColorMessage,
                                  Category[] selectedCategories,
                                  boolean showOnlyCategories,
                                  String accountName) {
        showDialog(ColorPickerDialogFragment.class, activity, caller, tag, R.string.cancel, R.string.ok,
                positiveListener, null, null, null, preLoadedColors, selectedColor,
                customPicker, showOpacity, lastUsedColorType, customColorButtonTxt, customColor, customButtonIsNoFill,
                isBaseItem, accountType, tmpCustomColors, untouchedValueItems, untouchedValueInt, isMsSyncCollection,
                msShowAutoColorMessage, selectedCategories, showOnlyCategories, accountName);
    }

    /**
     * No-argument constructor for the framework to recreate the fragment; every field then comes
     * from the saved Bundle in onCreate.
     */
    public ColorPickerDialogFragment() {
    }

    public ColorPickerDialogFragment(int requestCode,
                                     int resultCode,
                                     Fragment caller,
                                     OnPositiveButtonClickedListener positiveListener,
                                     OnNegativeButtonClickedListener negativeListener,
                                     OnCancelledListener cancelledListener,
                                     OnDialogFinishedListener dialogFinishedListener,
                                     Object... args) {
        super(requestCode, resultCode, caller,
                positiveListener, negativeListener, cancelledListener, dialogFinishedListener);

        // Fewer than five values leave every field at its Java default, so the dialog relies on
        // saved state or defaults only.
        if (args == null || args.length < 5) return;
        int i = 0;
        mPreLoadedColors = (int[]) args[i++];
        mSelectedColor = (int) args[i++];
        mCustomPicker = (boolean) args[i++];
        mShowOpacity = (boolean) args[i++];
        mLastUsedColorType = (int) args[i++];
        // Exactly eight values means the short showDialog form; nine values unpack only the first
        // five fields and skip both branches.
        if (args.length == 8) {
            mForceLtr = (boolean) args[i++];
            mUntouchedValueString = (String) args[i++];
            mUntouchedValueString2 = (String) args[i];
        } else if (args.length >= 10) {
            mCustomColorButtonTxt = (String) args[i++];
            mCustomColor = (int) args[i++];
            mCustomButtonIsNoFill = (boolean) args[i++];
            mIsBaseItem = (boolean) args[i++];
            mAccountType = (String) args[i++];
            mTmpCustomColors = (int[]) args[i++];
            if (args.length >= 12) {
                mUntouchedValueItems = (BaseItem[]) args[i++];
                if (args.length >= 13) {
                    mUntouchedValueInt = (int) args[i++];
                    if (args.length >= 14) {
                        mIsMsSyncCollection = (boolean) args[i++];
                        if (args.length >= 15) {
                            mMsShowAutoColorMessage = (boolean) args[i++];
                            if (args.length >= 18) {
                                Category[] selectedCategories = (Category[]) args[i++];
                                // A null category array leaves mSelectedCategories null, which
                                // later makes the categories-color checks in onCreate and
                                // fillColorGrid false.
                                if (selectedCategories != null) {
                                    mSelectedCategories = new ArrayList<>(Arrays.asList(selectedCategories));
                                    if (mSelectedCategories.size() > 0) {
                                        // With categories [A(color 5), B(color 9)], the initial
                                        // category color is 5; only the first entry counts.
                                        mInitialCategoryColor = mSelectedCategories.get(0).getColor();
                                    }
                                }
                                mShowOnlyCategories = (boolean) args[i++];
                                mAccountName = (String) args[i];
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fresh creation keeps the constructor's values; forcing LTR on the window decor view
        // happens only here, because mForceLtr is not in the saved state.
        if (savedInstanceState == null) {
            if (mForceLtr) {
                View decor = mActivity.getWindow().getDecorView();
                decor.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        } else {
            // These keys must match the ones written in onSaveInstanceState; a missing key yields
            // null, 0 or false from the Bundle.
            mPreLoadedColors = savedInstanceState.getIntArray("key.extra.pre.loaded.colors");
            mSelectedColor = savedInstanceState.getInt("key.extra.selected.color");
            mCustomPicker = savedInstanceState.getBoolean("key.extra.custom.picker");
            mShowOpacity = savedInstanceState.getBoolean("key.extra.show.opacity");
            mLastUsedColorType = savedInstanceState.getInt("key.extra.last.used.color.type");
            mCustomColorButtonTxt = savedInstanceState.getString("key.extra.custom.color.button.text");
            mCustomColor = savedInstanceState.getInt("key.extra.custom.color");
            mCustomButtonIsNoFill = savedInstanceState.getBoolean("key.extra.custom.button.is.no.fill");
            mIsBaseItem = savedInstanceState.getBoolean("key.extra.is.base.item");
            mAccountType = savedInstanceState.getString("key.extra.account.type");
            mTmpCustomColors = savedInstanceState.getIntArray("key.extra.tmp.custom.colors");
            ArrayList<BaseItem> baseItems = savedInstanceState.getParcelableArrayList("key.extra.untouched.value.items");
            mUntouchedValueItems = baseItems != null ? baseItems.toArray(new BaseItem[0]) : null;
            mUntouchedValueInt = savedInstanceState.getInt("key.extra.untouched.value.int");
            mUntouchedValueString = savedInstanceState.getString("key.extra.untouched.value.string");
            mUntouchedValueString2 = savedInstanceState.getString("key.extra.untouched.value.string.2");
            mIsMsSyncCollection = savedInstanceState.getBoolean("key.extra.is.ms.sync.collection");
            mMsShowAutoColorMessage = savedInstanceState.getBoolean("key.extra.ms.show.auto.color.message");
            mSelectedCategories = savedInstanceState.getParcelableArrayList("key.extra.ms.selected.categories");
            mInitialCategoryColor = savedInstanceState.getInt("key.extra.ms.initial.category.color");
            mShowOnlyCategories = savedInstanceState.getBoolean("key.extra.ms.show.only.categories");
            mAccountName = savedInstanceState.getString("key.extra.account.name");
        }

        // The first page is always the initial one, since this is reset on every creation.
        mInitialTabPos = 0;
        mStartColor = mSelectedColor;
        // The calendar color counts as chosen when the start selection equals the custom color or,
        // with categories given, the first category's color; e.g. selected 5, custom 7, first
        // category 5 gives true.
        mCalendarColorSelected = mSelectedColor == mCustomColor ||
                (mSelectedCategories != null && mSelectedColor == mInitialCategoryColor);
        // Must run before any getColors call, which sizes its array from this list.
        mLastUsedCustomColors = getLastUsedColors();

        mColorPadding = (int) getResources().getDimension(R.dimen.dialog_colors_grid_item_padding);
    }

    @Override
    public boolean onPositiveButtonClicked() {
        if (showMsAutoColorMessage()) {
            MessageDialogFragment.showDialog(mActivity, this, null, R.string.no, R.string.yes,
                    args -> handleAutoColorCalendar(true),
                    () -> handleAutoColorCalendar(false),
                    getString(R.string.ms_auto_color_calendar_dialog_sync_colors_confirm_title),
                    getString(R.string.ms_auto_color_calendar_dialog_sync_colors_confirm_text));
            return false;
        }
        return super.onPositiveButtonClicked();
    }

    protected boolean showMsAutoColorMessage() {
        // True only for a calendar-edit caller with the flag still set; handleAutoColorCalendar
        // clears the flag after a yes.
        return mCallerFragment instanceof CalendarEditDialogFragment && mMsShowAutoColorMessage;
    }

    /**
     * Stores the answer in settings and then calls the superclass button handlers directly, so
     * this class's onPositiveButtonClicked is not re-entered and the question is not asked again.
     */
    protected void handleAutoColorCalendar(boolean autoColor) {
        mMsShowAutoColorMessage = !autoColor;
        SettingsHelper.Setup.setMsSyncAutoColorHintShown(mActivity, autoColor);

        // Yes runs the positive path and keeps the chosen color flow; no runs the negative path.
        if (autoColor) {
            super.onPositiveButtonClicked();
        } else {
            super.onNegativeButtonClicked();
        }

        // Only a yes also finishes the dialog and pops the fragment.
        if (autoColor) {
            finishDialogAndPopFragment(false);
        }
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        // The tab bar is set up by the superclass; this only decides whether to show its tabs and
        // which page to open.
        View view = super.getContentView(savedInstanceState);

        // With a single page the tabs are hidden; otherwise an offscreen page limit of 2 is set so
        // both pages can be created.
        if (shouldHideTabs()) {
            hideTabs();
        } else {
            setOffscreenPageLimit(2);
        }

        setPage(mInitialTabPos);

        return view;
    }

    private boolean shouldHideTabs() {
        // Tabs show only for an MS sync collection that is also a base item and is not limited to
        // categories; any other mix hides them.
        return (!mIsMsSyncCollection || !mIsBaseItem ||  mShowOnlyCategories);
    }

    protected View getCategoriesPickerContentView() {
        // Builds the categories page: a vertical RecyclerView whose adapter starts from
        // mSelectedCategories and lists the categories loaded for mAccountName.
        View view = inflateThemedView(mActivity, R.layout.dialog_categories);
        RecyclerView recyclerView = view.findViewById(R.id.dialog_categories_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(linearLayoutManager);

        mCategoriesAdapter = new CategoriesRecyclerViewAdapter(mActivity, mSelectedCategories);
        ArrayList<Category> categories = CategoriesLoaderHelper.loadCategories(mActivity, mAccountName);
        mCategoriesAdapter.setItems(categories);
        recyclerView.setAdapter(mCategoriesAdapter);

        // With no categories loaded, the list is hidden and the empty-state view is shown instead.
        if (categories.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            View emptyView = view.findViewById(R.id.dialog_categories_empty_view);
            emptyView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    protected View getColorPickerContentView() {
        // Builds the colors page: sizes both grids, picks which color arrays feed them, sets
        // header texts and the custom button and picker, then fills the grids.
        View view = inflateThemedView(mActivity, R.layout.dialog_colors);
        LinearLayout layout = view.findViewById(R.id.dialog_colors_layout);

        // With tabs visible, the top padding is replaced by the dialog padding dimension while the
        // other sides are kept.
        if (!shouldHideTabs()) {
            layout.setPadding(layout.getPaddingLeft(),
                    Math.round(mActivity.getResources().getDimension(R.dimen.dialog_padding)),
                    layout.getPaddingRight(),
                    layout.getPaddingBottom());
        }

        TextView supportedByGoogle = view.findViewById(R.id.dialog_colors_supported_by_google);
        TextView notSupportedByGoogle = view.findViewById(R.id.dialog_colors_not_supported_by_google);
        mColorGridOne = view.findViewById(R.id.dialog_colors_grid_one);
        mExtraColorGrid = view.findViewById(R.id.dialog_colors_grid_two);
        mButton = view.findViewById(R.id.dialog_colors_button);
        mPicker = view.findViewById(R.id.dialog_colors_picker);

        // Card side padding converted from pixels to dp, doubled and increased by 20 dp. For
        // example, 16 dp padding gives 16 * 2 + 20 = 52 dp of margin.
        int horizontalMarginDp = (int) (getResources().getDimension(R.dimen.dialog_card_bg_padding_left_right) / getResources().getDisplayMetrics().density);
        horizontalMarginDp = horizontalMarginDp * 2 + 20;

        int numberColumns;
        // Column count is the usable width divided by the cell width, capped. With 52 dp margin: a
        // 411 dp phone in portrait gets (411 - 52) / 48 = 7, under the cap of 9; an 800 dp tablet
        // gets (800 - 52) / 58 = 12, capped to 11.
        if (Util.isTablet(mActivity)) {
            numberColumns = Math.min((getResources().getConfiguration().screenWidthDp - horizontalMarginDp) / 58, 11);
        } else {
            boolean isLandscape = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            numberColumns = Math.min((getResources().getConfiguration().screenWidthDp - horizontalMarginDp) / 48, isLandscape ? 11 : 9);
        }

        // Both grids share the column count so their swatches line up.
        mColorGridOne.setColumnCount(numberColumns);
        mExtraColorGrid.setColumnCount(numberColumns);

        // Base items show the preloaded colors first and the additional base-item colors plus
        // custom ones second; MS collections show the preloaded colors first and the Google
        // calendar list plus custom ones second; any other caller gets a single merged grid.
        if (mIsBaseItem) {
            mColors = mPreLoadedColors;
            mExtraColors = getColors(true, false);
        } else if (mIsMsSyncCollection) {
            mColors = mPreLoadedColors;
            mExtraColors = getColors(false, true);
        } else {
            mColors = getColors(false, false);
        }

        // Both section headers appear only in the two-grid modes; in single-grid mode they are
        // hidden even though their text is still set.
        supportedByGoogle.setVisibility(mIsBaseItem || mIsMsSyncCollection ? View.VISIBLE : View.GONE);
        notSupportedByGoogle.setVisibility(mIsBaseItem || mIsMsSyncCollection ? View.VISIBLE : View.GONE);
        supportedByGoogle.setText(getFirstHeaderString(mAccountType, mIsMsSyncCollection));
        // For free users in this test group, the second header gets the pro suffix, matching
        // onClick, which sends clicks outside mColors to the upgrade screen.
        if (ABTesting.isFreeUserWithAlternativeProFeatureSet1(mActivity)) {
            notSupportedByGoogle.setText(ProUtil.addProSuffix(notSupportedByGoogle.getText().toString(), true, mActivity));
        }

        mExtraColorGrid.setVisibility(mIsBaseItem || mIsMsSyncCollection ? View.VISIBLE : View.GONE);

        // Custom color
        mButton.setText(mCustomColorButtonTxt);
        // A filled custom button shows mCustomColor; in no-fill mode it shows color 0 with both
        // flags set instead.
        if (!mCustomButtonIsNoFill) {
            mButton.setColor(mCustomColor, false, false);
        } else {
            mButton.setColor(0, true, true);
        }
        // The custom button is shown only when a label was passed, so callers opt in by giving its
        // text.
        mButton.setVisibility(mCustomColorButtonTxt != null ? View.VISIBLE : View.GONE);
        mButton.setOnClickListener(this);

        mPicker.setVisibility(mCustomPicker ? View.VISIBLE : View.GONE);
        // The picker swatch starts reset; fillColorGrid then paints it with the selection when the
        // selection is not one of the excluded values.
        mPicker.setColor(0, true, false);
        mPicker.setOnClickListener(this);
        mPicker.setText(mShowOpacity ? R.string.select_custom_color_transparency : R.string.select_custom_color);
        if (ABTesting.isFreeUserWithAlternativeProFeatureSet1(mActivity)) {
            mPicker.setText(ProUtil.addProSuffix(mPicker.getText().toString(), true, mActivity));
        }

        // Fills the grids last, after mColors, mExtraColors, mButton and mPicker are set, since
        // fillColorGrid uses all of them.
        updateColorGrids();

        return view;
    }

    @Override
    protected View getTabContentView(LayoutInflater inflater, ViewGroup container, final int position) {
        View layout;
        // Page 0 is the colors page unless only categories are wanted; every other position, and
        // page 0 in only-categories mode, gets the categories page.
        if (position == 0 && !mShowOnlyCategories) {
            layout = getColorPickerContentView();
        } else {
            layout = getCategoriesPickerContentView();
        }
        // Only the first page fits the pager height to its content; the page is added to the
        // container here before it is returned.
        if (position == 0) {
            adjustViewPagerHeight(layout);
        }
        container.addView(layout);
        return layout;
    }

    private void adjustViewPagerHeight(final View layout) {
        // Measures with unspecified size in both directions to get the content's natural height; a
        // height of 0 or less leaves the pager untouched.
        layout.measure(0, 0);
        int height = layout.getMeasuredHeight();
        if (height <= 0) return;
        int rootViewHeight = layout.getRootView().getHeight();
        float paddingPx = ColorUtil.dpToPx(mActivity.getResources(), 24);
        // Two tests: before the root view has a height, the content plus 24 dp must be smaller
        // than the pager's measured height; once it has one, the content must be under 70% of it.
        // For example, a 1000 px root and 650 px content pass, 750 px content does not.
        boolean keyboardIsShown = (rootViewHeight == 0 && layout.getMeasuredHeight() + paddingPx < mViewPager.getMeasuredHeight()) || (rootViewHeight != 0 && height < rootViewHeight * 0.7f);
        // When a test passes, the pager's height is set to the content height; the cast requires
        // the pager's layout params to be LinearLayout params.
        if (keyboardIsShown) {
            ((LinearLayout.LayoutParams) mViewPager.getLayoutParams()).height = height;
        }
    }

    @Override
    protected int[] getTabDrawableResIds() {
        // Mirrors shouldHideTabs except for the only-categories case: one palette icon unless both
        // MS and base-item flags are set, then one category icon or both icons.
        if (!mIsMsSyncCollection || !mIsBaseItem) {
            return new int[]{R.drawable.ic_color_lens_24dp};
        }
        if (mShowOnlyCategories) {
            return new int[]{R.drawable.ic_category_24dp};
        } else {
            return new int[]{R.drawable.ic_color_lens_24dp, R.drawable.ic_category_24dp};
        }
    }

    @Override
    protected String[] getTabContentDescriptions() {
        // Two descriptions unless only categories are shown.
        if (mShowOnlyCategories) {
            return new String[]{getString(R.string.categories)};
        } else {
            return new String[]{getString(R.string.widget_config_colors), getString(R.string.categories)};
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every field read back in onCreate is written here under the same key.
        outState.putIntArray("key.extra.pre.loaded.colors", mPreLoadedColors);
        outState.putInt("key.extra.selected.color", mSelectedColor);
        outState.putBoolean("key.extra.custom.picker", mCustomPicker);
        outState.putBoolean("key.extra.show.opacity", mShowOpacity);
        outState.putInt("key.extra.last.used.color.type", mLastUsedColorType);
        outState.putString("key.extra.custom.color.button.text", mCustomColorButtonTxt);
        outState.putInt("key.extra.custom.color", mCustomColor);
        outState.putBoolean("key.extra.custom.button.is.no.fill", mCustomButtonIsNoFill);
        outState.putBoolean("key.extra.is.base.item", mIsBaseItem);
        outState.putString("key.extra.account.type", mAccountType);
        outState.putIntArray("key.extra.tmp.custom.colors", mTmpCustomColors);
        // The item array is stored as an ArrayList because the Bundle holds parcelables as lists;
        // onCreate converts it back to an array.
        outState.putParcelableArrayList("key.extra.untouched.value.items", mUntouchedValueItems != null ? new ArrayList<>(Arrays.asList(mUntouchedValueItems)) : null);
        outState.putInt("key.extra.untouched.value.int", mUntouchedValueInt);
        outState.putString("key.extra.untouched.value.string", mUntouchedValueString);
        outState.putString("key.extra.untouched.value.string.2", mUntouchedValueString2);
        outState.putBoolean("key.extra.is.ms.sync.collection", mIsMsSyncCollection);
        outState.putBoolean("key.extra.ms.show.auto.color.message", mMsShowAutoColorMessage);
        // The categories group, including the only-categories flag and account name, is written
        // only after the categories page has built its adapter; otherwise restore gets null, 0 and
        // false for them.
        if (mCategoriesAdapter != null) {
            // Saves the adapter's current selection rather than the original list, so checks made
            // in the list survive recreation.
            outState.putParcelableArrayList("key.extra.ms.selected.categories", mCategoriesAdapter.getSelectedCategories());
            outState.putInt("key.extra.ms.initial.category.color", mInitialCategoryColor);
            outState.putBoolean("key.extra.ms.show.only.categories", mShowOnlyCategories);
            outState.putString("key.extra.account.name", mAccountName);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void handleListenersOrientationChange(String tag) {
        switch (tag) {
            case "TAG:color.picker.dialog.fragment.template.edit.color":
                if (mCallerFragment instanceof TemplateDialogFragment) {
                    setOnPositiveButtonClickedListener(((TemplateDialogFragment) mCallerFragment)::setColor);
                }
                break;
            case "TAG:color.picker.dialog.fragment.template.edit.categories":
                if (mCallerFragment instanceof TemplateDialogFragment) {
                    setOnPositiveButtonClickedListener(((TemplateDialogFragment) mCallerFragment)::setCategories);
                }
                break;
            case "TAG:color.picker.dialog.fragment.calendar.edit.calendar.color":
                if (mCallerFragment instanceof CalendarEditDialogFragment) {
                    setOnPositiveButtonClickedListener(((CalendarEditDialogFragment) mCallerFragment)::setCollectionColor);
                }
                break;
            case "TAG:color.picker.dialog.fragment.group.edit.calendar.color":
                if (mCallerFragment instanceof CollectionGroupDialogFragment) {
                    setOnPositiveButtonClickedListener(((CollectionGroupDialogFragment) mCallerFragment)::setCollectionColor);
                }
                break;
            case "TAG:color.picker.dialog.fragment.theme.color.pref":
                if (mCallerFragment instanceof ThemeColorPreferences) {
                    setOnPositiveButtonClickedListener(((ThemeColorPreferences) mCallerFragment)::applyAdditionalElementColor);
                }
                break;
            case "TAG:color.picker.dialog.fragment.theme.color.widget.prefs":
                if (mCallerFragment instanceof WidgetPreferenceFragment) {
                    setOnPositiveButtonClickedListener(((WidgetPreferenceFragment) mCallerFragment)::setChosenColor);
                }
                break;
            case "TAG:color.picker.dialog.fragment.theme.color.pref.day":
                if (mCallerFragment instanceof ThemeColorPreferences) {
                    setOnPositiveButtonClickedListener(((ThemeColorPreferences) mCallerFragment)::applyWeekdayColor);
                }
                break;
            case "TAG:color.picker.dialog.fragment.edit.calendar.color":
                if (mActivity instanceof EditActivity) {
                    setOnPositiveButtonClickedListener(((EditActivity) mActivity)::setColor);
                }
                break;
            case "TAG:color.picker.dialog.fragment.main.event.color":
                if (mActivity instanceof MainActivity) {
                    setOnPositiveButtonClickedListener(((MainActivity) mActivity)::setColor);
                }
                break;
            case "TAG:color.picker.dialog.fragment.colorize.days":
                if (mCallerFragment instanceof MonthFragment) {
                    setOnPositiveButtonClickedListener(((MonthFragment) mCallerFragment)::setColorizeDaysColor);
                }
                break;
            // Category edits from the main screen go to the detail fragment's current page; a
            // missing detail fragment or page leaves the listener unbound.
            case "TAG:color.picker.dialog.fragment.edit.categories":
                if (mActivity instanceof MainActivity) {
                    DetailFragment detailFragment = ((MainActivity) mActivity).getDetailFragment();
                    if (detailFragment != null) {
                        DetailFragmentPage currentPage = detailFragment.mPagerAdapter.getCurrentDetailFragmentPage();
                        if (currentPage != null) {
                            setOnPositiveButtonClickedListener(currentPage.getPageView()::setCategory);
                        }
                    }
                }
                break;
            case "TAG:color.picker.dialog.fragment.add.categories.multi.selection":
                if (mCallerFragment instanceof AddCategoriesDialogFragment) {
                    setOnPositiveButtonClickedListener(((AddCategoriesDialogFragment) mCallerFragment)::setCategoriesToAdd);
                }
                break;
            case "TAG:color.picker.dialog.fragment.remove.categories.multi.selection":
                if (mCallerFragment instanceof AddCategoriesDialogFragment) {
                    setOnPositiveButtonClickedListener(((AddCategoriesDialogFragment) mCallerFragment)::setCategoriesToRemove);
                }
                break;
        }
    }

    /**
     * Reads the stored last-used list for mLastUsedColorType; several types pick a dark or light
     * variant from the current theme.
     */
    private int[] getLastUsedColors() {
        String jsonColors = null;
        ArrayList<String> currentColors;
        int i;
        switch (mLastUsedColorType) {
            case 1:
                jsonColors = SettingsHelper.Eventdefaults.getEventColorsLastUsed(mActivity);
                break;
            case 2:
                if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mActivity))) {
                    jsonColors = SettingsHelper.Themecolor.getDarkThemesWeekdayColorsLastUsed(mActivity);
                } else {
                    jsonColors = SettingsHelper.Themecolor.getLightThemesWeekdayColorsLastUsed(mActivity);
                }
                break;
            case 3:
                if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mActivity))) {
                    jsonColors = SettingsHelper.Themecolor.getDarkThemesUiElementsColorLastUsed(mActivity);
                } else {
                    jsonColors = SettingsHelper.Themecolor.getLightThemesUiElementsColorLastUsed(mActivity);
                }
                break;
            case ColorUtil.LAST_USED_COLLECTION:
                jsonColors = SettingsHelper.UiCalendarColors.getCollectionColorsLastUsed(mActivity);
                break;
            case 5:
                jsonColors = SettingsHelper.Widget.getWidgetUiElementColorsLastUsed(mActivity);
                break;
            case 6:
                if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mActivity))) {
                    jsonColors = SettingsHelper.Month.getDarkThemesColorizeDaysCustomColorsLastUsed(mActivity);
                } else {
                    jsonColors = SettingsHelper.Month.getLightThemesColorizeDaysCustomColorsLastUsed(mActivity);
                }
                break;
        }

        // The setting holds a JSON array of numeric strings, e.g. ["10","20"] becomes {10, 20}; a
        // non-numeric entry makes Integer.parseInt throw NumberFormatException.
        if (jsonColors != null) {
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            currentColors = Util.getGson().fromJson(jsonColors, type);
            int[] lastUsedColors = new int[currentColors.size()];
            for (i = 0; i < currentColors.size(); i++) {
                lastUsedColors[i] = Integer.parseInt(currentColors.get(i));
            }
            return lastUsedColors;
        }

        // Unknown types, or a type whose setting returned null, give an empty array so later
        // length sums still work.
        return new int[]{};
    }

    /**
     * Builds base colors followed by last-used colors, then temporary custom colors, and finally
     * the start color when nothing else holds it; the first flag takes precedence over the second.
     */
    private int[] getColors(boolean additionalBaseItemColors, boolean msSyncCollection) {
        int[] colors;
        if (additionalBaseItemColors) {
            // The array is sized for all three parts at once; a null temporary list counts as 0.
            colors = new int[EventUtil.ADDITIONAL_BASE_ITEM_COLORS.length + mLastUsedCustomColors.length + (mTmpCustomColors != null ? mTmpCustomColors.length : 0)];

            int i;
            for (i = 0; i < EventUtil.ADDITIONAL_BASE_ITEM_COLORS.length; i++) {
                colors[i] = EventUtil.ADDITIONAL_BASE_ITEM_COLORS[i];
            }
        } else if (msSyncCollection) {
            colors = new int[EventUtil.GOOGLE_CALENDAR_COLORS.length + mLastUsedCustomColors.length + (mTmpCustomColors != null ? mTmpCustomColors.length : 0)];

            int i;
            for (i = 0; i < EventUtil.GOOGLE_CALENDAR_COLORS.length; i++) {
                colors[i] = EventUtil.GOOGLE_CALENDAR_COLORS[i];
            }
        } else {
            // This branch requires mPreLoadedColors to be non-null.
            colors = new int[mPreLoadedColors.length + mLastUsedCustomColors.length + (mTmpCustomColors != null ? mTmpCustomColors.length : 0)];

            int i;
            for (i = 0; i < mPreLoadedColors.length; i++) {
                colors[i] = mPreLoadedColors[i];
            }
        }

        // Last used and temporary custom colors follow right after the base colors
        int pos = colors.length - mLastUsedCustomColors.length - (mTmpCustomColors != null ? mTmpCustomColors.length : 0);
        // Copies the last-used colors after the base part. For example, 3 base, 2 last-used and 1
        // temporary color give a 6-slot array with pos starting at 6 - 2 - 1 = 3.
        for (int col : mLastUsedCustomColors) {
            colors[pos] = col;
            pos++;
        }

        if (mTmpCustomColors != null) {
            for (int col : mTmpCustomColors) {
                colors[pos] = col;
                pos++;
            }
        }

        // Adds the start color as one extra swatch when it is neither the custom color, already in
        // the list or the preloaded colors, nor a selected category's color, so the original
        // choice stays visible; the 6-slot array above would grow to 7.
        if (mStartColor != mCustomColor
                && !ColorUtil.arrayContainsColor(colors, mStartColor)
                && !ColorUtil.arrayContainsColor(mPreLoadedColors, mStartColor)
                && !ColorUtil.isColorEqualsCategoryColor(mStartColor, mSelectedCategories)) {
            colors = Arrays.copyOf(colors, colors.length + 1);
            colors[colors.length - 1] = mStartColor;
        }

        return colors;
    }

    public static int[] removeInvalidMsColors(int[] colors) {
        // Drops every 0 entry, e.g. {0, 5, 0, 7} becomes {5, 7}.
        return Arrays.stream(colors).filter(value -> value != 0).toArray();
    }

    private String getFirstHeaderString(String accountType, boolean isMsSyncCollection) {
        // The Google header is used for the "com.google" account type; otherwise MS collections
        // that are not base items get the Outlook header and everything else gets the standard
        // one.
        if (isGoogleAccount(accountType)) {
            return mActivity.getString(R.string.color_picker_dialog_colors_supported_by_google_header);
        } else if (isMsSyncCollection && !mIsBaseItem) {
            return mActivity.getString(R.string.ms_color_picker_dialog_colors_supported_by_outlook_header);
        } else {
            return mActivity.getString(R.string.color_picker_dialog_colors_standard_colors_header);
        }
    }

    private boolean isGoogleAccount(String accountType) {
        return accountType != null && accountType.equals("com.google");
    }

    private void updateColorGrids() {
        // The second grid is refilled only in the two modes where it is visible.
        fillColorGrid(mActivity, mColorGridOne, mColors);
        if (mIsBaseItem || mIsMsSyncCollection) {
            fillColorGrid(mActivity, mExtraColorGrid, mExtraColors);
        }
    }

    /**
     * Makes the grid's child count equal the color count, then binds each child to one color with
     * its drawable, padding, tag and click listener.
     */
    private void fillColorGrid(final Context context, GridLayout gridLayout, int[] colors) {
        if (gridLayout == null) return;
        int gridSize = gridLayout.getChildCount();
        int colorsSize = colors != null ? colors.length : 0;

        // Only one of these loops runs: a 5-child grid with 7 colors gets 2 new items appended; a
        // 9-child grid with 7 colors loses 2 items from the front.
        for (int i = 0; i < colorsSize - gridSize; i++) {
            gridLayout.addView(LayoutInflater.from(context).inflate(R.layout.dialog_colors_item, gridLayout, false));
        }
        for (int i = 0; i < gridSize - colorsSize; i++) {
            gridLayout.removeViewAt(0);
        }

        for (int i = 0; i < colorsSize; i++) {
            final int color = colors[i];
            ImageView currentColorView = (ImageView) gridLayout.getChildAt(i);

            int opacityGradientSize = 0;
            // With opacity shown, the gradient spans the full item size for the selected swatch
            // and the size minus both paddings for others, so it matches the visible area.
            if (mShowOpacity) {
                opacityGradientSize = (int) context.getResources().getDimension(R.dimen.dialog_colors_grid_item_size);
                if (color != mSelectedColor) {
                    opacityGradientSize -= (2 * mColorPadding);
                }
            }
            // Passes the view's current drawable along with the color, so a refill reuses what the
            // swatch already shows.
            currentColorView.setImageDrawable(ColorUtil.getColorDrawable(getResources(), currentColorView.getDrawable(), color, false, mShowOpacity, opacityGradientSize, context, false));

            // The selected swatch loses its padding and so draws larger; when a color appears in
            // both grids or twice, each copy is marked.
            if (color == mSelectedColor) {
                currentColorView.setPadding(0, 0, 0, 0);
            } else {
                currentColorView.setPadding(mColorPadding, mColorPadding, mColorPadding, mColorPadding);
            }

            currentColorView.setClickable(true);
            currentColorView.setFocusable(true);
            // The tag carries the color, which onClick reads back as an Integer.
            currentColorView.setTag(color);
            currentColorView.setContentDescription(mActivity.getString(R.string.widget_colorbox) + color);
            currentColorView.setOnClickListener(this);
        }

        // The calendar/category color and the "no fill" value are not shown in the picker
        if ((mSelectedColor != mCustomColor
                && (mSelectedCategories == null || mSelectedColor != mInitialCategoryColor)
                || mSelectedColor == -1 || mSelectedColor == -14935012)
                && (!mCustomButtonIsNoFill || mSelectedColor != Integer.MAX_VALUE)) {
            // Paints the picker swatch with the selection unless the selection is the custom or
            // first category color, or the no-fill value when no-fill mode is on; the two literal
            // values override the first exclusion.
            mPicker.setColor(mSelectedColor, false, false);
        }
    }

    @Override
    public void onClick(View v) {
        // Three click sources: the custom picker swatch, the custom button, and any grid swatch,
        // which is recognised by exclusion.
        if (v == mPicker) {
            // Free users in this test group are sent to the upgrade screen instead of the custom
            // picker; the early return skips the typeface reset below.
            if (ABTesting.isFreeUserWithAlternativeProFeatureSet1(mActivity)) {
                Intent getProIntent = GoProActivity.getIntent(mActivity, 7, "pro_package_full");
                startActivityForResult(getProIntent, -1);
                return;
            } else {
                // The custom picker reports back through handleSelectedColor, starting from the
                // current selection and opacity setting.
                CustomColorPickerDialogFragment.showDialog(mActivity, this, "TAG:cusom.color.picker.dialog.fragment", R.string.cancel, R.string.ok,
                        this::handleSelectedColor, mSelectedColor, mShowOpacity);
            }
        } else if (v == mButton) {
            // No-fill mode stores Integer.MAX_VALUE as the selection and bolds the button; a
            // filled button selects the custom color and marks the calendar color as chosen. Both
            // reset the picker swatch.
            if (mCustomButtonIsNoFill) {
                mCalendarColorSelected = false;
                mSelectedColor = Integer.MAX_VALUE;
                mPicker.setColor(0, true, false);
                mButton.setTypeface(null, Typeface.BOLD);
            } else {
                mCalendarColorSelected = true;
                mSelectedColor = mCustomColor;
                mPicker.setColor(0, true, false);
            }
            updateColorGrids();
        } else {
            mCalendarColorSelected = false;

            // For free users in this test group, a color counts as free only if it is in mColors;
            // others, such as colors from the second grid, open the upgrade screen without
            // changing the selection.
            if (ABTesting.isFreeUserWithAlternativeProFeatureSet1(mActivity)) {
                boolean isProColor = false;
                int color = (int) v.getTag();

                for (int col : mColors) {
                    if (col == color) {
                        isProColor = true;
                        break;
                    }
                }

                if (!isProColor) {
                    Intent getProIntent = GoProActivity.getIntent(mActivity, 7, "pro_package_full");
                    startActivityForResult(getProIntent, -1);
                    return;
                }
            }

            // Selecting a swatch only changes mSelectedColor; redrawing moves the enlarged,
            // unpadded look to the new swatch.
            mSelectedColor = (int) v.getTag();
            updateColorGrids();
        }

        // Any choice other than the custom button removes its bold text in no-fill mode.
        if (mCustomButtonIsNoFill && v != mButton) {
            mButton.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Callback from the custom picker: takes the returned color as the selection, adds it to the
     * temporary colors if no list holds it yet, rebuilds the affected color list and redraws.
     */
    public void handleSelectedColor(Bundle args) {
        if (args != null && args.containsKey("return_extra_selected_color")) {
            mCalendarColorSelected = false;
            mSelectedColor = args.getInt("return_extra_selected_color");

            // The array has room for one more color; it is used only when the color is new to an
            // existing temporary list.
            int[] tmpColors = new int[mTmpCustomColors != null ? mTmpCustomColors.length + 1 : 1];

            if (mTmpCustomColors != null && addColorToTmpColors(mSelectedColor)) {
                System.arraycopy(mTmpCustomColors, 0, tmpColors, 0, mTmpCustomColors.length);
                tmpColors[tmpColors.length - 1] = mSelectedColor;
                mTmpCustomColors = tmpColors;
            } else if (addColorToTmpColors(mSelectedColor)) {
                mTmpCustomColors = new int[1];
                mTmpCustomColors[0] = mSelectedColor;
            }

            // Rebuilds the same list that getColorPickerContentView filled from getColors, so the
            // new temporary color appears in the grid where custom colors live.
            if (mIsBaseItem) {
                mExtraColors = getColors(true, false);
            } else if (mIsMsSyncCollection) {
                mExtraColors = getColors(false, true);
            } else {
                mColors = getColors(false, false);
            }

            updateColorGrids();
            // Refits the pager to the first page, since the grid may have gained a row.
            adjustViewPagerHeight(mViewPager.getChildAt(0));
        }
    }

    private boolean addColorToTmpColors(int selectedColor) {
        // The no-fill value is never stored as a temporary color.
        if (mCustomButtonIsNoFill && selectedColor == Integer.MAX_VALUE) {
            return false;
        }

        // Returns true only when the color is in none of the shown or stored lists, so no swatch
        // appears twice.
        if (mTmpCustomColors == null) {
            return (!ColorUtil.arrayContainsColor(mPreLoadedColors, mSelectedColor)
                    && !ColorUtil.arrayContainsColor(mColors, mSelectedColor)
                    && !ColorUtil.arrayContainsColor(mExtraColors, mSelectedColor)
                    && !ColorUtil.arrayContainsColor(mLastUsedCustomColors, mSelectedColor));
        }

        return (!ColorUtil.arrayContainsColor(mTmpCustomColors, selectedColor)
                && !ColorUtil.arrayContainsColor(mPreLoadedColors, selectedColor)
                && !ColorUtil.arrayContainsColor(mColors, selectedColor)
                && !ColorUtil.arrayContainsColor(mExtraColors, selectedColor)
                && !ColorUtil.arrayContainsColor(mLastUsedCustomColors, selectedColor));
    }

    @Override
    protected Bundle returnValues() {
        // Marks the result as a palette color when it is the no-fill value or any of the preloaded
        // colors; a custom or last-used color gives false.
        boolean isFromPalette = mCustomButtonIsNoFill && mSelectedColor == Integer.MAX_VALUE;
        if (!isFromPalette && mPreLoadedColors != null) {
            for (int color : mPreLoadedColors) {
                if (color == mSelectedColor) {
                    isFromPalette = true;
                    break;
                }
            }
        }

        Bundle returnValues = new Bundle();
        // The selection, temporary colors and flags are always written; untouched items and
        // categories are written only when present.
        returnValues.putInt("content_selected_color", mSelectedColor);
        returnValues.putIntArray("content_tmp_custom_colors", mTmpCustomColors);
        returnValues.putBoolean("content_is_from_palette", isFromPalette);
        returnValues.putBoolean("content_calendar_color_selected", mCalendarColorSelected);
        if (mUntouchedValueItems != null) {
            returnValues.putParcelableArrayList("content_untouched_value_items", new ArrayList<>(Arrays.asList(mUntouchedValueItems)));
        }
        returnValues.putInt("content_untouched_value_int", mUntouchedValueInt);
        returnValues.putString("content_untouched_value_string", mUntouchedValueString);
        returnValues.putString("content_untouched_value_string_2", mUntouchedValueString2);
        // Category results appear only when the categories page was built; the initial category
        // color travels with them so the receiver can compare.
        if (mCategoriesAdapter != null) {
            returnValues.putParcelableArrayList("selected_categories", mCategoriesAdapter.getSelectedCategories());
            returnValues.putInt("key.extra.ms.initial.category.color", mInitialCategoryColor);
        }
        return returnValues;
    }

    @Override
    public int getContentViewResId() {
        // Layout holding the tab bar and pager that the superclass fills with the tab pages.
        return R.layout.dialog_color_picker;
    }

    @Override
    protected String[] getTabTitles() {
        // No text titles; the tabs use the icons from getTabDrawableResIds.
        return new String[0];
    }

    @Override
    protected String getTitle() {
        // Null title, so the dialog shows no title text.
        return null;
    }

    @Override
    protected boolean showFullscreenInLandscapeOnPhones() {
        // On phones in landscape the dialog is shown full screen.
        return true;
    }
}
