/*
 * Asks Incognia for the consent state of the given types. It replies to the Flutter result only
 * from the SDK callback, with a map of three booleans: hasFinished, isWaitingConsent and
 * areAllConsentTypesGiven.
 */
package com.priratra.bees.incognia.incognia_flutter_plugin.actions

import com.incognia.ConsentResult
import com.incognia.Incognia
import io.flutter.plugin.common.MethodChannel

class CheckConsentAction {
    fun checkConsent(consentTypes: List<String>, result: MethodChannel.Result) {
        Incognia.checkConsent({
            sendConsentStatus(result, it)
        }, consentTypes.toSet())
    }
    private fun sendConsentStatus(result: MethodChannel.Result, consentResult: ConsentResult) {
        result.success(mapOf(
            "hasFinished" to consentResult.hasFinished(),
            "isWaitingConsent" to consentResult.isWaitingConsent(),
            "areAllConsentTypesGiven" to consentResult.areAllConsentTypesGiven()
        ))
    }
}
