package com.dorderex.noos.microsoft.api

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TaskFoldersResponseTest {
    private val adapter = Moshi.Builder().build().adapter(TaskFoldersResponse::class.java)

    @Test
    fun parsesAPageOfTaskFoldersWithTheCommittedAdapters() {
        val page = adapter.fromJson(
            """{"@odata.context":"x","value":[
                {"id":"f1","changeKey":"k1","name":"Tasks","isDefaultFolder":true,"parentGroupKey":"g"},
                {"id":"f2","changeKey":"k2","name":"Work","isDefaultFolder":false}],
               "@odata.nextLink":"https://host/beta/users/me/outlook/taskFolders?${'$'}skip=2"}"""
        )!!

        assertEquals("GeneratedJsonAdapter(TaskFoldersResponse).nullSafe()", adapter.toString())
        assertEquals(listOf("Tasks", "Work"), page.value.map { it.name })
        assertEquals(true, page.value[0].isDefaultFolder)
        assertEquals("https://host/beta/users/me/outlook/taskFolders?\$skip=2", page.nextLink)
        assertNull(adapter.fromJson("""{"value":[]}""")!!.nextLink)
    }

    @Test(expected = JsonDataException::class)
    fun aFolderWithoutItsChangeKeyFailsThePage() {
        adapter.fromJson("""{"value":[{"id":"f1","name":"Tasks","isDefaultFolder":true}]}""")
    }
}
