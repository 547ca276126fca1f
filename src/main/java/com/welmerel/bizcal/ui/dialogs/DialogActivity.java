package com.welmerel.bizcal.ui.dialogs;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts one dialog fragment as a screen. Started for result from a fragment with
 * {@link #open}; {@link #finish(int, Intent)} hands the result back to that fragment's
 * onActivityResult.
 */
public class DialogActivity extends BaseActivity {

    private static final String EXTRA_FRAGMENT = "dialog_fragment";
    private static final String EXTRA_ARGUMENTS = "dialog_arguments";
    private static final String EXTRA_UNTOUCHED_VALUES = "dialog_untouched_values";
    private static final String STATE_REQUEST_CODES = "dialog_request_codes";

    private static int sNextListenerKey;

    private final ArrayList<Integer> mRequestCodes = new ArrayList<>();

    /**
     * Shows the fragment class with the arguments in a DialogActivity, started for result from
     * the caller fragment with the request code. The untouched values come back in the result as
     * "untouched_value_1", "untouched_value_2", ...
     */
    public static void open(Fragment caller, int requestCode, Class<? extends Fragment> fragment, Bundle args, String... untouchedValues) {
        Intent intent = new Intent(caller.requireContext(), DialogActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, fragment.getName());
        intent.putExtra(EXTRA_ARGUMENTS, args);
        intent.putExtra(EXTRA_UNTOUCHED_VALUES, untouchedValues);
        caller.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        initToolbar();
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), getIntent().getStringExtra(EXTRA_FRAGMENT));
            fragment.setArguments(getIntent().getBundleExtra(EXTRA_ARGUMENTS));
            getSupportFragmentManager().beginTransaction().add(R.id.dialog_fragment_container, fragment).commit();
        } else {
            ArrayList<Integer> requestCodes = savedInstanceState.getIntegerArrayList(STATE_REQUEST_CODES);
            if (requestCodes != null) {
                mRequestCodes.addAll(requestCodes);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList(STATE_REQUEST_CODES, mRequestCodes);
    }

    /**
     * Ends the dialog and hands the result code and data to the caller.
     */
    public void finish(int resultCode, Intent data) {
        if (!mRequestCodes.isEmpty()) {
            // a sub-dialog ends: back to the dialog that opened it, which gets the result
            int requestCode = mRequestCodes.remove(mRequestCodes.size() - 1);
            getSupportFragmentManager().popBackStackImmediate();
            Fragment caller = getSupportFragmentManager().findFragmentById(R.id.dialog_fragment_container);
            caller.onActivityResult(requestCode, resultCode, data);
            if (caller instanceof BaseDialogFragment) {
                setTitle(((BaseDialogFragment) caller).getTitle(getResources()));
            }
            return;
        }
        String[] untouchedValues = getIntent().getStringArrayExtra(EXTRA_UNTOUCHED_VALUES);
        for (int i = 0; data != null && untouchedValues != null && i < untouchedValues.length; i++) {
            data.putExtra("untouched_value_" + (i + 1), untouchedValues[i]);
        }
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.dialog_fragment_container);
        if (fragment instanceof BaseDialogFragment) {
            ((BaseDialogFragment) fragment).callFinish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Receives a dialog's result data (null without data) and whether it was cancelled.
     */
    public interface OnDialogFinishedListener {
        void onDialogFinished(Bundle data, boolean isCancelled);
    }

    /**
     * Shows the fragment class with the arguments in a DialogActivity started from the host
     * activity; its result goes to the listener.
     */
    public static void open(BaseActivity host, Class<? extends Fragment> fragment, Bundle args, OnDialogFinishedListener listener) {
        Intent intent = new Intent(host, DialogActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, fragment.getName());
        intent.putExtra(EXTRA_ARGUMENTS, args);
        List<ActivityResultLauncher<Intent>> launcher = new ArrayList<>();
        launcher.add(host.getActivityResultRegistry().register("dialog_activity_" + sNextListenerKey++,
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    launcher.get(0).unregister();
                    Intent data = result.getData();
                    listener.onDialogFinished(data != null ? data.getExtras() : null, result.getResultCode() != RESULT_OK);
                }));
        launcher.get(0).launch(intent);
    }

    /**
     * Shows a sub-dialog in place of the current one; when it finishes, the current one is back and
     * its onActivityResult gets the result with the request code.
     */
    public void changeFragment(Fragment fragment, String tag, int requestCode) {
        mRequestCodes.add(requestCode);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.dialog_fragment_container);
        getSupportFragmentManager().beginTransaction().hide(current).add(R.id.dialog_fragment_container, fragment, tag)
                .addToBackStack(tag).commit();
    }
}
