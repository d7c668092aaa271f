// Stand-in for the Incognia SDK's EventProperties: typed values under their keys.
package com.incognia

class EventProperties {
    private val values = linkedMapOf<String, Any>()

    fun put(key: String, value: String) = apply { values[key] = value }

    fun put(key: String, value: Boolean) = apply { values[key] = value }

    fun put(key: String, value: Int) = apply { values[key] = value }

    fun put(key: String, value: Long) = apply { values[key] = value }

    fun put(key: String, value: Double) = apply { values[key] = value }

    override fun toString() = values.toString()
}
