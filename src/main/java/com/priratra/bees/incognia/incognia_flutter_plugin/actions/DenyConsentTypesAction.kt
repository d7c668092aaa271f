/*
 * Forwards the given consent type names to Incognia as denied, passing them as a set.
 */
package com.priratra.bees.incognia.incognia_flutter_plugin.actions

import com.incognia.Incognia

class DenyConsentTypesAction {
    fun denyConsentTypes(consentTypes: List<String>) {
        Incognia.denyConsentTypes(consentTypes.toSet())
    }
}
