/*
 * Backs a sticky-header checklist of suggested templates in which event and task templates form
 * separate sections. mSelections holds one checkbox state per index of mTemplateSuggestions, and
 * setTemplateSuggestions must run before any rows are bound because it creates that array. Each
 * section header has a check-all button whose behavior is driven by mCheckAllModeEvents or
 * mCheckAllModeTasks, and ticking rows keeps those flags in step with how many templates are
 * checked. Every checkbox change also reports the total number of selected templates to
 * TemplateSelectionChangedListener, and the fragment reads the result through
 * getSelectedTemplates.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.Template;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.ops.TasklistLoaderHelper;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.bizcal.view.IconImageView;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TemplateSetupAssistantDialogListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private final BaseActivity mActivity;
    private final TemplateSetupAssistantDialogFragment mFragment;
    private final LayoutInflater mInflater;
    private Template[] mTemplateSuggestions;
    /**
     * This array is parallel to mTemplateSuggestions by index and stays null until
     * setTemplateSuggestions or setSelections assigns it.
     */
    private boolean[] mSelections;
    private final int mDefaultIconColor;
    private final boolean mRightToLeftLayout;
    private final TemplateSelectionChangedListener mTemplateSelectionChangedListener;
    /**
     * When true, the next click on the event header checks every event template and the header
     * shows an empty box; when false, the click clears them all.
     */
    private boolean mCheckAllModeEvents;
    private boolean mCheckAllModeTasks;
    /**
     * These counts hide the check-all button for sections with one template or none, and give the
     * full-section threshold used when updating the check-all modes.
     */
    private int mNumberEventTemplates;
    private int mNumberTaskTemplates;

    TemplateSetupAssistantDialogListAdapter(BaseActivity activity, TemplateSetupAssistantDialogFragment fragment, TemplateSelectionChangedListener templateSelectionChangedListener) {
        mActivity = activity;
        mFragment = fragment;
        mInflater = LayoutInflater.from(mActivity);
        mTemplateSuggestions = new Template[0];
        mTemplateSelectionChangedListener = templateSelectionChangedListener;

        TypedValue value = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.iconColor, value, true);
        mDefaultIconColor = ContextCompat.getColor(activity, value.resourceId);
        mRightToLeftLayout = Util.isRightToLeft(mActivity);
    }

    private void bindTemplateView(View v, int position, final TemplateViewHolder viewHolder, final Template template) {
        // The icon color is chosen in priority order: a non-zero custom color first, then the
        // color of the template's calendar or task list, and otherwise the theme icon color. This
        // includes the case where the named collection cannot be loaded.
        if (template.getCustomColor() != null && template.getCustomColor() != 0) {
            viewHolder.templateIcon.setIconColor(template.getCustomColor());
        } else if (template.isEventTemplate() && !TextUtils.isEmpty(template.getCalendar())) {
            BaseCollection eventCalendar = CalendarLoaderHelper.loadCalendar(mActivity, template.getCalendar(), true);
            if (eventCalendar != null) {
                viewHolder.templateIcon.setIconColor(eventCalendar.getColor());
            } else {
                viewHolder.templateIcon.setIconColor(mDefaultIconColor);
            }
        } else if (!template.isEventTemplate() && !TextUtils.isEmpty(template.getCalendar())) {
            BaseCollection taskCalendar = TasklistLoaderHelper.loadTasklist(mActivity, template.getCalendar());
            if (taskCalendar != null) {
                viewHolder.templateIcon.setIconColor(taskCalendar.getColor());
            } else {
                viewHolder.templateIcon.setIconColor(mDefaultIconColor);
            }
        } else {
            viewHolder.templateIcon.setIconColor(mDefaultIconColor);
        }

        viewHolder.templateIcon.setImageDrawable(
                ContextCompat.getDrawable(
                        mActivity,
                        template.isEventTemplate()
                                ? R.drawable.ic_template_event_24dp
                                : R.drawable.ic_template_task_24dp));

        viewHolder.templateTitle.setText(template.getTemplateName());
        viewHolder.templateInfo.setText(template.getTemplateInfo(mActivity));
        // Tags carry the row position because the checkbox and edit listeners are created once per
        // inflated view and reused as the view is recycled. The tag must be set before setChecked,
        // which can fire the checked-change listener.
        viewHolder.templateCheckBox.setTag(position);
        viewHolder.templateEdit.setTag(position);
        viewHolder.templateCheckBox.setChecked(mSelections[position]);

        // A row click just flips the checkbox, so the selection bookkeeping all happens in the
        // checkbox's change listener.
        v.setOnClickListener(v1 -> viewHolder.templateCheckBox.setChecked(!viewHolder.templateCheckBox.isChecked()));
    }

    @Override
    public int getCount() {
        return mTemplateSuggestions.length;
    }

    @Override
    public long getHeaderId(int i) {
        // Header id 0 marks event templates and 1 marks task templates; consecutive rows sharing
        // an id appear under one header.
        return mTemplateSuggestions[i].isEventTemplate() ? 0 : 1;
    }

    @Override
    public View getHeaderView(int i, View v, ViewGroup viewGroup) {
        // The recycled header view passed in is ignored, and a new header is inflated on every
        // call.
        LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.dialog_template_setup_assistant_header, viewGroup, false);
        final boolean isEventTemplate = mTemplateSuggestions[i].isEventTemplate();

        TextView txtTitle = (TextView) row.findViewById(R.id.template_setup_assistant_header_text);
        txtTitle.setText(mTemplateSuggestions[i].isEventTemplate() ? R.string.suggested_event_templates : R.string.suggested_task_templates);

        IconImageButton checkAll = (IconImageButton) row.findViewById(R.id.template_setup_assistant_header_check_all);

        checkAll.setImageResource((isEventTemplate && mCheckAllModeEvents) || (!isEventTemplate && mCheckAllModeTasks)
                ? R.drawable.ic_check_box_outline_blank_24dp
                : R.drawable.ic_check_box_24dp);

        // Suppose there are three event templates and the mode is true: a click sets all three to
        // true, flips the mode to false and refreshes, so the header shows a checked box. The next
        // click then clears all three.
        checkAll.setOnClickListener(v1 -> {
            for (int j = 0; j < mTemplateSuggestions.length; j++) {
                if (isEventTemplate == mTemplateSuggestions[j].isEventTemplate()) {
                    mSelections[j] = isEventTemplate ? mCheckAllModeEvents : mCheckAllModeTasks;
                }
            }

            if (isEventTemplate) {
                mCheckAllModeEvents = !mCheckAllModeEvents;
            } else {
                mCheckAllModeTasks = !mCheckAllModeTasks;
            }

            notifyDataSetChanged();
        });

        checkAll.setVisibility(((isEventTemplate && mNumberEventTemplates > 1) || (!isEventTemplate && mNumberTaskTemplates > 1)) ? View.VISIBLE : View.GONE);

        return row;
    }

    @Override
    public Object getItem(int i) {
        return mTemplateSuggestions[i];
    }

    @Override
    public long getItemId(int i) {
        // The id comes from the template's hashCode rather than its position.
        return mTemplateSuggestions[i].hashCode();
    }

    ArrayList<Template> getSelectedTemplates() {
        ArrayList<Template> selectedTemplates = new ArrayList<>();

        for (int j = 0; j < mSelections.length; j++) {
            if (mSelections[j]) {
                selectedTemplates.add(mTemplateSuggestions[j]);
            }
        }

        return selectedTemplates;
    }

    /**
     * This returns the adapter's own array, not a copy, so any writes to it change the selections
     * directly.
     */
    boolean[] getSelections() {
        return mSelections;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        final TemplateViewHolder viewHolder;
        // A view is reused only if it already carries a holder; otherwise a new row is inflated
        // and its listeners are attached.
        if (v == null || v.getTag() == null) {
            v = mInflater.inflate(R.layout.dialog_template_setup_assistant_item, viewGroup, false);

            viewHolder = new TemplateViewHolder();
            viewHolder.templateIcon = (IconImageView) v.findViewById(R.id.template_setup_assistant_item_icon);
            viewHolder.templateTitle = (TextView) v.findViewById(R.id.template_setup_assistant_item_name);
            viewHolder.templateInfo = (TextView) v.findViewById(R.id.template_setup_assistant_item_info);
            if (mRightToLeftLayout) {
                viewHolder.templateTitle.setTextDirection(View.TEXT_DIRECTION_RTL);
                viewHolder.templateInfo.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            viewHolder.templateEdit = (ImageButton) v.findViewById(R.id.template_setup_assistant_item_edit);
            viewHolder.templateEdit.setOnClickListener(v12 -> {
                int position = (int) v12.getTag();

                // The edit dialog opens for the suggestion at the tagged position, and on return
                // it hands the result to the fragment's setTemplateSuggestions.
                TemplateDialogFragment.showDialog(
                        mActivity,
                        mFragment,
                        "TAG:template.dialog.fragment.setup.assistant",
                        mFragment::setTemplateSuggestions,
                        mTemplateSuggestions[position],
                        false,
                        false,
                        true);
            });
            viewHolder.templateCheckBox = (CheckBox) v.findViewById(R.id.template_setup_assistant_item_checkbox);

            viewHolder.templateCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int positionSelected = (int) buttonView.getTag();

                // Every change recounts the selections across all rows, so the total sent to the
                // listener stays correct whichever row changed.
                mSelections[positionSelected] = isChecked;

                int countEventTemplatesSelected = 0;
                int countTaskTemplatesSelected = 0;

                for (int j = 0; j < mSelections.length; j++) {
                    if (mSelections[j]) {
                        if (mTemplateSuggestions[j].isEventTemplate()) {
                            countEventTemplatesSelected++;
                        } else {
                            countTaskTemplatesSelected++;
                        }
                    }
                }

                mTemplateSelectionChangedListener.onTemplateSelectionChanged(countEventTemplatesSelected + countTaskTemplatesSelected);

                boolean isEventTemplate = mTemplateSuggestions[positionSelected].isEventTemplate();

                // Take two event templates with both checked: the count is 2, which is not below
                // 2, so the mode becomes false and the header offers "clear all". Unchecking one
                // gives 1 < 2, so it flips back to true. A refresh happens only when the mode
                // flips, and it redraws the header icon.
                if (isEventTemplate) {
                    if (mCheckAllModeEvents != countEventTemplatesSelected < mNumberEventTemplates) {
                        mCheckAllModeEvents = countEventTemplatesSelected < mNumberEventTemplates;
                        notifyDataSetChanged();
                        return;
                    }
                }

                if (!isEventTemplate) {
                    if (mCheckAllModeTasks != countTaskTemplatesSelected < mNumberTaskTemplates) {
                        mCheckAllModeTasks = countTaskTemplatesSelected < mNumberTaskTemplates;
                        notifyDataSetChanged();
                    }
                }
            });

            v.setTag(viewHolder);
        } else {
            viewHolder = (TemplateViewHolder) v.getTag();
        }

        bindTemplateView(v, i, viewHolder, mTemplateSuggestions[i]);

        return v;
    }

    /**
     * This replaces the whole selection array; its length has to match the current suggestions for
     * the index lookups to work. Calling it before setTemplateSuggestions with an array of
     * matching length keeps those states.
     */
    void setSelections(boolean[] selections) {
        mSelections = selections;
        notifyDataSetChanged();
    }

    /**
     * Counts are rebuilt from scratch each time. If the new array has the same length as the old
     * selections, the existing checks are kept by index even when different templates now sit at
     * those indexes. Otherwise everything is cleared and both check-all modes are reset to true.
     */
    void setTemplateSuggestions(Template[] templateSuggestions) {
        mNumberEventTemplates = 0;
        mNumberTaskTemplates = 0;

        this.mTemplateSuggestions = templateSuggestions;

        if (mSelections == null || mSelections.length != templateSuggestions.length) {
            mSelections = new boolean[templateSuggestions.length];
            mCheckAllModeEvents = true;
            mCheckAllModeTasks = true;
        }

        for (Template t : templateSuggestions) {
            if (t.isEventTemplate()) {
                mNumberEventTemplates++;
            } else {
                mNumberTaskTemplates++;
            }
        }

        notifyDataSetChanged();
    }

    private static class TemplateViewHolder {
        IconImageView templateIcon;
        TextView templateTitle;
        TextView templateInfo;
        ImageButton templateEdit;
        CheckBox templateCheckBox;
    }

    public interface TemplateSelectionChangedListener {
        /**
         * Receives the combined number of checked event and task templates after each checkbox
         * change.
         */
        void onTemplateSelectionChanged(int templatesSelected);
    }
}
