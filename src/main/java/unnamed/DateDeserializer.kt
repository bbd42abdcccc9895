/*
 * Rebuilds a ZonedDateTime from the nested JSON object that reflection-based Gson writes for it.
 * The local date and time are read from dateTime, the offset from offset.totalSeconds, and the
 * zone from zone.
 */
package unnamed

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime

/** Reads back a ZonedDateTime as plain Gson() writes it: its dateTime, offset and zone fields. */
class DateDeserializer : JsonDeserializer<ZonedDateTime> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ZonedDateTime {
        val obj = json.asJsonObject
        val date = obj.getAsJsonObject("dateTime").getAsJsonObject("date")
        val time = obj.getAsJsonObject("dateTime").getAsJsonObject("time")
        val dateTime = LocalDateTime.of(date["year"].asInt, date["month"].asInt, date["day"].asInt,
            time["hour"].asInt, time["minute"].asInt, time["second"].asInt, time["nano"].asInt)
        // For example, a totalSeconds of 3600 gives +01:00.
        val offset = ZoneOffset.ofTotalSeconds(obj.getAsJsonObject("offset")["totalSeconds"].asInt)
        val zone = obj.getAsJsonObject("zone")
        // A zone object with an id is a region zone; otherwise the offset serves as the zone.
        // Passing the offset as preferred keeps the stored offset when the local time falls in an
        // overlap.
        return ZonedDateTime.ofLocal(dateTime, if (zone.has("id")) ZoneId.of(zone["id"].asString) else offset, offset)
    }
}
