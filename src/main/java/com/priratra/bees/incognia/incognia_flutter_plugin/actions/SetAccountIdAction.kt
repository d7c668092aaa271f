/*
 * Passes the account id unchanged to Incognia.setAccountId, without any check.
 */
package com.priratra.bees.incognia.incognia_flutter_plugin.actions

import com.incognia.Incognia

class SetAccountIdAction {
    fun setAccountId(accountId: String) {
        Incognia.setAccountId(accountId)
    }
}
