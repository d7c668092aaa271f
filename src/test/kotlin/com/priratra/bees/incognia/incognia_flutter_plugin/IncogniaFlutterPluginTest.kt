/*
 * Checks the Incognia plugin by sending calls on its channel and reading the replies, and the
 * Incognia log under its tag, which shows what each call passed on. Every test starts from an init
 * with only an apiKey. Consent tests attach an activity, send requestPrivacyConsent, click a
 * dialog button and drain the main looper; only then is the reply filled in.
 */
package com.priratra.bees.incognia.incognia_flutter_plugin

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import com.priratra.bees.call
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class IncogniaFlutterPluginTest {
    private val messenger = BinaryMessenger()
    private val plugin = IncogniaFlutterPlugin()

    @Before
    fun attach() {
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
        assertEquals("true", call("init", mapOf("apiKey" to "key")).text)
    }

    private fun call(method: String, arguments: Map<String, Any?>? = null) =
        messenger.call("incognia_flutter_plugin", method, arguments)

    /**
     * Messages under the tag, in order; the tests drop the first one, which comes from the init in
     * attach.
     */
    private fun logs() = ShadowLog.getLogsForTag("Incognia").map { it.msg }

    /**
     * Attaches a fresh activity each time. The reply must still be empty right after the call,
     * since only the button's listener answers it.
     */
    private fun consent(accepted: Boolean, vararg types: String): String {
        plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
        val arguments = mapOf("dialogTitle" to "Title", "dialogAccept" to "Yes", "consentTypesArray" to types.toList())
        val reply = call("requestPrivacyConsent", arguments)
        assertEquals("no reply yet", reply.text)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Title", shadowOf(dialog).title)
        // No message is sent, so the "-" shown is what the plugin puts in the options itself.
        assertEquals("-", shadowOf(dialog).message)
        dialog.getButton(if (accepted) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return reply.text
    }

    @Test
    fun installationIdIsKeptAcrossInitsAndFetchedOnlyWhileInitialized() {
        val id = call("getInstallationId").value
        assertNotNull(id)
        assertEquals(id, call("fetchInstallationId").value)
        assertEquals("true", call("disable").text)
        // While disabled, fetch fails but get still returns the stored id, since disable keeps the
        // preferences.
        assertEquals("error IncogniaPluginException: Error while getting installation id.", call("fetchInstallationId").text)
        assertEquals(id, call("getInstallationId").value)
        // The reply of this init without arguments is not checked; fetch must then work again with
        // the same id.
        call("init")
        assertEquals(id, call("fetchInstallationId").value)
    }

    @Test
    fun locationAndForegroundReachTheSdk() {
        assertEquals("true", call("setLocationEnabled", mapOf("enabled" to false)).text)
        assertEquals("true", call("refreshLocation").text)
        assertEquals("true", call("notifyAppInForeground").text)
        // refreshLocation logs the flag set just before, showing that false reached the SDK.
        assertEquals(listOf("setLocationEnabled false", "refreshLocation locationEnabled=false", "notifyAppInForeground"), logs().drop(1))
    }

    @Test
    fun checkConsentReportsAllowedDeniedAndUnansweredTypes() {
        assertEquals("true", call("allowConsentTypes", mapOf("consentTypes" to listOf("a", "b"))).text)
        assertEquals("true", call("denyConsentTypes", mapOf("consentTypes" to listOf("b"))).text)
        // a is allowed; b is allowed, then denied; c is never answered. So [a] is all given, [a,
        // b] is all answered but not all given, and [a, c] still waits on c.
        val check = { types: List<String> -> call("checkConsent", mapOf("consentTypes" to types)).text }
        assertEquals("{hasFinished=true, isWaitingConsent=false, areAllConsentTypesGiven=true}", check(listOf("a")))
        assertEquals("{hasFinished=true, isWaitingConsent=false, areAllConsentTypesGiven=false}", check(listOf("a", "b")))
        assertEquals("{hasFinished=false, isWaitingConsent=true, areAllConsentTypesGiven=false}", check(listOf("a", "c")))
    }

    @Test
    fun requestPrivacyConsentAnswersOnceTheUserTaps() {
        assertEquals("{hasFinished=true, isWaitingConsent=false, areAllConsentTypesGiven=true}", consent(true, "location"))
        // Denying puts location and apps in the denied set and takes location out of the allowed
        // one, so both are answered and neither is given.
        assertEquals("{hasFinished=true, isWaitingConsent=false, areAllConsentTypesGiven=false}", consent(false, "location", "apps"))
        plugin.onDetachedFromActivity()
        // Without an activity, the call is refused at once, with code and message both "Activity
        // not found".
        assertEquals("error Activity not found: Activity not found", call("requestPrivacyConsent").text)
    }

    @Test
    fun eventsCarryTheirMappedPropertiesAndTheAccountId() {
        assertEquals("true", call("setAccountId", mapOf("accountId" to "acc-1")).text)
        // One value of each type the mapper keeps, plus a null and a list, which it leaves out:
        // the log shows only s, b, i, l and d.
        val properties = mapOf("s" to "x", "b" to true, "i" to 1, "l" to 2L, "d" to 1.5, "none" to null, "list" to listOf(1))
        assertEquals("true", call("trackEvent", mapOf("eventName" to "login", "eventProperties" to properties)).text)
        assertEquals("true", call("clearAccountId").text)
        // No eventProperties gives an empty set, and the account id cleared just before shows as
        // null.
        assertEquals("true", call("trackLocalizedEvent", mapOf("eventName" to "visit")).text)
        assertEquals(
            listOf("setAccountId acc-1", "trackEvent login {s=x, b=true, i=1, l=2, d=1.5} accountId=acc-1",
                "clearAccountId", "trackLocalizedEvent visit {} accountId=null"),
            logs().drop(1)
        )
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("not implemented", call("unknown").text)
    }
}
