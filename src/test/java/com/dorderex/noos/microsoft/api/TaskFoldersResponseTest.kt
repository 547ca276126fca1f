package com.dorderex.noos.microsoft.api

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Test

class TaskFoldersResponseTest {
    private val adapter = Moshi.Builder().build().adapter(TaskFoldersResponse::class.java)

    @Test(expected = JsonDataException::class)
    fun aFolderWithoutItsChangeKeyFailsThePage() {
        adapter.fromJson("""{"value":[{"id":"f1","name":"Tasks","isDefaultFolder":true}]}""")
    }
}
