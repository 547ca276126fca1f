package com.welmerel.bizcal.ui;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

/**
 * A view in MainActivity's content container (agenda, invites, ...): its navigation position,
 * its menu, and what it does when the shown time changes or a shortcut key is pressed.
 */
public abstract class BaseContentFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /** The navigation position of the view (MainActivity.changeNavigation). */
    public abstract int getFragmentPosition();

    /** Which favourites bar the view shows; 0 is none. */
    public int showFavoriteBar() {
        return 0;
    }

    /** Called when the shown time changed; a view that lists days moves to it. */
    public void updateShownTime(boolean updateAgendaView, boolean animate) {
    }

    /** Whether the toolbar shows the up arrow instead of the drawer. */
    public boolean showUpIndicator() {
        return false;
    }

    /** Handles a shortcut key; true if it was used. */
    public boolean handleShortcuts(int keyCode, KeyEvent event) {
        return false;
    }
}
