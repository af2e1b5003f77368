/*
 * Turns a stored local timestamp into short relative text by measuring from now and stopping at
 * the first unit whose next threshold the age hasn't reached.
 */
package com.obtetec.recognizer.Helpers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Turns the local "yyyy-MM-dd'T'HH:mm:ss" dates that Finded stores into relative text. */
class TimeAgo {
    /** Gives "" for a date that can't be read. */
    fun covertTimeToText(dataDate: String?): String {
        val past = try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(dataDate ?: return "")
        } catch (_: ParseException) {
            return ""
        } ?: return ""
        // A date in the future gives a negative count and reads "Just now". For example, 90 000 s
        // is 1500 min and 25 h, so days is 1 and the text is "1 d ago".
        val seconds = TimeUnit.MILLISECONDS.toSeconds(Date().time - past.time)
        val minutes = seconds / 60
        val hours = minutes / 60
        val days = hours / 24
        return when {
            seconds < 60 -> "Just now"
            minutes < 60 -> "$minutes min ago"
            hours < 24 -> "$hours h ago"
            days < 7 -> "$days d ago"
            days < 30 -> "${days / 7} w ago"
            days < 365 -> "${days / 30} mo ago"
            else -> "${days / 365} y ago"
        }
    }
}
