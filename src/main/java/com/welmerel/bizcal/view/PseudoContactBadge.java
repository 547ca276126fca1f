package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.provider.CalendarContract;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.R;

/**
 * An attendee's round badge: the initials of the name on the colour of the answer (yes, maybe,
 * no, none), faded for past or locked invites.
 */
public class PseudoContactBadge extends AppCompatTextView {

    private int mStatus;

    public PseudoContactBadge(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
    }

    /**
     * Shows the name's initials (two words: both initials) with the answer's colour; the name is
     * the badge's content description.
     */
    public void setContactInfo(String name, int status) {
        mStatus = status;
        String initials = "";
        String letters = name == null ? "" : name.replaceFirst("^[\\s@.]+", "");
        if (!letters.isEmpty()) {
            String[] words = letters.split("[\\s@.]+");
            initials = words[0].substring(0, 1) + (words.length > 1 && !words[1].isEmpty() ? words[1].substring(0, 1) : "");
        }
        setText(initials.toUpperCase());
        setContentDescription(name);
        int color;
        switch (status) {
            case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED:
                color = R.color.invite_status_yes;
                break;
            case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE:
                color = R.color.invite_status_maybe;
                break;
            case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED:
                color = R.color.invite_status_no;
                break;
            default:
                color = R.color.invite_status_none;
        }
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ContextCompat.getColor(getContext(), color));
        setBackground(circle);
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Fades the badge (past or locked invites); a locked one also hides who it is.
     */
    public void setFadeOutBadge(boolean fadeOut, boolean locked) {
        setAlpha(fadeOut ? 0.4f : 1f);
        setVisibility(locked ? INVISIBLE : VISIBLE);
    }
}
