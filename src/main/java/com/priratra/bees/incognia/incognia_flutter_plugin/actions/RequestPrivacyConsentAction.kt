/*
 * Shows Incognia's privacy consent dialog on the given Activity. It replies to the Flutter result
 * with the same three-boolean map that CheckConsentAction sends.
 */
package com.priratra.bees.incognia.incognia_flutter_plugin.actions

import android.app.Activity
import com.incognia.ConsentDialogOptions
import com.incognia.ConsentResult
import com.incognia.Incognia
import io.flutter.plugin.common.MethodChannel

class RequestPrivacyConsentAction {
    fun requestPrivacyConsent(
        activity: Activity,
        dialogTitle: String?,
        dialogMessage: String?,
        dialogAccept: String?,
        dialogDeny: String?,
        consentTypes: List<String>?,
        result: MethodChannel.Result
    ) {
        // A null consent types list becomes an empty set. A missing title stays null, while a
        // missing message or button label falls back to "-".
        val options = ConsentDialogOptions.Builder(
            activity
        )
            .consentTypes(consentTypes?.toSet() ?: emptySet())
            .title(dialogTitle)
            .message(dialogMessage ?: "-")
            .acceptText(dialogAccept ?: "-")
            .denyText(dialogDeny ?: "-")
            .build()

        // The Flutter result stays unanswered, so the Dart future stays pending, until Incognia
        // invokes this callback.
        Incognia.requestPrivacyConsent(
            options,
            {
                sendConsentStatus(result, it)
            }
        )
    }

    /**
     * Keys and values match CheckConsentAction's map, so Dart can parse both replies the same way.
     */
    private fun sendConsentStatus(result: MethodChannel.Result, consentResult: ConsentResult) {
        result.success(mapOf(
            "hasFinished" to consentResult.hasFinished(),
            "isWaitingConsent" to consentResult.isWaitingConsent(),
            "areAllConsentTypesGiven" to consentResult.areAllConsentTypesGiven()
        ))
    }
}
