/*
 * Holds one Room database per process, built on first access to db and reused afterwards.
 */
package com.tortabex.app

import android.app.Application
import androidx.room.Room
import com.tortabex.app.data.db.SentinelDatabase

class SentinelApp : Application() {

    val db: SentinelDatabase by lazy {
        Room.databaseBuilder(this, SentinelDatabase::class.java, "sentinel.db")
            .build()
    }
}
