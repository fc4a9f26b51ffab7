/*
 * Creates the one AppContainer when the process starts and gives Coil an image loader built on
 * NetworkModule's client for the container's token store.
 */
package ru.cydenix.monitor

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import ru.cydenix.monitor.data.remote.NetworkModule
import ru.cydenix.monitor.di.AppContainer

/** Держит единственный [AppContainer]; картинки Coil грузит клиентом с токеном. */
class CydenixApp : Application(), ImageLoaderFactory {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }

    /**
     * Reads container, so Coil must not request a loader before onCreate has run.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient(NetworkModule.createImageClient(container.tokenStore))
            .build()
}
