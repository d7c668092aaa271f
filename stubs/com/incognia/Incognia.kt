// Stand-in for the Incognia SDK (no registry here serves it). It keeps what it is given: consent
// answers, the installation id (in the app's SharedPreferences), the account id and whether
// location is enabled; with init's logEnabled it logs each call it receives under the tag
// "Incognia".
package com.incognia

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.UUID

/**
 * trackEvent, trackLocalizedEvent, refreshLocation and notifyAppInForeground here only write a log
 * line and send nothing, unlike the Incognia SDK, which reports events and location to its
 * service. Consent answers live only in two in-memory sets, so they are lost when the process
 * ends. A type that was neither allowed nor denied counts as still waiting.
 */
object Incognia {
    private const val TAG = "Incognia"
    private const val INSTALLATION_ID = "installationId"
    private var preferences: SharedPreferences? = null
    private var initialized = false
    private var logEnabled = false
    private val allowedConsentTypes = mutableSetOf<String>()
    private val deniedConsentTypes = mutableSetOf<String>()
    private var accountId: String? = null
    private var locationEnabled = true

    fun init(context: Context, options: IncogniaOptions) {
        val preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        if (!preferences.contains(INSTALLATION_ID)) {
            preferences.edit().putString(INSTALLATION_ID, UUID.randomUUID().toString()).apply()
        }
        this.preferences = preferences
        initialized = true
        logEnabled = options.logEnabled
        log("init $options")
    }

    fun disable(context: Context) {
        initialized = false
        log("disable ${context.packageName}")
    }

    fun getInstallationId(): String? = preferences?.getString(INSTALLATION_ID, null)

    fun fetchInstallationId(listener: (Result<String>) -> Unit) {
        log("fetchInstallationId")
        listener(if (initialized) Result(getInstallationId(), true) else Result(null, false))
    }

    fun allowConsentTypes(consentTypes: Set<String>) {
        log("allowConsentTypes $consentTypes")
        allowedConsentTypes += consentTypes
        deniedConsentTypes -= consentTypes
    }

    fun denyConsentTypes(consentTypes: Set<String>) {
        log("denyConsentTypes $consentTypes")
        deniedConsentTypes += consentTypes
        allowedConsentTypes -= consentTypes
    }

    fun checkConsent(listener: (ConsentResult) -> Unit, consentTypes: Set<String>) {
        log("checkConsent $consentTypes")
        listener(consentResult(consentTypes))
    }

    fun requestPrivacyConsent(options: ConsentDialogOptions, listener: (ConsentResult) -> Unit) {
        log("requestPrivacyConsent ${options.consentTypes}")
        AlertDialog.Builder(options.activity)
            .setTitle(options.title)
            .setMessage(options.message)
            .setCancelable(false)
            .setPositiveButton(options.acceptText) { _, _ ->
                allowConsentTypes(options.consentTypes)
                listener(consentResult(options.consentTypes))
            }
            .setNegativeButton(options.denyText) { _, _ ->
                denyConsentTypes(options.consentTypes)
                listener(consentResult(options.consentTypes))
            }
            .show()
    }

    fun setLocationEnabled(enabled: Boolean) {
        log("setLocationEnabled $enabled")
        locationEnabled = enabled
    }

    fun refreshLocation() {
        log("refreshLocation locationEnabled=$locationEnabled")
    }

    fun notifyAppInForeground() {
        log("notifyAppInForeground")
    }

    fun setAccountId(accountId: String) {
        log("setAccountId $accountId")
        this.accountId = accountId
    }

    fun clearAccountId() {
        log("clearAccountId")
        accountId = null
    }

    fun trackEvent(eventName: String, properties: EventProperties) {
        log("trackEvent $eventName $properties accountId=$accountId")
    }

    fun trackLocalizedEvent(eventName: String, properties: EventProperties) {
        log("trackLocalizedEvent $eventName $properties accountId=$accountId")
    }

    private fun consentResult(consentTypes: Set<String>): ConsentResult {
        val answered = consentTypes.all { it in allowedConsentTypes || it in deniedConsentTypes }
        return ConsentResult(answered, !answered, consentTypes.all { it in allowedConsentTypes })
    }

    private fun log(message: String) {
        if (logEnabled) Log.i(TAG, message)
    }
}
