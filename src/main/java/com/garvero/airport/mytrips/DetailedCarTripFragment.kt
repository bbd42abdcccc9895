/*
 * Shows one saved car rental booking in a card, lets the user delete it after a confirmation
 * dialog, and shares a picture of the card. The booking is held in carTrip, which is written as
 * JSON under the key "cartrip" when state is saved and read back in onCreateView before the layout
 * is inflated. onViewCreated then opens the DatabaseHandler and fills the views through initData,
 * which wires the delete and share buttons. Sharing saves a snapshot of the card as a PNG in the
 * cache folder, turns it into a FileProvider content Uri and hands it to a send chooser.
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
import com.garvero.airport.common.MyCarTrip
import com.garvero.airport.common.alert
import com.garvero.airport.common.getBitmapFromView
import com.garvero.airport.common.logd
import com.garvero.airport.common.noButton
import com.garvero.airport.common.yesButton
import com.garvero.airport.database.DatabaseHandler
import com.garvero.airport.databinding.FragmentDetailedCarTripBinding
import java.io.File
import java.io.FileOutputStream
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import unnamed.DateDeserializer

class DetailedCarTripFragment : Fragment() {
    private var _binder: FragmentDetailedCarTripBinding? = null
    /**
     * Non-null view of the binding, valid only from onCreateView until onDestroyView clears
     * _binder; using it outside that window throws.
     */
    private val binder get() = _binder!!
    var db: DatabaseHandler? = null
    /**
     * newInstance passes no booking, so this holds an empty MyCarTrip until a caller assigns it or
     * saved state replaces it.
     */
    var carTrip = MyCarTrip()
    /**
     * Formats with the default locale, so in English a pickup on 5 March 2024, a Tuesday, shows as
     * "Tue, Mar 05".
     */
    private val dfDayWeek = DateTimeFormatter.ofPattern("EEE, MMM dd")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (savedInstanceState != null) {
            // The !! throws if a saved bundle lacks the "cartrip" entry; onSaveInstanceState
            // always writes it, so a restored fragment has it.
            val str = savedInstanceState.getString("cartrip")!!
            if (!str.isEmpty()) {
                // The DateDeserializer registration is what turns the saved date JSON back into
                // ZonedDateTime fields.
                carTrip = GsonBuilder().registerTypeAdapter(ZonedDateTime::class.java, DateDeserializer()).create().fromJson(str, carTrip::class.java)
            }
        }
        _binder = FragmentDetailedCarTripBinding.inflate(inflater, container, false)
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
        fun newInstance(): DetailedCarTripFragment {
            return DetailedCarTripFragment()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val gson = Gson()
        outState.putString("cartrip", gson.toJson(carTrip))
    }

    private fun initData() {
        binder.carTripDetailedTitle.text = carTrip.carName

        // If any field below throws, the rest keep their layout text and the error is only logged;
        // the title has already been set above.
        try {
            binder.carTripDetailedStartDate.text = carTrip.pickupDate.format(dfDayWeek)
            binder.carTripDetailedEndDate.text = if (carTrip.isDropoffDateInitialized()) carTrip.dropoffDate.format(dfDayWeek) else ""
            binder.carTripDetailedCity.text = if (carTrip.isCityInitialized()) carTrip.city.city else ""
            binder.carTripDetailedState.text = if (carTrip.isCityInitialized()) carTrip.city.cityTitle() else ""
            // An empty reservation number or note shows as "-" so the row is not left blank.
            binder.carTripDetailedRecord.text = if (carTrip.reservationNo != "") carTrip.reservationNo else "-"
            binder.carTripDetailedNotes.text = if (carTrip.notes != "") carTrip.notes else "-"
        } catch(err: Exception) {
            logd("Err:$err")
        }
        binder.carTripDetailedDelBtn.setOnClickListener {
            deleteCarTrip()
        }

        binder.carTripDetailedShareBtn.setOnClickListener {
            shareCarTrip()
        }
    }

    private fun deleteCarTrip() {
        // The dialog message pairs date and name, e.g. "(Tue, Mar 05) - Compact SUV".
        requireContext().alert(getString(R.string.delbookingconfirm), String.format("(%s) - %s", carTrip.pickupDate.format(dfDayWeek), carTrip.carName)) {
            yesButton {
                // With db still null the delete is skipped, but the screen still closes.
                db?.deleteCarTrip(carTrip)
                parentFragmentManager.popBackStack()
            }
            noButton { }
        }.show()
    }

    private fun shareCarTrip() {
        // INVISIBLE keeps the button's space, so the card keeps its size, while GONE removes the
        // sublinks from the snapshot entirely.
        binder.carTripDetailedDelBtn.visibility = View.INVISIBLE
        binder.carTripDetailedSublinksRoot.visibility = View.GONE
        val bitmap = getBitmapFromView(binder.carTripDetailedCardview)
        // Both views come back straight after the snapshot, so the screen looks the same once
        // sharing starts.
        binder.carTripDetailedDelBtn.visibility = View.VISIBLE
        binder.carTripDetailedSublinksRoot.visibility = View.VISIBLE
        val imagesFolder = File(requireContext().cacheDir, "images")
        try {
            imagesFolder.mkdirs()
            // Each share reuses this one file name, so it overwrites the previous image.
            val file = File(imagesFolder, "shared_image.png")

            val fout = FileOutputStream(file)
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout)
            fout.flush()
            fout.close()

            //provide file to fileprovider for creating a Uri
            val uri = FileProvider.getUriForFile(requireContext(), "com.frugalflyer.airport.fue.fileProvider", file)
            logd(uri.toString())
            shareBitmap(uri)
        } catch (e: Exception) {
            // Any failure while writing the file or building the Uri ends the share here with only
            // a log line.
            logd("IOException while trying to write file for sharing . $e")
        }
    }

    private fun shareBitmap(uri: Uri) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.thisbookingwas), String.format("http://play.google.com/store/apps/details?id=%s", BuildConfig.APPLICATION_ID)))

        // putting uri of image to be shared
        intent.putExtra(Intent.EXTRA_STREAM, uri)

        // adding intent flags
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read grant set above lets the app the user picks open the content Uri without
        // storage permission.
        intent.type = "image/*"
        // The chooser lets the user pick the receiving app each time, titled with the sharebooking
        // string.
        startActivity(Intent.createChooser(intent, getString(R.string.sharebooking)))
    }


}
