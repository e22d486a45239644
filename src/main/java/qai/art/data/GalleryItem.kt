/*
 * Holds one saved gallery row. An id of 0 on insert lets Room assign the next key.
 */
package qai.art.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "gallery")
data class GalleryItem(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val prompt: String?,
    val result: String,
    val createdAt: Date
)
