package com.welmerel.bizcal.ui.content.profragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.ui.GoProActivity;

/**
 * Base of the Go-Pro screen's fragments; they work on their GoProActivity.
 */
public abstract class BaseGoProFragment extends Fragment {

    protected GoProActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (GoProActivity) context;
    }
}
