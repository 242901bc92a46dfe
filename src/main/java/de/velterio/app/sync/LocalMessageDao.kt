/*
 * Declares Room access to local_messages: insert-or-update a row, read one row with no ordering,
 * and delete by messageId.
 */
package de.velterio.app.sync

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
public interface LocalMessageDao {
    @Upsert
    suspend fun upsert(entity: LocalMessageEntity)

    @Query("SELECT * FROM local_messages LIMIT 1")
    suspend fun current(): LocalMessageEntity?

    @Query("DELETE FROM local_messages WHERE messageId = :messageId")
    suspend fun delete(messageId: String)
}
