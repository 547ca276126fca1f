package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.BaseDialogFragment;

/**
 * Edits a text; OK returns it as the result extra "text".
 */
public class EditTextDialogFragment extends BaseDialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_TEXT = "text";
    private static final String ARG_SINGLE_LINE = "single_line";
    private static final String ARG_ALLOW_EMPTY = "allow_empty";

    protected EditText mEditText;

    /**
     * Arguments for editing the text (null: a new, empty text); singleLine keeps the text on one
     * line, allowEmpty lets OK return an empty text.
     */
    public static Bundle createBundle(String title, String text, boolean singleLine, boolean allowEmpty) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_TEXT, text);
        args.putBoolean(ARG_SINGLE_LINE, singleLine);
        args.putBoolean(ARG_ALLOW_EMPTY, allowEmpty);
        return args;
    }

    /** The text the dialog was opened with, or null for a new one. */
    protected String getInitialText() {
        return requireArguments().getString(ARG_TEXT);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        mEditText = new EditText(requireContext());
        mEditText.setId(R.id.edit_text_dialog_text);
        mEditText.setSingleLine(args.getBoolean(ARG_SINGLE_LINE));
        if (savedInstanceState == null) {
            mEditText.setText(getInitialText());
        }
        setPositiveButton(R.string.ok, v -> {
            String text = mEditText.getText().toString();
            if (args.getBoolean(ARG_ALLOW_EMPTY) || !TextUtils.isEmpty(text.trim())) {
                finish(Activity.RESULT_OK, new Intent().putExtra("text", text));
            }
        });
        return mEditText;
    }

    /** Ends the dialog with the result. */
    protected void finish(int resultCode, Intent data) {
        ((DialogActivity) requireActivity()).finish(resultCode, data);
    }

    @Override
    public String getTitle(Resources res) {
        return requireArguments().getString(ARG_TITLE);
    }

    @Override
    public void callFinish() {
        finish(Activity.RESULT_CANCELED, null);
    }
}
