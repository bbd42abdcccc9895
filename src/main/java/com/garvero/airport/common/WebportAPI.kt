package com.garvero.airport.common

import java.net.HttpURLConnection
import java.net.URL

class WebportAPI {
    /** Sends the codes of airports the service sent without details; blocks on the network. */
    fun reportMissingAirports(codes: List<String>) {
        if (codes.isEmpty()) return
        val connection = URL("${Constants.API_URL}missing").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(codes.distinct().joinToString(",").toByteArray()) }
        logd("Missing airports reported: ${connection.responseCode}")
        connection.disconnect()
    }
}
