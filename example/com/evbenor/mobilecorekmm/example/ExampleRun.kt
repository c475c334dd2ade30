package com.evbenor.mobilecorekmm.example

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs ExampleActivity under Robolectric for example.seconds (default 10), then closes it. Started
 * by example/run; mvn test leaves it out, as its name is no test's.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val end = System.currentTimeMillis() + System.getProperty("example.seconds", "10").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        activity.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
