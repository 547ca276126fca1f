package com.welmerel.bizcal.ui.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.data.model.Template;
import com.welmerel.bizcal.data.ops.TemplatesManager;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.Util;

/**
 * Edits a template's name and saves it; the finished listener gets the saved template as JSON
 * under "dialog.extra.bundle.template". Only the name is edited here: the template's other fields
 * are kept.
 */
public class TemplateDialogFragment extends DialogContentFragment {

    private final Template mTemplate;
    private EditText mNameView;

    /**
     * Opens the template for editing; onFinished is called when the dialog closes.
     */
    public static void showDialog(BaseActivity activity, Fragment callerFragment, String tag, OnDialogFinishedListener onFinished,
                                  Template template, boolean newTemplate, boolean showDelete, boolean showApply) {
        DialogContentFragment.showDialog(TemplateDialogFragment.class, activity, callerFragment, tag, R.string.cancel, R.string.ok,
                null, null, null, onFinished, template);
    }

    public TemplateDialogFragment(int negativeButtonTextRes, int positiveButtonTextRes, Fragment callerFragment,
                                  OnPositiveButtonClickedListener onPositive, OnNegativeButtonClickedListener onNegative,
                                  OnCancelledListener onCancelled, OnDialogFinishedListener onFinished, Object[] extras) {
        super(negativeButtonTextRes, positiveButtonTextRes, callerFragment, onPositive, onNegative, onCancelled, onFinished);
        mTemplate = (Template) extras[0];
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View root = inflateThemedView(mActivity, R.layout.dialog_template);
        mNameView = root.findViewById(R.id.dialog_template_name);
        mNameView.setText(mTemplate.getTemplateName());
        return root;
    }

    @Override
    protected String getTitle() {
        return mActivity.getString(R.string.template_name);
    }

    /**
     * An empty name keeps the dialog open; otherwise the renamed template is saved.
     */
    @Override
    protected boolean onPositiveButtonClicked() {
        if (TextUtils.isEmpty(mNameView.getText().toString().trim())) {
            return false;
        }
        mTemplate.setTemplateName(mNameView.getText().toString().trim());
        new TemplatesManager(mActivity).saveTemplate(mTemplate);
        return super.onPositiveButtonClicked();
    }

    @Override
    protected Bundle returnValues() {
        Bundle bundle = new Bundle();
        bundle.putString("dialog.extra.bundle.template", Util.getGson().toJson(mTemplate));
        return bundle;
    }
}
