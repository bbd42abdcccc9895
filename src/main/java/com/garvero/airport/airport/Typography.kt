package com.garvero.airport.airport

/** Characters the airport screens print; kotlin.text.Typography has no black square. */
object Typography {
    const val blackSquare = '\u25A0'
}
