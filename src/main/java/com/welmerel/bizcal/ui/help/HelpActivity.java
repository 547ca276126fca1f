package com.welmerel.bizcal.ui.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.BaseActivity;

/**
 * The help screens: the start page, then topics and articles from the help desk in
 * help_fragment_container.
 */
public class HelpActivity extends BaseActivity {

    private static final String EXTRA_NAV_POSITION = "nav_pos";

    /**
     * The intent that opens the help for the view at the navigation position the user comes from.
     */
    public static Intent getIntent(Context context, int navPosition) {
        return new Intent(context, HelpActivity.class).putExtra(EXTRA_NAV_POSITION, navPosition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initToolbar();
        setTitle(R.string.help);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.help_fragment_container, HelpFragmentStart.newInstance(getIntent().getIntExtra(EXTRA_NAV_POSITION, 0)))
                    .commit();
        }
    }
}
