/*
 * Runs an import or export job in the background and shows it in a DialogActivity, first counting
 * up and then showing the outcome. onCreate builds the task from the class name in the arguments,
 * makes this fragment its listener and starts it. onProgress writes the running count into the
 * text, and onFinished turns the result code into a message and adds the OK button. mResultText is
 * shared with getContentView, so a view built after the result arrived still shows it. OK returns
 * mResultCode as "result_code", and back cancels the task with RESULT_CANCELED.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.settings.importexport.BaseAsyncTask;

/**
 * Runs the import or export task named by the argument "async_task" (a BaseAsyncTask with an
 * (Activity, Bundle) constructor) and shows its progress, then its result. The result code goes
 * back to the caller as the extra "result_code".
 */
public class ImportExportProgressDialogFragment extends BaseDialogFragment implements BaseAsyncTask.OnImportExportListener {

    /**
     * Kept so callFinish can cancel the running task.
     */
    private BaseAsyncTask mTask;
    private ProgressBar mProgressBar;
    private TextView mText;
    /**
     * Read when OK is clicked, not when the button is set.
     */
    private int mResultCode;
    /**
     * Stays null until onFinished, which tells getContentView whether a result is already there.
     */
    private String mResultText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // kept over a configuration change, so the task runs once and reports to this instance
        setRetainInstance(true);

        Bundle arguments = getArguments();
        try {
            // The whole argument bundle goes to the task, so the task reads its own keys from it;
            // any failure to find or build the class is rethrown with the class name.
            mTask = (BaseAsyncTask) Class.forName(arguments.getString("async_task"))
                    .getConstructor(Activity.class, Bundle.class).newInstance(getActivity(), arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No import/export task " + arguments.getString("async_task"), e);
        }
        // The listener is set before execute, so progress and the result reach this fragment.
        mTask.setListener(this);
        mTask.execute();
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_import_export_progress, parent, false);
        mProgressBar = view.findViewById(R.id.import_export_progress_bar);
        // A missing "indeterminate_bar" key reads as false, which gives a determinate bar.
        mProgressBar.setIndeterminate(getArguments().getBoolean("indeterminate_bar"));
        mText = view.findViewById(R.id.import_export_progress_text);
        // a view made again after a configuration change shows the result already given
        if (mResultText != null) {
            mProgressBar.setVisibility(View.GONE);
            mText.setText(mResultText);
        }
        return view;
    }

    @Override
    public String getTitle(Resources res) {
        return res.getString(getArguments().getInt("title_id"));
    }

    @Override
    public void onProgress(int count) {
        // Progress can come in before the view exists, and then it is dropped.
        if (mText != null) {
            mText.setText(String.valueOf(count));
        }
    }

    @Override
    public void onFinished(int resultCode, int count) {
        mResultCode = resultCode;
        Bundle arguments = getArguments();
        Resources res = getResources();
        String text;
        // The code picks the message: -8 and -5 use plural strings with count as both quantity and
        // format argument (count 3 shows "3"), -1 uses the invalid-file string, and any other code
        // shows nothing exported.
        switch (resultCode) {
            case -8:
                text = res.getQuantityString(arguments.getInt("result_export_success_id"), count, count);
                break;
            case -5:
                text = res.getQuantityString(arguments.getInt("result_import_success_id"), count, count);
                break;
            case -1:
                text = res.getString(arguments.getInt("result_import_invalid_file_id"));
                break;
            default:
                text = res.getString(R.string.import_export_nothing_exported);
                break;
        }
        mResultText = text;
        // Without a view yet, only mResultText keeps the message, and getContentView shows it
        // later.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
            mText.setText(text);
        }
        // The OK button exists only once a result is in, so the dialog cannot be confirmed while
        // the task runs.
        setPositiveButton(R.string.ok, v -> {
            Intent data = new Intent();
            data.putExtra("result_code", mResultCode);
            ((DialogActivity) getActivity()).finish(Activity.RESULT_OK, data);
        });
    }

    @Override
    public void callFinish() {
        // cancel(false) does not interrupt the background thread that is running; the caller gets
        // RESULT_CANCELED and no data.
        mTask.cancel(false);
        ((DialogActivity) getActivity()).finish(Activity.RESULT_CANCELED, null);
    }
}
