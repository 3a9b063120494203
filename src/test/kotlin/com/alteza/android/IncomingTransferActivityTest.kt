/*
 * Tests IncomingTransferActivity under Robolectric by starting it with intents that carry a file
 * list, a sender and an outcome, then checking the texts on screen and the analytics events
 * recorded. Before each test, the shared analytics handler is replaced with one that keeps event
 * names in a list, so the tests can count "receive_success". The transfer helper builds the
 * intent, and texts idles the main looper before collecting screen text, so the composed UI is up
 * to date. The tests cover a success delivered twice, a missing outcome or file list, and a failed
 * outcome.
 */
package com.alteza.android

import android.content.Intent
import androidx.compose.ui.unit.IntSize
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.IncomingTransferIntents
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import unnamed.AnalyticsTracker
import unnamed.SharedState

@RunWith(AndroidJUnit4::class)
class IncomingTransferActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list; the
     * handler installed in recordAnalytics appends to it.
     */
    private val events = CopyOnWriteArrayList<String>()

    @Before
    fun recordAnalytics() {
        // Replaces the global handler before every test. Page views are dropped and only event
        // names are kept, without metadata.
        SharedState.handler = object : AnalyticsTracker {
            override fun trackPageView(path: String, viewPortSize: IntSize, referrer: String?) {}
            override fun trackEvent(event: String, viewPortSize: IntSize?, metadata: Map<String, String>) {
                events += event
            }
        }
    }

    /**
     * With a null outcome the extra is still put, holding null;
     * finishesWhenTheIntentHoldsNoTransfer expects the activity to finish on that.
     */
    private fun transfer(outcome: String?) = Intent(RobolectricHost.app, IncomingTransferActivity::class.java)
        .putStringArrayListExtra(IncomingTransferIntents.EXTRA_FILES, arrayListOf("cat.jpg", "notes.pdf"))
        .putExtra(IncomingTransferIntents.EXTRA_SENDER, "MacBook")
        .putExtra(IncomingTransferIntents.EXTRA_OUTCOME, outcome)

    private fun texts(activity: IncomingTransferActivity): List<String> {
        // Pending composition and effects run first, so the texts read match what the activity
        // last set.
        RobolectricHost.idle()
        return RobolectricHost.screenTexts(activity.window.decorView)
    }

    @Test
    fun showsASucceededTransferAndLogsItOnceAcrossASecondIntent() {
        val controller = Robolectric.buildActivity(IncomingTransferActivity::class.java, transfer("succeeded")).setup()
        // The same transfer arrives again at the live activity; the checks below show that the
        // screen stays the same and that no second success is logged.
        controller.newIntent(transfer("succeeded"))
        val activity = controller.get()
        assertEquals(listOf("2 files received", "From MacBook", "cat.jpg", "notes.pdf", "OK"), texts(activity))
        assertEquals(listOf("receive_success"), events.filter { it == "receive_success" })
        // One success, even after two intents, moves the view model's trigger count to exactly 1.
        assertEquals(1, activity.viewModel.value.successTrigger.count.intValue)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun finishesWhenTheIntentHoldsNoTransfer() {
        // Only create() runs, so the activity has to decide during creation to finish.
        val noOutcome = Robolectric.buildActivity(IncomingTransferActivity::class.java, transfer(null)).create().get()
        assertTrue(noOutcome.isFinishing)
        // This intent has an outcome but no EXTRA_FILES list.
        val noFiles = Intent(RobolectricHost.app, IncomingTransferActivity::class.java)
            .putExtra(IncomingTransferIntents.EXTRA_OUTCOME, "succeeded")
        assertTrue(Robolectric.buildActivity(IncomingTransferActivity::class.java, noFiles).create().get().isFinishing)
        // Neither activity that finished logged a success.
        assertFalse("receive_success" in events)
    }

    @Test
    fun showsAFailedTransferAsFailedAndLogsNothing() {
        val activity = Robolectric.buildActivity(IncomingTransferActivity::class.java, transfer("failed")).setup().get()
        assertEquals(listOf("Transfer failed", "From MacBook", "cat.jpg", "notes.pdf", "OK"), texts(activity))
        assertFalse("receive_success" in events)
        // A failed outcome leaves the success trigger at 0.
        assertEquals(0, activity.viewModel.value.successTrigger.count.intValue)
    }
}
