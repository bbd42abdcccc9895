/*
 * Turns a JSON array string of cities into City objects and appends them to a shared list held in
 * a Ref.ObjectRef. It then tells the picker activity to reload its list with the result and hide
 * its progress. invoke ignores its argument and uses the activity given to the constructor. A key
 * missing from an object becomes "" or 0.0, while malformed JSON makes JSONArray throw
 * JSONException.
 */
package com.garvero.airport.activities

import android.location.Location
import com.garvero.airport.common.City
import kotlin.jvm.internal.Ref
import org.json.JSONArray

internal class CityJsonLoader(
    private val res: String?,
    private val list: Ref.ObjectRef<ArrayList<City>>,
    private val activity: CityPickerActivity
) : Function1<CityPickerActivity, Unit> {
    override fun invoke(it: CityPickerActivity) {
        val jsonArray = JSONArray(res)
        val citiesCount = jsonArray.length()
        for (i in 0 until citiesCount) {
            val current = jsonArray.getJSONObject(i)
            val cityObject = City()
            cityObject.run {
                city = if (current.has("title")) current.getString("title") else ""
                cityIata = if (current.has("iata")) current.getString("iata")  else ""
                country = if (current.has("country")) current.getString("country") else ""
                countryCode = if (current.has("countrycode")) current.getString("countrycode") else ""
                location = Location("")
                // Coordinates are read as strings and converted, so "28.45" becomes 28.45. A
                // non-numeric string throws NumberFormatException and stops the loop before
                // reload.
                location.latitude = if (current.has("latitude")) current.getString("latitude").toDouble() else 0.0
                location.longitude = if (current.has("longitude")) current.getString("longitude").toDouble() else 0.0
                timezoneID = if (current.has("timezone")) current.getString("timezone") else ""
            }
            // New cities are added to whatever the list already holds. Running this twice on the
            // same list duplicates every city.
            list.element.add( cityObject )
        }
        activity.reloadListView(list.element)
        activity.hideProgress()
    }
}
