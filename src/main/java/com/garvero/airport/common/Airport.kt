/*
 * Holds one airport's profile, its city, star ratings, current weather, arrival and departure
 * schedules and food shops, filled from JSON fetched by blocking URL reads or from a
 * SharedPreferences cache. fetchAirport fills the profile, city and weather from one response, and
 * updateWeatherAndRating later refreshes ratings and weather. getSchedules and getFoodShops each
 * replace or refill one list. saveDataToPrefs writes the profile, city, ratings and weather with a
 * timestamp, and loadDataFromPrefs reads them back only while that timestamp is under 30 minutes
 * old. The schedule and shop lists are never cached. city, ratings and weather are lateinit, so
 * saveDataToPrefs works only after fetchAirport or loadFromPrefs has assigned them.
 */
package com.garvero.airport.common

import android.content.SharedPreferences
import android.location.Location
import java.net.URL
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.Duration
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

class Airport {
    var iata : String = ""
    var icao : String = ""
    var title : String = ""
    var address: String = ""
    var phone: String = ""
    var email : String = ""
    var url : String = ""
    var facebook : String = ""
    var twitter : String = ""
    var wiki : String = ""
    var wikiExtract : String = ""
    /**
     * These four are free text, not numbers: fetchAirport stores "-" when a key is missing, while
     * loadFromPrefs falls back to "".
     */
    var foundedDate : String = ""
    var passengers : String = ""
    var cargo : String = ""
    var aircrafts : String = ""
    var hasFoodShops: Boolean = false
    /**
     * Starts false here, but a key missing in fetchAirport or loadFromPrefs yields true. clearData
     * sets it back to false.
     */
    var hasTimetable: Boolean = false
    var foodshops_url: String = ""
    var lounges_url: String = ""
    /**
     * Persisted under "show_ads", without the airport_ prefix the other keys share. fetchAirport
     * never changes it, so it keeps the value last loaded or this default.
     */
    var showIAds: Boolean = true

    /**
     * These three stay unset until fetchAirport or loadFromPrefs runs. Reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ratings : Ratings
    lateinit var weather : Weather
    lateinit var city : City

    /**
     * getSchedules swaps these for new list objects rather than refilling them. Each holds flight
     * entries with section-header entries placed between them.
     */
    var arrivals = ArrayList<FlightSchedule>()
    var departures = ArrayList<FlightSchedule>()

    /**
     * Assigned only when getSchedules stores a non-empty result of the matching type. clearData
     * moves them back 20 hours.
     */
    lateinit var arrivalsLastUpdated: LocalTime
    lateinit var departuresLastUpdated: LocalTime

    var foodShops = ArrayList<FoodShop>()

    /**
     * Returns true only when the last save was at most 1,800,000 ms ago and an iata entry exists.
     * Otherwise nothing is read. A missing timestamp reads as 0, which always gives a large
     * difference and false. Example: a save 10 minutes ago gives diff 600,000, which passes. prefs
     * must not be null, because the !! throws NullPointerException.
     */
    fun loadDataFromPrefs(prefs:SharedPreferences?) : Boolean {
        val lastUpdated = prefs!!.getLong("airport_lastupd", 0L)

        // Check, if difference is greater than 30 minutes ( 60 x 30 x 1000 millisec) , Request fresh data.
        val diff = Date().time - lastUpdated
        if( diff > 1800000) {
            logd("Last Updated ($lastUpdated) Difference is $diff needs update.")
            return false
        }
        else {
            logd("load saved.")
            // The contains check covers a stored timestamp whose airport entries are absent. That
            // case returns false rather than filling the object with defaults.
            return if(prefs.contains("airport_iata")) {loadFromPrefs(prefs); true } else false
        }
    }

    /**
     * Reads back every key that saveDataToPrefs writes. A missing key gives "", 0, false or the
     * shown default. The Ratings and Weather below are created with the iata read here, so iata
     * must be assigned first.
     */
    fun loadFromPrefs(prefs:SharedPreferences) {
        iata = prefs.getString("airport_iata", "")!!
        icao = prefs.getString("airport_icao", "")!!
        title = prefs.getString("airport_title", "")!!
        address = prefs.getString("airport_address", "")!!
        phone = prefs.getString("airport_phone", "")!!
        email = prefs.getString("airport_email", "")!!
        url = prefs.getString("airport_url", "")!!
        facebook = prefs.getString("airport_facebook", "")!!
        twitter = prefs.getString("airport_twitter", "")!!
        wiki    = prefs.getString("airport_wiki", "")!!
        wikiExtract = prefs.getString("airport_wiki_extract", "")!!
        foundedDate = prefs.getString("airport_founded", "")!!
        passengers  = prefs.getString("airport_passengers", "")!!
        aircrafts   = prefs.getString("airport_aircrafts", "")!!
        cargo       = prefs.getString("airport_cargo", "")!!
        hasFoodShops = prefs.getBoolean("airport_hasfoodshop", false)
        // A missing key yields true, which matches fetchAirport's default when has_timetable is
        // absent.
        hasTimetable = prefs.getBoolean("airport_hastimetable", true)
        foodshops_url = prefs.getString("airport_foodshops_url", "")!!
        lounges_url = prefs.getString("airport_lounges_url", "")!!
        showIAds = if(prefs.contains("show_ads")) prefs.getBoolean("show_ads", true) else true

        // A new City replaces any earlier one, so no fields carry over from a previously loaded
        // airport.
        city = City(prefs.getString("airport_cityid", "")!!)
        city.city       = prefs.getString("airport_city", "")!!
        city.state      = prefs.getString("airport_state", "")!!
        city.country    = prefs.getString("airport_country", "")!!
        city.countryCode= prefs.getString("airport_countrycode", "")!!
        city.location   = Location("")
        // Coordinates were stored as Float, so they come back with only float precision, about
        // seven significant digits, not the Double values fetchAirport parsed.
        city.location.latitude = prefs.getFloat("airport_lat", 0.0F).toDouble()
        city.location.longitude= prefs.getFloat("airport_long", 0.0F).toDouble()
        city.timezoneID = prefs.getString("airport_timezone", "")!!

        ratings = Ratings(iata)
        ratings.oneStarCount = prefs.getInt("airport_rating_1", 0)
        ratings.twoStarCount = prefs.getInt("airport_rating_2", 0)
        ratings.threeStarCount = prefs.getInt("airport_rating_3", 0)
        ratings.fourStarCount = prefs.getInt("airport_rating_4", 0)
        ratings.fiveStarCount = prefs.getInt("airport_rating_5", 0)

        // The weather object is rebuilt here from the cached values alone. No network call is
        // made.
        weather = Weather(iata)

        weather.temp = prefs.getFloat("airport_temp", 0.0F).toDouble()
        weather.tempMin = prefs.getFloat("airport_temp_min", 0.0F).toDouble()
        weather.tempMax = prefs.getFloat("airport_temp_max", 0.0F).toDouble()
        // Any stored value other than "c" turns into FAHRENHEIT. saveDataToPrefs only ever writes
        // "c" or "f".
        weather.temperatureFormat = if(prefs.getString("airport_temp_format", "c") == "c") {
            TemperatureFormat.CELSIUS
        } else TemperatureFormat.FAHRENHEIT

        weather.iconID      = prefs.getString("airport_temp_icon", "")!!
        weather.statusCode  = prefs.getString("airport_temp_code", "")!!
        weather.title       = prefs.getString("airport_temp_title", "")!!
        weather.subTitle    = prefs.getString("airport_temp_subtitle", "")!!

    }

    /**
     * city, ratings and weather must already be assigned, or the first read of them throws. The
     * lists are not saved. Always returns true. prefs must not be null.
     */
    fun saveDataToPrefs(prefs:SharedPreferences?) : Boolean {
        val editor = prefs!!.edit()

        editor.putString("airport_iata", iata)
        editor.putString("airport_icao", icao)
        editor.putString("airport_title", title)
        editor.putString("airport_address", address)
        editor.putString("airport_phone", phone)
        editor.putString("airport_email", email)
        editor.putString("airport_url", url)
        editor.putString("airport_facebook", facebook)
        editor.putString("airport_twitter", twitter)
        editor.putString("airport_wiki", wiki)
        editor.putString("airport_wiki_extract", wikiExtract)
        editor.putString("airport_founded", foundedDate)
        editor.putString("airport_passengers", passengers)
        editor.putString("airport_aircrafts", aircrafts)
        editor.putString("airport_cargo", cargo)
        editor.putBoolean("airport_hasfoodshop", hasFoodShops)
        editor.putBoolean("airport_hastimetable", hasTimetable)
        editor.putString("airport_foodshops_url", foodshops_url)
        editor.putString("airport_lounges_url", lounges_url)
        editor.putBoolean("show_ads", showIAds)

        editor.putString("airport_cityid", city.cityId)
        editor.putString("airport_city", city.city)
        editor.putString("airport_state", city.state)
        editor.putString("airport_country", city.country)
        editor.putString("airport_countrycode", city.countryCode)
        editor.putFloat("airport_lat", city.location.latitude.toFloat())
        editor.putFloat("airport_long", city.location.longitude.toFloat())

        editor.putString("airport_timezone", city.timezoneID)
        editor.putInt("airport_rating_1", ratings.oneStarCount)
        editor.putInt("airport_rating_2", ratings.twoStarCount)
        editor.putInt("airport_rating_3", ratings.threeStarCount)
        editor.putInt("airport_rating_4", ratings.fourStarCount)
        editor.putInt("airport_rating_5", ratings.fiveStarCount)

        editor.putFloat("airport_temp", weather.temp.toFloat())
        editor.putFloat("airport_temp_min", weather.tempMin.toFloat())
        editor.putFloat("airport_temp_max", weather.tempMax.toFloat())
        // Any format other than FAHRENHEIT is written as "c".
        editor.putString("airport_temp_format", if(weather.temperatureFormat == TemperatureFormat.FAHRENHEIT) "f" else "c")
        editor.putString("airport_temp_icon", weather.iconID)
        editor.putString("airport_temp_code", weather.statusCode)
        editor.putString("airport_temp_title", weather.title)
        editor.putString("airport_temp_subtitle", weather.subTitle)

        // loadDataFromPrefs measures its 30-minute window from this time.
        editor.putLong("airport_lastupd", Date().time)

        // The counter is read from the stored value before this batch is applied, so each call
        // stores the old count plus one.
        val count = prefs.getInt("airport_loaded_count", 0) + 1
        editor.putInt("airport_loaded_count", count)
        logd("Airport loaded $count times.")
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A later getInt in this process therefore already sees the new count.
        editor.apply()

        return true
    }

    /**
     * Clears the profile text and flags at once. The schedule lists, city and shops are cleared
     * only through the guarded block below.
     */
    fun clearData() {
        icao = ""
        title = ""
        address = ""
        phone = ""
        email = ""
        url = ""
        facebook = ""
        twitter = ""
        wiki = ""
        wikiExtract = ""
        foundedDate = ""
        passengers = ""
        cargo = ""
        aircrafts = ""
        hasFoodShops = false
        hasTimetable = false
        foodshops_url = ""
        lounges_url = ""

        // Reading the lateinit city before it is set throws UninitializedPropertyAccessException,
        // which this catch absorbs. In that case the lists, city fields and food shops are left
        // untouched. iata is never cleared here. The last-updated times are set only once the
        // schedules have loaded, and are then made stale.
        try {
            if(city.isLocationInitialized()) {
                arrivals.clear()
                departures.clear()

                // LocalTime has no date and wraps around midnight. For example, 10:00 minus 20
                // hours gives 14:00.
                if (this::arrivalsLastUpdated.isInitialized) arrivalsLastUpdated = arrivalsLastUpdated.minusHours(20)
                if (this::departuresLastUpdated.isInitialized) departuresLastUpdated = departuresLastUpdated.minusHours(20)
                city.cityId = ""
                city.city = ""
                city.state = ""
                city.country = ""
                city.countryCode = ""
                city.timezoneID = ""
                foodShops.clear()
            }
        }
        catch (exp : Exception) { }

    }

    //region updateWeatherAndRating
    fun updateWeatherAndRating() {

        // Runs nothing when iata is empty. The one JSON object returned is passed to both
        // setRating and setWeather. An empty body leaves ratings and weather as they were.
        // Failures in the URL read or in JSON parsing propagate to the caller.
        if(iata != "") {
            val updateUrl = URL(makeUpdateWeather(iata))
            val json = updateUrl.readText()
            if(json != "") {
                val jsonObj = JSONObject(json)
                // setRating changes ratings only when the object has a "ratings" key. setWeather
                // always replaces weather, so absent weather keys reset those values.
                setRating(jsonObj)
                setWeather(jsonObj)
            }
        }
    }
    //endregion

    //region fetchAirportObj
    fun fetchAirport(iata: String) {

        // The response must be a JSON array, or JSONArray throws. Each element overwrites the same
        // fields, so the values of the last element remain. An empty array changes nothing, which
        // leaves the lateinit fields unset on a new object.
        val searchURL = makeGetAirportURL(iata, "singleairport")
        val singleAirportURL = URL(searchURL)
        val json = singleAirportURL.readText()
        val jsonArray = JSONArray(json)

        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            // this.iata is needed because the parameter has the same name. The stored value comes
            // from s_code, not from the argument.
            this.iata = if (jsonObject.has("s_code")) jsonObject.getString("s_code") else ""
            icao = if (jsonObject.has("s_icao_code")) jsonObject.getString("s_icao_code") else ""
            title = if (jsonObject.has("s_title")) jsonObject.getString("s_title") else ""
            address = if (jsonObject.has("s_address")) jsonObject.getString("s_address") else ""
            // phone, email, founding date, passengers, aircrafts and cargo use "-" when a key is
            // missing. The other text fields use "".
            phone = if (jsonObject.has("phone")) jsonObject.getString("phone") else "-"
            email = if (jsonObject.has("s_email")) jsonObject.getString("s_email") else "-"
            url = if (jsonObject.has("s_url")) jsonObject.getString("s_url") else ""
            facebook = if (jsonObject.has("facebook")) jsonObject.getString("facebook") else ""
            twitter = if (jsonObject.has("twitter")) jsonObject.getString("twitter") else ""
            wiki = if (jsonObject.has("wiki")) jsonObject.getString("wiki") else ""
            wikiExtract = if (jsonObject.has("s_wiki_extract")) jsonObject.getString("s_wiki_extract") else ""
            foundedDate = if (jsonObject.has("s_founded_date")) jsonObject.getString("s_founded_date") else "-"
            passengers = if (jsonObject.has("passengers")) jsonObject.getString("passengers") else "-"
            aircrafts = if (jsonObject.has("aircrafts")) jsonObject.getString("aircrafts") else "-"
            cargo = if (jsonObject.has("cargo")) jsonObject.getString("cargo") else "-"
            // org.json getBoolean accepts a JSON boolean or the strings "true" and "false". Any
            // other value throws.
            hasFoodShops    = if (jsonObject.has("hasfoodshoplist")) jsonObject.getBoolean("hasfoodshoplist") else false
            hasTimetable    = if (jsonObject.has("has_timetable")) jsonObject.getBoolean("has_timetable") else true
            foodshops_url   = if (jsonObject.has("foodshops_url")) jsonObject.getString("foodshops_url") else ""
            lounges_url     = if (jsonObject.has("s_lounge_url")) jsonObject.getString("s_lounge_url") else ""

            // s_cityid is read without a has() check. If it is missing, getString throws and the
            // fetch stops with the fields above already overwritten.
            city = City( jsonObject.getString("s_cityid") )
            city.city = if (jsonObject.has("s_city")) jsonObject.getString("s_city") else ""
            city.state = if (jsonObject.has("s_state")) jsonObject.getString("s_state") else ""
            city.country = if (jsonObject.has("s_country")) jsonObject.getString("s_country") else ""
            city.countryCode = if (jsonObject.has("s_countrycode")) jsonObject.getString("s_countrycode") else ""
            city.location = Location("")
            // Coordinates are read as strings and parsed. A non-numeric value throws
            // NumberFormatException.
            city.location.latitude = if(jsonObject.has("s_latitude")) jsonObject.getString("s_latitude").toDouble() else 0.0
            city.location.longitude = if(jsonObject.has("s_longitude")) jsonObject.getString("s_longitude").toDouble() else 0.0
            city.timezoneID = if(jsonObject.has("s_timezone")) jsonObject.getString("s_timezone") else ""

            // A new Ratings for the fetched iata replaces the old one. Its counts are set only
            // later, through updateWeatherAndRating.
            ratings = Ratings(this.iata)
            setWeather(jsonObject)
        }
    }
    //endregion

    private fun setWeather(jsonObject: JSONObject) {
        // A new Weather is built on each call, so keys absent from the object give 0.0 or "". The
        // format is always CELSIUS, which saveDataToPrefs stores as "c".
        weather = Weather(iata)
        weather.temp = if(jsonObject.has("temp")) jsonObject.getString("temp").toDouble() else 0.0
        weather.tempMin = if(jsonObject.has("tempMin")) jsonObject.getString("tempMin").toDouble() else 0.0
        weather.tempMax = if(jsonObject.has("tempMax")) jsonObject.getString("tempMax").toDouble() else 0.0
        weather.temperatureFormat = TemperatureFormat.CELSIUS
        weather.iconID = if(jsonObject.has("icon")) jsonObject.getString("icon") else ""
        weather.statusCode = if(jsonObject.has("weatherCode")) jsonObject.getString("weatherCode") else ""
        weather.title = if(jsonObject.has("weatherTitle")) jsonObject.getString("weatherTitle") else ""
        weather.subTitle = if(jsonObject.has("weatherDesc")) jsonObject.getString("weatherDesc") else ""
    }

    /**
     * Without a "ratings" key the current ratings object is kept. An empty array sets all counts
     * to 0. Otherwise each element sets the count for its "stars" value, and stars other than "1"
     * to "5" are ignored. A repeated star keeps its last total. Example:
     * [{"stars":"4","total_rates":"12"}] sets fourStarCount to 12 and leaves the other counts as
     * the new Ratings starts them.
     */
    private fun setRating(jsonObject: JSONObject) {
        if(jsonObject.has("ratings")) {

            ratings = Ratings(iata)
            val jsonRatingsArray = jsonObject.getJSONArray("ratings")
            val len = jsonRatingsArray.length()
            if(len <= 0) {
                ratings.oneStarCount = 0
                ratings.twoStarCount = 0
                ratings.threeStarCount = 0
                ratings.fourStarCount = 0
                ratings.fiveStarCount = 0
            }
            else {
                for (k in 0 until len) {
                    val jsonObjRating = jsonRatingsArray.getJSONObject(k)
                    val star = jsonObjRating.getString("stars")
                    when (star) {
                        "1" -> ratings.oneStarCount = jsonObjRating.getString("total_rates").toInt()
                        "2" -> ratings.twoStarCount = jsonObjRating.getString("total_rates").toInt()
                        "3" -> ratings.threeStarCount = jsonObjRating.getString("total_rates").toInt()
                        "4" -> ratings.fourStarCount = jsonObjRating.getString("total_rates").toInt()
                        "5" -> ratings.fiveStarCount = jsonObjRating.getString("total_rates").toInt()
                    }
                }
            }
        }
    }

    /**
     * scheduleType serves both as the key of each entry's nested object and as the choice of which
     * list to store. Only "arrival" and "departure" are stored. Any other value builds the list,
     * discards it and still returns true. An exact "[]" body returns false and leaves the lists as
     * they were. Parsing and network errors outside the inner try propagate.
     */
    fun getSchedules(scheduleType : String): Boolean {
        val missingAirports = ArrayList<String>()
        val schedules = ArrayList<FlightSchedule>()

        logd(makeScheduleURL(this.iata, scheduleType))
        val url = URL(makeScheduleURL(this.iata, scheduleType))
        val json = url.readText()
        // Only this exact text counts as empty. An empty array with whitespace would pass and then
        // throw at getJSONObject(0).
        if(json == "[]") return false
        else {
            val jsonArray = JSONArray(json)

            // Sections are measured from the first entry's scheduled time, while entries below are
            // placed by their estimated times.
            val sectionTime = jsonArray.getJSONObject(0).getJSONObject(scheduleType).getString("scheduledTime")
            var interval = 6

            // Up to 100 entries give 6-hour sections, 101–299 give 3-hour sections and 300 or more
            // give 1-hour sections.
            if (jsonArray.length() > 100 && jsonArray.length() < 300) interval = 3
            if (jsonArray.length() >= 300) interval = 1
            // clocks is only logged. For example, interval 3 gives 4.
            val clocks = 12 / interval

            val firstScheduleTime = LocalDateTime.parse(sectionTime)

            logd("Number of entries: ${jsonArray.length()}, Number of Sections : $clocks")

            var sectionIndex = 0
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)

                val schedule = FlightSchedule(scheduleType)
                schedule.status = if (jsonObject.has("status")) jsonObject.getString("status") else ""

                // An entry without "departure" keeps FlightSchedule's defaults for every airport,
                // city and time field. It still gets its airline data and is added to the list.
                if (jsonObject.has("departure")) {
                    val departure = jsonObject.getJSONObject("departure")
                    // When "departure" is present, "arrival" is required. This read sits outside
                    // the try, so a missing key aborts the whole call.
                    val arrivalsInfo = jsonObject.getJSONObject("arrival")

                    schedule.depIata = if (departure.has("iataCode")) departure.getString("iataCode") else ""
                    schedule.depTitle = if (departure.has("s_title")) departure.getString("s_title") else ""
                    schedule.depTerminal = if (departure.has("terminal")) departure.getString("terminal") else ""
                    schedule.depGate = if (departure.has("gate")) departure.getString("gate") else ""

                    // LocalDateTime.parse expects an ISO local date-time without a zone and throws
                    // on any other form, which ends the call.
                    if (departure.has("scheduledTime")) schedule.depScheduled =
                        LocalDateTime.parse(departure.getString("scheduledTime"))
                    // An estimated time that is missing or empty falls back to the scheduled one.
                    // It stays null only when the scheduled time is missing too.
                    if (departure.has("estimatedTime") && departure.getString("estimatedTime") != "") schedule.depEstimated =
                        LocalDateTime.parse(departure.getString("estimatedTime"))
                    else schedule.depEstimated = schedule.depScheduled

                    schedule.depActual = if (departure.has("actualTime")) departure.getString("actualTime") else ""
                    schedule.depEstRunway = if (departure.has("estimatedRunway")) departure.getString("estimatedRunway") else ""
                    schedule.depActualRunway = if (departure.has("actualRunway")) departure.getString("actualRunway") else ""

                    schedule.arrIata = if (arrivalsInfo.has("iataCode")) arrivalsInfo.getString("iataCode") else ""
                    schedule.arrTitle = if (arrivalsInfo.has("s_title")) arrivalsInfo.getString("s_title") else ""
                    schedule.arrTerminal = if (arrivalsInfo.has("terminal")) arrivalsInfo.getString("terminal") else ""
                    schedule.arrGate = if (arrivalsInfo.has("gate")) arrivalsInfo.getString("gate") else ""
                    schedule.arrBaggage = if (arrivalsInfo.has("baggage")) arrivalsInfo.getString("baggage") else ""

                    if (arrivalsInfo.has("scheduledTime")) schedule.arrScheduled =
                        LocalDateTime.parse(arrivalsInfo.getString("scheduledTime"))
                    if (arrivalsInfo.has("estimatedTime") && arrivalsInfo.getString("estimatedTime") != "") schedule.arrEstimated =
                        LocalDateTime.parse(arrivalsInfo.getString("estimatedTime"))
                    else schedule.arrEstimated = schedule.arrScheduled
                    schedule.arrActual =
                        if (arrivalsInfo.has("actualTime")) arrivalsInfo.getString("actualTime") else ""
                    schedule.arrEstRunway =
                        if (arrivalsInfo.has("estimatedRunway")) arrivalsInfo.getString("estimatedRunway") else ""
                    schedule.arrActualRunway =
                        if (arrivalsInfo.has("actualRunway")) arrivalsInfo.getString("actualRunway") else ""

                    // The zone conversions at the end of each branch throw on an empty or unknown
                    // timezone id, and so do the !! on a null estimated time. The catch skips the
                    // remaining assignments, yet the entry is still added below.
                    try {
                        if (scheduleType == "arrival") {
                            // For arrivals, the far end is the departure airport described in the
                            // JSON, and this airport's own city is copied in as the arrival end.
                            schedule.depCity = City(if(departure.has("s_cityid")) departure.getString("s_cityid") else "")
                            schedule.depCity.city = if (departure.has("s_city")) departure.getString("s_city") else ""
                            if (schedule.depCity.city == "") {
                                // An origin with no city name has its iata queued for reporting.
                                // The same code can be queued more than once, and an empty code
                                // can be queued too.
                                missingAirports.add(schedule.depIata)
                            }
                            schedule.depCity.country = if (departure.has("s_country")) departure.getString("s_country") else ""
                            schedule.depCity.countryCode = if (departure.has("s_countrycode")) departure.getString("s_countrycode") else ""

                            // Without s_latitude no Location is assigned, so depCity keeps
                            // whatever City starts with.
                            if (departure.has("s_latitude")) {
                                schedule.depCity.location = Location("")
                                if (departure.has("s_latitude")) schedule.depCity.location.latitude = departure.getString("s_latitude").toDouble()
                                if (departure.has("s_longitude")) schedule.depCity.location.longitude = departure.getString("s_longitude").toDouble()
                            }

                            schedule.depCity.timezoneID = if (departure.has("s_timezone")) departure.getString("s_timezone") else ""
                            schedule.arrCity = City(this.city.cityId)
                            schedule.arrCity.city = this.city.city
                            schedule.arrCity.state = this.city.state
                            schedule.arrCity.country = this.city.country
                            schedule.arrCity.countryCode = this.city.countryCode
                            // The same Location instance is shared with this.city, so a change to
                            // one is seen through the other.
                            schedule.arrCity.location = this.city.location
                            schedule.arrCity.timezoneID = this.city.timezoneID
                            // This overwrites the arrival title read from the JSON with this
                            // airport's title.
                            schedule.arrTitle = this.title
                            schedule.arrZonedTime = schedule.arrEstimated!!.atZone(ZoneId.of(schedule.arrCity.timezoneID))
                            schedule.depZonedTime = schedule.depEstimated!!.atZone(ZoneId.of(schedule.depCity.timezoneID))
                        } else { // departure

                            // For departures the roles swap: this airport's city is copied in as
                            // the departure end, and the JSON describes the destination.
                            schedule.depCity = City(this.city.cityId)
                            schedule.depCity.city = this.city.city
                            schedule.depCity.state = this.city.state
                            schedule.depCity.country = this.city.country
                            schedule.depCity.countryCode = this.city.countryCode
                            schedule.depCity.location = this.city.location
                            schedule.depCity.timezoneID = this.city.timezoneID

                            schedule.depTitle = this.title

                            schedule.arrCity = City(if(arrivalsInfo.has("s_cityid")) arrivalsInfo.getString("s_cityid") else "")
                            schedule.arrCity.city = if (arrivalsInfo.has("s_city")) arrivalsInfo.getString("s_city") else ""
                            if (schedule.arrCity.city == "") missingAirports.add(schedule.arrIata)
                            schedule.arrCity.country = if (arrivalsInfo.has("s_country")) arrivalsInfo.getString("s_country") else ""
                            schedule.arrCity.countryCode = if (arrivalsInfo.has("s_countrycode")) arrivalsInfo.getString("s_countrycode") else ""

                            if (arrivalsInfo.has("s_latitude")) {
                                schedule.arrCity.location = Location("")
                                if (arrivalsInfo.has("s_latitude")) schedule.arrCity.location.latitude = arrivalsInfo.getString("s_latitude").toDouble()
                                if (arrivalsInfo.has("s_longitude")) schedule.arrCity.location.longitude = arrivalsInfo.getString("s_longitude").toDouble()
                            }
                            schedule.arrCity.timezoneID = if (arrivalsInfo.has("s_timezone")) arrivalsInfo.getString("s_timezone") else ""
                            schedule.arrZonedTime = schedule.arrEstimated!!.atZone(ZoneId.of(schedule.arrCity.timezoneID))
                            schedule.depZonedTime = schedule.depEstimated!!.atZone(ZoneId.of(schedule.depCity.timezoneID))
                        }
                    } catch (exp: Exception) {
                    }
                }
                // A missing airline or flight object is replaced by an empty JSONObject, so the
                // lookups below fall back to "".
                val airline = if (jsonObject.has("airline")) jsonObject.getJSONObject("airline") else JSONObject()
                val flight = if (jsonObject.has("flight")) jsonObject.getJSONObject("flight") else JSONObject()

                schedule.airlineName = if (airline.has("name")) airline.getString("name") else ""
                schedule.airlineIata = if (airline.has("iataCode")) airline.getString("iataCode") else ""
                schedule.airlineNumber = if (flight.has("number")) flight.getString("number") else ""
                schedule.airlineIataNumber =
                    if (flight.has("iataNumber")) flight.getString("iataNumber") else ""

                // Section headers are inserted before the first entry and whenever an entry's
                // start reaches the next boundary. Example with interval 3 and sectionIndex 2: the
                // threshold is 3*3600*2 = 21600 s, so an entry 6h10m after the first one opens a
                // header such as "Mar 05, 14:00  -  17:00".
                // Only an entry with a time of its own type has a section; others stay in the current one.
                if ((if (scheduleType == "departure") schedule.depEstimated else schedule.arrEstimated) != null) {
                    val scheduleStartTime : LocalDateTime?
                    if (scheduleType == "departure") {
                        scheduleStartTime = schedule.depEstimated
                    } else scheduleStartTime = schedule.arrEstimated

                    // The difference is in whole seconds and is negative for entries before the
                    // first one. A negative value never reaches a threshold above 0.
                    val difference = Duration.between(firstScheduleTime, scheduleStartTime).toMillis() / 1000
                    // At most one header is added per entry: the one of the section that holds
                    // it, so sections with no entries are skipped. sectionIndex is then the next one.
                    if ((difference >= interval * 60 * 60 * sectionIndex) || i == 0) {
                        // The index jumps to the section that holds the entry. Example: interval 6
                        // and a difference of 50,000 s give 50000 / 21600 = 2, so the section
                        // starts 12 hours after the first time.
                        sectionIndex = (difference / (interval * 60 * 60)).toInt()
                        val sectionSchedule = FlightSchedule(scheduleType)
                        sectionSchedule.section = true

                        // The section start is the first scheduled time plus whole intervals. It
                        // keeps that time's minutes and is not rounded to the hour.
                        val startDate = firstScheduleTime.plusHours((interval * sectionIndex).toLong())
                        val endDate = startDate.plusHours(interval.toLong())
                        // These patterns format month names in the device's default locale.
                        val startFormatter = DateTimeFormatter.ofPattern("MMM dd, HH:mm")

                        var endFormatter = DateTimeFormatter.ofPattern("HH:mm")
                        // The end label drops the parts it shares with the start. For example,
                        // 21:00 plus 6 hours gives "Mar 05, 21:00  -  06, 03:00", and over a month's
                        // end "Mar 31, 21:00  -  Apr 01, 03:00".
                        if( startDate.month != endDate.month) // different MONTHS
                            endFormatter = DateTimeFormatter.ofPattern("MMM dd, HH:mm")
                        else if( startDate.dayOfMonth != endDate.dayOfMonth) // different DAYS
                            endFormatter = DateTimeFormatter.ofPattern("dd, HH:mm")

                        sectionSchedule.sectionTitle = "${startDate.format(startFormatter)}  -  ${endDate.format(endFormatter)}"
                        schedules.add(sectionSchedule)
                        sectionIndex += 1
                    }
                }
                schedules.add(schedule)
            }

            // The new list replaces the old list object. Code holding a reference to the previous
            // list does not see the new entries.
            if (scheduleType == "arrival") {
                arrivals = schedules
                arrivalsLastUpdated = LocalTime.now()
            }
            else if (scheduleType == "departure"){
                departures = schedules
                departuresLastUpdated = LocalTime.now()
            }

            // The report is sent even when the list is empty. Any exception it throws is
            // swallowed, so the result is still true.
            try {
                WebportAPI().reportMissingAirports(missingAirports)
            }
            catch (exp: Exception) { }
            return true
        }
    }

    /**
     * The URL is read before the list is cleared, so a network failure leaves the old shops in
     * place. An exact "[]" body clears the list and returns false. Otherwise every element is
     * appended as a shop. A type of "food" maps to DINE, and any other type, or none, maps to
     * SHOP.
     */
    fun getFoodShops() : Boolean {
        logd("Requesting FoodShops" + makeFoodShopsURL(this.iata))
        val url = URL(makeFoodShopsURL(iata))
        val json = url.readText()
        foodShops.clear()

        if (json == "[]") return false

        val bodyArray = JSONArray(json)

        for (i in 0 until bodyArray.length()) {
            val shopObject = bodyArray.getJSONObject(i)

            var type = FoodShopTypes.SHOP
            if(shopObject.has("type") && shopObject.getString("type") == "food" ) {
                type = FoodShopTypes.DINE
            }

            val shop = FoodShop(type)
            shop.name = if (shopObject.has("shop_name")) shopObject.getString("shop_name") else ""
            shop.location = if (shopObject.has("location")) shopObject.getString("location") else ""
            shop.displayTag = if (shopObject.has("display_tag1")) shopObject.getString("display_tag1") else ""
            shop.timing = if (shopObject.has("timing")) shopObject.getString("timing") else ""
            shop.shopPhone = if (shopObject.has("phone")) shopObject.getString("phone") else ""
            shop.description = if (shopObject.has("desc")) shopObject.getString("desc") else ""
            foodShops.add(shop)
        }

        return true
    }
}
