/*
 * Passes the flag unchanged to Incognia.setLocationEnabled, without any check.
 */
package com.priratra.bees.incognia.incognia_flutter_plugin.actions

import com.incognia.Incognia

class SetLocationEnabledAction {
    fun setEnabled(enabled: Boolean) {
        Incognia.setLocationEnabled(enabled)
    }
}
