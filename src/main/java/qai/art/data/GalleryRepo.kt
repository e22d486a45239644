/*
 * Room DAO for the gallery table. getAll emits every row newest first and emits again whenever the
 * table changes.
 */
package qai.art.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GalleryRepo {
    @Query("SELECT * FROM gallery ORDER BY createdAt DESC")
    fun getAll(): Flow<List<GalleryItem>>

    /**
     * When the id already exists, REPLACE overwrites that row. The call returns the id of the
     * inserted row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun create(item: GalleryItem): Long

    @Update
    suspend fun update(item: GalleryItem)

    @Delete
    suspend fun delete(item: GalleryItem)
}
