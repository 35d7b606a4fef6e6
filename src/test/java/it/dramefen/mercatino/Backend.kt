package it.dramefen.mercatino

import android.os.Looper
import backend.MercatinoBackend
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Starts the backend stand-in on a copy of its data file and points the app at it. */
fun startBackend(required: String = "1.0", current: String = "1.0"): MercatinoBackend {
    val data = File.createTempFile("mercatini", ".json")
    File("stubs/backend/mercatini.json").copyTo(data, overwrite = true)
    val backend = MercatinoBackend.start(0, data, required, current)
    System.setProperty("mercatino.baseUrl", backend.baseUrl())
    return backend
}

/** Runs the main looper, in steps of simulated time, until the condition holds (30 s at most). */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not reached" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}
