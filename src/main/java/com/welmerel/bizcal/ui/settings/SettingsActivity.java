/*
 * Runs in two modes chosen by the screen extra. Without the extra, it lists the titles of
 * R.array.settings_screens and opens a new SettingsActivity for the clicked position. With the
 * extra, it takes its title from that array and adds the matching SCREENS fragment to the
 * container. callStartActivityForResult lets a preference on the shown screen start a dialog
 * through that fragment.
 */
package com.welmerel.bizcal.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.settings.importexport.tasks.ExportTasksFragment;
import com.welmerel.bizcal.ui.settings.importexport.tasks.ImportTasksFragment;

/**
 * The settings (navigation position 13): a list of the settings screens; an entry opens its screen
 * in a new SettingsActivity.
 */
public class SettingsActivity extends BaseActivity {

    private static final String EXTRA_SCREEN = "settings_screen";

    /** The screens of the list, in the order of R.array.settings_screens. */
    private static final Class<?>[] SCREENS = {ExportTasksFragment.class, ImportTasksFragment.class,
            EventDefaultPreferences.class, ShortAnswerPreferences.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initToolbar();
        String[] titles = getResources().getStringArray(R.array.settings_screens);
        ListView list = findViewById(R.id.settings_list);
        // -1 marks list mode. The list passes the clicked row position, which indexes both titles
        // and SCREENS, so the two arrays must have the same length and order.
        int screen = getIntent().getIntExtra(EXTRA_SCREEN, -1);
        if (screen < 0) {
            setTitle(R.string.settings);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
            list.setOnItemClickListener((parent, row, position, id) ->
                    startActivity(new Intent(this, SettingsActivity.class).putExtra(EXTRA_SCREEN, position)));
            return;
        }
        setTitle(titles[screen]);
        list.setVisibility(View.GONE);
        // On recreation the fragment manager restores the screen itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            // The fragment factory builds the screen by class name, so each screen class needs a
            // public no-argument constructor.
            Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), SCREENS[screen].getName());
            getSupportFragmentManager().beginTransaction().add(R.id.settings_fragment_container, fragment).commit();
        }
    }

    /**
     * Opens the dialog for the preference from the shown settings screen; the result goes back to
     * the preference.
     */
    public void callStartActivityForResult(BasePreferenceFragment.OnActivityResultListener preference,
                                           Class<? extends Fragment> dialog, Bundle args) {
        // This only works in screen mode, where the container must hold a BasePreferenceFragment;
        // in list mode the container is empty.
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.settings_fragment_container);
        ((BasePreferenceFragment) screen).startDialogForResult(preference, dialog, args);
    }
}
