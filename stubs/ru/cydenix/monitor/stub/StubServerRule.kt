/*
 * Part of the server STAND-IN (see ServerStub): starts it once per JVM on 127.0.0.1 at the port of
 * the cydenix.baseUrl setting (BuildConfig.BASE_URL) and empties it before each test or start.
 */
package ru.cydenix.monitor.stub

import java.net.URI
import org.junit.rules.ExternalResource
import ru.cydenix.monitor.BuildConfig

class StubServerRule : ExternalResource() {

    val stub: ServerStub get() = shared

    public override fun before() = shared.reset()

    companion object {
        private val shared: ServerStub by lazy {
            ServerStub().also { it.start(URI(BuildConfig.BASE_URL).port) }
        }
    }
}
