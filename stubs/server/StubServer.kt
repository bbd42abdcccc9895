// Stand-in for the app's web service and its update host, which can't be had here: a small HTTP
// server in this JVM that answers from stubs/server/data.json, computing every answer from the
// request. The app's placeholder hosts reach it through the JVM's http.proxyHost/http.proxyPort.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

class StubServer private constructor() {
    private val data = JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject
    private val airports = data.getAsJsonArray("airports").map { it.asJsonObject }
    /** The published version that the update host serves. */
    var version: String = data["version"].asString
    /** Airport codes reported missing, in the order they came. */
    val missing = ArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
    }

    private fun answer(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val airport = airports.firstOrNull { it["s_code"].asString == query["iata"] }
        val body: Any = when (exchange.requestURI.path) {
            "/rpc/appv.txt" -> version
            "/api/airport" -> if (airport == null) JsonArray() else listOf(singleAirport(airport))
            "/api/weather" -> airport?.let { weather(it) } ?: JsonObject()
            "/api/schedule" -> if (airport == null) JsonArray() else schedule(airport, query["type"] ?: "")
            "/api/foodshops" -> airport?.get("foodshops") ?: JsonArray()
            "/api/attractions" -> airport?.get("attractions") ?: JsonArray()
            "/api/search" -> search(query["type"] ?: "", query["q"] ?: "")
            "/api/missing" -> synchronized(missing) {
                missing.addAll(exchange.requestBody.readBytes().decodeToString().split(",").filter { it != "" })
                "ok"
            }
            else -> return exchange.sendResponseHeaders(404, -1)
        }
        val bytes = (body as? String ?: Gson().toJson(body)).toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The airport's own fields with its weather's fields beside them. */
    private fun singleAirport(airport: JsonObject): JsonObject {
        val answer = JsonObject()
        for ((key, value) in airport.entrySet()) if (value.isJsonPrimitive) answer.add(key, value)
        weatherFields(airport, answer)
        return answer
    }

    private fun weather(airport: JsonObject): JsonObject {
        val answer = JsonObject()
        answer.add("ratings", airport["ratings"] ?: JsonArray())
        weatherFields(airport, answer)
        return answer
    }

    private fun weatherFields(airport: JsonObject, into: JsonObject) {
        airport.getAsJsonObject("weather")?.entrySet()?.forEach { (key, value) -> into.add(key, value) }
    }

    /**
     * Today's flights into (arrival) or out of (departure) the airport, by their time there. Each
     * side's time is today in that side's own zone; an airport the data lacks gives only its code.
     */
    private fun schedule(airport: JsonObject, type: String): JsonArray {
        val code = airport["s_code"].asString
        val own = if (type == "arrival") "to" else "from"
        val flights = data.getAsJsonArray("timetable").map { it.asJsonObject }
            .filter { it[own].asString == code }
            .sortedBy { it[if (type == "arrival") "arr" else "dep"].asString }
        val answer = JsonArray()
        for (flight in flights) {
            val entry = JsonObject()
            entry.addProperty("status", flight["status"].asString)
            entry.add("departure", side(flight["from"].asString, flight["dep"].asString, flight, own == "from"))
            entry.add("arrival", side(flight["to"].asString, flight["arr"].asString, flight, own == "to"))
            entry.add("airline", JsonObject().apply {
                addProperty("iataCode", flight["airline"].asString)
                addProperty("name", data.getAsJsonArray("airlines").map { it.asJsonObject }
                    .firstOrNull { it["iata"].asString == flight["airline"].asString }?.get("title")?.asString ?: "")
            })
            entry.add("flight", JsonObject().apply {
                addProperty("number", flight["flight"].asString)
                addProperty("iataNumber", flight["airline"].asString + flight["flight"].asString)
            })
            answer.add(entry)
        }
        return answer
    }

    private fun side(code: String, time: String, flight: JsonObject, ownSide: Boolean): JsonObject {
        val side = JsonObject()
        side.addProperty("iataCode", code)
        val airport = airports.firstOrNull { it["s_code"].asString == code }
        val zone = airport?.let { ZoneId.of(it["s_timezone"].asString) } ?: ZoneOffset.UTC
        side.addProperty("scheduledTime", LocalDate.now(zone).atTime(LocalTime.parse(time)).toString())
        if (ownSide) {
            side.addProperty("terminal", flight["terminal"].asString)
            side.addProperty("gate", flight["gate"].asString)
        }
        if (airport != null) {
            for (key in listOf("s_title", "s_cityid", "s_city", "s_country", "s_countrycode", "s_latitude", "s_longitude", "s_timezone")) {
                side.add(key, airport[key])
            }
        }
        return side
    }

    /** Airports, airlines, currencies or cities whose code or name holds the text. */
    private fun search(type: String, text: String): JsonArray {
        fun matches(vararg fields: JsonElement?) = fields.any { it != null && it.asString.contains(text, true) }
        val answer = JsonArray()
        when (type) {
            "airline" -> data.getAsJsonArray("airlines").filter { matches(it.asJsonObject["iata"], it.asJsonObject["title"]) }.forEach { answer.add(it) }
            "currency" -> data.getAsJsonArray("currencies").filter { matches(it.asJsonObject["code"], it.asJsonObject["title"]) }.forEach { answer.add(it) }
            "airport" -> airports.filter { matches(it["s_code"], it["s_title"], it["s_city"]) }.forEach {
                answer.add(JsonObject().apply {
                    addProperty("iata", it["s_code"].asString)
                    addProperty("icao", it["s_icao_code"].asString)
                    addProperty("title", it["s_title"].asString)
                    addProperty("city", it["s_city"].asString)
                    addProperty("country", it["s_country"].asString)
                    addProperty("countrycode", it["s_countrycode"].asString)
                })
            }
            "city" -> airports.filter { matches(it["s_city"]) }.forEach {
                answer.add(JsonObject().apply {
                    addProperty("title", it["s_city"].asString)
                    addProperty("iata", it["s_code"].asString)
                    addProperty("country", it["s_country"].asString)
                    addProperty("countrycode", it["s_countrycode"].asString)
                    addProperty("latitude", it["s_latitude"].asString)
                    addProperty("longitude", it["s_longitude"].asString)
                    addProperty("timezone", it["s_timezone"].asString)
                })
            }
        }
        return answer
    }

    companion object {
        /** The one server of this JVM, started on first use. */
        val instance by lazy { StubServer() }
    }
}
