/*
 * Asks Incognia for the installation id and replies from the SDK callback. On success it sends the
 * id; otherwise it sends an error with code IncogniaPluginException and no details.
 */
package com.priratra.bees.incognia.incognia_flutter_plugin.actions

import com.incognia.Incognia
import com.incognia.Result
import io.flutter.plugin.common.MethodChannel

class FetchInstallationIdAction {
    fun fetchInstallationId(result: MethodChannel.Result) {
        Incognia.fetchInstallationId {
            sendInstallationIdResult(result, it)
        }
    }

    private fun sendInstallationIdResult(result: MethodChannel.Result, incogniaResult: Result<String>) {
        if (incogniaResult.isSuccessful) {
            result.success(incogniaResult.result)
        } else {
            result.error("IncogniaPluginException", "Error while getting installation id.", null)
        }
    }
}
