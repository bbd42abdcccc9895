/*
 * Small helpers shared across the app: debug logging, a connectivity check, alert dialogs, dialer
 * launch, MainActivity's title and view snapshots. Context.alert wraps an AlertDialog.Builder in
 * AlertBuilder and runs the init block on it, where yesButton and noButton add buttons; showing
 * the dialog is left to the caller's show().
 */
package com.garvero.airport.common

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.garvero.airport.MainActivity
import com.garvero.airport.R

fun logd(message: String) {
    Log.d("Airport", message)
}

@Suppress("DEPRECATION")
fun isConnected(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A null network info, as when there is no active network, counts as offline.
    return manager.activeNetworkInfo?.isConnected == true
}

fun showSimpleAlert(context: Context, message: String, title: String) {
    AlertDialog.Builder(context).setTitle(title).setMessage(message)
        .setPositiveButton(android.R.string.ok, null).show()
}

fun openDialer(context: Context, phone: String) {
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
}

/** Sets MainActivity's title: the given one, or the app's name when it is empty. */
fun Fragment.changeMainActivityTitle(style: AirportTitleStyle, title: String = "") {
    // Does nothing when the fragment is not hosted by a MainActivity.
    val main = activity as? MainActivity ?: return
    main.title = if (title == "") getString(R.string.app_name) else title
}

fun getBitmapFromView(view: View): Bitmap {
    // A view not yet laid out has width or height 0, which Bitmap.createBitmap rejects; clamping
    // gives at least a 1x1 bitmap.
    val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return bitmap
}

class AlertBuilder(val builder: AlertDialog.Builder) {
    fun show(): AlertDialog = builder.show()
}

fun AlertBuilder.yesButton(onClick: () -> Unit) {
    builder.setPositiveButton(R.string.yes) { _, _ -> onClick() }
}

fun AlertBuilder.noButton(onClick: () -> Unit) {
    builder.setNegativeButton(R.string.no) { _, _ -> onClick() }
}

fun Context.alert(title: String, message: String, init: AlertBuilder.() -> Unit) =
    AlertBuilder(AlertDialog.Builder(this).setTitle(title).setMessage(message)).apply(init)
