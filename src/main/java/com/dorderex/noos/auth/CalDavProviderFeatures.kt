/*
 * Answers per-provider capability questions for CalDAV accounts from a provider key string. Every
 * function is a stateless `when` that names only the exception providers and returns the default
 * for anything else, so a null or unrecognised key always gets the default. The functions share no
 * state and can be called in any order.
 */
package com.dorderex.noos.auth

class CalDavProviderFeatures {
    companion object {
        fun supportsColor(provider: String?) = when (provider) {
            "mailto", "posteo", "mailfence", "zoho" -> false
            else -> true
        }

        /**
         * Returns a count rather than a flag: "icloud" or "yahoo" give 2, and any other key, null
         * included, gives 5.
         */
        fun maxReminder(provider: String?) = when (provider) {
            "icloud", "yahoo" -> 2
            else -> 5
        }

        /**
         * Like useDtendForRecurrenceEvent, this defaults to false. Only "icloud" yields true.
         */
        fun reminderRequiresUid(provider: String?) = when (provider) {
            "icloud" -> true
            else -> false
        }

        fun supportsAllDayTasks(provider: String?) = when (provider) {
            "mailto", "fruux" -> false
            else -> true
        }

        fun supportsSubtasks(provider: String?) = when (provider) {
            "icloud", "yahoo", "mailbox" -> false
            else -> true
        }

        fun supportsRruleTasks(provider: String?) = when (provider) {
            "mailbox", "yahoo" -> false
            else -> true
        }

        fun canSetTaskListColor(provider: String?) = when (provider) {
            "icloud" -> false
            else -> true
        }

        fun canCreateCollection(provider: String?) = when (provider) {
            "zoho", "mailfence" -> false
            else -> true
        }

        fun canCreateCollectionWithId(provider: String?) = when (provider) {
            "yahoo" -> false
            else -> true
        }

        fun addVTimezoneToRecurrenceEvent(provider: String?) = when (provider) {
            "icloud" -> false
            else -> true
        }

        fun useDtendForRecurrenceEvent(provider: String?) = when (provider) {
            "mailfence" -> true
            else -> false
        }
    }
}
