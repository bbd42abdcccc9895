/*
 * Plain holders and enums shared by the screens: search results, schedule rows, weather, ratings,
 * food shops, sub-links and the user's trips. Most fields start as empty strings, zero or null, so
 * parsers set only what they receive. Values that may never be set are lateinit, and the
 * is...Initialized checks guard reads of them.
 */
package com.garvero.airport.common

import android.location.Location
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZonedDateTime

enum class TemperatureFormat { CELSIUS, FAHRENHEIT }
enum class FoodShopTypes { SHOP, DINE }
/**
 * AutocompleteActivity sends the lowercased name as the search type, so renaming a value changes
 * the request.
 */
enum class AutoCompleteType { AIRLINE, AIRPORT, CITY, CURRENCY, PACKINGTEMPLATE }
enum class AirportTitleStyle { DEFAULT }
/**
 * AirportHomeSubLinksAdapter.label maps every value to a string, so each new value needs a label
 * there.
 */
enum class SubLinkType {
    PHONE, NEXTFLIGHT, BOOKFLIGHTS, TOPDESTINATIONS, EXPLORE, FOODSHOPS, LOUNGES, ADDFLIGHTTRIP,
    NEWPACKINGLIST, DIRECTIONS, WEBLINK, WIKILINK, LOCATIONMAP
}

class City(var cityId: String = "") {
    var city = ""
    var state = ""
    var country = ""
    var countryCode = ""
    var cityIata = ""
    /** Left out when Gson saves a trip: the trips' saved state needs no coordinates. */
    @Transient
    lateinit var location: Location
    var timezoneID = ""

    /**
     * Reading an unset lateinit throws, so callers check this before using location.
     */
    fun isLocationInitialized() = ::location.isInitialized

    /** The city with its state and country, skipping empty parts, e.g. "Puerto del Rosario, Spain". */
    fun cityTitle() = listOf(city, state, country).filter { it != "" }.joinToString(", ")
}

/**
 * city starts as an empty City, so AutocompleteActivity can set its fields without creating one.
 */
class AirportInfo(var iata: String) {
    var icao = ""
    var title = ""
    var city = City()
}

class AirlineInfo(var iata: String = "", var title: String = "")

class Currency(var code: String = "", var title: String = "", var flag_icon: String = "")

class PackingListTemplateName(var title: String = "")

class Ratings(var iata: String) {
    var oneStarCount = 0
    var twoStarCount = 0
    var threeStarCount = 0
    var fourStarCount = 0
    var fiveStarCount = 0
}

class Weather(var iata: String) {
    var temp = 0.0
    var tempMin = 0.0
    var tempMax = 0.0
    var temperatureFormat = TemperatureFormat.CELSIUS
    var iconID = ""
    var statusCode = ""
    var title = ""
    var subTitle = ""
}

/**
 * scheduleRow treats type "arrival" as an arrival and anything else as a departure. When section
 * is true the row is a header: only sectionTitle is shown, and the filters in NextFlightFragment
 * and TopDestinations drop it.
 */
class FlightSchedule(var type: String) {
    var section = false
    var sectionTitle = ""
    var status = ""
    var airlineName = ""
    var airlineIata = ""
    var airlineNumber = ""
    var airlineIataNumber = ""

    var depIata = ""
    var depTitle = ""
    var depTerminal = ""
    var depGate = ""
    var depScheduled: LocalDateTime? = null
    var depEstimated: LocalDateTime? = null
    var depActual = ""
    var depEstRunway = ""
    var depActualRunway = ""
    var depCity = City()
    /**
     * The zoned times drive the upcoming-flight filter and the displayed time. The estimated local
     * times are only a fallback in scheduleRow.
     */
    var depZonedTime: ZonedDateTime? = null

    var arrIata = ""
    var arrTitle = ""
    var arrTerminal = ""
    var arrGate = ""
    var arrBaggage = ""
    var arrScheduled: LocalDateTime? = null
    var arrEstimated: LocalDateTime? = null
    var arrActual = ""
    var arrEstRunway = ""
    var arrActualRunway = ""
    var arrCity = City()
    var arrZonedTime: ZonedDateTime? = null
}

class FoodShop(var type: FoodShopTypes) {
    var name = ""
    var location = ""
    var displayTag = ""
    var timing = ""
    var shopPhone = ""
    var description = ""
}

class SubLink(var type: SubLinkType)

class MyFlightTrip {
    var id = 0
    var flightNumber = ""
    /**
     * There is no isInitialized check for departureDate, unlike the optional dates in the hotel
     * and car trips.
     */
    lateinit var departureDate: ZonedDateTime
    var reservationNo = ""
    var notes = ""
}

class MyHotelTrip {
    var id = 0
    var hotelName = ""
    lateinit var checkinDate: ZonedDateTime
    lateinit var checkoutDate: ZonedDateTime
    lateinit var city: City
    var reservationNo = ""
    var notes = ""

    /**
     * Checkout date and city may stay unset, so call these checks before reading either one.
     */
    fun isCheckoutDateInitialized() = ::checkoutDate.isInitialized
    fun isCityInitialized() = ::city.isInitialized
}

class MyCarTrip {
    var id = 0
    var carName = ""
    lateinit var pickupDate: ZonedDateTime
    lateinit var dropoffDate: ZonedDateTime
    lateinit var city: City
    var reservationNo = ""
    var notes = ""

    /**
     * Drop-off date and city may stay unset; these checks guard reads as in MyHotelTrip.
     */
    fun isDropoffDateInitialized() = ::dropoffDate.isInitialized
    fun isCityInitialized() = ::city.isInitialized
}
