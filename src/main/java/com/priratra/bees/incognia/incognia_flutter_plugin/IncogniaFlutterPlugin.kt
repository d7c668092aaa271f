/*
 * Bridges the Flutter method channel "incognia_flutter_plugin" to the Incognia Android SDK,
 * running each call through a fresh action object. Engine attachment stores the application
 * context and registers this object as the channel's handler. The activity callbacks keep the
 * current Activity, or clear it while none is attached. onMethodCall dispatches on the method name
 * and fills missing arguments with defaults. It then either replies true at once or hands the
 * Result to an action that replies later from an SDK callback. Calls must not arrive before
 * onAttachedToEngine, because applicationContext and channel are lateinit and would throw if read
 * unset.
 */
package com.priratra.bees.incognia.incognia_flutter_plugin

import android.app.Activity
import android.content.Context
import com.priratra.bees.incognia.incognia_flutter_plugin.actions.AllowConsentTypesAction
import com.priratra.bees.incognia.incognia_flutter_plugin.actions.CheckConsentAction
import com.priratra.bees.incognia.incognia_flutter_plugin.actions.ClearAccountIdAction
import com.priratra.bees.incognia.incognia_flutter_plugin.actions.DenyConsentTypesAction
import com.priratra.bees.incognia.incognia_flutter_plugin.actions.DisableAction
import com.priratra.bees.incognia.incognia_flutter_plugin.actions.FetchInstallationIdAction
import com.priratra.bees.incognia.incognia_flutter_plugin.actions.GetInstallationIdAction
import com.priratra.bees.incognia.incognia_flutter_plugin.actions.InitAction
import com.priratra.bees.incognia.incognia_flutter_plugin.actions.NotifyAppInForegroundAction
import com.priratra.bees.incognia.incognia_flutter_plugin.actions.RefreshLocationAction
import com.priratra.bees.incognia.incognia_flutter_plugin.actions.RequestPrivacyConsentAction
import com.priratra.bees.incognia.incognia_flutter_plugin.actions.SetAccountIdAction
import com.priratra.bees.incognia.incognia_flutter_plugin.actions.SetLocationEnabledAction
import com.priratra.bees.incognia.incognia_flutter_plugin.actions.TrackEventAction
import com.priratra.bees.incognia.incognia_flutter_plugin.actions.TrackLocalizedEventAction
import com.priratra.bees.incognia.incognia_flutter_plugin.mapper.EventPropertiesMapper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class IncogniaFlutterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Set in onAttachedToEngine; if onDetachedFromEngine ran without a prior attach, reading it
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    /**
     * Only the init and disable branches use this context; every other call goes to static
     * Incognia methods that take no context.
     */
    private lateinit var applicationContext: Context
    /**
     * Only requestPrivacyConsent needs an Activity; it is null until the first attach and between
     * a detach and the next reattach.
     */
    private var activity: Activity? = null

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = flutterPluginBinding.applicationContext
        // The Dart side must create its channel with this exact name, or its calls never reach
        // onMethodCall.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "incognia_flutter_plugin")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * During a configuration change the activity is cleared until
     * onReattachedToActivityForConfigChanges supplies the new one, so a consent request in that
     * gap gets an error reply.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is removed, so later messages on this channel are not dispatched here;
        // the channel field itself keeps its value.
        channel.setMethodCallHandler(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // Every branch must reply on result exactly once. Branches that pass result to an action
        // leave that reply to the action's SDK callback.
        when (call.method) {
            "init" -> {
                val initAction = InitAction()
                // Missing arguments get defaults. For example, a call that sends only apiKey turns
                // on logging, visits, installed-apps collection, background wakeup and screen
                // tracking, and leaves privacy consent not required. A missing apiKey becomes an
                // empty string.
                initAction.initialize(
                    applicationContext,
                    call.argument<String>("apiKey") ?: "",
                    call.argument<Boolean>("logEnabled") ?: true,
                    call.argument<Boolean>("visitsEnabledByDefault") ?: true,
                    call.argument<Boolean>("installedAppsCollectionEnabled") ?: true,
                    call.argument<Boolean>("backgroundWakeupEnabled") ?: true,
                    call.argument<Boolean>("screenTrackingEnabled") ?: true,
                    call.argument<Boolean>("privacyConsentRequired") ?: false
                )
                // Sent as soon as initialize returns; it does not reflect whether the SDK accepted
                // the key.
                result.success(true)
            }
            "disable" -> {
                val disableAction = DisableAction()
                disableAction.disable(applicationContext)
                result.success(true)
            }
            "setLocationEnabled" -> {
                val setLocationEnabledAction = SetLocationEnabledAction()
                // If "enabled" is absent, location is turned on.
                setLocationEnabledAction.setEnabled(call.argument<Boolean>("enabled") ?: true)
                result.success(true)
            }
            "requestPrivacyConsent" -> {
                // Copying the mutable property into a local lets the null check smart-cast. It
                // also keeps the Activity fixed even if a detach clears the field during this
                // call.
                val activity = activity

                if (activity == null) {
                    // result.error returns Unit, so this return both replies and leaves the branch
                    // before the action is built.
                    return result.error("Activity not found", "Activity not found", null)
                }

                val requestPrivacyConsentAction = RequestPrivacyConsentAction()
                // The nullable arguments are passed through unchanged, and the action applies its
                // own fallbacks. The reply comes only from the consent callback.
                requestPrivacyConsentAction.requestPrivacyConsent(
                    activity,
                    call.argument<String>("dialogTitle"),
                    call.argument<String>("dialogMessage"),
                    call.argument<String>("dialogAccept"),
                    call.argument<String>("dialogDeny"),
                    call.argument<List<String>>("consentTypesArray"),
                    result
                )
            }
            "denyConsentTypes" -> {
                val denyConsentTypesAction = DenyConsentTypesAction()
                // A missing list becomes an empty list, so the SDK still receives a set, just an
                // empty one.
                denyConsentTypesAction.denyConsentTypes(call.argument<List<String>>("consentTypes") ?: emptyList())
                result.success(true)
            }
            "allowConsentTypes" -> {
                val allowConsentTypesAction = AllowConsentTypesAction()
                allowConsentTypesAction.allowConsentTypes(call.argument<List<String>>("consentTypes") ?: emptyList())
                result.success(true)
            }
            "checkConsent" -> {
                val checkConsentAction = CheckConsentAction()
                // Replies asynchronously with the three-boolean consent map built by
                // CheckConsentAction.
                checkConsentAction.checkConsent(call.argument<List<String>>("consentTypes") ?: emptyList(), result)
            }
            "fetchInstallationId" -> {
                val fetchInstallationIdAction = FetchInstallationIdAction()
                // Replies later with either the id or an error, depending on the SDK's Result.
                fetchInstallationIdAction.fetchInstallationId(result)
            }
            "getInstallationId" -> {
                val getInstallationIdAction = GetInstallationIdAction()
                // Answered synchronously with whatever the SDK returns.
                result.success(getInstallationIdAction.getInstallationId())
            }
            "notifyAppInForeground" -> {
                val notifyAppInForegroundAction = NotifyAppInForegroundAction()
                notifyAppInForegroundAction.notifyAppInForeground()
                result.success(true)
            }
            "refreshLocation" -> {
                val refreshLocationAction = RefreshLocationAction()
                refreshLocationAction.refreshLocation()
                result.success(true)
            }
            "setAccountId" -> {
                val setAccountIdAction = SetAccountIdAction()
                // A missing accountId is sent as an empty string, not rejected.
                setAccountIdAction.setAccountId(call.argument<String>("accountId") ?: "")
                result.success(true)
            }
            "clearAccountId" -> {
                val clearAccountIdAction = ClearAccountIdAction()
                clearAccountIdAction.clearAccountId()
                result.success(true)
            }
            "trackEvent" -> {
                val trackEventAction = TrackEventAction()
                // Dart sends properties as a Map<String, Any?>; the mapper converts it before
                // tracking. Missing properties become an empty map.
                val eventPropertiesMapper = EventPropertiesMapper()
                trackEventAction.trackEvent(
                    call.argument<String>("eventName") ?: "",
                    eventPropertiesMapper.map(call.argument<Map<String, Any?>>("eventProperties") ?: emptyMap())
                )
                result.success(true)
            }
            "trackLocalizedEvent" -> {
                val trackLocalizedEventAction = TrackLocalizedEventAction()
                val eventPropertiesMapper = EventPropertiesMapper()
                // Identical argument handling to trackEvent; only the SDK action differs.
                trackLocalizedEventAction.trackLocalizedEvent(
                    call.argument<String>("eventName") ?: "",
                    eventPropertiesMapper.map(call.argument<Map<String, Any?>>("eventProperties") ?: emptyMap())
                )
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }
}
