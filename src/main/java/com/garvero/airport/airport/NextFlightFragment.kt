/*
 * origin must be assigned before a destination is picked, because showFlightsTo reads it. The
 * action button starts AutocompleteActivity for an airport. Its returned iata and title go to
 * showFlightsTo, which fetches the origin's departure schedule through loadRows off the main
 * thread and keeps only flights to that code.
 */
package com.garvero.airport.airport

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.garvero.airport.R
import com.garvero.airport.activities.AutocompleteActivity
import com.garvero.airport.common.Airport
import com.garvero.airport.common.AirportInfo
import com.garvero.airport.common.AutoCompleteType
import com.garvero.airport.common.loadRows
import com.garvero.airport.databinding.FragmentListBinding
import org.threeten.bp.ZonedDateTime

/** The upcoming departures from origin to a destination that the user picks, soonest first. */
class NextFlightFragment : Fragment() {

    lateinit var origin: AirportInfo
    private lateinit var binding: FragmentListBinding

    /**
     * Registering in a property initializer happens at construction, before the fragment starts,
     * which the Activity Result API requires.
     */
    private val pickDestination = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val iata = result.data?.getStringExtra("iata") ?: ""
        // Missing data or an empty iata is ignored. When title is absent, the code itself labels
        // the button.
        if (result.resultCode == Activity.RESULT_OK && iata != "") showFlightsTo(iata, result.data?.getStringExtra("title") ?: iata)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentListBinding.inflate(inflater, container, false)
        binding.listProgress.visibility = View.GONE
        binding.listAction.visibility = View.VISIBLE
        binding.listAction.setText(R.string.choose_destination)
        binding.listAction.setOnClickListener {
            pickDestination.launch(Intent(activity, AutocompleteActivity::class.java).putExtra("type", AutoCompleteType.AIRPORT))
        }
        return binding.root
    }

    private fun showFlightsTo(iata: String, title: String) {
        // For example, origin FUE and title Madrid show "FUE - Madrid".
        binding.listAction.text = "${origin.iata} - $title"
        loadRows(binding, R.string.no_flights) {
            // A fresh Airport copied from origin holds the fetched schedule, so origin itself is
            // not filled with departures.
            val airport = Airport()
            airport.iata = origin.iata
            airport.title = origin.title
            airport.city = origin.city
            val now = ZonedDateTime.now()
            // A failed fetch returns an empty list, which shows no_flights. Section headers and
            // rows without a zoned departure time drop out, because == true is false for null.
            if (!airport.getSchedules("departure")) emptyList()
            else airport.departures.filter { !it.section && it.arrIata == iata && it.depZonedTime?.isAfter(now) == true }
                .sortedBy { it.depZonedTime }.map { Schedules.scheduleRow(it) }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = NextFlightFragment()
    }
}
