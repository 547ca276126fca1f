package com.welmerel.bizcal.ui.content;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.view.ColoredBox;
import com.welmerel.bizcal.view.DayBar;

/**
 * The views of an invite row (layout invites_item): the answer buttons (each a group whose first
 * child is its RadioButton), texts, the attendees' badge lines and the day bar.
 */
public class ViewHolderInvites {

    public ColoredBox timeBox;
    public TextView nameText;
    public TextView infoText;
    public ViewGroup attendingYesButton;
    public ViewGroup attendingMaybeButton;
    public ViewGroup attendingNoButton;
    public LinearLayout attendeesLayoutLine1;
    public LinearLayout attendeesLayoutLine2;
    public DayBar dayBar;

    public ViewHolderInvites(View row) {
        timeBox = row.findViewById(R.id.agenda_item_timebox);
        nameText = row.findViewById(R.id.agenda_item_name);
        infoText = row.findViewById(R.id.agenda_item_info);
        attendingYesButton = row.findViewById(R.id.invite_item_yes);
        attendingMaybeButton = row.findViewById(R.id.invite_item_maybe);
        attendingNoButton = row.findViewById(R.id.invite_item_no);
        attendeesLayoutLine1 = row.findViewById(R.id.invite_item_attendees_line1);
        attendeesLayoutLine2 = row.findViewById(R.id.invite_item_attendees_line2);
        dayBar = row.findViewById(R.id.invite_item_daybar);
    }
}
