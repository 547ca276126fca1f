/*
 * Loads the attendees for the invites screen on a background thread and hands the result to its
 * InvitesFragment. doInBackground keeps the events inside the fragment's day range and attaches
 * attendees by item id. It then drops events whose only attendee is the organizer, copies
 * attendees onto the other occurrences of recurring events, and sorts and filters the list.
 * onPostExecute runs on the UI thread afterwards and publishes the results into the fragment's
 * fields before refreshing its list, spinner and empty views.
 */
package com.welmerel.bizcal.ui.content;

import android.os.AsyncTask;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.ops.ItemContentLoaderHelper;
import com.welmerel.bizcal.util.EventUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

class LoadAttendeesForInvitesTask extends AsyncTask<Void, Void, Void> {

    private final InvitesFragment mFragment;
    private ArrayList eventsWithAttendees;
    private ArrayList filteredEvents;

    private final boolean mIsPro;

    private final List mLoadedEvents;

    LoadAttendeesForInvitesTask(InvitesFragment fragment, List loadedEvents, boolean isPro) {
        mFragment = fragment;
        mIsPro = isPro;
        mLoadedEvents = loadedEvents;
    }


    @Override
    protected Void doInBackground(Void... params) {

        // Keeps only Event items whose start day lies in mMinDay..mMaxDay, inclusive. Entries can
        // share an item id; the recurring pass below relies on them being adjacent.
        ArrayList<Event> eventsWithAttendeesAndRrule = new ArrayList<>();
        for (BaseItem item : (List<BaseItem>) mLoadedEvents) {
            if (item instanceof Event && item.getStartDay() >= mFragment.mMinDay && item.getStartDay() <= mFragment.mMaxDay) {
                eventsWithAttendeesAndRrule.add((Event) item);
            }
        }

        // Sorting by item id makes equal ids adjacent and sets the order that both forward-only
        // merges below depend on.
        EventUtil.sortEventsByItemId(eventsWithAttendeesAndRrule);
        int eventsWithAttendeesAndRruleCount = eventsWithAttendeesAndRrule.size();
        ArrayList<EventAttendee> attendees = ItemContentLoaderHelper.loadEventsAttendees(mFragment.getActivity(), eventsWithAttendeesAndRrule);
        Event tempEvent;

        eventsWithAttendees = new ArrayList<>();


        if (attendees != null) {
            // i never resets, so attendees must come in the same item-id order as the sorted
            // events. Each attendee goes to the first event with its id. For example, ids [5,5,7]
            // with attendees for 5, 5 and 7 put two attendees on index 0 and one on index 2.
            int i = 0;
            for (EventAttendee attendee : attendees) {
                while (i < eventsWithAttendeesAndRruleCount && !attendee.getEventId().equals(eventsWithAttendeesAndRrule.get(i).getItemId())) {
                    i++;
                }

                if (i < eventsWithAttendeesAndRruleCount) {
                    tempEvent = eventsWithAttendeesAndRrule.get(i);
                    tempEvent.addAttendee(attendee);
                    // The contains check keeps each event once, in first-match order, which j
                    // below relies on.
                    if (!eventsWithAttendees.contains(tempEvent)) {
                        eventsWithAttendees.add(tempEvent);
                    }
                }
            }
        }

        //remove the events which have only the organizer as attendee
        Iterator<Event> iterator = eventsWithAttendees.iterator();
        while (iterator.hasNext()) {
            Event event = iterator.next();
            // An event whose single attendee has the organizer's email is not treated as an
            // invite.
            if (event.getAttendees().size() == 1 && event.getAttendees().get(0).getEmail().equals(event.getOrganizer())) {
                iterator.remove();
            }
        }
        //sort attendees
        for (BaseItem event : (ArrayList<BaseItem>) eventsWithAttendees) {
            EventUtil.sortAttendees(((Event) event).getAttendees());
        }


        //fill the recurring events with the attendees of the next/first event
        ListIterator<Event> eventsWithAttendeesIter = eventsWithAttendees.listIterator();
        Event currentInvite;

        int j = 0;
        while (eventsWithAttendeesIter.hasNext()) {
            currentInvite = eventsWithAttendeesIter.next();
            if (currentInvite.getRrule() != null && currentInvite.getRrule().length() > 0) {
                while (j < eventsWithAttendeesAndRruleCount && !currentInvite.getItemId().equals(eventsWithAttendeesAndRrule.get(j).getItemId())) {
                    j++;
                }
                // Steps past the occurrence that got the attendees. Each following entry with the
                // same id shares that attendee list. ListIterator.add places it before the cursor,
                // so next() does not visit it again.
                j++;
                while (j < eventsWithAttendeesAndRruleCount && currentInvite.getItemId().equals(eventsWithAttendeesAndRrule.get(j).getItemId())) {
                    eventsWithAttendeesAndRrule.get(j).setAttendees(currentInvite.getAttendees());
                    eventsWithAttendeesIter.add(eventsWithAttendeesAndRrule.get(j));
                    j++;
                }
            }
        }

        EventUtil.sortEvents(eventsWithAttendees);
        filteredEvents = mFragment.filterEventsWithAttendees(eventsWithAttendees);
        // This is written on the background thread, and -1 means no cut-off. For non-pro users it
        // becomes the index of the fourth filtered event that ends after now. For example, future
        // ends at indices 0, 2, 3 and 5 give 5.
        mFragment.mIndexEndOfFreeInvites = -1;
        if (!mIsPro) {
            long now = System.currentTimeMillis();
            int futureCounter = 0;
            for (int i = 0; i < filteredEvents.size(); i++) {
                if (((BaseItem) filteredEvents.get(i)).getEnd() > now) {
                    futureCounter++;
                }
                if (futureCounter > 3) {
                    mFragment.mIndexEndOfFreeInvites = i;
                    break;
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void voids) {
        // doInBackground has finished by now, so both result fields are set. mAllEvents gets the
        // same list object that was passed to the constructor.
        mFragment.mAllEvents = mLoadedEvents;
        mFragment.mEventsWithAttendees = eventsWithAttendees;

        if (mFragment.mSpinnerAdapter != null) {
            mFragment.mSpinnerAdapter.setTimeRange(mFragment.mMinDay, mFragment.mMaxDay);
        }

        mFragment.updateListView(filteredEvents);
        mFragment.mFirstLoading = false;

        if (mFragment.mSpinnerAdapter != null) {
            mFragment.mSpinnerAdapter.setCountFutureInvites(mFragment.mCountFutureInvites, mFragment.mHideDeclinedEvents);
            mFragment.mSpinnerAdapter.notifyDataSetChanged();
        }

        mFragment.updateEmptyViews();
    }
}
