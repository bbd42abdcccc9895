package com.garvero.airport.common

import java.net.URLEncoder

object Constants {
    /** "google" or "samsung": the store whose listing the update button opens. */
    const val STORE_TYPE = "google"
    /** The web service's address. */
    const val API_URL = "http://webport.example/api/"
    /** Screen width in dp, set by MainActivity. */
    var dpWidth = 360f
}

fun makeGetAirportURL(iata: String, type: String) = "${Constants.API_URL}airport?type=$type&iata=$iata"
fun makeUpdateWeather(iata: String) = "${Constants.API_URL}weather?iata=$iata"
fun makeScheduleURL(iata: String, type: String) = "${Constants.API_URL}schedule?type=$type&iata=$iata"
fun makeFoodShopsURL(iata: String) = "${Constants.API_URL}foodshops?iata=$iata"
fun makeAttractionsURL(iata: String) = "${Constants.API_URL}attractions?iata=$iata"
fun makeSearchURL(type: String, text: String) = "${Constants.API_URL}search?type=$type&q=${URLEncoder.encode(text, "UTF-8")}"
