package uk.co.beltebex.kelvin.di

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import uk.co.beltebex.kelvin.data.db.KelvinDao
import uk.co.beltebex.kelvin.data.db.KelvinDatabase
import uk.co.beltebex.kelvin.data.net.HttpNodeLink
import uk.co.beltebex.kelvin.data.net.NodeDiscovery

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /** Strict on unknown keys, so a frame that is not telemetry fails to decode and is skipped. */
    @Provides
    @Singleton
    fun provideJson(): Json = Json

    @Provides
    @Singleton
    fun provideHttpClient(): OkHttpClient = HttpNodeLink.defaultClient()

    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): KelvinDatabase =
        Room.databaseBuilder(context, KelvinDatabase::class.java, "kelvin.db").build()

    @Provides
    fun provideDao(database: KelvinDatabase): KelvinDao = database.dao()

    @Provides
    fun provideDiscovery(@ApplicationContext context: Context): NodeDiscovery = NodeDiscovery(context)
}
