/*
 * Shows a dialog with a title and a message and can hand a payload back to the caller, either an
 * int array or a string. The constructor reads its extras by position: index 0 is the title, index
 * 1 the message, and an optional index 2 is the payload. These fields are written to the
 * saved-state bundle and read back in onCreate, because on recreation only the no-argument
 * constructor runs. Listener lambdas are not restored, so handleListenersOrientationChange binds
 * them again, choosing by dialog tag and by the type of the calling fragment or activity. The
 * showDialog overloads pass the title, the message and any payload last, in the order the
 * constructor reads them.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.ui.dialogs.history.HistoryDialogFragment;
import com.welmerel.bizcal.ui.dialogs.tabdialogs.CalendarChooseDialogFragment;
import com.welmerel.bizcal.ui.dialogs.tabdialogs.CollectionGroupDialogFragment;

public class MessageAndroidDialogFragment extends DialogContentFragment {


    public static final String TAG_WRAPPER = "TOP Dialog:" + MessageAndroidDialogFragment.class.getName();

    private String mTitle;
    private String mMessage;
    private String mStringToReturn;
    /**
     * Only one of the two payload fields is filled by the constructor; returnValues checks the int
     * array first.
     */
    private int[] mIntegersToReturn;


    /**
     * When the framework recreates the dialog through this constructor, the fields get their
     * values only from the saved state in onCreate.
     */
    public MessageAndroidDialogFragment() {
        // Empty constructor required for dialog fragment to get recreated from savedState

    }

    public MessageAndroidDialogFragment(int requestCode,
                                        int dialogId, Fragment caller,
                                        OnPositiveButtonClickedListener positiveButtonListener,
                                        OnNegativeButtonClickedListener negativeButtonListener,
                                        OnCancelledListener cancelledListener,
                                        OnDialogFinishedListener dialogFinishedListener,
                                        Object... additionalExtras) {

        super(requestCode, dialogId, caller, positiveButtonListener, negativeButtonListener, cancelledListener, dialogFinishedListener);
        // With fewer than two extras, the title and message stay null; a non-String value at index
        // 0 or 1 is ignored.
        if (additionalExtras != null && additionalExtras.length >= 2) {
            if (additionalExtras[0] != null && additionalExtras[0] instanceof String) {
                mTitle = (String) additionalExtras[0];
            }
            if (additionalExtras[1] != null && additionalExtras[1] instanceof String) {
                mMessage = (String) additionalExtras[1];
            }
            // The payload is read only when there are exactly three extras. For example, (title,
            // message, 5) gives mIntegersToReturn {5}, while a fourth extra makes the third one be
            // skipped.
            if (additionalExtras.length == 3 && additionalExtras[2] != null) {
                if (additionalExtras[2] instanceof Integer) {
                    // A single Integer is wrapped in a one-element array, so returnValues always
                    // sends the integer case as an int array.
                    mIntegersToReturn = new int[]{(int) additionalExtras[2]};
                } else if (additionalExtras[2] instanceof int[]) {
                    mIntegersToReturn = (int[]) additionalExtras[2];
                } else if (additionalExtras[2] instanceof String) {
                    mStringToReturn = (String) additionalExtras[2];
                }
            }
        }
    }


    public static void showDialog(BaseActivity activity, Fragment target, String dialogTag, int requestCode,
                                  int dialogId, OnPositiveButtonClickedListener listener, String title, String message, int integerToReturn) {
        // Passes null for the negative listener and for the two listener slots after it, so only
        // the positive button has a callback.
        showDialog(MessageAndroidDialogFragment.class, activity, target, dialogTag, requestCode, dialogId, listener, null, null, null,  title, message, integerToReturn);
    }

    public static void showDialog(BaseActivity activity, Fragment target, String dialogTag, int requestCode,
                                  int dialogId, OnPositiveButtonClickedListener listener, String title, String message, int[] integersToReturn) {
        showDialog(MessageAndroidDialogFragment.class, activity, target, dialogTag, requestCode, dialogId, listener, null, null, null,  title, message, integersToReturn);
    }

    /**
     * There is no payload here, so returnValues falls back to the base class result.
     */
    public static void showDialog(BaseActivity activity, Fragment target, String dialogTag, int requestCode,
                                  int dialogId, OnPositiveButtonClickedListener listener, OnNegativeButtonClickedListener negativeButtonClickedListener, String title, String message) {
        showDialog(MessageAndroidDialogFragment.class, activity, target, dialogTag, requestCode, dialogId, listener, negativeButtonClickedListener, null, null,  title, message);
    }


    public static void showDialog(BaseActivity activity, Fragment target, String dialogTag, int requestCode,
                                  int dialogId, OnPositiveButtonClickedListener listener, OnNegativeButtonClickedListener negativeButtonClickedListener, String title, String message, String stringToReturn) {
        showDialog(MessageAndroidDialogFragment.class, activity, target, dialogTag, requestCode, dialogId, listener, negativeButtonClickedListener, null, null,  title, message, stringToReturn);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields are restored only on recreation; for a new instance, the values set by the
        // constructor stand.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("key.extra.title");
            mMessage = savedInstanceState.getString("key.extra.message");
            mIntegersToReturn = savedInstanceState.getIntArray("key.extra.integers");
            mStringToReturn = savedInstanceState.getString("key.extra.string");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate, or the restored dialog loses its text
        // and payload.
        outState.putString("key.extra.title", mTitle);
        outState.putString("key.extra.message", mMessage);
        outState.putIntArray("key.extra.integers", mIntegersToReturn);
        outState.putString("key.extra.string", mStringToReturn);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void handleListenersOrientationChange(String tag) {

        // A tag that matches no case leaves the listeners unset after recreation, so the buttons
        // have no callback.
        switch (tag) {

            case "TAG:message.dialog.fragment.delete.single.item":
                if (mCallerFragment instanceof HistoryDialogFragment) {
                    // Each method reference is bound to the caller instance present now, which is
                    // the recreated fragment after an orientation change.
                    setOnPositiveButtonClickedListener(((HistoryDialogFragment) mCallerFragment)::deleteSingleItem);
                }
                break;
            case "TAG:message.dialog.fragment.delete.selected.items":
                if (mCallerFragment instanceof HistoryDialogFragment) {
                    setOnPositiveButtonClickedListener(((HistoryDialogFragment) mCallerFragment)::deleteSelectedItems);
                }
                break;
            case "TAG:message.dialog.fragment.delete.all.items":
                if (mCallerFragment instanceof HistoryDialogFragment) {
                    // This lambda ignores the argument it is given and calls deleteAllItems on the
                    // caller.
                    setOnPositiveButtonClickedListener(fragment -> ((HistoryDialogFragment) mCallerFragment).deleteAllItems());
                }
                break;
            case "TAG:message.dialog.fragment.template.dialog.delete":
                if (mCallerFragment instanceof TemplateDialogFragment) {
                    setOnPositiveButtonClickedListener(fragment -> ((TemplateDialogFragment) mCallerFragment).deleteTemplate());
                }
                break;
            case "TAG:message.dialog.fragment.calendar.choose":
                if (mCallerFragment instanceof CalendarChooseDialogFragment) {
                    // The adapter field is read when this reference is created, so an adapter
                    // assigned to the field later is not used.
                    setOnPositiveButtonClickedListener((((CalendarChooseDialogFragment) mCallerFragment).mTemplateAdapter::deleteTemplate));
                }
                break;
            case "TAG:message.dialog.fragment.delete.collection.group":
                if (mCallerFragment instanceof CollectionGroupDialogFragment) {
                    setOnPositiveButtonClickedListener(fragment -> ((CollectionGroupDialogFragment) mCallerFragment).deleteCollectionAndFinishDialog());
                }
                break;
            case "TAG:message.dialog.fragment.editactivity.event.task.save":
                // This case and the following ones check the hosting activity rather than the
                // calling fragment.
                if (mActivity instanceof EditActivity) {
                    // Positive passes true and negative passes false to
                    // finishWithAttachmentAccess; the template case below binds only positive, and
                    // with false.
                    setOnPositiveButtonClickedListener(arguments -> ((EditActivity) mActivity).finishWithAttachmentAccess(true));
                    setOnNegativeButtonClickedListener(() -> ((EditActivity) mActivity).finishWithAttachmentAccess(false));
                }
                break;
            case "TAG:message.dialog.fragment.editactivity.template.save":
                if (mActivity instanceof EditActivity) {
                    setOnPositiveButtonClickedListener(arguments -> ((EditActivity) mActivity).finishWithAttachmentAccess(false));
                }
                break;
            case "TAG:message.dialog.fragment.widget.save":
                if (mActivity instanceof WidgetConfigureActivity) {
                    // The positive button finishes the widget configuration with true, the
                    // negative with false.
                    setOnPositiveButtonClickedListener(arguments -> ((WidgetConfigureActivity) mActivity).finish(true));
                    setOnNegativeButtonClickedListener(() -> ((WidgetConfigureActivity) mActivity).finish(false));
                }
                break;

        }
    }


    @Override
    protected View getContentView(Bundle savedInstanceState) {
        // The title is not placed in this view; the base class takes it from getTitle.
        View view = DialogContentFragment.inflateThemedView(mActivity, R.layout.dialog_android_message);

        // Set text to message view
        TextView messageTextView = view.findViewById(R.id.dialog_message);
        messageTextView.setText(mMessage);

        return view;
    }

    @Override
    protected String getTitle() {
        // Null when the constructor got no String title and none was restored.
        return mTitle;
    }

    @Override
    protected Bundle returnValues() {
        // Both payload types go under the same "content_objects" key, so the receiver must know
        // which type to read.
        if (mIntegersToReturn != null) {
            Bundle values = new Bundle();
            values.putIntArray("content_objects", mIntegersToReturn);
            return values;
        } else if (mStringToReturn != null) {
            Bundle values = new Bundle();
            values.putString("content_objects", mStringToReturn);
            return values;
        }
        return super.returnValues();
    }
}
