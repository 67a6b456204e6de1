package common

import java.util.TimeZone

/**
 * Night-lock time ranges: "HH:mm-HH:mm" as stored in the zone tz, shown in the device's zone.
 */
class TimeRangeUtils {

    companion object {
        /** The stored range in local time; unchanged when tz is missing or the range unreadable. */
        fun convertTimeRange(tz: String?, time: String?): String {
            if (time.isNullOrBlank()) return ""
            if (tz.isNullOrBlank()) return time
            val parts = time.split("-")
            if (parts.size != 2) return time
            val from = zoneOf(tz)
            val to = TimeZone.getDefault()
            val start = convert(parts[0].trim(), from, to) ?: return time
            val end = convert(parts[1].trim(), from, to) ?: return time
            return "$start-$end"
        }

        private fun zoneOf(tz: String): TimeZone =
            if (tz.startsWith("+") || tz.startsWith("-")) TimeZone.getTimeZone("GMT$tz") else TimeZone.getTimeZone(tz)

        private fun convert(hhmm: String, from: TimeZone, to: TimeZone): String? {
            val hm = hhmm.split(":")
            if (hm.size != 2) return null
            val h = hm[0].toIntOrNull() ?: return null
            val m = hm[1].toIntOrNull() ?: return null
            val now = System.currentTimeMillis()
            val shift = (to.getOffset(now) - from.getOffset(now)) / 60000
            val minutes = ((h * 60 + m + shift) % 1440 + 1440) % 1440
            return String.format(java.util.Locale.US, "%02d:%02d", minutes / 60, minutes % 60)
        }
    }
}
