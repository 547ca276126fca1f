package com.welmerel.bizcal.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * Base of the app's preferences: a click on an enabled preference is passed on to
 * {@link #onClickPass()}, where the subclass opens its picker.
 */
public abstract class BasePreference extends Preference {

    /** Whether clicks are passed on to {@link #onClickPass()}. */
    protected boolean mIsPreferenceEnabled = true;

    public BasePreference(Context context) {
        super(context);
    }

    public BasePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onClick() {
        if (mIsPreferenceEnabled) {
            onClickPass();
        }
    }

    /**
     * Called for a click on the enabled preference; subclasses open their picker here.
     */
    protected void onClickPass() {
    }
}
