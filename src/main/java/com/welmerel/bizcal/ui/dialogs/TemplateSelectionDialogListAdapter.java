/*
 * Adapts the shared calendar-and-template list for picking a template to apply, so each template
 * row offers only an assign button, and a long press opens the template editor. The assign icon is
 * tinted with the theme's disabled color unless feature 7 is enabled and the template can be
 * applied directly, though the click handler is set either way. After the editor closes, the list
 * reloads through the owning TemplateSelectionDialogFragment.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.data.model.Template;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.util.ProUtil;

public class TemplateSelectionDialogListAdapter extends CalendarChooseDialogListAdapter {
    private final int mDisabledIconColor;

    TemplateSelectionDialogListAdapter(
            DialogActivity activity,
            Fragment fragment,
            Object[] collections,
            CollectionClickedListener collectionClickedListener,
            TemplateClickedListener templateClickedListener,
            boolean showHeaderAsSubHeader) {

        super(activity, fragment, collections, collectionClickedListener, templateClickedListener, showHeaderAsSubHeader, false);

        // The theme attribute resolves to a color resource id, which ContextCompat then turns into
        // the actual color used for the assign icon when applying is unavailable.
        TypedValue value = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.disabled_events_tasks, value, true);
        mDisabledIconColor = ContextCompat.getColor(activity, value.resourceId);
    }

    @Override
    public void bindLongClickListener(View view, final Template template) {
        view.setOnLongClickListener(v -> {
            // The loadTemplates method reference is handed over as the callback, so closing the
            // editor can trigger a reload of this list.
            TemplateDialogFragment.showDialog(
                    mActivity,
                    mFragment,
                    "TAG:template.dialog.fragment.dialog.selection",
                    TemplateSelectionDialogListAdapter.this::loadTemplates,
                    template,
                    false,
                    true,
                    true);
            return true;
        });
    }

    @Override
    public void bindTemplateButtons(final TemplateViewHolder holder, final Template template) {
        super.bindTemplateButtons(holder, template);

        // Clicking assign always reaches the listener, even when the icon is tinted as disabled;
        // only the color signals availability.
        holder.btnAssign.setOnClickListener(v -> TemplateSelectionDialogListAdapter.this.mTemplateClickedListener.onApplyTemplate(template));

        // The base binding may show edit and delete buttons or style the name differently, so
        // these lines override it to leave assign as the only action.
        holder.btnAssign.setVisibility(View.VISIBLE);
        holder.btnEdit.setVisibility(View.GONE);
        holder.btnDelete.setVisibility(View.GONE);
        holder.txt.setTypeface(null, Typeface.NORMAL);

        if (ProUtil.isFeatureEnabled(mActivity, mActivity, 7) && template.canBeAppliedDirectly()) {
            holder.btnAssign.setIconColor(mDefaultIconColor);
        } else {
            holder.btnAssign.setIconColor(mDisabledIconColor);
        }
    }

    /**
     * Reloads only for a fresh, non-restored callback that carries arguments. mFragment must be a
     * TemplateSelectionDialogFragment, because the cast would otherwise fail at runtime.
     */
    public void loadTemplates(Bundle arguments, boolean isRestored) {
        if (!isRestored && arguments != null) {
            ((TemplateSelectionDialogFragment) mFragment).loadTemplates();
        }
    }
}
