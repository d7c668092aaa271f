/*
 * Checks the Segment plugin through the path a Dart caller takes: it sends calls on the
 * "analytics_segment_plugin" channel and reads each reply's text or value. Tests that need a live
 * client first call configure, which sends config, reaches the client by reflection and waits
 * until Segment runs and its startup queue has started. The effects of events are then checked by
 * polling the on-disk queue files for JSON fragments. Every wait drains the main looper and
 * sleeps, since Segment works on its own threads.
 */
package com.priratra.bees.analytics_segment_plugin

import android.media.MediaDrm
import android.media.UnsupportedSchemeException
import android.os.Build
import android.os.Looper
import com.priratra.bees.Reply
import com.priratra.bees.call
import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.platform.plugins.StartupQueue
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import com.segment.analytics.kotlin.core.System as SegmentSystem

@RunWith(RobolectricTestRunner::class)
class AnalyticsSegmentPluginTest {
    private val context = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val plugin = AnalyticsSegmentPlugin()
    private val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)

    /**
     * Runs before every test, so even the tests that never send config reach a registered handler.
     */
    @Before
    fun attach() {
        plugin.onAttachedToEngine(binding)
    }

    private fun call(method: String, arguments: Map<String, Any?>? = null) =
        messenger.call("analytics_segment_plugin", method, arguments)

    /**
     * Polls every 50 ms for at most 10 seconds, draining the main looper each round so work posted
     * there can run; past the deadline, the test fails with "timed out".
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Configures Segment with its disk queue, waits until it has started, and hands it out. */
    private fun configure(): Analytics {
        val options = mapOf("writeKey" to "test-key", "autoAddSegmentDestination" to true)
        assertEquals("true", call("config", mapOf("options" to options)).text)
        // The client is reachable only through the plugin's private field analytics, so renaming
        // that field breaks this lookup at run time.
        val analytics = AnalyticsSegmentPlugin::class.java.getDeclaredField("analytics")
            .apply { isAccessible = true }.get(plugin) as Analytics
        val queue = analytics.find(StartupQueue::class)!!
        // StartupQueue's private started flag, read by reflection so the wait can require it as
        // well as the store's running state.
        val started = StartupQueue::class.java.getDeclaredField("started")
            .apply { isAccessible = true }.get(queue) as AtomicBoolean
        waitUntil {
            val running = runBlocking { analytics.store.currentState(SegmentSystem::class) }?.running == true
            // Segment hands state changes to its StartupQueue on a thread pool, so a stale "not running" can
            // come last and leave the queue holding events while the store runs: saying running again mends it.
            if (running && !started.get()) {
                // Dispatched only while the store runs but the queue has not started, so the store
                // tells the queue again; the next poll checks the result.
                runBlocking { analytics.store.dispatch(SegmentSystem.ToggleRunningAction(true), SegmentSystem::class) }
            }
            running && started.get()
        }
        return analytics
    }

    /** Waits until Segment's disk queue holds every one of [parts]. */
    private fun awaitQueued(vararg parts: String): String {
        val queue = File(context.dataDir, "app_segment-disk-queue")
        var text = ""
        waitUntil {
            // listFiles gives null until the folder exists, hence orEmpty; joining all the files
            // lets a fragment count in whichever file it lies.
            text = queue.listFiles().orEmpty().joinToString { it.readText() }
            parts.all { it in text }
        }
        return text
    }

    @Test
    fun tracksScreensAndGroupsWithTheirProperties() {
        configure()
        assertEquals("true", call("track", mapOf("eventName" to "Bought", "properties" to mapOf("a" to 1))).text)
        assertEquals("true", call("screen", mapOf("screenName" to "Home")).text)
        assertEquals("true", call("group", mapOf("groupId" to "g1", "traits" to mapOf("plan" to "pro"))).text)
        // Each fragment is matched on its own, so their order in the files does not matter; for
        // example, a=1 must show as "properties":{"a":1}.
        awaitQueued(
            """"event":"Bought"""", """"properties":{"a":1}""", """"name":"Home"""",
            """"groupId":"g1"""", """"traits":{"plan":"pro"}"""
        )
    }

    @Test
    fun identifiesAliasesAndResetsTheUser() {
        val analytics = configure()
        assertEquals("true", call("identify", mapOf("userId" to "u1", "traits" to mapOf("age" to 30))).text)
        // Segment keeps the user id on its own threads, and alias takes the kept one as its previous id.
        waitUntil { analytics.userId() == "u1" }
        // Sent only after u1 is seen, so previousId is u1, as the expected fragment requires.
        assertEquals("true", call("alias", mapOf("alias" to "u2")).text)
        awaitQueued(""""userId":"u1"""", """"age":30""", """"userId":"u2","previousId":"u1"""")
        val anonymousId = call("getAnonymousId").value as String
        assertEquals("true", call("reset").text)
        assertNotEquals(anonymousId, call("getAnonymousId").value)
    }

    @Test
    fun getContextDescribesLibraryAppDeviceAndOs() {
        configure()
        val data = call("getContext").value as Map<*, *>
        assertEquals(mapOf("name" to "analytics-kotlin", "version" to "1.27.0"), data["library"])
        assertEquals(context.packageName, (data["app"] as Map<*, *>)["namespace"])
        assertEquals(mapOf("name" to "Android", "version" to Build.VERSION.RELEASE), data["os"])
        assertEquals(Build.MODEL, (data["device"] as Map<*, *>)["model"])
    }

    @Test
    @Config(shadows = [UnsupportedMediaDrm::class])
    fun getContextGivesAnEmptyDeviceIdWithoutTheDrmScheme() {
        // Under the shadow, building MediaDrm throws, and the device id must come back as an empty
        // string instead of an error.
        configure()
        val data = call("getContext").value as Map<*, *>
        assertEquals("", (data["device"] as Map<*, *>)["id"])
    }

    @Test
    fun disableDropsEventsUntilEnabled() {
        configure()
        assertEquals("true", call("disable").text)
        call("track", mapOf("eventName" to "Dropped"))
        assertEquals("true", call("enable").text)
        call("track", mapOf("eventName" to "Kept"))
        // Dropped was sent before Kept, so text that already holds Kept must not hold Dropped.
        assertTrue("Dropped" !in awaitQueued("Kept"))
        assertEquals("true", call("setContext").text)
        assertEquals("true", call("debug").text)
    }

    @Test
    fun callsBeforeConfigAreUnavailable() {
        // Every listed method must answer the same UNAVAILABLE error before config; the method
        // name is the assertion message, so a failure names it.
        for (method in listOf("track", "screen", "group", "identify", "alias", "reset", "getAnonymousId",
            "getContext", "enable", "disable", "setContext", "debug")) {
            assertEquals(method, "error UNAVAILABLE: Analytics is null", call(method).text)
        }
        assertEquals("not implemented", call("unknown").text)
    }

    @Test
    fun configFailsWithoutWriteKeyOrContext() {
        // The code "error" and this message come from the messenger, which turns an exception
        // thrown by the handler into result.error.
        assertEquals("error error: writeKey cannot be blank ", call("config").text)
        plugin.onDetachedFromEngine(binding)
        val reply = Reply()
        // After detaching, the plugin is called directly with a writeKey, so only the missing
        // context is left to cause the error.
        plugin.onMethodCall(MethodCall("config", mapOf("options" to mapOf("writeKey" to "k"))), reply)
        assertEquals("error UNAVAILABLE: Application context is null", reply.text)
    }
}

/** A device without the Widevine scheme: MediaDrm's constructor refuses it. */
@Implements(MediaDrm::class)
class UnsupportedMediaDrm {
    /**
     * Robolectric runs this in place of MediaDrm's constructor, so any new MediaDrm throws, as it
     * would on a device lacking that scheme.
     */
    @Implementation
    fun __constructor__(uuid: UUID) {
        throw UnsupportedSchemeException("no scheme $uuid")
    }
}
