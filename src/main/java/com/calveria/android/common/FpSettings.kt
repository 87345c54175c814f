/*
 * A mutable settings holder that NetworkConfigLoader writes to preferences. The declared defaults
 * apply until fields are set, with -1 as the default version and fetch time.
 */
package com.calveria.android.common

class FpSettings {
    var encryptedPayload: Boolean = true
    var version: Int = -1
    var fpAnalytics: Boolean = false
    var fpDisableAuto: Boolean = false
    /**
     * Milliseconds: 5 * 60 * 1000 = 300000, which is five minutes.
     */
    var settingCache: Int = 5 * 60 * 1000
    var lastFetchTime: Long = -1
    var disabledModules: List<String> = emptyList()
}
