/*
 * Converts a local reminder to the remote model, keeping its minutes and mapping its method;
 * DEFAULT and ALERT both become POPUP.
 */
package com.dorderex.noos.android.google.db

import com.dorderex.noos.android.db.AndroidReminder
import com.dorderex.noos.google.model.Event

fun AndroidReminder.toReminder() = Event.Reminder(minutes, method.toReminderMethod())

/**
 * Any method not listed falls into the else branch, which throws IllegalStateException with the
 * method name.
 */
fun AndroidReminder.ReminderMethod.toReminderMethod() = when (this) {
    AndroidReminder.ReminderMethod.DEFAULT -> Event.ReminderMethod.POPUP
    AndroidReminder.ReminderMethod.ALERT -> Event.ReminderMethod.POPUP
    AndroidReminder.ReminderMethod.EMAIL -> Event.ReminderMethod.EMAIL
    AndroidReminder.ReminderMethod.SMS -> Event.ReminderMethod.SMS
    else -> error("illegal reminder type ${this.name}")
}
