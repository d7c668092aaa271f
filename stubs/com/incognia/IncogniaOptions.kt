// Stand-in for the Incognia SDK's IncogniaOptions: the settings handed to init.
package com.incognia

data class IncogniaOptions(
    val apiKey: String,
    val logEnabled: Boolean,
    val visitsEnabledByDefault: Boolean,
    val installedAppsCollectionEnabled: Boolean,
    val backgroundWakeupEnabled: Boolean,
    val screenTrackingEnabled: Boolean,
    val privacyConsentRequired: Boolean
)
