/*
 * View binding for a dialog layout with a BoxInsetLayout root and two required image buttons.
 * inflate creates the tree and passes it to bind, which looks up each button by id. If either
 * button is missing, bind throws a NullPointerException that names the missing id. A binding
 * object therefore only exists when both references are non-null.
 */
package com.welmerel.calendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.wear.widget.BoxInsetLayout;

import com.welmerel.bizcal.pro.R;

public final class ActivityConfirmationDialogBinding {
    @NonNull
    private final BoxInsetLayout rootView;

    @NonNull
    public final ImageButton confirmationButtonCancel;

    @NonNull
    public final ImageButton confirmationButtonOk;

    private ActivityConfirmationDialogBinding(@NonNull BoxInsetLayout rootView,
            @NonNull ImageButton confirmationButtonCancel, @NonNull ImageButton confirmationButtonOk) {
        this.rootView = rootView;
        this.confirmationButtonCancel = confirmationButtonCancel;
        this.confirmationButtonOk = confirmationButtonOk;
    }

    @NonNull
    public BoxInsetLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityConfirmationDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityConfirmationDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // When a parent is given, the inflater uses it for the root's layout params even though it
        // attaches nothing. A true attachToParent with a null parent throws at addView.
        View root = inflater.inflate(R.layout.activity_confirmation_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    @SuppressWarnings("NullableProblems")
    public static ActivityConfirmationDialogBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress, so the error message can name the view that was
        // not found.
        int id;
        // Labelled block: a null lookup breaks out to the throw below, and only a full match
        // reaches the return.
        missingId: {
            id = R.id.confirmation_button_cancel;
            ImageButton confirmationButtonCancel = rootView.findViewById(id);
            if (confirmationButtonCancel == null) {
                break missingId;
            }

            id = R.id.confirmation_button_ok;
            ImageButton confirmationButtonOk = rootView.findViewById(id);
            if (confirmationButtonOk == null) {
                break missingId;
            }

            // A root of any other type throws ClassCastException here, after both buttons were
            // found.
            return new ActivityConfirmationDialogBinding((BoxInsetLayout) rootView, confirmationButtonCancel,
                    confirmationButtonOk);
        }
        // Reached only through a break. getResourceName turns the id into its package:type/entry
        // name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
