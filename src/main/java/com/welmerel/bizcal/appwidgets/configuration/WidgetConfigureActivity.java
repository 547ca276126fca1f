package com.welmerel.bizcal.appwidgets.configuration;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.BasePreferenceFragment;

/**
 * The widget configuration screen; here only the part the preferences call.
 */
public class WidgetConfigureActivity extends BaseActivity {

    /**
     * Opens the dialog for the preference from the widget's preference screen; the result goes back
     * to the preference.
     */
    public void callStartActivityForResult(BasePreferenceFragment.OnActivityResultListener preference,
                                           Class<? extends Fragment> dialog, Bundle args) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BasePreferenceFragment) {
                ((BasePreferenceFragment) fragment).startDialogForResult(preference, dialog, args);
                return;
            }
        }
    }
}
