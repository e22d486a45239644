package qai.art.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Schema version 1 with no exported schema, so changing GalleryItem's columns needs a version
 * bump.
 */
@Database(
    entities = [GalleryItem::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(DateConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun galleryRepo(): GalleryRepo

    companion object {
        @Volatile
        private var instance: AppDatabase? = null
    }
}
