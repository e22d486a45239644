package qai.art.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import qai.art.data.AppDatabase
import qai.art.data.GalleryRepo

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    @Provides
    fun provideGalleryRepo(@ApplicationContext context: Context): GalleryRepo =
        AppDatabase.getInstance(context).galleryRepo()
}
