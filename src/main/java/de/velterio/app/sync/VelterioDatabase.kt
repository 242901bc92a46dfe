/*
 * Room database whose only declared accessor returns a LocalMessageDao.
 */
package de.velterio.app.sync

import androidx.room.RoomDatabase

abstract class VelterioDatabase : RoomDatabase() {
    abstract fun localMessageDao(): LocalMessageDao
}
