package com.welmerel.bizcal.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.R;

/**
 * Base of the dialogs shown by {@link com.welmerel.bizcal.ui.dialogs.DialogActivity}: the
 * subclass's content with a positive button under it; the title goes to the host's toolbar.
 */
public abstract class BaseDialogFragment extends Fragment {

    private Button mPositiveButton;
    private int mPositiveTextId;
    private View.OnClickListener mPositiveListener;
    private Button mNegativeButton;
    private int mNegativeTextId;
    private View.OnClickListener mNegativeListener;

    /** Returns the dialog's content view. */
    protected abstract View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /** Returns the dialog's title. */
    public abstract String getTitle(Resources res);

    /** Closes the dialog without a result; the host calls it on back. */
    public abstract void callFinish();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_base, container, false);
        ViewGroup content = view.findViewById(R.id.dialog_content);
        content.addView(getContentView(inflater, content, savedInstanceState));
        mPositiveButton = view.findViewById(R.id.dialog_positive_button);
        requireActivity().setTitle(getTitle(getResources()));
        showPositiveButton();
        mNegativeButton = view.findViewById(R.id.dialog_negative_button);
        showNegativeButton();
        return view;
    }

    /**
     * Shows the positive button with the given text; a click calls the listener. May be called
     * before the view exists.
     */
    public void setPositiveButton(int textId, View.OnClickListener listener) {
        mPositiveTextId = textId;
        mPositiveListener = listener;
        showPositiveButton();
    }

    private void showPositiveButton() {
        if (mPositiveButton != null && mPositiveListener != null) {
            mPositiveButton.setText(mPositiveTextId);
            mPositiveButton.setOnClickListener(mPositiveListener);
            mPositiveButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the negative button with the given text; a click calls the listener. May be called
     * before the view exists.
     */
    public void setNegativeButton(int textId, View.OnClickListener listener) {
        mNegativeTextId = textId;
        mNegativeListener = listener;
        showNegativeButton();
    }

    private void showNegativeButton() {
        if (mNegativeButton != null && mNegativeListener != null) {
            mNegativeButton.setText(mNegativeTextId);
            mNegativeButton.setOnClickListener(mNegativeListener);
            mNegativeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        Toolbar toolbar = requireActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            inflateMenu(toolbar);
        }
    }

    /**
     * Adds the dialog's items to the host's toolbar (its action bar menu); a click comes to
     * onOptionsItemSelected. None by default.
     */
    public void inflateMenu(Toolbar toolbar) {
    }
}
