/*
 * Lets Room store a Date as epoch milliseconds in a Long column and read it back, passing null
 * through unchanged.
 */
package qai.art.data

import androidx.room.TypeConverter
import java.util.Date

class DateConverter {
    @TypeConverter
    fun toDate(dateLong: Long?): Date? {
        return dateLong?.let { Date(it) }
    }

    @TypeConverter
    fun fromDate(date: Date?): Long? {
        return date?.time
    }
}
