/*
 * Immutable holder whose every field defaults to zero, an empty list or an empty string.
 */
package com.quaronia.today

data class WidgetData(
    val score: Int = 0,
    val yi: List<String> = emptyList(),
    val ji: List<String> = emptyList(),
    val date: String = "",
    val lunar: String = "",
    val element: String = ""
)
