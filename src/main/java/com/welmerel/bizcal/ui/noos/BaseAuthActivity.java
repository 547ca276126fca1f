package com.welmerel.bizcal.ui.noos;

import com.welmerel.bizcal.ui.BaseActivity;

/**
 * Base of the screens that work with the signed-in users' services; their layouts hold the toolbar.
 */
public abstract class BaseAuthActivity extends BaseActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initToolbar();
    }
}
