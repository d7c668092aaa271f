/*
 * Drives both plugins from a script as a Flutter app would, sending each line through one shared
 * messenger either as a channel call or as a tap on the open dialog. send remembers a newly shown
 * dialog together with the reply of the call that opened it. tap clicks that dialog and prints the
 * same reply again, which the click may have filled in.
 */
package com.priratra.bees

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import com.priratra.bees.analytics_segment_plugin.AnalyticsSegmentPlugin
import com.priratra.bees.incognia.incognia_flutter_plugin.IncogniaFlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/**
 * Plays a Flutter app's part: its engine attaches both plugins, and its Dart side sends the calls
 * of the file named by the system property "calls", one a line: `<channel> <method> [JSON object]`,
 * or `tap accept` / `tap deny` on the dialog that is showing.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private val messenger = BinaryMessenger()
    /**
     * The dialog already reported, so one that stays open is not reported again by later sends.
     */
    private var dialog: AlertDialog? = null
    /**
     * Script line and reply of the call that opened the current dialog; that reply may be answered
     * only once a button is clicked.
     */
    private var waiting: Pair<String, Reply>? = null

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
        AnalyticsSegmentPlugin().onAttachedToEngine(binding)
        val incognia = IncogniaFlutterPlugin()
        incognia.onAttachedToEngine(binding)
        // setup() takes the activity through creation to resumed, so a dialog can be shown on it
        // from the first line on.
        incognia.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
        for (line in File(System.getProperty("calls")!!).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            // Appending "" makes room for a missing third part: "tap accept" gives tap, accept and
            // "". The limit of 3 keeps JSON that contains spaces whole. A line still needs at
            // least two words.
            val (channel, method, arguments) = (line.split(" ", limit = 3) + "").take(3)
            if (channel == "tap") tap(method == "accept") else send(line, channel, method, arguments)
            // The app's main thread runs between calls.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(200)
        }
    }

    private fun send(line: String, channel: String, method: String, arguments: String) {
        // An empty third part sends null, not an empty map.
        val reply = messenger.call(channel, method, if (arguments.isEmpty()) null else plain(JSONObject(arguments)) as Map<String, Any?>)
        println("$line -> $reply")
        // The latest dialog counts as new only if it differs from the recorded one and still
        // shows, so a closed dialog is not picked up again.
        val shown = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
        if (shown != null && shown != dialog && shown.isShowing) {
            dialog = shown
            waiting = line to reply
            val buttons = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).map { shown.getButton(it).text }
            println("dialog: ${shadowOf(shown).title} | ${shadowOf(shown).message} | buttons $buttons")
        }
    }

    private fun tap(accept: Boolean) {
        // With no open dialog, the tap is reported and the run goes on.
        val shown = dialog?.takeIf { it.isShowing } ?: return println("tap: no dialog is showing")
        shown.getButton(if (accept) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        // Lets the click's listener run before the reply is printed.
        shadowOf(Looper.getMainLooper()).idle()
        println("tap ${if (accept) "accept" else "deny"}: ${waiting?.first} -> ${waiting?.second}")
    }

    /** Turns parsed JSON into the maps and lists that Flutter's codec hands a plugin. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
