/*
 * Shows the home screen for one airport: its city, codes, flag, local clock, weather, facts and a
 * grid of shortcut links that open other screens, the dialer, maps or a browser. On view creation
 * it reads the ad flag from shared preferences, then initAirport fills the shared airport object
 * either from stored data or by fetching a code on a background coroutine. After that,
 * updateUIWithAirportData and attachButtonFunctions draw the screen and wire its clicks, in that
 * order. A loading overlay covers the screen during a fetch and becomes a network error whose
 * retry runs initAirport again. Choosing another airport goes through a result launcher registered
 * at construction, which clears the airport and fetches the chosen code, while a main-thread
 * handler redraws the clock each second as long as shouldUpdateClock stays set.
 */
package com.garvero.airport.airport

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.jakewharton.threetenabp.AndroidThreeTen
import com.garvero.airport.MainActivity
import com.garvero.airport.R
import com.garvero.airport.activities.AutocompleteActivity
import com.garvero.airport.activities.MapsActivity
import com.garvero.airport.common.Airport
import com.garvero.airport.common.AirportInfo
import com.garvero.airport.common.AirportTitleStyle
import com.garvero.airport.common.AutoCompleteType
import com.garvero.airport.common.Constants
import com.garvero.airport.common.SubLink
import com.garvero.airport.common.SubLinkType
import com.garvero.airport.common.TemperatureFormat
import com.garvero.airport.common.changeMainActivityTitle
import com.garvero.airport.common.isConnected
import com.garvero.airport.common.logd
import com.garvero.airport.common.openDialer
import com.garvero.airport.databinding.FragmentAirportHomeBinding
import com.garvero.airport.explore.AttractionsList
import com.garvero.airport.getoffers.GetOffersHome
import com.garvero.airport.mytrips.MyTripsFragment
import com.garvero.airport.traveltools.packinglist.PackingListHome
import java.text.DecimalFormat
import java.util.Objects
import kotlin.io.readText
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Implements the sub-links listener so that taps on the shortcut grid arrive in subMenuSelected.
 */
class AirportHome : Fragment(), AirportHomeSubLinksAdapter.AirportHomeSubLinksListener {

    private var _binding: FragmentAirportHomeBinding? = null
    /**
     * Valid only between onCreateView, which sets _binding, and onDestroyView, which clears it;
     * any use outside that span throws.
     */
    private val binding get() = _binding!!
    /**
     * Assigned in onViewCreated, so everything that reads or writes preferences must run after
     * that point.
     */
    lateinit var prefs : SharedPreferences

    private lateinit var adapter: AirportHomeSubLinksAdapter
    /**
     * Set only when the host context implements AirportHomeListener, and cleared again on detach.
     */
    private var listener: AirportHomeListener? = null
    /**
     * Gate for the once-a-second chain in updateClock: updateUIWithAirportData sets it, while
     * onDestroyView and onDetach clear it.
     */
    private var shouldUpdateClock: Boolean = false

    /**
     * The single Airport this fragment fills, draws from, saves and hands to other screens; as a
     * fragment field it outlives view recreation.
     */
    var airport: Airport = Airport()
    /**
     * Filled in onCreate from a raw resource; showTemperature looks up weather status codes here
     * to find an object holding an "icon" name.
     */
    private var weatherIcons: JSONObject = JSONObject()

    /**
     * Bound to the main looper so clock ticks run on the UI thread, where views may be touched.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * All three formatters are replaced with patterns bound to the airport's time zone in
     * updateUIWithAirportData, before the clock first reads them.
     */
    private var timeWithSecondsFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("")
    private var timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("")
    private var dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("")

    /**
     * Rebuilt on every UI update and handed to a fresh adapter each time.
     */
    private val subLinks = ArrayList<SubLink>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads the time zone data that ZoneId.of needs later in updateUIWithAirportData.
        AndroidThreeTen.init(context);

        // Reads the whole file as text; use closes the reader even if reading throws.
        val weatherIconsJson = resources.openRawResource(R.raw.weather_icons)
            .bufferedReader().use { it.readText() }

        weatherIcons = JSONObject(weatherIconsJson)
        subLinks.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAirportHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The preferences file is private to the app; the ad flag, stored airport data and upgrade
        // flags all live in it.
        prefs = requireContext().getSharedPreferences("com.garvero.airport.prefsfile", Context.MODE_PRIVATE)

        try {
            // Ads stay on unless "show_ads" is stored as false; when on, an interstitial is
            // preloaded. If the host is not a MainActivity the cast throws, the catch logs it and
            // no ad is loaded.
            airport.showIAds = if(prefs.contains("show_ads")) prefs.getBoolean("show_ads",true) else true
            logd("Airport.showIAds: ${airport.showIAds}")
            if(airport.showIAds) (activity as MainActivity).loadInterstitialAd()
        } catch (e:Exception){
            logd("LoadInterstital Ad Exception ")
        }

        // The retry listener is set before initAirport so the retry button works on whichever path
        // ends in the network error.
        setupRetry()
        initAirport()
        askForUpgrade()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is AirportHomeListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        shouldUpdateClock = false
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The clock ticks draw on this view, so they end with it; updateUIWithAirportData starts
        // them again on the next view.
        shouldUpdateClock = false
        handler.removeCallbacksAndMessages(null)
        _binding = null
    }

    /**
     * Decides where the airport data comes from: stored data first, then a network fetch, then
     * older stored data, and otherwise the network error.
     */
    private fun initAirport(){
        changeMainActivityTitle(AirportTitleStyle.DEFAULT)
        // When airport.loadDataFromPrefs reports true, the screen is drawn from stored data with
        // no network use.
        if(airport.loadDataFromPrefs(prefs)){
            updateUIWithAirportData()
            attachButtonFunctions()
            // A retry after a failed fetch lands here with the network error still on top.
            hideLoading()
        }
        else {
            //New Load
            if(isConnected(requireContext())){
                // With no usable stored data, the first load fetches the fixed code "FUE".
                fetchAirportAsync("FUE")
            }
            else {
                //If has old data
                if(prefs.contains("airport_iata")){
                    airport.loadFromPrefs(prefs)
                    updateUIWithAirportData()
                    attachButtonFunctions()
                    hideLoading()
                } else {
                    showNetworkError()
                }
            }
        }
    }

    /**
     * Fetches an airport by IATA code while the loading overlay is up, then draws and saves it.
     */
    private fun fetchAirportAsync(iata: String) {
        showLoading()
        // The fetch runs on the Default dispatcher, off the main thread; every view change
        // afterwards switches back to Main.
        GlobalScope.launch(Dispatchers.Default) {

            try {
                airport.fetchAirport(iata)
            } catch (e: Exception) {
                // An unreachable service or an unreadable answer shows the network error, whose
                // retry runs initAirport again.
                logd("Error:AirportHome.FetchAirportAsync : ${e.localizedMessage}")
                // The view may have been destroyed while the fetch ran, so the error is shown only
                // while _binding still exists.
                withContext(Dispatchers.Main) { if (_binding != null) showNetworkError() }
                return@launch
            }

            // Order on success: hide the overlay, draw, wire clicks, then save so the next
            // initAirport can load from preferences. If the view is gone, binding throws; the
            // catch logs it and the save is skipped.
            withContext(Dispatchers.Main) {
                try{
                    hideLoading()
                    updateUIWithAirportData()
                    attachButtonFunctions()
                    airport.saveDataToPrefs(prefs)
                } catch (e: Exception){
                    logd("Error:AirportHome.FetchAirportAsync : ${e.localizedMessage}")
                }
           }
        }
    }

    //Load New Airport
    private val selectAirport: ActivityResultLauncher<Intent>

    //Select Airport
    init {
        // AndroidX requires registerForActivityResult before the fragment is created, which
        // registering in init satisfies.
        selectAirport = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            try {
                if (result.resultCode == Activity.RESULT_OK) {
                    //Get Airport IATA.
                    val iata = if (result.data!!.hasExtra("iata")) result.data!!.extras!!.getString("iata", "") else ""
                    // An empty code counts as no choice and leaves the current screen unchanged.
                    if(iata != "") {
                        // Hides the old airport's content while the new one loads;
                        // updateUIWithAirportData makes both views visible again.
                        binding.airportHomeMainframe.visibility = View.INVISIBLE
                        binding.allAirportSearchRoot.visibility = View.GONE
                        airport.clearData()
                        fetchAirportAsync(iata)
                    }
                } else {
                    // On cancel, the search button is shown again.
                    binding.allAirportSearchRoot.visibility = View.VISIBLE
                }
            } catch (e: Exception){
                logd("ERRROR:AirportHome.Select ${e.localizedMessage}")
            }
        }
    }

    /**
     * Opens the autocomplete screen in airport mode; its answer arrives in the selectAirport
     * callback, and any error from launch is ignored.
     */
    private fun loadSelectAirport() {
        val intent = Intent(activity, AutocompleteActivity::class.java)
        intent.putExtra("type", AutoCompleteType.AIRPORT)
        try {
            selectAirport.launch(intent)
        } catch  (e:Exception) {
        }
    }

    //Updating Airport Information.
    fun updateUIWithAirportData(){
        // Draws every part of the screen from airport and restarts the clock; it needs a live
        // view, since each step goes through binding.
        changeMainActivityTitle(AirportTitleStyle.DEFAULT, airport.title)
        // Set UI elements to be visible
        binding.airportCityText.text = airport.city.cityTitle()
        binding.airportIata.text = airport.iata
        binding.airportIcao.text = airport.icao
        // The flag is a mipmap named "flag_" plus the lowercased country code, so "ES" looks up
        // flag_es; getIdentifier returns 0 when no such resource exists.
        binding.airportCountryFlag.setImageResource(resources.getIdentifier("flag_${airport.city.countryCode.lowercase()}", "mipmap", context?.packageName))

        //Show temprature
        if (airport.weather.iata != ""){
            // A non-empty weather.iata means weather data was loaded; otherwise the temperature
            // block is hidden but keeps its space.
            showTemperature()
            binding.tempParent.visibility = View.VISIBLE
        }
        else {
            binding.tempParent.visibility = View.INVISIBLE
        }

        //Time..
        shouldUpdateClock = true
        // The flag is set before updateClock so the first tick gets posted. ZoneId.of throws for
        // an unknown time zone ID.
        timeWithSecondsFormatter =
            DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.of(airport.city.timezoneID))
        timeFormatter =
            DateTimeFormatter.ofPattern("hh:mm a").withZone(ZoneId.of(airport.city.timezoneID))
        dateFormatter =
            DateTimeFormatter.ofPattern("EEE, MMM dd").withZone(ZoneId.of(airport.city.timezoneID))
        // setRoundClock draws the time at once; updateClock schedules the next redraw one second
        // later.
        setRoundClock()
        updateClock()

        //Show ARRIVALS
        if(airport.hasTimetable){
            binding.airportArrDepLayout.visibility = View.VISIBLE
        } else {
            binding.airportArrDepLayout.visibility = View.GONE
        }

        //Show menu
        subLinks.clear()
        // The grid list keeps a fixed order, but entries tied to optional data (phone, food shops,
        // lounges, web site, wiki) are added only when that field is non-empty. For example, with
        // no phone the list starts at NEXTFLIGHT.
        logd("Width ; ${Constants.dpWidth}")

        //Load Dynamic Items..
        if(airport.phone != "") subLinks.add(SubLink(SubLinkType.PHONE))

        subLinks.add(SubLink(SubLinkType.NEXTFLIGHT))
        subLinks.add(SubLink(SubLinkType.BOOKFLIGHTS))
        subLinks.add(SubLink(SubLinkType.TOPDESTINATIONS))
        subLinks.add(SubLink(SubLinkType.EXPLORE))

        if(airport.foodshops_url != "") subLinks.add(SubLink(SubLinkType.FOODSHOPS))
        if(airport.lounges_url != "") subLinks.add(SubLink(SubLinkType.LOUNGES))

        subLinks.add(SubLink(SubLinkType.ADDFLIGHTTRIP))
        subLinks.add(SubLink(SubLinkType.NEWPACKINGLIST))
        subLinks.add(SubLink(SubLinkType.DIRECTIONS))

        if(airport.url != "") subLinks.add(SubLink(SubLinkType.WEBLINK))
        if(airport.wiki != "") subLinks.add(SubLink(SubLinkType.WIKILINK))

        subLinks.add(SubLink(SubLinkType.LOCATIONMAP))

        // One column per 75 dp of screen width, rounded down: 360 dp / 75 = 4.8, which gives 4
        // columns.
        val gridCount = floor(Constants.dpWidth / 75).toInt()

        binding.sublinksGridView.layoutManager = GridLayoutManager(requireContext(), gridCount)
        // A new adapter is built on each call and routes taps back to subMenuSelected through this
        // fragment.
        adapter = AirportHomeSubLinksAdapter(subLinks)
        adapter.setListener(this)
        binding.sublinksGridView.adapter = adapter
        adapter.notifyDataSetChanged()

        //Show ARRIVALS/DEPARTURE
        binding.arrDepIataText.text = airport.iata

        //Airport Info
        if(airport.wikiExtract != ""){
            // The extract is shown with a black square as a bullet in front of it.
            binding.wikiExtract.text = "${Typography.blackSquare}  ${airport.wikiExtract}"
        } else {
            binding.wikiExtract.text = ""
        }

        // Founded, passengers and aircrafts follow one rule: an empty value hides its row, and
        // otherwise the row reads "label: value" with the label taken from string resources.
        if(airport.foundedDate == ""){
            binding.airportFounded.text = ""
            binding.airportFoundedParent.visibility = View.GONE
        }
        else {
            binding.airportFoundedParent.visibility = View.VISIBLE
            binding.airportFounded.text = String.format("%s: %s", requireContext().resources.getString(R.string.founded), airport.foundedDate)
        }

        if(airport.passengers == ""){
            binding.airportPassengers.text = ""
            binding.airportPassengersParent.visibility = View.GONE
        }
        else {
            binding.airportPassengersParent.visibility = View.VISIBLE
            binding.airportPassengers.text = String.format("%s: %s", requireContext().resources.getString(R.string.passengers), airport.passengers)
        }

        if(airport.aircrafts == ""){
            binding.airportAircrafts.text = ""
            binding.airportAircraftsParent.visibility = View.GONE
        }
        else {
            binding.airportAircraftsParent.visibility = View.VISIBLE
            binding.airportAircrafts.text = String.format("%s: %s", requireContext().resources.getString(R.string.aircrafts), airport.aircrafts)
        }


        // Makes the main views visible again at the end, undoing the INVISIBLE set by the
        // selectAirport callback.
        binding.airportHomeDottedMap.visibility = View.VISIBLE
        binding.airportHomeMainframe.visibility = View.VISIBLE
        binding.allAirportSearchRoot.visibility = View.VISIBLE
    }

    /**
     * Wires the screen's click handlers; each handler reads airport when clicked, so they stay
     * current after a new airport is drawn.
     */
    fun attachButtonFunctions(){
        binding.allAirportSearchRoot.setOnClickListener { loadSelectAirport() }

        //Temperature click: toggle Celsius/Fahrenheit
        binding.tempParent.setOnClickListener {
            // Each tap flips the shown unit. The stored values never change; only the format flag
            // toggles.
            val fc = DecimalFormat("#")

            var showTempMax = airport.weather.tempMax
            var showTempMin = airport.weather.tempMin
            var showTemp = airport.weather.temp

            // Conversion happens only when the current format is CELSIUS. For example, 21.6
            // becomes 21.6 * 1.8 + 32 = 70.88, and DecimalFormat("#") shows "71".
            if (airport.weather.temperatureFormat == TemperatureFormat.CELSIUS) {
                showTempMax = (airport.weather.tempMax * 1.8) + 32
                showTempMin = (airport.weather.tempMin * 1.8) + 32
                showTemp = (airport.weather.temp * 1.8) + 32
                airport.weather.temperatureFormat = TemperatureFormat.FAHRENHEIT

            } else {
                // Switching back shows the stored values unconverted, labelled C.
                airport.weather.temperatureFormat = TemperatureFormat.CELSIUS
            }

            val tm = if (airport.weather.temperatureFormat == TemperatureFormat.CELSIUS) "C" else "F"

            //Set Temp
            binding.airportTempHigh.text = String.format("%s \u00B0", fc.format(showTempMax))
            binding.airportTempLow.text = String.format("%s \u00B0", fc.format(showTempMin))
            binding.airportTemp.text = String.format("%s \u00B0%s", fc.format(showTemp), tm)
        }

        //Click Arrivals
        binding.airportArrivalsBtn.setOnClickListener{
            //Show Ad
            try {
                // The interstitial plays before navigating when ads are on; a failed cast or play
                // is caught so navigation still happens.
                if(airport.showIAds) (activity as MainActivity).playInterstitialAd()
            } catch (e:Exception){
                logd("Ad play error")
            }

            // Replaces the main content with the arrivals schedule and adds the step to the back
            // stack. Replacing destroys this view, and going back runs onViewCreated again, which
            // redraws from preferences.
            val fragment = Schedules.newInstance("arrival")
            fragment.airport = airport
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.main_content, fragment, "FRAGMENT_SCHEDULES_TAG").addToBackStack(null).commit()
        }

        //Click Departures
        binding.airportDeparturesBtn.setOnClickListener{
            //Show Ad
            try {
                if(airport.showIAds) (activity as MainActivity).playInterstitialAd()
            } catch (e:Exception){
                logd("Ad play error")
            }

            // Same as arrivals, but Schedules receives "departure".
            val fragment = Schedules.newInstance("departure")
            fragment.airport = airport
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.main_content, fragment, "FRAGMENT_SCHEDULES_TAG").addToBackStack(null).commit()
        }
    }

    //Subbutton Clicked
    override fun subMenuSelected(item: SubLink) {
        // Dispatches a grid tap by its link type; web-based entries open the matching airport
        // field in a browser.
        when(item.type){
            SubLinkType.PHONE -> {
                openDialer(requireContext(), airport.phone)
            }
            SubLinkType.NEXTFLIGHT -> loadNextFlight()
            SubLinkType.BOOKFLIGHTS -> showGetOffers()
            SubLinkType.TOPDESTINATIONS -> showTopDestinations()
            SubLinkType.EXPLORE -> showExplore()
            SubLinkType.FOODSHOPS -> showBrowser(airport.foodshops_url)
            SubLinkType.LOUNGES -> showBrowser(airport.lounges_url)
            SubLinkType.ADDFLIGHTTRIP -> showNewFlightTrip()
            SubLinkType.NEWPACKINGLIST -> showNewPackingList()
            SubLinkType.DIRECTIONS -> {
                // Builds a Google Maps directions address with api=1, whose destination is the
                // IATA code followed by the word "airport".
                val gmmIntentUri: Uri = Uri.Builder()
                    .scheme("https")
                    .authority("www.google.com")
                    .appendPath("maps")
                    .appendPath("dir")
                    .appendPath("")
                    .appendQueryParameter("api", "1")
                    .appendQueryParameter("destination", "" + airport.iata + " airport")
                    .build()

                val intent = Intent(Intent.ACTION_VIEW)
                logd(gmmIntentUri.toString())
                intent.data = gmmIntentUri
                startActivity(intent)
            }
            SubLinkType.WEBLINK -> showBrowser(airport.url)
            SubLinkType.WIKILINK -> showBrowser(airport.wiki)
            SubLinkType.LOCATIONMAP -> {loadAirportMap()}
            else -> {}
        }
    }

    //Show Temperature..
    private fun showTemperature(){
        // DecimalFormat("#") shows whole numbers, so 21.4 displays as "21". The unit letter
        // follows the current temperature format.
        val fc = DecimalFormat("#")
        //Set Temp
        binding.airportTempHigh.text = fc.format(airport.weather.tempMax) + " \u00B0"
        binding.airportTempLow.text = fc.format(airport.weather.tempMin) + " \u00B0"
        val tc = if (airport.weather.temperatureFormat == TemperatureFormat.CELSIUS) "C" else "F"
        binding.airportTemp.text = fc.format(airport.weather.temp) + " \u00B0" + tc
        binding.airportTempStatus.text =
            airport.weather.title.uppercase()

        //Set Icon
        val icon: String =
            "ic_wi_" + if (weatherIcons.has(airport.weather.statusCode)) weatherIcons.getJSONObject(
                airport.weather.statusCode
            ).getString("icon") else ""
        binding.airportTempIcon.setImageResource(
            resources.getIdentifier(icon, "drawable", context?.packageName)
        )
    }

    //RoundClock
    private fun setRoundClock(){
        // Formats the current instant in the airport's zone; "hh:mm a" turns 14:05 into "02:05
        // PM". Errors, such as a missing view, are ignored.
        try {
            binding.airportTimeText.text =
                timeFormatter.format(ZonedDateTime.now()).uppercase()
            binding.airportDateText.text =
                dateFormatter.format(ZonedDateTime.now()).uppercase()
        } catch (e: Exception) {}
    }

    //Update the clock
    private fun updateClock() {

        // Each run redraws the clock and calls updateClock again, which posts a new runnable one
        // second later for as long as shouldUpdateClock stays true.
        val runnable = Runnable {
            setRoundClock()
            updateClock()
        }

        if (shouldUpdateClock) {
            handler.postDelayed(runnable, 1000)
        } else {
            handler.removeCallbacks(runnable)
        }
    }

    //Open Airport Map
    private fun loadAirportMap() {
        // Latitude and longitude are passed as strings built by concatenation; a missing map
        // activity is ignored.
        val intent = Intent(activity, MapsActivity::class.java)
        intent.putExtra("lat", "" + airport.city.location.latitude)
        intent.putExtra("long", "" + airport.city.location.longitude)
        intent.putExtra("title", airport.title)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    //NEXT FLIGHT FRAGMENT
    private fun loadNextFlight(){
        // The next-flight screen gets an origin built from this airport's code, ICAO, title and
        // city.
        val fragment = NextFlightFragment.newInstance()
        fragment.origin = AirportInfo(airport.iata)
        fragment.origin.icao = airport.icao
        fragment.origin.title = airport.title
        fragment.origin.city = airport.city
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.main_content, fragment, "FRAGMENT_NEXTFLIGHT_TAG").addToBackStack(null).commit()
    }

    //GETOFFERS FRAGMENT
    private fun showGetOffers(){
        // Each navigation helper below replaces the main content under its own tag and adds to the
        // back stack, so Back returns here.
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.main_content, GetOffersHome.newInstance(), "FRAGMENT_GETOFFERS_TAG").addToBackStack(null).commit()
    }

    //DESTINATIONS FRAGMENT
    private fun showTopDestinations(){
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.main_content, TopDestinations.newInstance(), "FRAGMENT_DESTINATIONS_TAG").addToBackStack(null).commit()
    }

    //EXPLORE FRAGMENT
    private fun showExplore(){
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.main_content, AttractionsList.newInstance(), "FRAGMENT_ATTRACTIONS").addToBackStack(null).commit()
    }

    //MY FLIGHTTRIP FRAGMENT
    private fun showNewFlightTrip(){
        // Asks the trips screen to open its new-flight form at once.
        val fragment = MyTripsFragment.newInstance()
        fragment.shouldOpenNewFlightTrip = true
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.main_content, fragment, "FRAGMENT_MYTRIPS_TAG").addToBackStack(null).commit()
    }

    //NEW PACKING LIST FRAGMENT
    private fun showNewPackingList(){
        // Asks the packing list screen to open a new list at once.
        val fragment = PackingListHome.newInstance()
        fragment.shouldOpenNewList = true
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.main_content, fragment, "FRAGMENT_PACKINGLIST_HOME_TAG").addToBackStack(null).commit()
    }

    //Open External Browser
    private fun showBrowser(url: String){
        // Opens url in whatever app handles ACTION_VIEW for it.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    /**
     * An empty interface; a host that implements it is stored in listener during onAttach.
     */
    interface AirportHomeListener {

    }

    //SETUP CLICKABLES
    //Setup Retry
    fun setupRetry() {
        // Retry reruns the whole initAirport decision, so it can recover from stored data as well
        // as by fetching.
        binding.airportRetryText.setOnClickListener {
            initAirport()
        }
    }

    //Show No Network
    private fun showNetworkError(){
        // Turns the shared loading overlay into the error state: a warning icon, the network
        // message and a visible retry button, brought in front of its siblings.
        binding.airportLoadingRoot.visibility = View.VISIBLE
        Glide.with(requireActivity()).load(R.drawable.ic_warning).into(binding.airportLoaderIcon)
        binding.airportLoadingText.text = getText(R.string.network_unavailable)
        binding.airportRetryText.visibility = View.VISIBLE
        binding.airportHomeDottedMap.visibility = View.INVISIBLE
        binding.airportLoadingRoot.bringToFront()
    }

    //Show Loading
    fun showLoading() {
        // Uses the same overlay with a travel icon and no retry button; the dotted map stays
        // hidden until hideLoading.
        binding.airportLoadingRoot.visibility = View.VISIBLE
        Glide.with(requireActivity()).load(R.drawable.ic_travel).into(binding.airportLoaderIcon)
        binding.airportLoadingText.text = getText(R.string.loading_airport)
        binding.airportRetryText.visibility = View.INVISIBLE
        binding.airportHomeDottedMap.visibility = View.INVISIBLE
        binding.airportLoadingRoot.bringToFront()
    }

    //Hide Loading
    fun hideLoading() {
        // Resets the overlay text to the loading message and hides retry, so the overlay is in a
        // neutral state after it is dismissed.
        binding.airportLoadingRoot.visibility = View.INVISIBLE
        binding.airportLoadingText.text = getText(R.string.loading_airport)
        binding.airportRetryText.visibility = View.INVISIBLE
        binding.airportHomeDottedMap.visibility = View.VISIBLE
    }

    //show please upgrade
    fun askForUpgrade(){
        // Shows the upgrade panel only after more than three airport loads (so from 4 on), only if
        // it was never asked, and only while the host reports ads.
        val loadCount = prefs!!.getInt("airport_loaded_count", 0)
        val asked = prefs.getBoolean("airport_upgrade_asked", false)
        val hasAds = (Objects.requireNonNull(activity, "null cannot be cast to non-null type com.garvero.airport.MainActivity") as MainActivity).ads

        if(loadCount > 3 && !asked && hasAds){
            binding.upgradeYes.setOnClickListener{
                (Objects.requireNonNull(activity, "null cannot be cast to non-null type com.garvero.airport.MainActivity") as MainActivity).purchaseRemoveAds()
                binding.pleaseUpgradeRoot.visibility = View.GONE
            }
            binding.upgradeNo.setOnClickListener{
                binding.pleaseUpgradeRoot.visibility = View.GONE
            }
            binding.pleaseUpgradeRoot.visibility = View.VISIBLE
            binding.pleaseUpgradeRoot.bringToFront()

            // The asked flag is saved as soon as the panel appears, so the panel does not return
            // while the flag stays set, even if neither button is pressed.
            val editor = prefs.edit()
            editor.putBoolean("airport_upgrade_asked", true)
            editor.apply()
        } else {
            // In every other case the panel stays hidden.
            binding.pleaseUpgradeRoot.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Creates the fragment with no arguments; callers set airport data through the fragment's
         * own loading.
         */
        @JvmStatic
        fun newInstance() = AirportHome()
    }

}
