/*
 * Wraps the inherited answer editor in a vertical layout with a delete button when an initial
 * answer exists, so only an existing answer can be deleted; otherwise the editor is returned as
 * is.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welmerel.bizcal.R;

/**
 * Edits a short answer (result extra "text"); an existing answer can also be deleted (result
 * action "action_delete_shortanswer").
 */
public class ShortAnswerDialogFragment extends EditTextDialogFragment {

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View editText = super.getContentView(inflater, container, savedInstanceState);
        // A null initial text means a new answer, so there is nothing to delete and no wrapper is
        // needed.
        if (getInitialText() == null) {
            return editText;
        }
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(editText);
        Button delete = new Button(requireContext());
        delete.setId(R.id.shortanswer_delete_button);
        delete.setText(R.string.shortanswer_delete);
        // Delete also finishes with RESULT_OK, so callers tell a delete from a save by this
        // intent's action string.
        delete.setOnClickListener(v -> finish(Activity.RESULT_OK, new Intent("action_delete_shortanswer")));
        layout.addView(delete);
        return layout;
    }
}
