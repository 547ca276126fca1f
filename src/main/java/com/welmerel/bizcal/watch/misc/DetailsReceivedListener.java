/*
 * Callback for receiving the detail parts of an item: a list of subtasks, a list of event
 * attendees, and a single linked contact, each through its own method.
 */
package com.welmerel.bizcal.watch.misc;

import com.welmerel.bizcal.watch.model.WatchEventAttendee;
import com.welmerel.bizcal.watch.model.WatchLinkedContact;
import com.welmerel.bizcal.watch.model.WatchTask;

import java.util.ArrayList;

public interface DetailsReceivedListener {

    void publishSubtasks(ArrayList<WatchTask> subtasks);

    void publishAttendees(ArrayList<WatchEventAttendee> attendees);

    void publishLinkedContact(WatchLinkedContact linkedContact);
}
