/*
 * Stores string lists as one pipe-joined column, so ["a","b"] becomes "a|b", and a blank value
 * reads back as an empty list.
 */
package com.tortabex.app.data.model

import androidx.room.TypeConverter

class StringListConverter {

    @TypeConverter
    fun fromList(value: List<String>): String = value.joinToString("|")

    @TypeConverter
    fun toList(value: String): List<String> =
        if (value.isBlank()) emptyList() else value.split("|")
}
