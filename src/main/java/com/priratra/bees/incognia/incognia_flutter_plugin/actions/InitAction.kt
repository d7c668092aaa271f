/*
 * Builds IncogniaOptions from the arguments and hands them, with the context, to Incognia.init.
 */
package com.priratra.bees.incognia.incognia_flutter_plugin.actions

import android.content.Context
import com.incognia.Incognia
import com.incognia.IncogniaOptions

class InitAction {
    fun initialize(
        context: Context,
        apiKey: String,
        logEnabled: Boolean,
        visitsEnabledByDefault: Boolean,
        installedAppsCollectionEnabled: Boolean,
        backgroundWakeupEnabled: Boolean,
        screenTrackingEnabled: Boolean,
        privacyConsentRequired: Boolean
    ) {
        // Six of the seven values are Booleans passed by position, so the compiler cannot catch
        // two of them swapped; this order must match IncogniaOptions'.
        val options = IncogniaOptions(
            apiKey,
            logEnabled,
            visitsEnabledByDefault,
            installedAppsCollectionEnabled,
            backgroundWakeupEnabled,
            screenTrackingEnabled,
            privacyConsentRequired
        )
        Incognia.init(context, options)
    }
}
