/*
 * Passes the given context straight to Incognia.disable, adding nothing else.
 */
package com.priratra.bees.incognia.incognia_flutter_plugin.actions

import android.content.Context
import com.incognia.Incognia

class DisableAction {
    fun disable(context: Context) {
        Incognia.disable(context)
    }
}
