/*
 * Shows one saved hotel booking in a card, deletes it after a confirmation dialog, and shares the
 * card as an image. hotelTrip is the state for the whole screen: it is written as JSON under
 * "hoteltrip" on save, read back in onCreateView before inflation, and shown by initData once
 * onViewCreated has opened the DatabaseHandler. The delete path removes the row and pops the back
 * stack. The share path hides the buttons, snapshots the card to a cache PNG, and sends it with a
 * link to the app's store page.
 */
package com.garvero.airport.mytrips

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.garvero.airport.BuildConfig
import com.garvero.airport.R
import com.garvero.airport.common.MyHotelTrip
import com.garvero.airport.common.alert
import com.garvero.airport.common.getBitmapFromView
import com.garvero.airport.common.logd
import com.garvero.airport.common.noButton
import com.garvero.airport.common.yesButton
import com.garvero.airport.database.DatabaseHandler
import com.garvero.airport.databinding.FragmentDetailedHotelTripBinding
import java.io.File
import java.io.FileOutputStream
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import unnamed.DateDeserializer

class DetailedHotelTripFragment : Fragment() {
    private var _binder: FragmentDetailedHotelTripBinding? = null
    /**
     * Throws if read after onDestroyView has set _binder to null, for example from a click that
     * arrives late.
     */
    private val binder get() = _binder!!
    var db: DatabaseHandler? = null
    /**
     * Starts as an empty MyHotelTrip, since newInstance takes no arguments; the booking is
     * assigned from outside or restored from saved state.
     */
    var hotelTrip = MyHotelTrip()
    /**
     * With an English locale, a check-in on Friday 12 July prints as "Fri, Jul 12".
     */
    private val dfDayWeek = DateTimeFormatter.ofPattern("EEE, MMM dd")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (savedInstanceState != null) {
            // No null check on the string: a bundle saved without "hoteltrip" makes this !! throw.
            val str = savedInstanceState.getString("hoteltrip")!!
            if (!str.isEmpty()) {
                // Plain Gson cannot rebuild ZonedDateTime, so DateDeserializer is registered for
                // that type before parsing.
                hotelTrip = GsonBuilder().registerTypeAdapter(ZonedDateTime::class.java, DateDeserializer()).create().fromJson(str, hotelTrip::class.java)
            }
        }
        _binder = FragmentDetailedHotelTripBinding.inflate(inflater, container, false)
        return binder.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        db = DatabaseHandler(requireContext())
        initData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binder = null
    }

    companion object {
        @JvmStatic
        fun newInstance(): DetailedHotelTripFragment {
            return DetailedHotelTripFragment()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val gson = Gson()
        // Saved on every state save so the booking survives recreation, when the fields would
        // otherwise return to an empty MyHotelTrip.
        outState.putString("hoteltrip", gson.toJson(hotelTrip))
    }

    private fun initData() {
        binder.hotelTripDetailedTitle.text = hotelTrip.hotelName

        // A throw here stops the remaining fields but not the button wiring below, which is
        // outside the try.
        try {
            binder.hotelTripDetailedStartDate.text = hotelTrip.checkinDate.format(dfDayWeek)
            // A booking with no checkout date or city leaves those fields empty rather than
            // failing.
            binder.hotelTripDetailedEndDate.text = if (hotelTrip.isCheckoutDateInitialized()) hotelTrip.checkoutDate.format(dfDayWeek) else ""
            binder.hotelTripDetailedCity.text = if (hotelTrip.isCityInitialized()) hotelTrip.city.city else ""
            binder.hotelTripDetailedState.text = if (hotelTrip.isCityInitialized()) hotelTrip.city.cityTitle() else ""
            binder.hotelTripDetailedRecord.text = if (hotelTrip.reservationNo != "") hotelTrip.reservationNo else "-"
            binder.hotelTripDetailedNotes.text = if (hotelTrip.notes != "") hotelTrip.notes else "-"
        } catch(err: Exception) {
            logd("Err:$err")
        }
        binder.hotelTripDetailedDelBtn.setOnClickListener {
            deleteHotelTrip()
        }

        binder.hotelTripDetailedShareBtn.setOnClickListener {
            shareHotelTrip()
        }
    }

    private fun deleteHotelTrip() {
        // Example message: "(Fri, Jul 12) - Harbor Inn", built from the check-in date and the
        // hotel name.
        requireContext().alert(getString(R.string.delbookingconfirm), String.format("(%s) - %s", hotelTrip.checkinDate.format(dfDayWeek), hotelTrip.hotelName)) {
            yesButton {
                db?.deleteHotelTrip(hotelTrip)
                // Leaves the detail screen once the row is deleted, returning to the previous
                // fragment.
                parentFragmentManager.popBackStack()
            }
            noButton { }
        }.show()
    }

    private fun shareHotelTrip() {
        // The delete button and sublinks are hidden only while the bitmap is captured, so they do
        // not appear in the shared image.
        binder.hotelTripDetailedDelBtn.visibility = View.INVISIBLE
        binder.hotelTripDetailedSublinksRoot.visibility = View.GONE
        val bitmap = getBitmapFromView(binder.hotelTripDetailedCardview)
        binder.hotelTripDetailedDelBtn.visibility = View.VISIBLE
        binder.hotelTripDetailedSublinksRoot.visibility = View.VISIBLE
        val imagesFolder = File(requireContext().cacheDir, "images")
        try {
            imagesFolder.mkdirs()
            // A single fixed name in the cache images folder, replaced on every share.
            val file = File(imagesFolder, "shared_image.png")

            val fout = FileOutputStream(file)
            // Quality 100 is ignored for lossless PNG output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout)
            fout.flush()
            fout.close()

            //provide file to fileprovider for creating a Uri
            val uri = FileProvider.getUriForFile(requireContext(), "com.frugalflyer.airport.fue.fileProvider", file)
            // The Uri is logged and then sent on; a failure in any step above is caught below and
            // the share is dropped.
            logd(uri.toString())
            shareBitmap(uri)
        } catch (e: Exception) {
            logd("IOException while trying to write file for sharing . $e")
        }
    }

    fun shareBitmap(uri: Uri) {
        val intent = Intent(Intent.ACTION_SEND)
        // The text is the thisbookingwas string with the store page address for this app's package
        // id filled in.
        intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.thisbookingwas), String.format("http://play.google.com/store/apps/details?id=%s", BuildConfig.APPLICATION_ID)))
        // putting uri of image to be shared
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // adding intent flags
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A generic image type lets any app that accepts images appear in the chooser.
        intent.type = "image/*"
        startActivity(Intent.createChooser(intent, getString(R.string.sharebooking)))
    }
}
