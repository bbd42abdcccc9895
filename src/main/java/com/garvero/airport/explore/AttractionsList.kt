/*
 * Lists the attractions for the airport code saved in shared preferences. It hands loadRows the
 * binding, R.string.no_attractions for an empty result, and a block that reads a JSON array from
 * the attractions URL and maps each entry to a title and description row.
 */
package com.garvero.airport.explore

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garvero.airport.R
import com.garvero.airport.common.loadRows
import com.garvero.airport.common.makeAttractionsURL
import com.garvero.airport.databinding.FragmentListBinding
import java.net.URL
import org.json.JSONArray

/** The attractions near the saved airport, from the web service. */
class AttractionsList : Fragment() {

    private lateinit var binding: FragmentListBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val prefs = requireContext().getSharedPreferences("com.garvero.airport.prefsfile", Context.MODE_PRIVATE)
        // With a default given, a missing airport_iata yields "" rather than null.
        val iata = prefs.getString("airport_iata", "")!!
        loadRows(binding, R.string.no_attractions) {
            val attractions = JSONArray(URL(makeAttractionsURL(iata)).readText())
            (0 until attractions.length()).map {
                val attraction = attractions.getJSONObject(it)
                // optString returns "" for a missing key, and a row with an empty description is
                // drawn by TwoLineAdapter as a section header.
                Pair(attraction.optString("title"), attraction.optString("description"))
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = AttractionsList()
    }
}
