/*
 * Shows all saved trips in one list, with a form that adds a flight, hotel or car trip through
 * DatabaseHandler. openForm records the kind, clears the fields and the picked city, and shows the
 * end-date and city inputs only for hotels and cars. save reads the form, builds the matching trip
 * object and reloads. reload rebuilds the list from the database in onResume and after each save,
 * keeping beside each row the action its tap runs, at the same index.
 */
package com.garvero.airport.mytrips

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.garvero.airport.R
import com.garvero.airport.activities.CityPickerActivity
import com.garvero.airport.common.City
import com.garvero.airport.common.MyCarTrip
import com.garvero.airport.common.MyFlightTrip
import com.garvero.airport.common.MyHotelTrip
import com.garvero.airport.common.TwoLineAdapter
import com.garvero.airport.database.DatabaseHandler
import com.garvero.airport.databinding.FragmentMyTripsBinding
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

/** The saved flight, hotel and car trips, and the form that adds one. */
class MyTripsFragment : Fragment() {

    /**
     * Set by the caller before the view is created; onCreateView opens the flight form once and
     * clears it.
     */
    var shouldOpenNewFlightTrip = false
    private lateinit var binding: FragmentMyTripsBinding
    private lateinit var db: DatabaseHandler
    /**
     * Chooses which trip type save builds; "flight", "hotel" or "car", with anything else treated
     * as car.
     */
    private var kind = "flight"
    /**
     * The city picked for the open form; openForm resets it to null so one trip's pick is not
     * carried into the next.
     */
    private var city: City? = null
    /**
     * Row subtitles show the weekday, month abbreviation and two-digit day, with no year or time.
     */
    private val dayFormat = DateTimeFormatter.ofPattern("EEE, MMM dd")

    private val pickCity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        // A cancelled pick, or one with no data, leaves the earlier city in place.
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            city = City(data.getStringExtra("iata") ?: "").apply {
                city = data.getStringExtra("title") ?: ""
                country = data.getStringExtra("country") ?: ""
                countryCode = data.getStringExtra("countrycode") ?: ""
            }
            binding.tripCity.text = city!!.cityTitle()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentMyTripsBinding.inflate(inflater, container, false)
        db = DatabaseHandler(requireContext())
        binding.tripsList.layoutManager = LinearLayoutManager(requireContext())
        binding.tripsAddFlight.setOnClickListener { openForm("flight") }
        binding.tripsAddHotel.setOnClickListener { openForm("hotel") }
        binding.tripsAddCar.setOnClickListener { openForm("car") }
        binding.tripCity.setOnClickListener { pickCity.launch(Intent(activity, CityPickerActivity::class.java)) }
        binding.tripSave.setOnClickListener { save() }
        if (shouldOpenNewFlightTrip) {
            shouldOpenNewFlightTrip = false
            openForm("flight")
        }
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    private fun openForm(kind: String) {
        this.kind = kind
        city = null
        // Clears the five text fields; the city button's text is reset just below.
        for (field in listOf(binding.tripName, binding.tripStart, binding.tripEnd, binding.tripReservation, binding.tripNotes)) field.setText("")
        binding.tripName.setHint(when (kind) { "hotel" -> R.string.hotel_name; "car" -> R.string.car_name; else -> R.string.flight_number })
        binding.tripCity.setText(R.string.pick_city)
        // Flights have no end date or city, so those inputs are hidden for them.
        val stay = if (kind == "flight") View.GONE else View.VISIBLE
        binding.tripEnd.visibility = stay
        binding.tripCity.visibility = stay
        binding.tripForm.visibility = View.VISIBLE
    }

    /** A date typed as yyyy-mm-dd, at the start of that day here; null when it does not parse. */
    private fun date(field: EditText): ZonedDateTime? =
        try { LocalDate.parse(field.text.toString().trim()).atStartOfDay(ZoneId.systemDefault()) } catch (e: Exception) { null }

    /**
     * Does nothing when the name is blank or the start date does not parse, so the form stays
     * open.
     */
    private fun save() {
        val name = binding.tripName.text.toString().trim()
        val start = date(binding.tripStart)
        if (name == "" || start == null) return
        // An empty or unparsable end date is null, so no checkout or drop-off date is set.
        val end = date(binding.tripEnd)
        val reservation = binding.tripReservation.text.toString()
        val notes = binding.tripNotes.text.toString()
        // For flights, the end date and city are not used even if entered.
        when (kind) {
            "flight" -> db.addFlightTrip(MyFlightTrip().also {
                it.flightNumber = name; it.departureDate = start; it.reservationNo = reservation; it.notes = notes
            })
            "hotel" -> db.addHotelTrip(MyHotelTrip().also {
                it.hotelName = name; it.checkinDate = start; it.reservationNo = reservation; it.notes = notes
                if (end != null) it.checkoutDate = end
                city?.let { c -> it.city = c }
            })
            else -> db.addCarTrip(MyCarTrip().also {
                it.carName = name; it.pickupDate = start; it.reservationNo = reservation; it.notes = notes
                if (end != null) it.dropoffDate = end
                city?.let { c -> it.city = c }
            })
        }
        binding.tripForm.visibility = View.GONE
        reload()
    }

    /**
     * Flights come first, then hotels, then cars, each group ordered by start date.
     */
    private fun reload() {
        val rows = ArrayList<Pair<String, String>>()
        val opens = ArrayList<(() -> Unit)?>()
        for (trip in db.getFlightTrips()) {
            rows.add(Pair(trip.flightNumber, trip.departureDate.format(dayFormat)))
            // Flight rows get no action, so tapping them does nothing.
            opens.add(null)
        }
        for (trip in db.getHotelTrips()) {
            rows.add(Pair(trip.hotelName, trip.checkinDate.format(dayFormat)))
            opens.add { show(DetailedHotelTripFragment.newInstance().also { it.hotelTrip = trip }) }
        }
        for (trip in db.getCarTrips()) {
            rows.add(Pair(trip.carName, trip.pickupDate.format(dayFormat)))
            opens.add { show(DetailedCarTripFragment.newInstance().also { it.carTrip = trip }) }
        }
        // The adapter reports the tapped position, which indexes opens because rows and opens grow
        // in step.
        binding.tripsList.adapter = TwoLineAdapter(rows) { opens[it]?.invoke() }
    }

    private fun show(fragment: Fragment) {
        // Puts the detail fragment in main_content and adds it to the back stack, so Back returns
        // to this list.
        parentFragmentManager.beginTransaction().replace(R.id.main_content, fragment).addToBackStack(null).commit()
    }

    companion object {
        @JvmStatic
        fun newInstance() = MyTripsFragment()
    }
}
