/*
 * Builds a flight search from the saved airport to a destination picked in AutocompleteActivity,
 * then opens it in the browser as a google.com travel link. The origin code and title are read
 * from shared preferences once, when the view is created. The picker's result stores the
 * destination code and shows its title. The search button does nothing until a destination code
 * has been picked.
 */
package com.garvero.airport.getoffers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.garvero.airport.activities.AutocompleteActivity
import com.garvero.airport.common.AutoCompleteType
import com.garvero.airport.databinding.FragmentGetOffersBinding

/** A flight search from the saved airport to a picked destination on a date, opened in the browser. */
class GetOffersHome : Fragment() {

    private lateinit var binding: FragmentGetOffersBinding
    /**
     * The destination's airport code; "" means none picked yet.
     */
    private var destination = ""

    private val pickDestination = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            destination = result.data?.getStringExtra("iata") ?: ""
            // Falls back to showing the code when the result carries no title.
            binding.offersDestination.text = result.data?.getStringExtra("title") ?: destination
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentGetOffersBinding.inflate(inflater, container, false)
        val prefs = requireContext().getSharedPreferences("com.garvero.airport.prefsfile", Context.MODE_PRIVATE)
        val origin = prefs.getString("airport_iata", "")!!
        // Shows the code, two spaces and the title; with nothing saved, both parts are "".
        binding.offersOrigin.text = "$origin  ${prefs.getString("airport_title", "")}"
        binding.offersDestination.setOnClickListener {
            pickDestination.launch(Intent(activity, AutocompleteActivity::class.java).putExtra("type", AutoCompleteType.AIRPORT))
        }
        binding.offersSearch.setOnClickListener {
            if (destination == "") return@setOnClickListener
            // The date is taken as typed, unchecked, e.g. "Flights from FUE to MAD on " followed
            // by the date text.
            val query = "Flights from $origin to $destination on ${binding.offersDate.text}"
            // appendQueryParameter percent-encodes the query, so its spaces and commas arrive as
            // one q value.
            val uri = Uri.Builder().scheme("https").authority("www.google.com").appendPath("travel").appendPath("flights")
                .appendQueryParameter("q", query).build()
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        return binding.root
    }

    companion object {
        @JvmStatic
        fun newInstance() = GetOffersHome()
    }
}
