/*
 * Adapts the agenda list for printing by letting AgendaAdapter bind each header and row and then
 * overriding the result. Rows get white backgrounds, print colors, hidden map and postpone icons
 * and text scaled by a print factor, and no row is enabled. The setters change values the parent
 * reads while binding and call notifyDataSetChanged so that bound rows pick them up.
 */
package com.welmerel.bizcal.ui.content;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.view.ColoredBox;
import com.welmerel.bizcal.view.DateDayText;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PrintAgendaAdapter extends AgendaAdapter {

    private int mDividerColor;
    private int mPrintWidth;
    /**
     * Multiplier for the name text, info text and emoticon sizes; 1 keeps the parent's sizes.
     */
    private float mPrintTextSizeFactor = 1f;

    public PrintAgendaAdapter(BaseActivity activity, StickyListHeadersListView listView, boolean isTaskAgenda, boolean fromWidget) {
        // Passes null or false for the parent's other arguments. init then turns off empty days,
        // fading of past events, reminder times and contact badges.
        super(activity, null, listView, isTaskAgenda, fromWidget, false, false, null, null);
        init(activity);
    }

    private void init(BaseActivity activity) {
        mShowEmptyDays = false;
        mFadePastEvents = false;
        mShowReminderTime = false;
        mUseContactBadges = false;
        mDividerColor = ContextCompat.getColor(activity, R.color.print_month_week_grid_dividers);
    }

    @Override
    public boolean isEnabled(int position) {
        // false for every position keeps printed rows from reacting to taps or selection.
        return false;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View header = super.getHeaderView(position, convertView, parent);
        header.setBackgroundColor(Color.WHITE);
        DateDayText dateDayText = (DateDayText) header.findViewById(R.id.agenda_header_text);
        dateDayText.setUseForPrinting(true);

        // Screens whose smallest width is at least 720dp raise the header's minimum height by 1.1,
        // and those of 920dp or more by 1.2. For example, mHeaderMinSize 100 at 800dp gives 110.
        int smallestWidth = mActivity.getResources().getConfiguration().smallestScreenWidthDp;

        if (smallestWidth >= 720) {
            float factor = smallestWidth >= 920 ? 1.2f : 1.1f;
            dateDayText.setMinimumHeight(Math.round(mHeaderMinSize * factor));
        }
        header.findViewById(R.id.agenda_header_create).setVisibility(View.GONE);
        header.findViewById(R.id.agenda_header_divider).setBackgroundColor(mDividerColor);

        // Only event agendas get the extra top padding; task agendas keep the parent's header
        // padding.
        if (!mUsedForTasks) {
            int paddingTop = Math.round(mActivity.getResources().getDimension(R.dimen.agenda_item_padding_vertical));
            View paddingLayout = header.findViewById(R.id.agenda_header_layout_padding);
            paddingLayout.setPaddingRelative(mHeaderPadding, paddingTop, 0, 0);
        }
        return header;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setBackgroundColor(Color.WHITE);
        // The tag is the ViewHolder that super.getView attached, so the parent must bind the row
        // before these overrides.
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.iconViewMap.setVisibility(View.GONE);
        viewHolder.iconViewPostpone.setVisibility(View.GONE);

        viewHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeNameText * mPrintTextSizeFactor);
        viewHolder.nameText.setTextColor(ContextCompat.getColor(mActivity, R.color.agenda_item_text_primary));

        viewHolder.infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeInfoText * mPrintTextSizeFactor);
        viewHolder.infoText.setTextColor(ContextCompat.getColor(mActivity, R.color.print_day_number_present));

        viewHolder.checkBox.setPlainColor(ContextCompat.getColor(mActivity, R.color.icon_color));

        viewHolder.spaceForPrinting.setVisibility(View.VISIBLE);

        return view;
    }

    public void setPrintTextSizeFactor(float factor) {
        mPrintTextSizeFactor = factor;
        // Emoticon size is the base dimension times the title font setting read as a percentage,
        // times the factor. For example, 20px at 120 with factor 1.5 gives 20*120/100*1.5 = 36px.
        mEmoticonBeforeTitleSize = ((mActivity.getResources().getDimension(R.dimen.agenda_emoticon_size) * Settings.UiFontsize.getFontAgendaTitle(mActivity)) / 100) * mPrintTextSizeFactor;
        notifyDataSetChanged();
    }

    public void setAgendaShowDescription(int value) {
        mDescriptionMaxLines = value;
        notifyDataSetChanged();
    }

    public void setColorBoxSize(int colorBoxSize) {
        mColorBoxSize = colorBoxSize;
        // Header padding and badge size are recomputed from the new box size so headers and badges
        // match after the rebind.
        mHeaderPadding = ColoredBox.getHeaderPadding(mActivity, mColorBoxLayout, mColorBoxSize);
        mBadgeSizeInPixels = ColoredBox.getBoxSizeInPixels(mActivity, mColorBoxSize);
        notifyDataSetChanged();
    }

    public void setPrintWidth(int printWidth) {
        // Only stores the value; unlike the other setters it does not call notifyDataSetChanged.
        mPrintWidth = printWidth;
    }

    /**
     * The empty body makes this callback do nothing in the printed list.
     */
    protected void timeBoxClicked(BaseItem item, ColoredBox view) {
    }
}
