package com.welmerel.bizcal.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.R;

/**
 * The launcher: toolbar and the content container that holds the fragment of the current
 * navigation position (10 invites, 11 manage, 13 settings, 15 go pro, ...).
 */
public class MainActivity extends BaseActivity {

    private static final String STATE_NAVIGATION_POSITION = "navigation_position";

    private int mNavigationPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initToolbar();
        if (savedInstanceState != null) {
            mNavigationPosition = savedInstanceState.getInt(STATE_NAVIGATION_POSITION, -1);
        }
    }

    /**
     * Shows the fragment for a navigation position in the content container.
     */
    public void showNavigationPosition(int position, Fragment fragment) {
        mNavigationPosition = position;
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content_container, fragment).commit();
    }

    public int getNavigationPosition() {
        return mNavigationPosition;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_NAVIGATION_POSITION, mNavigationPosition);
    }
}
