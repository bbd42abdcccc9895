/*
 * The type argument, set by newInstance and read as arrival when absent, chooses arrivals or
 * departures. onViewCreated sets the main activity's title and loads the airport's schedule
 * through loadRows. airport must be assigned before the view is created. scheduleRow is also used
 * by NextFlightFragment, so both screens format flight rows the same way.
 */
package com.garvero.airport.airport

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garvero.airport.R
import com.garvero.airport.common.Airport
import com.garvero.airport.common.AirportTitleStyle
import com.garvero.airport.common.FlightSchedule
import com.garvero.airport.common.changeMainActivityTitle
import com.garvero.airport.common.loadRows
import com.garvero.airport.databinding.FragmentListBinding
import org.threeten.bp.format.DateTimeFormatter

/** The airport's arrivals or departures of today, in sections. */
class Schedules : Fragment() {

    lateinit var airport: Airport
    private lateinit var binding: FragmentListBinding
    /**
     * The getter reads the arguments on every access; requireArguments throws if the fragment was
     * created without them.
     */
    private val type get() = requireArguments().getString("type", "arrival")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arrivals = type == "arrival"
        // The title is the airport code, a space, then the arrivals or departures string.
        changeMainActivityTitle(AirportTitleStyle.DEFAULT, "${airport.iata} " + getString(if (arrivals) R.string.arrivals else R.string.departures))
        loadRows(binding, R.string.no_flights) {
            if (!airport.getSchedules(type)) emptyList()
            else (if (arrivals) airport.arrivals else airport.departures).map { scheduleRow(it) }
        }
    }

    companion object {
        /**
         * HH:mm gives 24-hour times, e.g. 14:05.
         */
        private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")

        @JvmStatic
        fun newInstance(type: String) = Schedules().apply { arguments = Bundle().apply { putString("type", type) } }

        /** A section header, or a flight: its local time, number and airline, then the other city, status, terminal and gate. */
        fun scheduleRow(s: FlightSchedule): Pair<String, String> {
            // A section header puts its title on the first line and leaves the second empty.
            if (s.section) return Pair(s.sectionTitle, "")
            val arrival = s.type == "arrival"
            // The zoned time comes first, then the estimated local time, then an empty string. For
            // example, a departure with no depZonedTime but depEstimated at 09:30 shows 09:30.
            val time = (if (arrival) s.arrZonedTime else s.depZonedTime)?.format(timeFormat)
                ?: (if (arrival) s.arrEstimated else s.depEstimated)?.format(timeFormat) ?: ""
            // For an arrival the other city is the origin; an empty city name falls back to its
            // IATA code.
            val other = if (arrival) s.depCity.city.ifEmpty { s.depIata } else s.arrCity.city.ifEmpty { s.arrIata }
            val terminal = if (arrival) s.arrTerminal else s.depTerminal
            val gate = if (arrival) s.arrGate else s.depGate
            // For example: "14:05  IB3920  Iberia" on the first line and "Madrid  ·  Landed  ·  T2
            // ·  Gate 12" on the second.
            return Pair("$time  ${s.airlineIataNumber}  ${s.airlineName}",
                listOf(other, s.status, "T$terminal", "Gate $gate").joinToString("  ·  "))
        }
    }
}
