/*
 * Checks that a CalDAV sync makes a local list of each server collection that holds tasks, and
 * that a later sync renames and drops lists to match the server. run.lists() renders each list as
 * name, path, cTag, primary flag and colour.
 */
package com.dorderex.noos.android

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The sync framework's call for a CalDAV account brings the server's task lists down and drops a removed one. */
@RunWith(RobolectricTestRunner::class)
class CalDavSyncTest {
    private val run = CalDavRun(RuntimeEnvironment.getApplication())

    @After
    fun stop() = run.server.stop()

    @Test
    fun calDavTaskListsComeDownChangeAndGo() {
        val user = "dora@mail.test"
        val account = run.addUser(user, "s3cret", "posteo")
        val home = "/calendars/$user/"
        run.server.addCollection(user, "tasks", "Tasks", color = "#FF5722FF")
        run.server.addCollection(user, "errands", "Errands")
        run.server.addCollection(user, "garden", "Garden")
        // This collection holds only events, so no list is made of it.
        run.server.addCollection(user, "personal", "Personal", listOf("VEVENT"))

        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        // The server colour loses its alpha, uncoloured lists get #2196F3, and only Tasks is
        // primary.
        assertEquals(listOf("Tasks (${home}tasks/, cTag \"1\", primary 1, #FF5722)", "Errands (${home}errands/, cTag \"2\", primary 0, #2196F3)",
            "Garden (${home}garden/, cTag \"3\", primary 0, #2196F3)"), run.lists())

        run.server.rename(user, "errands", "Shopping")
        run.server.removeCollection(user, "garden")
        assertEquals(0L, run.sync(account).stats.numIoExceptions)
        // The renamed Errands keeps its path, and its cTag goes from 2 to 5.
        assertEquals(listOf("Tasks (${home}tasks/, cTag \"1\", primary 1, #FF5722)", "Shopping (${home}errands/, cTag \"5\", primary 0, #2196F3)"),
            run.lists())
    }
}
