/*
 * Derives a device id by hashing a MediaDrm device-unique property with SHA-256 and hex-encoding
 * the 32 bytes into 64 lowercase characters, returning an empty string when the DRM object or the
 * property cannot be obtained.
 */
package com.priratra.bees.analytics_segment_plugin

import android.media.MediaDrm
import android.os.Build
import java.security.MessageDigest
import java.util.UUID

internal class DeviceIdProvider {
  fun deviceId(): String {
    val mediaDrm =
      try {
        MediaDrm(DRM_UUID.widevineUuid())
      } catch (e: Exception) {
        // A device without the scheme falls back to an empty id too
        return ""
      }
    var id = ""
    try {
      val deviceUniqueId = mediaDrm.getPropertyByteArray("deviceUniqueId")
      val digest = MessageDigest.getInstance("SHA-256")
      digest.update(deviceUniqueId)
      id =
        digest.digest().joinToString(separator = "") {
          "%02x".format(it)
        }
    } catch (e: Exception) {
      // Falls back to an empty id
    } finally {
      // Once created, the MediaDrm is freed on every path; close exists from API 28, release
      // before it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        mediaDrm.close()
      } else {
        @Suppress("DEPRECATION")
        mediaDrm.release()
      }
    }
    return id
  }

  companion object DRM_UUID {
    fun widevineUuid() = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)
  }
}
