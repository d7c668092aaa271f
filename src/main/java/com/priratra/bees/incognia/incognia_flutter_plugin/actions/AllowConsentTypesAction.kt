/*
 * Forwards the given consent type names to Incognia as allowed, passing them as a set.
 */
package com.priratra.bees.incognia.incognia_flutter_plugin.actions

import com.incognia.Incognia

class AllowConsentTypesAction {
    fun allowConsentTypes(consentTypes: List<String>) {
        Incognia.allowConsentTypes(consentTypes.toSet())
    }
}
