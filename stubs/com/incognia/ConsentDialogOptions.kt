// Stand-in for the Incognia SDK's ConsentDialogOptions: what the consent dialog shows, and where.
package com.incognia

import android.app.Activity

class ConsentDialogOptions private constructor(
    val activity: Activity,
    val consentTypes: Set<String>,
    val title: String?,
    val message: String,
    val acceptText: String,
    val denyText: String
) {
    class Builder(private val activity: Activity) {
        private var consentTypes = emptySet<String>()
        private var title: String? = null
        private var message = ""
        private var acceptText = ""
        private var denyText = ""

        fun consentTypes(consentTypes: Set<String>) = apply { this.consentTypes = consentTypes }

        fun title(title: String?) = apply { this.title = title }

        fun message(message: String) = apply { this.message = message }

        fun acceptText(acceptText: String) = apply { this.acceptText = acceptText }

        fun denyText(denyText: String) = apply { this.denyText = denyText }

        fun build() = ConsentDialogOptions(activity, consentTypes, title, message, acceptText, denyText)
    }
}
