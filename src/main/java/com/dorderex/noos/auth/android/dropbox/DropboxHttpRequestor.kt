/*
 * Adapts the Dropbox SDK's HttpRequestor to an OkHttp 3 client. A GET is sent at once, while POST
 * and PUT hand the SDK an uploader that it must fill through getBody() before calling finish().
 * Both paths end in execute(), which wraps the OkHttp answer in the SDK's Response.
 */
package com.dorderex.noos.auth.android.dropbox

import com.dropbox.core.http.HttpRequestor
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Sends the Dropbox SDK's requests through the application's OkHttp 3 client (the SDK's own
 * OkHttp3Requestor is built for OkHttp 4). Request bodies are buffered, then sent on finish().
 */
internal class DropboxHttpRequestor(private val client: OkHttpClient) : HttpRequestor() {

    override fun doGet(url: String, headers: Iterable<Header>): Response =
        execute(request(url, headers).get().build())

    override fun startPost(url: String, headers: Iterable<Header>): Uploader = BufferedUploader("POST", url, headers)

    override fun startPut(url: String, headers: Iterable<Header>): Uploader = BufferedUploader("PUT", url, headers)

    private fun request(url: String, headers: Iterable<Header>): Request.Builder =
        Request.Builder().url(url).apply { headers.forEach { addHeader(it.key, it.value) } }

    /**
     * Runs the call on the caller's thread. The body stream goes back unread, so the SDK reads it
     * and closes it.
     */
    private fun execute(request: Request): Response {
        val response = client.newCall(request).execute()
        // toMultimap gives each header name with its list of values, which is the shape the SDK's
        // Response takes.
        return Response(response.code(), response.body()!!.byteStream(), response.headers().toMultimap())
    }

    private inner class BufferedUploader(
        private val method: String,
        private val url: String,
        private val headers: Iterable<Header>
    ) : Uploader() {
        /**
         * Holds the whole upload in memory until finish(), so a large upload costs its full size
         * in heap.
         */
        private val body = ByteArrayOutputStream()

        override fun getBody(): OutputStream = body

        /**
         * Does nothing, because the buffer is kept for finish() or abort().
         */
        override fun close() {}

        override fun abort() {
            // Empties the buffer, so a finish() after abort() would send a zero-length body.
            body.reset()
        }

        override fun finish(): Response {
            // Matched case-insensitively, so "content-type: application/octet-stream" is found
            // too; with no such header, the body gets no media type.
            val contentType = headers.firstOrNull { it.key.equals("Content-Type", true) }?.value
            val requestBody = RequestBody.create(contentType?.let { MediaType.parse(it) }, body.toByteArray())
            return execute(request(url, headers).method(method, requestBody).build())
        }
    }
}
