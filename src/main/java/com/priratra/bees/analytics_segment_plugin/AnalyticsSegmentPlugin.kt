/*
 * Bridges a Flutter method channel to a Segment analytics client on Android. onAttachedToEngine
 * registers the channel and keeps the application context; a "config" call must come first,
 * because it builds the client that each other named method needs, and they reply UNAVAILABLE
 * while it is null. AnalyticsConfigurer copies the Dart options into the client's Configuration
 * with fixed defaults, and "getContext" gathers app, OS and device details, taking the device id
 * from DeviceIdProvider. onDetachedFromEngine unhooks the handler and drops the context.
 */
package com.priratra.bees.analytics_segment_plugin

import android.content.Context
import android.os.Build
import com.segment.analytics.kotlin.android.Analytics
import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.Configuration
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** AnalyticsSegmentPlugin */
class AnalyticsSegmentPlugin : FlutterPlugin, MethodCallHandler {
  /**
   * Assigned in onAttachedToEngine; onDetachedFromEngine reads it, so attach must run first.
   */
  private lateinit var channel: MethodChannel
  private var context: Context? = null
  /**
   * Null until a "config" call succeeds; each later "config" replaces the client.
   */
  private var analytics: Analytics? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "analytics_segment_plugin")
    context = flutterPluginBinding.applicationContext
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "config" -> {
        // apply returns its non-null receiver, so the elvis error reply only fires when the
        // context is null, that is, before attach or after detach.
        context?.apply {
          // A missing options map becomes an empty one, so the client gets an empty write key and
          // every AnalyticsConfigurer default.
          val options = call.argument<Map<String, Any>>("options") ?: emptyMap()
          analytics =
            Analytics(
              options["writeKey"] as String? ?: "",
              this,
              AnalyticsConfigurer(options)
            )
          result.success(true)
        } ?: result.error("UNAVAILABLE", "Application context is null", null)
      }
      "setContext" -> {
        // Only checks that "config" has run; no arguments are read.
        analytics?.apply {
          result.success(true)
        } ?: result.error("UNAVAILABLE", "Analytics is null", null)
      }
      "getContext" -> {
        analytics?.apply {
          context?.apply {
            val info = packageManager.getPackageInfo(packageName, 0)
            val appName = info.applicationInfo.loadLabel(packageManager).toString()
            val versionName = info.versionName
            // Flags 0 requests basic package info; longVersionCode exists from API 28 (P), and
            // older devices widen the int field.
            val versionCode =
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
              } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
              }
            val library =
              mapOf(
                "name" to "analytics-kotlin",
                "version" to version()
              )
            val app =
              mapOf(
                "name" to appName,
                "version" to versionName,
                "build" to versionCode,
                "namespace" to packageName
              )
            val os =
              mapOf(
                "name" to "Android",
                "version" to Build.VERSION.RELEASE
              )
            // The id is a 64-character hex digest, or an empty string when DeviceIdProvider cannot
            // read the DRM property.
            val device =
              mapOf(
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL,
                "type" to Build.DEVICE,
                "id" to DeviceIdProvider().deviceId()
              )
            val data =
              mapOf(
                "library" to library,
                "app" to app,
                "device" to device,
                "os" to os
              )
            result.success(data)
          } ?: result.error("UNAVAILABLE", "Analytics is null", null)
        } ?: result.error("UNAVAILABLE", "Analytics is null", null)
      }
      "screen" -> {
        analytics?.apply {
          // Missing arguments become an empty name and empty properties rather than an error, as
          // in the branches below.
          val screenName = call.argument<String>("screenName") ?: ""
          val properties = call.argument<Map<String, Any>>("properties") ?: emptyMap()
          screen(screenName, properties)
          result.success(true)
        } ?: result.error("UNAVAILABLE", "Analytics is null", null)
      }
      "track" -> {
        analytics?.apply {
          val eventName = call.argument<String>("eventName") ?: ""
          val properties = call.argument<Map<String, Any>>("properties") ?: emptyMap()
          track(eventName, properties)
          result.success(true)
        } ?: result.error("UNAVAILABLE", "Analytics is null", null)
      }
      "group" -> {
        analytics?.apply {
          val groupId = call.argument<String>("groupId") ?: ""
          val traits = call.argument<Map<String, Any>>("traits") ?: emptyMap()
          group(groupId, traits)
          result.success(true)
        } ?: result.error("UNAVAILABLE", "Analytics is null", null)
      }
      "alias" -> {
        analytics?.apply {
          val alias = call.argument<String>("alias") ?: ""
          alias(alias)
          result.success(true)
        } ?: result.error("UNAVAILABLE", "Analytics is null", null)
      }
      "identify" -> {
        analytics?.apply {
          val userId = call.argument<String>("userId") ?: ""
          val traits = call.argument<Map<String, Any>>("traits") ?: emptyMap()
          // Exceptions from identify are printed and swallowed, so Dart still receives true.
          try {
            identify(userId, traits)
          } catch (e: Exception) {
            e.printStackTrace()
          }
          result.success(true)
        } ?: result.error("UNAVAILABLE", "Analytics is null", null)
      }
      "reset" -> {
        analytics?.apply {
          reset()
          result.success(true)
        } ?: result.error("UNAVAILABLE", "Analytics is null", null)
      }
      "getAnonymousId" -> {
        analytics?.apply {
          result.success(anonymousId())
        } ?: result.error("UNAVAILABLE", "Analytics is null", null)
      }
      "enable" -> {
        analytics?.apply {
          // Only flips the client's enabled flag; the client stays configured, so "enable"
          // reverses "disable".
          enabled = true
          result.success(true)
        } ?: result.error("UNAVAILABLE", "Analytics is null", null)
      }
      "disable" -> {
        analytics?.apply {
          enabled = false
          result.success(true)
        } ?: result.error("UNAVAILABLE", "Analytics is null", null)
      }
      "debug" -> {
        analytics?.apply {
          // Only acknowledges the call
          result.success(true)
        } ?: result.error("UNAVAILABLE", "Analytics is null", null)
      }
      else -> {
        // Unknown method names get the standard not-implemented reply, not an UNAVAILABLE error.
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // The client is kept, so a later attach finds it already configured.
    channel.setMethodCallHandler(null)
    context = null
  }

  /**
   * A function object passed to the Analytics constructor, which calls it with the Configuration
   * to fill. Each option falls back to a default when missing or null; a value of another type
   * makes the cast throw ClassCastException.
   */
  private class AnalyticsConfigurer(private val options: Map<String, Any>) : (Configuration) -> Unit {
    override fun invoke(configuration: Configuration) {
      applyOptions(configuration)
    }

    private fun applyOptions(configuration: Configuration) {
      configuration.trackApplicationLifecycleEvents =
        options["trackApplicationLifecycleEvents"] as Boolean? ?: false
      configuration.trackDeepLinks = options["trackDeepLinks"] as Boolean? ?: false
      // For example, options without flushAt or flushInterval give 20 and 30; the Boolean defaults
      // turn lifecycle tracking, deep links, the Segment destination and device-id collection off.
      configuration.flushAt = options["flushAt"] as Int? ?: 20
      configuration.flushInterval = options["flushInterval"] as Int? ?: 30
      configuration.autoAddSegmentDestination =
        options["autoAddSegmentDestination"] as Boolean? ?: false
      configuration.collectDeviceId = options["collectDeviceId"] as Boolean? ?: false
    }
  }
}
