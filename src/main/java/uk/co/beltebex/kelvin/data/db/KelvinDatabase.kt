package uk.co.beltebex.kelvin.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [SessionEntity::class, SampleEntity::class], version = 1, exportSchema = false)
abstract class KelvinDatabase : RoomDatabase() {
    abstract fun dao(): KelvinDao
}
