package com.rentania.upspm.core.generex

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The one HTTP call the router and card code makes: POST a JSON body, read the answer.
 * Throws [IOException] when no answer comes back; an answer with any status is returned.
 */
interface CardHttp {

    class Response(val status: Int, val body: String) {
        val ok: Boolean get() = status in 200..299
    }

    fun postJson(url: String, body: String): Response

    /** The plain JVM transport on [HttpURLConnection], with the same timeout for connect and read. */
    class Jvm(private val timeoutMs: Int = 8_000) : CardHttp {
        override fun postJson(url: String, body: String): Response {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                conn.doOutput = true
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val status = conn.responseCode
                // An error status still carries a body worth reading; a missing one reads as "".
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                return Response(status, text)
            } finally {
                conn.disconnect()
            }
        }
    }
}
