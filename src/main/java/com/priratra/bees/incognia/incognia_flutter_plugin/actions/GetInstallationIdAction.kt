package com.priratra.bees.incognia.incognia_flutter_plugin.actions

import com.incognia.Incognia

class GetInstallationIdAction {
    fun getInstallationId(): String? {
        // Null until the SDK has been initialized once.
        return Incognia.getInstallationId()
    }
}
