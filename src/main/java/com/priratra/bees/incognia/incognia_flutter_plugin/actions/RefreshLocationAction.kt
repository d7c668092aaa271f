/*
 * Passes the call straight to Incognia.refreshLocation, adding nothing else.
 */
package com.priratra.bees.incognia.incognia_flutter_plugin.actions

import com.incognia.Incognia

class RefreshLocationAction {
    fun refreshLocation() {
        Incognia.refreshLocation()
    }
}
