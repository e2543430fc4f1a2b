/*
 * Holds five integer biorhythm scores, each defaulting to zero when omitted.
 */
package com.quaronia.today

data class BioData(
    val total: Int = 0,
    val physical: Int = 0,
    val mental: Int = 0,
    val emotional: Int = 0,
    val spiritual: Int = 0
)
