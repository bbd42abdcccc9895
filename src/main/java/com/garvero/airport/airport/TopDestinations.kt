/*
 * Unlike Schedules, this fragment takes no arguments. It builds its Airport from the shared
 * preferences file that MainActivity also opens, then fetches departures inside loadRows.
 * Non-section rows are counted per destination, and each destination is listed with the
 * flights_per_city string formatted with its count.
 */
package com.garvero.airport.airport

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garvero.airport.R
import com.garvero.airport.common.Airport
import com.garvero.airport.common.loadRows
import com.garvero.airport.databinding.FragmentListBinding

/** The saved airport's departures grouped by destination city, most flights first. */
class TopDestinations : Fragment() {

    private lateinit var binding: FragmentListBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val airport = Airport()
        // The saved airport must be loaded before getSchedules runs, because that call uses it.
        airport.loadFromPrefs(requireContext().getSharedPreferences("com.garvero.airport.prefsfile", Context.MODE_PRIVATE))
        loadRows(binding, R.string.no_flights) {
            if (!airport.getSchedules("departure")) emptyList()
            else airport.departures.filter { !it.section }
                .groupingBy { it.arrCity.city.ifEmpty { it.arrIata } }.eachCount()
                .entries.sortedByDescending { it.value }
                .map { Pair(it.key, getString(R.string.flights_per_city, it.value)) }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = TopDestinations()
    }
}
