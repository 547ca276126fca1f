/*
 * View binding for the detail layout, rooted at a NestedScrollView. It holds typed references to
 * the layout's text fields, icons, section layouts, confirmation buttons and custom task checkbox.
 * inflate creates the tree and always ends in bind. bind looks up every view by id in a fixed
 * order and stops at the first one missing, then throws with that id's resource name. Only after
 * all lookups succeed does it call the private constructor, so a binding object never holds a null
 * field.
 */
package com.welmerel.calendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.watch.view.WatchTaskCheckbox;

public final class ActivityDetailBinding {
    @NonNull
    private final NestedScrollView rootView;

    /**
     * Like every public field here, this is set once and is non-null on any binding object,
     * because bind throws instead of building one with a missing view.
     */
    @NonNull
    public final LinearLayout detailAttendeesLayout;

    @NonNull
    public final LinearLayout detailAttendeesListLayout;

    @NonNull
    public final LinearLayout detailCalendarLayout;

    @NonNull
    public final TextView detailCalendarText;

    @NonNull
    public final ImageButton detailConfirmationButtonCancel;

    @NonNull
    public final ImageButton detailConfirmationButtonOk;

    @NonNull
    public final LinearLayout detailConfirmationLayout;

    @NonNull
    public final TextView detailDateText;

    @NonNull
    public final FrameLayout detailDeleteLayout;

    @NonNull
    public final LinearLayout detailDescriptionLayout;

    @NonNull
    public final TextView detailDescriptionText;

    @NonNull
    public final FrameLayout detailHeaderLayout;

    @NonNull
    public final ImageView detailIconAttendees;

    @NonNull
    public final ImageView detailIconCalendar;

    @NonNull
    public final ImageView detailIconDescription;

    @NonNull
    public final ImageView detailIconLinkedContact;

    @NonNull
    public final ImageView detailIconLocation;

    @NonNull
    public final ImageView detailIconRepeat;

    @NonNull
    public final ImageView detailIconTime;

    @NonNull
    public final LinearLayout detailLinkedContactLayout;

    @NonNull
    public final TextView detailLinkedContactName;

    @NonNull
    public final TextView detailLinkedContactPhone;

    @NonNull
    public final LinearLayout detailLocationLayout;

    @NonNull
    public final TextView detailLocationText;

    @NonNull
    public final FrameLayout detailOpenOnPhoneLayout;

    @NonNull
    public final LinearLayout detailRepeatLayout;

    @NonNull
    public final TextView detailRepeatText;

    @NonNull
    public final FrameLayout detailRescheduleLayout;

    @NonNull
    public final LinearLayout detailSubtasksLayout;

    /**
     * Typed as the custom checkbox, so callers can call setPriority without casting.
     */
    @NonNull
    public final WatchTaskCheckbox detailTaskCheckbox;

    @NonNull
    public final TextView detailTimeText;

    @NonNull
    public final TextView detailTitleText;

    /**
     * Called only from bind after every lookup has succeeded; it stores the references as given
     * and does no checks of its own.
     */
    private ActivityDetailBinding(@NonNull NestedScrollView rootView, @NonNull LinearLayout detailAttendeesLayout,
            @NonNull LinearLayout detailAttendeesListLayout, @NonNull LinearLayout detailCalendarLayout,
            @NonNull TextView detailCalendarText, @NonNull ImageButton detailConfirmationButtonCancel,
            @NonNull ImageButton detailConfirmationButtonOk, @NonNull LinearLayout detailConfirmationLayout,
            @NonNull TextView detailDateText, @NonNull FrameLayout detailDeleteLayout,
            @NonNull LinearLayout detailDescriptionLayout, @NonNull TextView detailDescriptionText,
            @NonNull FrameLayout detailHeaderLayout, @NonNull ImageView detailIconAttendees,
            @NonNull ImageView detailIconCalendar, @NonNull ImageView detailIconDescription,
            @NonNull ImageView detailIconLinkedContact, @NonNull ImageView detailIconLocation,
            @NonNull ImageView detailIconRepeat, @NonNull ImageView detailIconTime,
            @NonNull LinearLayout detailLinkedContactLayout, @NonNull TextView detailLinkedContactName,
            @NonNull TextView detailLinkedContactPhone, @NonNull LinearLayout detailLocationLayout,
            @NonNull TextView detailLocationText, @NonNull FrameLayout detailOpenOnPhoneLayout,
            @NonNull LinearLayout detailRepeatLayout, @NonNull TextView detailRepeatText,
            @NonNull FrameLayout detailRescheduleLayout, @NonNull LinearLayout detailSubtasksLayout,
            @NonNull WatchTaskCheckbox detailTaskCheckbox, @NonNull TextView detailTimeText,
            @NonNull TextView detailTitleText) {
        this.rootView = rootView;
        this.detailAttendeesLayout = detailAttendeesLayout;
        this.detailAttendeesListLayout = detailAttendeesListLayout;
        this.detailCalendarLayout = detailCalendarLayout;
        this.detailCalendarText = detailCalendarText;
        this.detailConfirmationButtonCancel = detailConfirmationButtonCancel;
        this.detailConfirmationButtonOk = detailConfirmationButtonOk;
        this.detailConfirmationLayout = detailConfirmationLayout;
        this.detailDateText = detailDateText;
        this.detailDeleteLayout = detailDeleteLayout;
        this.detailDescriptionLayout = detailDescriptionLayout;
        this.detailDescriptionText = detailDescriptionText;
        this.detailHeaderLayout = detailHeaderLayout;
        this.detailIconAttendees = detailIconAttendees;
        this.detailIconCalendar = detailIconCalendar;
        this.detailIconDescription = detailIconDescription;
        this.detailIconLinkedContact = detailIconLinkedContact;
        this.detailIconLocation = detailIconLocation;
        this.detailIconRepeat = detailIconRepeat;
        this.detailIconTime = detailIconTime;
        this.detailLinkedContactLayout = detailLinkedContactLayout;
        this.detailLinkedContactName = detailLinkedContactName;
        this.detailLinkedContactPhone = detailLinkedContactPhone;
        this.detailLocationLayout = detailLocationLayout;
        this.detailLocationText = detailLocationText;
        this.detailOpenOnPhoneLayout = detailOpenOnPhoneLayout;
        this.detailRepeatLayout = detailRepeatLayout;
        this.detailRepeatText = detailRepeatText;
        this.detailRescheduleLayout = detailRescheduleLayout;
        this.detailSubtasksLayout = detailSubtasksLayout;
        this.detailTaskCheckbox = detailTaskCheckbox;
        this.detailTimeText = detailTimeText;
        this.detailTitleText = detailTitleText;
    }

    @NonNull
    public NestedScrollView getRoot() {
        // The scroll view that inflate or bind received, suitable for use as an activity's content
        // view.
        return rootView;
    }

    @NonNull
    public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // When a parent is given, the inflater uses it to create the root's layout params but
        // never attaches the view; adding it is left to the next step. A true attachToParent with
        // a null parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.activity_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Both inflate paths go through bind, so the missing-view check also applies to freshly
        // inflated layouts.
        return bind(root);
    }

    @NonNull
    @SuppressWarnings("NullableProblems")
    public static ActivityDetailBinding bind(@NonNull View rootView) {
        // Set before each lookup, so when a lookup fails and control leaves the block it still
        // holds the id that failed.
        int id;
        // Labelled block: any null result breaks to the code after it, and only when all 32
        // lookups succeed does the return inside the block run.
        missingId: {
            id = R.id.detail_attendees_layout;
            // findViewById searches rootView and everything below it. Its generic return type
            // means this assignment casts, so a view of an unrelated class under this id throws
            // ClassCastException and never takes the missing-id path.
            LinearLayout detailAttendeesLayout = rootView.findViewById(id);
            if (detailAttendeesLayout == null) {
                break missingId;
            }

            // The lookups run in declaration order; when several views are missing, only the first
            // one in this order appears in the message.
            id = R.id.detail_attendees_list_layout;
            LinearLayout detailAttendeesListLayout = rootView.findViewById(id);
            if (detailAttendeesListLayout == null) {
                break missingId;
            }

            id = R.id.detail_calendar_layout;
            LinearLayout detailCalendarLayout = rootView.findViewById(id);
            if (detailCalendarLayout == null) {
                break missingId;
            }

            id = R.id.detail_calendar_text;
            TextView detailCalendarText = rootView.findViewById(id);
            if (detailCalendarText == null) {
                break missingId;
            }

            // Both confirmation buttons are required, and a layout that lacks either one fails
            // here.
            id = R.id.detail_confirmation_button_cancel;
            ImageButton detailConfirmationButtonCancel = rootView.findViewById(id);
            if (detailConfirmationButtonCancel == null) {
                break missingId;
            }

            id = R.id.detail_confirmation_button_ok;
            ImageButton detailConfirmationButtonOk = rootView.findViewById(id);
            if (detailConfirmationButtonOk == null) {
                break missingId;
            }

            id = R.id.detail_confirmation_layout;
            LinearLayout detailConfirmationLayout = rootView.findViewById(id);
            if (detailConfirmationLayout == null) {
                break missingId;
            }

            id = R.id.detail_date_text;
            TextView detailDateText = rootView.findViewById(id);
            if (detailDateText == null) {
                break missingId;
            }

            // Held as a FrameLayout, unlike the LinearLayout sections, and cast to that type on
            // lookup.
            id = R.id.detail_delete_layout;
            FrameLayout detailDeleteLayout = rootView.findViewById(id);
            if (detailDeleteLayout == null) {
                break missingId;
            }

            id = R.id.detail_description_layout;
            LinearLayout detailDescriptionLayout = rootView.findViewById(id);
            if (detailDescriptionLayout == null) {
                break missingId;
            }

            id = R.id.detail_description_text;
            TextView detailDescriptionText = rootView.findViewById(id);
            if (detailDescriptionText == null) {
                break missingId;
            }

            id = R.id.detail_header_layout;
            FrameLayout detailHeaderLayout = rootView.findViewById(id);
            if (detailHeaderLayout == null) {
                break missingId;
            }

            // Each icon is required on its own. Since ImageButton extends ImageView, an image
            // button under one of these ids would also pass the cast.
            id = R.id.detail_icon_attendees;
            ImageView detailIconAttendees = rootView.findViewById(id);
            if (detailIconAttendees == null) {
                break missingId;
            }

            id = R.id.detail_icon_calendar;
            ImageView detailIconCalendar = rootView.findViewById(id);
            if (detailIconCalendar == null) {
                break missingId;
            }

            id = R.id.detail_icon_description;
            ImageView detailIconDescription = rootView.findViewById(id);
            if (detailIconDescription == null) {
                break missingId;
            }

            id = R.id.detail_icon_linked_contact;
            ImageView detailIconLinkedContact = rootView.findViewById(id);
            if (detailIconLinkedContact == null) {
                break missingId;
            }

            id = R.id.detail_icon_location;
            ImageView detailIconLocation = rootView.findViewById(id);
            if (detailIconLocation == null) {
                break missingId;
            }

            id = R.id.detail_icon_repeat;
            ImageView detailIconRepeat = rootView.findViewById(id);
            if (detailIconRepeat == null) {
                break missingId;
            }

            id = R.id.detail_icon_time;
            ImageView detailIconTime = rootView.findViewById(id);
            if (detailIconTime == null) {
                break missingId;
            }

            // The linked-contact layout and both of its text views are required.
            id = R.id.detail_linked_contact_layout;
            LinearLayout detailLinkedContactLayout = rootView.findViewById(id);
            if (detailLinkedContactLayout == null) {
                break missingId;
            }

            id = R.id.detail_linked_contact_name;
            TextView detailLinkedContactName = rootView.findViewById(id);
            if (detailLinkedContactName == null) {
                break missingId;
            }

            id = R.id.detail_linked_contact_phone;
            TextView detailLinkedContactPhone = rootView.findViewById(id);
            if (detailLinkedContactPhone == null) {
                break missingId;
            }

            id = R.id.detail_location_layout;
            LinearLayout detailLocationLayout = rootView.findViewById(id);
            if (detailLocationLayout == null) {
                break missingId;
            }

            id = R.id.detail_location_text;
            TextView detailLocationText = rootView.findViewById(id);
            if (detailLocationText == null) {
                break missingId;
            }

            // Another FrameLayout section, like the delete and reschedule sections.
            id = R.id.detail_open_on_phone_layout;
            FrameLayout detailOpenOnPhoneLayout = rootView.findViewById(id);
            if (detailOpenOnPhoneLayout == null) {
                break missingId;
            }

            id = R.id.detail_repeat_layout;
            LinearLayout detailRepeatLayout = rootView.findViewById(id);
            if (detailRepeatLayout == null) {
                break missingId;
            }

            id = R.id.detail_repeat_text;
            TextView detailRepeatText = rootView.findViewById(id);
            if (detailRepeatText == null) {
                break missingId;
            }

            id = R.id.detail_reschedule_layout;
            FrameLayout detailRescheduleLayout = rootView.findViewById(id);
            if (detailRescheduleLayout == null) {
                break missingId;
            }

            // Last of the section layouts; the remaining lookups are the checkbox and two text
            // fields.
            id = R.id.detail_subtasks_layout;
            LinearLayout detailSubtasksLayout = rootView.findViewById(id);
            if (detailSubtasksLayout == null) {
                break missingId;
            }

            // The layout must declare the custom WatchTaskCheckbox class, not a plain CheckBox, or
            // this lookup throws ClassCastException.
            id = R.id.detail_task_checkbox;
            WatchTaskCheckbox detailTaskCheckbox = rootView.findViewById(id);
            if (detailTaskCheckbox == null) {
                break missingId;
            }

            id = R.id.detail_time_text;
            TextView detailTimeText = rootView.findViewById(id);
            if (detailTimeText == null) {
                break missingId;
            }

            // Final lookup; success here leads straight to building the binding.
            id = R.id.detail_title_text;
            TextView detailTitleText = rootView.findViewById(id);
            if (detailTitleText == null) {
                break missingId;
            }

            // The root must be a NestedScrollView: any other root type throws ClassCastException
            // here, even after every child was found.
            return new ActivityDetailBinding((NestedScrollView) rootView, detailAttendeesLayout,
                    detailAttendeesListLayout, detailCalendarLayout, detailCalendarText, detailConfirmationButtonCancel,
                    detailConfirmationButtonOk, detailConfirmationLayout, detailDateText, detailDeleteLayout,
                    detailDescriptionLayout, detailDescriptionText, detailHeaderLayout, detailIconAttendees,
                    detailIconCalendar, detailIconDescription, detailIconLinkedContact, detailIconLocation,
                    detailIconRepeat, detailIconTime, detailLinkedContactLayout, detailLinkedContactName,
                    detailLinkedContactPhone, detailLocationLayout, detailLocationText, detailOpenOnPhoneLayout,
                    detailRepeatLayout, detailRepeatText, detailRescheduleLayout, detailSubtasksLayout,
                    detailTaskCheckbox, detailTimeText, detailTitleText);
        }
        // Reached only through a break; getResourceName turns the failing id into its
        // package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Fails at once with the missing view's name, instead of leaving a null in a field marked
        // NonNull.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
