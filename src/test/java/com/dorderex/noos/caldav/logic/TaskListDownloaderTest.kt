/*
 * Runs TaskListDownloader against a MockWebServer that answers a single PROPFIND with a hand-built
 * multistatus, and records what the downloader writes through two in-memory fakes. The fakes keep
 * everything in the test's fields: state holds the sync tokens, lists maps list id to cTag in
 * insertion order, primary holds the names of lists inserted as primary, and updates holds one
 * entry per update call. Each sync call enqueues exactly one response, so each downloader run may
 * make only one request. These fields live for the whole test, so a later sync call sees the lists
 * that earlier calls inserted.
 */
package com.dorderex.noos.caldav.logic

import com.dorderex.noos.caldav.api.TaskListApi
import com.dorderex.noos.caldav.db.SyncState
import com.dorderex.noos.caldav.db.SyncStateDb
import com.dorderex.noos.caldav.db.TaskListDb
import com.dorderex.noos.caldav.model.TaskList
import com.dorderex.noos.ops.SyncData
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

/** The list download's rules on a server's multistatus: which collections are lists, token seeding, primary list, deletion. */
@RunWith(RobolectricTestRunner::class)
class TaskListDownloaderTest {
    private val server = MockWebServer()
    private var state: SyncState? = null
    private val lists = LinkedHashMap<String, String>()      // list id -> cTag
    private val primary = ArrayList<String>()
    private val updates = ArrayList<String>()                 // "id canSetColor"

    private val stateDb = object : SyncStateDb {
        override fun load(data: SyncData) = state
        override fun save(data: SyncData, newSyncState: SyncState, oldSyncState: SyncState?) { state = newSyncState }
    }
    private val listDb = object : TaskListDb {
        // Every stored key is reported as syncable, so lists inserted by an earlier sync count as
        // existing on the next one.
        override fun getSyncableTaskLists(data: SyncData) = lists.keys.toList()
        override fun getTaskListCTag(data: SyncData, listId: String) = lists[listId]
        override fun insert(data: SyncData, taskList: TaskList, listId: String, caldavId: String, cTag: String, isPrimary: Boolean) {
            lists[listId] = cTag
            if (isPrimary) primary.add(taskList.name!!)
        }
        override fun update(data: SyncData, taskList: TaskList, listId: String, cTag: String, canSetColor: Boolean) {
            lists[listId] = cTag
            updates.add("$listId $canSetColor")
        }
        // retainAll on the key view removes entries from the LinkedHashMap itself and keeps the
        // survivors in their original order.
        override fun deleteEverythingExcept(data: SyncData, listIds: List<String>) { lists.keys.retainAll(listIds.toSet()) }
    }

    @After
    fun stop() = server.shutdown()

    /**
     * The provider goes in as the last element of SyncData's final list, after the user's email
     * and the calendar home URL; null means no provider. The body declares the DAV,
     * CalendarServer, CalDAV and Nextcloud namespaces under the prefixes that collection writes.
     */
    private fun sync(provider: String?, vararg responses: String) {
        server.enqueue(MockResponse().setResponseCode(207).setBody(
            """<?xml version="1.0"?><d:multistatus xmlns:d="DAV:" xmlns:cs="http://calendarserver.org/ns/"
               xmlns:c="urn:ietf:params:xml:ns:caldav" xmlns:nc="http://nextcloud.com/ns">${responses.joinToString("")}</d:multistatus>"""))
        val api = Retrofit.Builder().baseUrl(server.url("/")).addConverterFactory(JacksonConverterFactory.create(JacksonXmlConfig.xmlMapper))
            .build().create(TaskListApi::class.java)
        val data = SyncData("u1", false, false, emptyMap(), false, false, "", "", listOf("ann@example.test", server.url("/cal/ann/").toString(), provider))
        TaskListDownloader(stateDb, listDb, api).sync(data)
        // Checks that the one recorded request was a PROPFIND.
        assertEquals("PROPFIND", server.takeRequest().method)
    }

    /** A collection's response; null values are left out of the found properties and listed as not found. */
    private fun collection(href: String, name: String?, cTag: String?, token: String? = null, comp: String? = "VTODO", extra: String = "") =
        "<d:response><d:href>$href</d:href><d:propstat><d:prop><d:resourcetype><d:collection/></d:resourcetype>" +
            (name?.let { "<d:displayname>$it</d:displayname>" } ?: "") + (cTag?.let { "<cs:getctag>$it</cs:getctag>" } ?: "") +
            (token?.let { "<d:sync-token>$it</d:sync-token>" } ?: "") +
            (comp?.let { "<c:supported-calendar-component-set><c:comp name=\"$it\"/></c:supported-calendar-component-set>" } ?: "") +
            "$extra</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat>" +
            "<d:propstat><d:prop><d:sync-token/><nc:deleted-at/></d:prop><d:status>HTTP/1.1 404 Not Found</d:status></d:propstat></d:response>"

    @Test
    fun onlyNamedCTaggedVtodoCollectionsThatAreNotDeletedAreLists() {
        // Dropped: the home collection (no name, no cTag, no component set), the VEVENT-only one,
        // the unnamed one, the one with an empty cTag and the one carrying nc:deleted-at. Kept:
        // Events and Shopping.
        sync(null,
            collection("/cal/ann/", null, null, comp = null),
            collection("/cal/ann/events/", "Events", "1"),
            collection("/cal/ann/work/", "Work", "2", comp = "VEVENT"),
            collection("/cal/ann/noname/", null, "3"),
            collection("/cal/ann/noctag/", "No cTag", ""),
            collection("/cal/ann/trashed/", "Trashed", "4", extra = "<nc:deleted-at>2026-12-01T10:00:00Z</nc:deleted-at>"),
            collection("/cal/ann/calendars/", "Shopping", "5"))
        // List ids are the hrefs exactly as sent, and they appear in response order.
        assertEquals(listOf("/cal/ann/events/", "/cal/ann/calendars/"), lists.keys.toList())

        // On iCloud a collection whose URL ends in "calendars/" is not a list.
        lists.clear()
        // The same "calendars/" href that was kept without a provider is now dropped, because the
        // provider is "icloud".
        sync("icloud", collection("/cal/ann/calendars/", "Shopping", "5"), collection("/cal/ann/home/", "Home", "6"))
        assertEquals(listOf("/cal/ann/home/"), lists.keys.toList())
    }

    @Test
    fun aNewListsFirstSyncTokenIsSeededFromItsSyncTokenOrCTagAndAStoredOneIsKept() {
        // Stores a token for c before the sync, so the test can check whether it is overwritten.
        state = SyncState().eventCopy(buildTaskListIdForStateDb("/cal/ann/c/"), "stored")
        sync(null,
            collection("/cal/ann/a/", "A", "1", token = "abc"),
            collection("/cal/ann/b/", "B", "42"),
            collection("/cal/ann/c/", "C", "7", token = "new"))
        // A server sync-token "abc" becomes "abc_firstSyncToken". Without one, cTag 42 becomes
        // "CTAG_STATE_DB_42_firstSyncToken". List c keeps "stored" even though the server sent
        // "new".
        assertEquals("abc_firstSyncToken", state!!.eventSyncToken(buildTaskListIdForStateDb("/cal/ann/a/")))
        assertEquals("CTAG_STATE_DB_42_firstSyncToken", state!!.eventSyncToken(buildTaskListIdForStateDb("/cal/ann/b/")))
        assertEquals("stored", state!!.eventSyncToken(buildTaskListIdForStateDb("/cal/ann/c/")))
    }

    @Test
    fun thePrimaryListIsICloudsLocalizedRemindersElseAListNamedPersonalMainTasksOrTheUser() {
        // On icloud, "Erinnerungen" is inserted as primary and "Tasks" is not. Without a provider,
        // "My Tasks" and the list named after the user's email are primary and "Subtasks" is not.
        sync("icloud", collection("/cal/ann/r/", "Erinnerungen", "1"), collection("/cal/ann/t/", "Tasks", "2"))
        sync(null, collection("/cal/ann/m/", "My Tasks", "3"), collection("/cal/ann/s/", "Subtasks", "4"),
            collection("/cal/ann/u/", "ann@example.test", "5"))
        assertEquals(listOf("Erinnerungen", "My Tasks", "ann@example.test"), primary)
    }

    @Test
    fun aListWithANewCTagIsUpdatedWithItsColourUnlessOnICloudAlsoWithoutAProvider() {
        // Both lists start with cTag "1" so they count as known. Only a's cTag changes, so b never
        // reaches update.
        lists["/cal/ann/a/"] = "1"
        lists["/cal/ann/b/"] = "1"
        sync(null, collection("/cal/ann/a/", "A", "2"), collection("/cal/ann/b/", "B", "1"))
        sync("icloud", collection("/cal/ann/a/", "A", "3"), collection("/cal/ann/b/", "B", "1"))
        // a is updated with canSetColor true when there is no provider and false on icloud, and
        // the stored cTag follows the latest value.
        assertEquals(listOf("/cal/ann/a/ true", "/cal/ann/a/ false"), updates)
        assertEquals("3", lists["/cal/ann/a/"])
    }

    @Test
    fun staleListsAreDroppedOnlyWhenMoreThanOneListComesBack() {
        // With three lists stored, one list coming back removes none of them; two coming back
        // remove x.
        listOf("x", "y", "z").forEach { lists["/cal/ann/$it/"] = "1" }
        sync(null, collection("/cal/ann/y/", "Y", "1"))
        assertEquals(3, lists.size)
        sync(null, collection("/cal/ann/y/", "Y", "1"), collection("/cal/ann/z/", "Z", "1"))
        assertEquals(listOf("/cal/ann/y/", "/cal/ann/z/"), lists.keys.toList())
    }
}
