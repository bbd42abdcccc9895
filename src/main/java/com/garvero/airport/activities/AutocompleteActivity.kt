/*
 * Each text change in searchText calls search. For PACKINGTEMPLATE, search filters the
 * packing_templates string array locally. For every other type it fetches a JSON array from
 * makeSearchURL on a background thread and converts each object in parse into the model class
 * chosen by type. showItems hands the list to a new AutoCompleteRecyclerAdapter, which calls
 * itemSelected back; itemSelected copies that model's fields into the result extras.
 */
package com.garvero.airport.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import com.garvero.airport.R
import com.garvero.airport.common.AirlineInfo
import com.garvero.airport.common.AirportInfo
import com.garvero.airport.common.AutoCompleteType
import com.garvero.airport.common.City
import com.garvero.airport.common.Currency
import com.garvero.airport.common.PackingListTemplateName
import com.garvero.airport.common.makeSearchURL
import com.garvero.airport.databinding.ActivitySearchBinding
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import unnamed.doAsync
import unnamed.uiThread

/**
 * Picks an airport, airline, currency or packing template (extra "type"): the first three are
 * searched on the web service by the typed text. A tap returns RESULT_OK with the item's fields.
 */
class AutocompleteActivity : AppCompatActivity(), AutoCompleteRecyclerAdapter.autoCompleteListener {

    lateinit var binding: ActivitySearchBinding
    lateinit var type: AutoCompleteType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing or wrongly typed extra falls back to AIRPORT.
        type = intent.getSerializableExtra("type") as? AutoCompleteType ?: AutoCompleteType.AIRPORT
        binding.searchList.layoutManager = LinearLayoutManager(this)
        binding.searchText.doAfterTextChanged { search(it.toString()) }
        // Any text contains the empty string, so the full template list appears before anything is
        // typed.
        if (type == AutoCompleteType.PACKINGTEMPLATE) search("")
    }

    private fun search(text: String) {
        if (type == AutoCompleteType.PACKINGTEMPLATE) {
            // ignoreCase is true, so typing SKI keeps an entry that contains ski.
            showItems(ArrayList(resources.getStringArray(R.array.packing_templates)
                .filter { it.contains(text, true) }.map { PackingListTemplateName(it) }))
            return
        }
        // Blank text sends no request and leaves the previous list on screen.
        if (text.isBlank()) return
        doAsync {
            // The enum name, lowercased, is the service's type parameter, e.g. AIRLINE sends
            // airline.
            val found = JSONArray(URL(makeSearchURL(type.name.lowercase(), text)).readText())
            val items = ArrayList<Any>((0 until found.length()).map { parse(found.getJSONObject(it)) })
            // Replies can arrive in any order. A list is shown only if the field still holds the
            // text it was fetched for, so a slow reply to an earlier keystroke cannot replace a
            // newer list.
            uiThread { if (it.binding.searchText.text.toString() == text) it.showItems(items) }
        }
    }

    /**
     * optString returns an empty string for missing keys, so absent fields become "" rather than
     * failing.
     */
    private fun parse(item: JSONObject): Any = when (type) {
        AutoCompleteType.AIRLINE -> AirlineInfo(item.optString("iata"), item.optString("title"))
        AutoCompleteType.CURRENCY -> Currency(item.optString("code"), item.optString("title"), item.optString("flag_icon"))
        AutoCompleteType.CITY -> City().apply {
            city = item.optString("title")
            country = item.optString("country")
            countryCode = item.optString("countrycode")
        }
        else -> AirportInfo(item.optString("iata")).apply {
            icao = item.optString("icao")
            title = item.optString("title")
            city.city = item.optString("city")
            city.country = item.optString("country")
            city.countryCode = item.optString("countrycode")
        }
    }

    private fun showItems(items: ArrayList<Any>) {
        val adapter = AutoCompleteRecyclerAdapter(items, type)
        adapter.listener = this
        binding.searchList.adapter = adapter
    }

    /**
     * The keys differ by item type. A City sends its name as title, and AirportInfo adds iata,
     * which NextFlightFragment requires before showing flights.
     */
    override fun itemSelected(item: Any) {
        val data = Intent()
        when (item) {
            is AirportInfo -> data.putExtra("iata", item.iata).putExtra("icao", item.icao).putExtra("title", item.title).putExtra("city", item.city.city)
            is AirlineInfo -> data.putExtra("iata", item.iata).putExtra("title", item.title)
            is Currency -> data.putExtra("code", item.code).putExtra("title", item.title).putExtra("flag_icon", item.flag_icon)
            is PackingListTemplateName -> data.putExtra("title", item.title)
            is City -> data.putExtra("title", item.city).putExtra("country", item.country).putExtra("countrycode", item.countryCode)
        }
        setResult(Activity.RESULT_OK, data)
        finish()
    }
}
