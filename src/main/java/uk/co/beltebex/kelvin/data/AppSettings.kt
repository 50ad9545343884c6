package uk.co.beltebex.kelvin.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** One preferences file per process; the name is what is stored on disk. */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Small settings kept in a preferences DataStore: the last node the user picked and whether
 * recording starts automatically.
 */
@Singleton
class AppSettings @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Emits null until a node has been saved, and again if the key is ever removed.
     */
    val lastNode: Flow<String?> = context.dataStore.data.map { it[LAST_NODE] }
    /**
     * An unset key reads as false, so recording is off until the user turns it on.
     */
    val autoRecord: Flow<Boolean> = context.dataStore.data.map { it[AUTO_RECORD] ?: false }

    suspend fun setLastNode(address: String) {
        context.dataStore.edit { it[LAST_NODE] = address }
    }

    suspend fun setAutoRecord(enabled: Boolean) {
        context.dataStore.edit { it[AUTO_RECORD] = enabled }
    }

    /**
     * The key names are what is stored on disk; changing one loses the saved value.
     */
    private companion object {
        val LAST_NODE = stringPreferencesKey("last_node")
        val AUTO_RECORD = booleanPreferencesKey("auto_record")
    }
}
