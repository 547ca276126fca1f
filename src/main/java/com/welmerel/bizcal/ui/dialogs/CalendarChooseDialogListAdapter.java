/*
 * Backs the sticky-header list of a chooser dialog that shows a mixed array of collections
 * (calendars, tasklists, birthday types) and templates. getView picks one of two row layouts by
 * item type and hands the row to bindCollectionView or bindTemplateView. getHeaderId and
 * getHeaderView split the rows into sections by account or template kind. Collection taps go to a
 * CollectionClickedListener and, in multi-select mode, toggle entries in a shared list of selected
 * positions. Template rows set or clear the default template on long-click, and open edit and
 * delete dialogs whose callbacks refill the list from TemplatesManager.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.Template;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.ops.TasklistLoaderHelper;
import com.welmerel.bizcal.data.ops.TemplatesManager;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.data.sync.noos.UserManagerHelper;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ColorCheckbox;
import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.bizcal.view.IconTextView;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CalendarChooseDialogListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    protected Fragment mFragment;
    protected BaseActivity mActivity;
    private TemplatesManager mTemplatesManager;
    private Object[] mItems;
    /**
     * Holds adapter positions, not items, so setItems leaves it untouched. getSelectedPositions
     * hands out this live list, and setSelectedPositions swaps in the caller's list by reference.
     */
    private ArrayList<Integer> mSelectedPositions = new ArrayList<>();

    private final CollectionClickedListener mCollectionClickedListener;
    /**
     * Package-private and may be null, in which case tapping a template row does nothing.
     */
    TemplateClickedListener mTemplateClickedListener;

    private final boolean mShowHeaderAsSubHeader;
    private final boolean mMultiSelect;
    private final boolean mRightToLeftLayout;

    /**
     * Header labels for template sections, used both as header text and, through their hash, as
     * header ids. The pro suffix is added in the constructor, so ids are computed from the final,
     * possibly suffixed strings.
     */
    private String mTemplateEvent;
    private String mTemplateTask;
    /**
     * Fallback template icon color, resolved once from the theme.
     */
    int mDefaultIconColor;

    /**
     * Convenience form with no template listener, normal (not sub-) headers and single selection.
     */
    public CalendarChooseDialogListAdapter(BaseActivity activity, Fragment fragment, Object[] items, CollectionClickedListener collectionClickedListener) {
        this(activity, fragment, items, collectionClickedListener, null, false, false);
    }

    public CalendarChooseDialogListAdapter(BaseActivity activity, Fragment fragment, Object[] items, CollectionClickedListener collectionClickedListener, TemplateClickedListener templateClickedListener, boolean showHeaderAsSubHeader, boolean multiSelect) {
        mActivity = activity;
        mFragment = fragment;
        mTemplatesManager = new TemplatesManager(activity);
        mItems = items;
        mCollectionClickedListener = collectionClickedListener;
        mTemplateClickedListener = templateClickedListener;
        mShowHeaderAsSubHeader = showHeaderAsSubHeader;
        mMultiSelect = multiSelect;
        // Resolves the theme attribute iconColor to a color resource id, then to a color for this
        // activity.
        TypedValue typedValue = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.iconColor, typedValue, true);
        mDefaultIconColor = ContextCompat.getColor(mActivity, typedValue.resourceId);

        mRightToLeftLayout = Util.isRightToLeft(activity);
        mTemplateEvent = mActivity.getString(R.string.template_event);
        mTemplateTask = mActivity.getString(R.string.template_task);
        // When feature 7 is not enabled, both template section labels become "<label> (<pro
        // text>)". Because getHeaderId hashes these same strings, the ids stay in step with the
        // text.
        if (!ProUtil.isFeatureEnabled(mActivity, mActivity, 7)) {
            String proExtra = " (" + mActivity.getString(R.string.pref_themecolor_color_view_pro_text) + ")";
            mTemplateEvent += proExtra;
            mTemplateTask += proExtra;
        }
    }

    /**
     * Runs on every bind of a recycled row, so the checkbox must be reset from mSelectedPositions
     * each time. The click listener is also replaced each time so it captures the current position
     * and collection.
     */
    private void bindCollectionView(View view, CollectionViewHolder holder, final BaseCollection collection, final int position) {

        int widthHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.editevent_choose_calendar_checkbox);
        holder.box.setCheckboxSize(widthHeight);
        holder.box.setText(collection.getName());
        holder.box.setBackgroundColor(collection.getColor());
        holder.box.setFilled(true);

        // When not in multi-select the checkbox is hidden and its checked state is left as it was.
        holder.btnCheckBox.setVisibility(mMultiSelect ? View.VISIBLE : View.GONE);
        if (mMultiSelect) {
            holder.btnCheckBox.setChecked(mSelectedPositions.contains(position));
        }

        // In multi-select a tap toggles the position before the listener is told. A listener that
        // reads getSelectedPositions therefore already sees the new state.
        view.setOnClickListener(view1 -> {
            if (mMultiSelect) {
                if (mSelectedPositions.contains(position)) {
                    holder.btnCheckBox.setChecked(false);
                    // The cast selects remove(Object) rather than remove(int). With the list [2,
                    // 5] and position 5, remove(5) would look for index 5 and fail, while
                    // remove((Integer) 5) removes the value 5.
                    mSelectedPositions.remove((Integer) position);
                } else {
                    holder.btnCheckBox.setChecked(true);
                    mSelectedPositions.add(position);
                }
            }
            if (mCollectionClickedListener != null) {
                mCollectionClickedListener.onCollectionClicked(collection);
            }
        });
    }

    /**
     * Icon color follows a fixed precedence. A non-zero custom color wins. Otherwise the color of
     * the linked calendar (event template) or tasklist (task template) is used when the id is
     * non-empty and the lookup returns a collection. Anything else gets mDefaultIconColor. The
     * lookup runs on every bind.
     */
    private void bindTemplateView(View view, TemplateViewHolder holder, final Template template) {

        // A custom color of 0 is treated the same as no custom color.
        if (template.getCustomColor() != null && template.getCustomColor() != 0) {
            holder.txt.setIconColor(template.getCustomColor());
        } else {
            if (template.isEventTemplate() && !TextUtils.isEmpty(template.getCalendar())) {
                BaseCollection collection = CalendarLoaderHelper.loadCalendar(mActivity, template.getCalendar(), true);
                if (collection != null) {
                    holder.txt.setIconColor(collection.getColor());
                } else {
                    holder.txt.setIconColor(mDefaultIconColor);
                }
            } else if (!template.isEventTemplate() && !TextUtils.isEmpty(template.getCalendar())) {
                BaseCollection collection = TasklistLoaderHelper.loadTasklist(mActivity, template.getCalendar());
                if (collection != null) {
                    holder.txt.setIconColor(collection.getColor());
                } else {
                    holder.txt.setIconColor(mDefaultIconColor);
                }
            } else {
                holder.txt.setIconColor(mDefaultIconColor);
            }
        }

        // The start-side drawable follows the layout direction, so the icon sits on the right in
        // RTL layouts.
        holder.txt.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(mActivity, template.isEventTemplate() ? R.drawable.ic_template_event_24dp : R.drawable.ic_template_task_24dp),
                null, null, null);
        holder.txt.setText(template.getTemplateName());

        // Bold marks the template whose id equals the stored default for its own kind. An event
        // template is never compared with the task default, and the reverse also holds.
        if ((template.isEventTemplate() && template.getTemplateId().equals(SettingsHelper.Templates.getDefaultEventTemplateID(mActivity)))
                || (!template.isEventTemplate() && template.getTemplateId().equals(SettingsHelper.Templates.getDefaultTaskTemplateID(mActivity)))) {
            holder.txt.setTypeface(null, Typeface.BOLD);
        } else {
            holder.txt.setTypeface(null, Typeface.NORMAL);
        }

        bindTemplateButtons(holder, template);

        view.setOnClickListener(view1 -> {
            if (mTemplateClickedListener != null) {
                mTemplateClickedListener.onTemplateClicked(template);
            }
        });
        // Installed after the click listener on the same row, so a long press and a tap lead to
        // different actions.
        bindLongClickListener(view, template);
    }

    /**
     * Toggles the default for the template's kind. If no default is set, or another template is
     * the default, this one becomes the default. If it is already the default, the default is
     * cleared to null. notifyDataSetChanged rebinds the rows so the bold styling moves, and
     * returning true consumes the long press so no tap follows it.
     */
    protected void bindLongClickListener(View view, final Template template) {
        view.setOnLongClickListener(view12 -> {
            if (template.isEventTemplate()) {
                String defaultTemplate = SettingsHelper.Templates.getDefaultEventTemplateID(mActivity);
                if (defaultTemplate == null || !defaultTemplate.equals(template.getTemplateId())) {
                    SettingsHelper.Templates.setDefaultEventTemplateID(mActivity, template.getTemplateId());
                    Toast.makeText(mActivity, mActivity.getString(R.string.default_event_template_selected, template.getTemplateName()), Toast.LENGTH_LONG).show();
                } else {
                    SettingsHelper.Templates.setDefaultEventTemplateID(mActivity, null);
                    Toast.makeText(mActivity, R.string.default_event_template_cleared, Toast.LENGTH_SHORT).show();
                }
            } else {
                String defaultTemplate = SettingsHelper.Templates.getDefaultTaskTemplateID(mActivity);
                if (defaultTemplate == null || !defaultTemplate.equals(template.getTemplateId())) {
                    SettingsHelper.Templates.setDefaultTaskTemplateID(mActivity, template.getTemplateId());
                    Toast.makeText(mActivity, mActivity.getString(R.string.default_task_template_selected, template.getTemplateName()), Toast.LENGTH_LONG).show();
                } else {
                    SettingsHelper.Templates.setDefaultTaskTemplateID(mActivity, null);
                    Toast.makeText(mActivity, R.string.default_task_template_cleared, Toast.LENGTH_SHORT).show();
                }
            }

            notifyDataSetChanged();

            return true;
        });
    }

    /**
     * Called on every bind, so both buttons always act on the template currently shown in the row.
     */
    protected void bindTemplateButtons(TemplateViewHolder holder, final Template template) {
        holder.btnEdit.setOnClickListener(v -> {
            // reload is passed as the dialog's callback, so the list is refilled from
            // TemplatesManager once the edit dialog reports a result.
            TemplateDialogFragment.showDialog(mActivity, mFragment, "TAG:template.dialog.fragment.dialog.calendar.choose", this::reload, template, false, true, true);
        });

        holder.btnDelete.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // The template travels to the confirmation dialog as JSON in the bundle.
            // deleteTemplate later rebuilds it from that JSON rather than using this captured
            // object.
            bundle.putString("dialog.extra.bundle.template", Util.getGson().toJson(template));
            MessageDialogFragment.showDialog(mActivity, mFragment, "TAG:message.dialog.fragment.calendar.choose",
                    R.string.cancel, R.string.ok, CalendarChooseDialogListAdapter.this::deleteTemplate, null,
                    mActivity.getString(R.string.delete), mActivity.getString(R.string.template_confirm_delete, template.getTemplateName()), bundle);
        });
    }

    /**
     * A null bundle does nothing. Otherwise the template is rebuilt from the same key used in
     * bindTemplateButtons and deleted. reloadItems then replaces the whole item array with the
     * remaining templates.
     */
    public void deleteTemplate(Bundle data) {
        if (data != null) {
            String jsonTemplate = data.getString("dialog.extra.bundle.template");
            Template template = Util.getGson().fromJson(jsonTemplate, Template.class);
            getTemplatesManager().deleteTemplate(template);
            reloadItems();
        }
    }

    @Override
    public int getCount() {
        // A null item array is shown as an empty list.
        return mItems != null ? mItems.length : 0;
    }

    @Override
    public long getHeaderId(int position) {
        // This must follow the same branches as getHeaderView so each id matches one label. Local
        // holiday, school-holiday and other local calendars get fixed constants. Birthday types
        // and local tasklists are grouped by the hash of their label. Other accounts are grouped
        // by the hash of their account name.
        if (mItems[position] instanceof BaseCollection) {
            BaseCollection collection = (BaseCollection) mItems[position];
            if (collection instanceof BirthdayType) {
                return mActivity.getString(R.string.birthday_types).hashCode();
            }
            // fixed header ids for holidays, school holidays and other local calendars
            if (collection.getAccountType().equals("LOCAL") && collection instanceof CalendarModel) {
                if (collection.getAccountName() != null && collection.getAccountName().startsWith("holidays_account")) {
                    return 2056767753;
                } else if (collection.getAccountName() != null && collection.getAccountName().startsWith("school_holidays")) {
                    return 1991334790;
                } else {
                    return 72607563;
                }
            } else if (collection.getAccountType().equals("LOCAL") && collection instanceof Tasklist) {
                return mActivity.getString(R.string.local_tasklist).hashCode();
            } else {
                // Non-local collections that share an account name hash to one id and so fall
                // under one header.
                return collection.getAccountName().hashCode();
            }
        } else if (mItems[position] instanceof Template) {
            Template template = (Template) mItems[position];
            String header = template.isEventTemplate() ? mTemplateEvent : mTemplateTask;
            return header.hashCode();
        }
        // Items that are neither collections nor templates are all grouped under id -1.
        return -1;
    }

    /**
     * A new header view is inflated on each call, and convertView is ignored.
     */
    @SuppressLint("NewApi")
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        int resource = mShowHeaderAsSubHeader ? R.layout.fragment_manage_subheader : R.layout.fragment_manage_header;
        LinearLayout result = (LinearLayout) DialogContentFragment.inflateThemedView(mActivity, resource);

        // With no items there is nothing to label, so the bare inflated header is returned.
        if (getCount() == 0) {
            return result;
        }

        if (mShowHeaderAsSubHeader) {
            TextView tasklistsText = result.findViewById(R.id.manage_header_tasklist_text);
            // In sub-header mode the extra tasklist label shows only on the header for position 0,
            // which is the first section.
            if (position == 0) {
                tasklistsText.setVisibility(View.VISIBLE);
            } else {
                tasklistsText.setVisibility(View.GONE);
            }
        }

        TextView headerText = result.findViewById(R.id.manage_header_text);
        if (mRightToLeftLayout) {
            headerText.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        if (mItems[position] instanceof BaseCollection) {
            BaseCollection collection = (BaseCollection) mItems[position];
            if (collection instanceof BirthdayType) {
                headerText.setText(mActivity.getString(R.string.birthday_types));
            } else {
                if (collection.getAccountType().equals("LOCAL") && collection instanceof CalendarModel) {
                    if (collection.getAccountName() != null && collection.getAccountName().startsWith("holidays_account")) {
                        headerText.setText(mActivity.getString(R.string.holidays));
                    } else if (collection.getAccountName() != null && collection.getAccountName().startsWith("school_holidays")) {
                        headerText.setText(mActivity.getString(R.string.school_holidays));
                    } else {
                        headerText.setText(mActivity.getString(R.string.local_calendar));
                    }
                } else if (collection.getAccountType().equals("LOCAL") && collection instanceof Tasklist) {
                    headerText.setText(mActivity.getString(R.string.local_tasklist));
                } else {
                    // Unlike the other branches, this label comes from the account name passed
                    // through UserManagerHelper rather than from a fixed string resource.
                    headerText.setText(UserManagerHelper.hideSyncAccountSuffixIfNecessary(collection.getAccountName(), collection, (BizCalApplication) mActivity.getApplication()));
                }
            }
        } else if (mItems[position] instanceof Template) {
            Template template = (Template) mItems[position];
            String header = template.isEventTemplate() ? mTemplateEvent : mTemplateTask;
            headerText.setText(header);
        }

        View divider = result.findViewById(R.id.manage_account_divider);
        // The divider is hidden on every header this adapter builds.
        divider.setVisibility(View.GONE);

        return result;
    }

    @Override
    public Object getItem(int i) {
        return mItems[i];
    }

    @Override
    public long getItemId(int i) {
        // hasStableIds returns true, so ids depend on each item's hashCode staying the same across
        // calls and reloads.
        return mItems[i].hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 means a collection and type 1 covers everything else. getViewTypeCount must stay
        // at 2, and the casts in getView depend on this split.
        if (mItems[position] instanceof BaseCollection) {
            return 0;
        } else {
            return 1;
        }
    }

    public ArrayList<Integer> getSelectedPositions() {
        return mSelectedPositions;
    }

    TemplatesManager getTemplatesManager() {
        return mTemplatesManager;
    }

    /**
     * The first time a view is used, the layout and holder are chosen by type and the holder is
     * stored in the view's tag. A recycled convertView reuses its holder. ListView hands back only
     * views of the same item type, so the holder cast matches the bind method chosen below.
     */
    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        int type = getItemViewType(position);
        if (convertView == null) {

            if (type == 0) {
                convertView = DialogContentFragment.inflateThemedView(mActivity, R.layout.dialog_editevent_calendarchoose_item);

                CollectionViewHolder holder = new CollectionViewHolder();

                holder.box = convertView.findViewById(R.id.manage_item_checkbox);
                if (mRightToLeftLayout) {
                    holder.box.setTextDirection(View.TEXT_DIRECTION_RTL);
                }
                holder.btnCheckBox = convertView.findViewById(R.id.manage_item_check);

                viewHolder = holder;

            } else {
                convertView = DialogContentFragment.inflateThemedView(mActivity, R.layout.dialog_editevent_calendarchoose_item_template);
                TemplateViewHolder holder = new TemplateViewHolder();

                holder.txt = convertView.findViewById(R.id.manage_item_name);
                if (mRightToLeftLayout) {
                    holder.txt.setTextDirection(View.TEXT_DIRECTION_RTL);
                }
                holder.btnEdit = convertView.findViewById(R.id.manage_item_edit);
                holder.btnDelete = convertView.findViewById(R.id.manage_item_delete);
                holder.btnAssign = convertView.findViewById(R.id.manage_item_assign);

                viewHolder = holder;
            }

            convertView.setTag(viewHolder);

        } else {
            // Every inflated row gets a tag, so the holder is present on reuse.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (type == 0) {
            bindCollectionView(convertView, (CollectionViewHolder) viewHolder, (BaseCollection) mItems[position], position);
        } else {
            bindTemplateView(convertView, (TemplateViewHolder) viewHolder, (Template) mItems[position]);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Callback for the template edit dialog. Items reload only when the dialog was not cancelled
     * and returned data. The soft keyboard is hidden in every case, but only when the fragment's
     * view exists to supply a window token.
     */
    public void reload(Bundle data, boolean cancelled) {
        if (!cancelled && data != null) {
            reloadItems();
        }
        InputMethodManager inputManager = (InputMethodManager)
                mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && mFragment.getView() != null) {
            inputManager.hideSoftInputFromWindow(mFragment.getView().getWindowToken(), 0);
        }
    }

    /**
     * Recreates the manager if it is missing, then replaces the items with templates only. Any
     * collections shown before are dropped from the list.
     */
    void reloadItems() {
        if (mTemplatesManager == null) {
            mTemplatesManager = new TemplatesManager(mActivity);
        }
        setItems(mTemplatesManager.getTemplates().toArray(new Object[0]));
    }

    /**
     * Replaces the backing array and redraws. Selected positions are kept and now refer to the new
     * array's indices.
     */
    public void setItems(Object[] items) {
        mItems = items;
        notifyDataSetChanged();
    }

    public void setSelectedPositions(ArrayList<Integer> selectedPositions) {
        mSelectedPositions = selectedPositions;
    }

    /**
     * Empty common base so the tag can be cast before the item type is known.
     */
    private static class ViewHolder {
    }

    private static class CollectionViewHolder extends ViewHolder {
        CheckBox btnCheckBox;
        ColorCheckbox box;
    }

    static class TemplateViewHolder extends ViewHolder {
        IconTextView txt;
        ImageButton btnEdit;
        ImageButton btnDelete;
        IconImageButton btnAssign;
    }

    public interface CollectionClickedListener {
        void onCollectionClicked(BaseCollection collection);
    }

    public interface TemplateClickedListener {
        void onTemplateClicked(Template template);
        void onApplyTemplate(Template template);
    }
}
