/*
 * Passes the event name and its already built properties unchanged to Incognia.trackEvent.
 */
package com.priratra.bees.incognia.incognia_flutter_plugin.actions

import com.incognia.EventProperties
import com.incognia.Incognia

class TrackEventAction {
    fun trackEvent(eventName: String, eventProperties: EventProperties) {
        Incognia.trackEvent(eventName, eventProperties)
    }
}
