package com.priratra.bees.incognia.incognia_flutter_plugin.mapper

import com.incognia.EventProperties

class EventPropertiesMapper {
    fun map(eventProperties: Map<String, Any?>): EventProperties {
        val properties = EventProperties()
        // Each value is put by its type. Values of other types, and nulls, are left out.
        eventProperties.forEach { (key, value) ->
            when (value) {
                is String -> properties.put(key, value)
                is Boolean -> properties.put(key, value)
                is Int -> properties.put(key, value)
                is Long -> properties.put(key, value)
                is Double -> properties.put(key, value)
            }
        }
        return properties
    }
}
