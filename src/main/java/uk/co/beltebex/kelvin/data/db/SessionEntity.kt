package uk.co.beltebex.kelvin.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One recording: live on the phone (`source = "live"`) or imported from the node's log. */
@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val nodeName: String,
    val startedAt: Long,
    /** Null while the session is still recording. */
    val endedAt: Long? = null,
    val note: String = "",
    val source: String = "live",
)
