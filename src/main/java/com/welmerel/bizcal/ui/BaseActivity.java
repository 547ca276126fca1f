package com.welmerel.bizcal.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.permissions.PermissionGroupHandler;
import com.welmerel.bizcal.util.FlurryUtil;

/**
 * Base of the app's screens: the toolbar as action bar, screen views reported to analytics.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Toolbar mToolbar;

    /** The permission group being asked for; it gets the system's answer. */
    public PermissionGroupHandler mPermissionGroupHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_BizCal);
        super.onCreate(savedInstanceState);
    }

    /**
     * Takes the layout's toolbar as the action bar.
     */
    protected void initToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryUtil.logActivityScreenView(this);
    }

    /**
     * Colours the toolbar's background and its title.
     */
    public void setToolbarColor(int backgroundColor, int textColor) {
        if (mToolbar != null) {
            mToolbar.setBackgroundColor(backgroundColor);
            mToolbar.setTitleTextColor(textColor);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPermissionGroupHandler != null) {
            mPermissionGroupHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
