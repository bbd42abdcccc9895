/*
 * Stores flight, hotel and car trips in one SQLite trips table, told apart by the kind column, and
 * packing lists in two tables linked by list_id. The three add methods funnel into addTrip, which
 * writes dates as ZonedDateTime text. The three get methods funnel into trips(), which selects one
 * kind ordered by start_date and hands each cursor row to a reader that parses that text back. A
 * hotel or car trip keeps an unset end date or city as NULL columns, and the readers skip those,
 * so the properties stay unset.
 */
package com.garvero.airport.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.garvero.airport.common.City
import com.garvero.airport.common.MyCarTrip
import com.garvero.airport.common.MyFlightTrip
import com.garvero.airport.common.MyHotelTrip
import org.threeten.bp.ZonedDateTime

/** The saved trips (flight, hotel and car, told apart by kind) and packing lists. */
class DatabaseHandler(context: Context) : SQLiteOpenHelper(context, "airport.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The readers index columns by position, so this order is fixed: 0 id, 1 kind, 2 name, 3
        // start_date, 4 end_date, 5 city, 6 state, 7 country, 8 reservation_no, 9 notes.
        db.execSQL("CREATE TABLE trips (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name TEXT, start_date TEXT, " +
            "end_date TEXT, city TEXT, state TEXT, country TEXT, reservation_no TEXT, notes TEXT)")
        db.execSQL("CREATE TABLE packing_lists (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)")
        db.execSQL("CREATE TABLE packing_items (id INTEGER PRIMARY KEY AUTOINCREMENT, list_id INTEGER, item TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Flights pass no end date or city, so those columns are NULL for kind "flight".
     */
    fun addFlightTrip(trip: MyFlightTrip) = addTrip("flight", trip.flightNumber, trip.departureDate, null, null, trip.reservationNo, trip.notes)

    /**
     * The end date and city are passed only when the trip reports them as set; otherwise they are
     * stored as NULL.
     */
    fun addHotelTrip(trip: MyHotelTrip) = addTrip("hotel", trip.hotelName, trip.checkinDate,
        if (trip.isCheckoutDateInitialized()) trip.checkoutDate else null, if (trip.isCityInitialized()) trip.city else null, trip.reservationNo, trip.notes)

    fun addCarTrip(trip: MyCarTrip) = addTrip("car", trip.carName, trip.pickupDate,
        if (trip.isDropoffDateInitialized()) trip.dropoffDate else null, if (trip.isCityInitialized()) trip.city else null, trip.reservationNo, trip.notes)

    private fun addTrip(kind: String, name: String, start: ZonedDateTime, end: ZonedDateTime?, city: City?, reservationNo: String, notes: String): Long {
        val values = ContentValues()
        values.put("kind", kind)
        values.put("name", name)
        // toString gives the ISO text with offset and zone, which ZonedDateTime.parse reads back
        // in the get methods.
        values.put("start_date", start.toString())
        values.put("end_date", end?.toString())
        // A null city leaves all three place columns NULL.
        values.put("city", city?.city)
        values.put("state", city?.state)
        values.put("country", city?.country)
        values.put("reservation_no", reservationNo)
        values.put("notes", notes)
        // Returns the new row id, or -1 when the insert fails.
        return writableDatabase.insert("trips", null, values)
    }

    fun getFlightTrips() = trips("flight") { c ->
        MyFlightTrip().apply {
            id = c.getInt(0); flightNumber = c.getString(2); departureDate = ZonedDateTime.parse(c.getString(3))
            reservationNo = c.getString(8); notes = c.getString(9)
        }
    }

    fun getHotelTrips() = trips("hotel") { c ->
        MyHotelTrip().apply {
            id = c.getInt(0); hotelName = c.getString(2); checkinDate = ZonedDateTime.parse(c.getString(3))
            // The isNull check leaves checkoutDate untouched for a NULL end date.
            if (!c.isNull(4)) checkoutDate = ZonedDateTime.parse(c.getString(4))
            if (!c.isNull(5)) city = cityOf(c)
            reservationNo = c.getString(8); notes = c.getString(9)
        }
    }

    fun getCarTrips() = trips("car") { c ->
        MyCarTrip().apply {
            id = c.getInt(0); carName = c.getString(2); pickupDate = ZonedDateTime.parse(c.getString(3))
            if (!c.isNull(4)) dropoffDate = ZonedDateTime.parse(c.getString(4))
            if (!c.isNull(5)) city = cityOf(c)
            reservationNo = c.getString(8); notes = c.getString(9)
        }
    }

    /**
     * Callers check column 5 first; a NULL state or country becomes "" here.
     */
    private fun cityOf(c: Cursor) = City().apply { city = c.getString(5); state = c.getString(6) ?: ""; country = c.getString(7) ?: "" }

    private fun <T> trips(kind: String, read: (Cursor) -> T): ArrayList<T> {
        val list = ArrayList<T>()
        // start_date holds the text written by addTrip, so this orders by that text. use closes
        // the cursor even when a reader throws.
        readableDatabase.rawQuery("SELECT * FROM trips WHERE kind = ? ORDER BY start_date", arrayOf(kind)).use { c ->
            while (c.moveToNext()) list.add(read(c))
        }
        return list
    }

    /**
     * The kind condition means an id that belongs to a hotel row deletes nothing here. Returns the
     * number of rows deleted.
     */
    fun deleteCarTrip(trip: MyCarTrip) = writableDatabase.delete("trips", "id = ? AND kind = 'car'", arrayOf(trip.id.toString()))

    fun deleteHotelTrip(trip: MyHotelTrip) = writableDatabase.delete("trips", "id = ? AND kind = 'hotel'", arrayOf(trip.id.toString()))

    fun addPackingList(name: String, items: List<String>): Long {
        val db = writableDatabase
        // Each item row stores the id returned by this insert as its list_id.
        val listId = db.insert("packing_lists", null, ContentValues().apply { put("name", name) })
        for (item in items) db.insert("packing_items", null, ContentValues().apply { put("list_id", listId); put("item", item) })
        return listId
    }

    /** Each saved packing list's name with its items. */
    fun getPackingLists(): List<Pair<String, List<String>>> {
        val lists = ArrayList<Pair<String, List<String>>>()
        readableDatabase.rawQuery("SELECT id, name FROM packing_lists ORDER BY id", null).use { c ->
            while (c.moveToNext()) {
                val items = ArrayList<String>()
                // One query per list, reading only that list's items in insertion order.
                readableDatabase.rawQuery("SELECT item FROM packing_items WHERE list_id = ? ORDER BY id", arrayOf(c.getString(0))).use { i ->
                    while (i.moveToNext()) items.add(i.getString(0))
                }
                // A list with no item rows comes back with an empty items list.
                lists.add(Pair(c.getString(1), items))
            }
        }
        return lists
    }
}
