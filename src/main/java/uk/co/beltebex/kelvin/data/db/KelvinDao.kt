package uk.co.beltebex.kelvin.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface KelvinDao {
    @Insert
    suspend fun insertSession(session: SessionEntity): Long

    @Query("UPDATE sessions SET startedAt = :startedAt WHERE id = :id")
    suspend fun setStart(id: Long, startedAt: Long)

    @Query("UPDATE sessions SET endedAt = :endedAt WHERE id = :id")
    suspend fun endSession(id: Long, endedAt: Long)

    @Query("UPDATE sessions SET note = :note WHERE id = :id")
    suspend fun setNote(id: Long, note: String)

    @Query("DELETE FROM sessions WHERE id = :id")
    suspend fun deleteSession(id: Long)

    @Query("SELECT * FROM sessions WHERE id = :id")
    suspend fun session(id: Long): SessionEntity?

    @Query(
        "SELECT s.id, s.nodeName, s.startedAt, s.endedAt, s.note, s.source, " +
            "COUNT(p.id) AS sampleCount, MIN(p.aC) AS minA, MAX(p.aC) AS maxA, " +
            "MIN(p.bC) AS minB, MAX(p.bC) AS maxB " +
            "FROM sessions s LEFT JOIN samples p ON p.sessionId = s.id " +
            "GROUP BY s.id ORDER BY s.startedAt DESC, s.id DESC",
    )
    fun sessions(): Flow<List<SessionSummary>>

    @Insert
    suspend fun insertSamples(samples: List<SampleEntity>)

    @Query("SELECT * FROM samples WHERE sessionId = :sessionId ORDER BY timeMs, id")
    fun samples(sessionId: Long): Flow<List<SampleEntity>>

    @Query("SELECT COUNT(*) FROM samples WHERE sessionId = :sessionId")
    suspend fun sampleCount(sessionId: Long): Int

    @Query("SELECT * FROM samples WHERE sessionId = :sessionId ORDER BY timeMs, id LIMIT :limit OFFSET :offset")
    suspend fun samplePage(sessionId: Long, limit: Int, offset: Int): List<SampleEntity>
}
