/*
 * Lets the user manage a sorted set of short answer texts saved through SettingsHelper.Detail.
 * onCreate builds the screen in code, with one preference per answer whose key and summary are the
 * answer text. The menu item opens a create dialog under request code 99, and clicking an answer
 * opens an edit dialog under a code of 10000 or more. onActivityResult applies either result to
 * mShortAnswers, saves the whole set and adjusts the preferences to match.
 */
package com.welmerel.bizcal.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.EditTextDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ShortAnswerDialogFragment;

import java.util.TreeSet;

public class ShortAnswerPreferences extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Held for the fragment's lifetime and written back whole after each change. As a TreeSet it
     * iterates in sorted order and rejects duplicates.
     */
    private TreeSet<String> mShortAnswers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        screen.setTitle(R.string.pref_detail_shortanswers);
        mShortAnswers = SettingsHelper.Detail.getShortAnswers(getActivity());
        for (String item : mShortAnswers) {
            Preference pref = new Preference(getActivity());
            pref.setKey(item);
            pref.setSummary(item);
            pref.setOnPreferenceClickListener(this);
            screen.addPreference(pref);
        }
        setPreferenceScreen(screen);

        setHasOptionsMenu(true);
    }

    // Edit requests use request codes from 10000 upwards, offset by the preference's order
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Bundle b = EditTextDialogFragment.createBundle(getString(R.string.edit_short_answer), preference.getSummary().toString(), false, false);
        // On return only the range of 10000 or more is checked, so the order offset only keeps
        // codes apart. The preference key is handed to the dialog along with the request.
        DialogActivity.open(this, 10000 + preference.getOrder(), ShortAnswerDialogFragment.class, b, preference.getKey());
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 99) {
            if (resultCode == Activity.RESULT_OK) {
                String short_answer = data.getStringExtra("text");
                // A duplicate answer is ignored: nothing is saved and no preference is added.
                if (!mShortAnswers.add(short_answer)) return;
                SettingsHelper.Detail.setShortAnswers(getActivity(), mShortAnswers);
                Preference pref = new Preference(getActivity());
                pref.setKey(short_answer);
                pref.setSummary(short_answer);
                pref.setOnPreferenceClickListener(this);
                getPreferenceScreen().addPreference(pref);
            }
        } else if (requestCode >= 10000) {

            if (resultCode == Activity.RESULT_OK) {
                String action = data.getAction();
                // The original text finds both the preference, by key, and the set entry to
                // replace.
                String originalString = data.getStringExtra("untouched_value_1");
                Preference pref = getPreferenceScreen().findPreference(originalString);

                // Removing the old text first means an unchanged text is added back and keeps its
                // preference. If the new text equals another existing answer, add fails and this
                // preference is removed, leaving one entry for that text.
                mShortAnswers.remove(originalString);
                if (action != null && action.equals("action_delete_shortanswer")) {
                    getPreferenceScreen().removePreference(pref);
                } else {
                    String short_answer = data.getStringExtra("text");
                    if (mShortAnswers.add(short_answer)) {
                        pref.setKey(short_answer);
                        pref.setSummary(short_answer);
                    } else {
                        getPreferenceScreen().removePreference(pref);
                    }
                }
                SettingsHelper.Detail.setShortAnswers(getActivity(), mShortAnswers);
            }
        } else super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.preferences_shortanswers, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.shortanswers_create) {
            // The create dialog starts with no text, and its result comes back under code 99.
            DialogActivity.open(this, 99, ShortAnswerDialogFragment.class, EditTextDialogFragment.createBundle(getString(R.string.create_short_answer), null, false, false));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
