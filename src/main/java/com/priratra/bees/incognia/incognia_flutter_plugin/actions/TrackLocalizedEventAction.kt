/*
 * Passes the event name and its already built properties unchanged to
 * Incognia.trackLocalizedEvent, keeping nothing.
 */
package com.priratra.bees.incognia.incognia_flutter_plugin.actions

import com.incognia.EventProperties
import com.incognia.Incognia

class TrackLocalizedEventAction {
    fun trackLocalizedEvent(eventName: String, eventProperties: EventProperties) {
        Incognia.trackLocalizedEvent(eventName, eventProperties)
    }
}
