/*
 * Uses one SyncOrchestrator for every run. Its picker records each user type and sync type it is
 * asked for, and returns the operation only for MICROSOFT_OPEN_ID. Its callback records the id of
 * each user sent to re-authentication. The single operation throws failure when it is set, so
 * successive runs produce a success, a plain failure and a refused-token failure.
 */
package com.dorderex.noos.orchestrator

import com.dorderex.noos.auth.User
import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.UserType
import com.dorderex.noos.ops.AbstractSyncOperation
import com.dorderex.noos.ops.SyncData
import com.dorderex.noos.ops.SyncException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The run's outcome per operation result: picked by user and sync type, ABORT and refused tokens end it with false. */
@RunWith(RobolectricTestRunner::class)
class SyncOrchestratorTest {
    private val data = SyncData("u1", false, false, emptyMap(), false, false, "", "", emptyList())
    private fun user(type: UserType) = User("u1", type, "ann@contoso.test", setOf(UserService.MICROSOFT_CALENDAR), emptySet(), null)

    @Test
    fun operationOutcomes() {
        val picked = mutableListOf<Pair<UserType, SyncType>>()
        val reauthenticated = mutableListOf<String>()
        var failure: SyncException? = null
        val op = object : AbstractSyncOperation() {
            override fun actualSync(data: SyncData) { failure?.let { throw it } }
        }
        val orchestrator = SyncOrchestrator({ type, syncType ->
            picked += type to syncType
            // takeIf gives null for any other type, which the orchestrator treats as nothing to
            // run.
            op.takeIf { type == UserType.MICROSOFT_OPEN_ID }
        }) { reauthenticated += it.id }

        // Nothing syncs this pair: the run succeeds without any operation.
        assertEquals(true, orchestrator.sync(user(UserType.DROPBOX), SyncType.TASKS, data))
        assertEquals(true, orchestrator.sync(user(UserType.MICROSOFT_OPEN_ID), SyncType.CALENDAR, data))
        // A SyncException built with false fails the run without a re-authentication call; built
        // with true, it also passes the user's id to the callback.
        failure = SyncException(false, "code: 500")
        assertEquals(false, orchestrator.sync(user(UserType.MICROSOFT_OPEN_ID), SyncType.CALENDAR, data))
        assertEquals(emptyList<String>(), reauthenticated)
        failure = SyncException(true, "unauthorized")
        assertEquals(false, orchestrator.sync(user(UserType.MICROSOFT_OPEN_ID), SyncType.CALENDAR, data))
        assertEquals(listOf("u1"), reauthenticated)
        // The picker was consulted for the DROPBOX pair even though it returned no operation.
        assertEquals(UserType.DROPBOX to SyncType.TASKS, picked.first())
    }
}
