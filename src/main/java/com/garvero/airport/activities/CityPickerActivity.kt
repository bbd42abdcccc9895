/*
 * search shows the progress bar, fetches the raw reply off the main thread, then passes it to
 * CityJsonLoader on the UI thread together with an empty list holder and this activity.
 * reloadListView and hideProgress are public, so the list and the progress bar can be updated from
 * outside the class. itemSelected returns the tapped City's fields.
 */
package com.garvero.airport.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import com.garvero.airport.common.AutoCompleteType
import com.garvero.airport.common.City
import com.garvero.airport.common.makeSearchURL
import com.garvero.airport.databinding.ActivitySearchBinding
import java.net.URL
import kotlin.jvm.internal.Ref
import unnamed.doAsync
import unnamed.uiThread

/** Finds cities on the web service by the typed text; a tap returns the city. */
class CityPickerActivity : AppCompatActivity(), AutoCompleteRecyclerAdapter.autoCompleteListener {

    lateinit var binding: ActivitySearchBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.searchList.layoutManager = LinearLayoutManager(this)
        binding.searchText.doAfterTextChanged { search(it.toString()) }
    }

    private fun search(text: String) {
        // Blank text sends no request and leaves the progress bar as it is.
        if (text.isBlank()) return
        binding.searchProgress.visibility = View.VISIBLE
        doAsync {
            val res = URL(makeSearchURL("city", text)).readText()
            // Ref.ObjectRef is a mutable box whose element is already set to an empty list before
            // the loader receives it.
            val list = Ref.ObjectRef<ArrayList<City>>()
            list.element = ArrayList()
            uiThread(CityJsonLoader(res, list, this@CityPickerActivity))
        }
    }

    fun reloadListView(list: ArrayList<City>) {
        // The cities are copied into an ArrayList<Any> because the adapter is shared with
        // AutocompleteActivity; type CITY is fixed here.
        val adapter = AutoCompleteRecyclerAdapter(ArrayList<Any>(list), AutoCompleteType.CITY)
        adapter.listener = this
        binding.searchList.adapter = adapter
    }

    fun hideProgress() {
        binding.searchProgress.visibility = View.GONE
    }

    override fun itemSelected(item: Any) {
        // The cast relies on reloadListView having filled the adapter with City objects only.
        val city = item as City
        // title holds the city name, as in AutocompleteActivity's City result. This picker also
        // adds iata and timezone.
        setResult(Activity.RESULT_OK, Intent().putExtra("title", city.city).putExtra("iata", city.cityIata)
            .putExtra("country", city.country).putExtra("countrycode", city.countryCode).putExtra("timezone", city.timezoneID))
        finish()
    }
}
