/*
 * Builds one shared Room database for the gallery table, converting dates with DateConverter, and
 * hands out its gallery DAO.
 */
package qai.art.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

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

        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "qai_art.db")
                    .build().also { instance = it }
            }
    }
}
