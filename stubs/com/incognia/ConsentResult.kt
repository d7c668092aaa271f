// Stand-in for the Incognia SDK's ConsentResult: the state of the consent types that were asked.
package com.incognia

class ConsentResult(
    private val finished: Boolean,
    private val waitingConsent: Boolean,
    private val allConsentTypesGiven: Boolean
) {
    fun hasFinished() = finished

    fun isWaitingConsent() = waitingConsent

    fun areAllConsentTypesGiven() = allConsentTypesGiven
}
