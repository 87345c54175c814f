/*
 * Fetches the fingerprint data configuration with a signed GET and parses the JSON reply into the
 * config object that callers read. getHeaders supplies the timestamp, site id and signature.
 * onResponse fills config from the reply, and onError stores the failure. Both write error, and
 * onResponse clears it before parsing, so error reflects the latest outcome.
 */
package com.calveria.android.request

import com.calveria.android.Shield
import com.calveria.android.ShieldException
import com.calveria.android.common.LevelLogger
import com.calveria.android.common.Logger
import com.calveria.android.common.FpSettings
import org.json.JSONObject

internal class FpConfigRequest(override val siteId: String, private val secretKey: String) : BaseRequest() {
    val config = FpSettings()

    var error: ShieldException? = null
    override val method: HttpMethod
        get() = HttpMethod.GET
    override val params: Map<String, Any>?
        get() = null
    override val bodyType: BodyType?
        get() = null
    override val path: String
        get() = "/shield-fp/v1/mobile/fp-data-configs"


    override fun onError(err: ShieldException?) {
        try {
            // HTTP failures log both message and detail. Anything else, including a null err, logs
            // the message alone, and error becomes whatever err was.
            if (err?.kind == ShieldException.Kind.HTTP) {
                Logger.getDefault().errorWithCause(err, "%s - %s", err.errorMessage, err.errorDetail)
            } else {
                Logger.getDefault().errorWithCause(err, err?.errorMessage)
            }
            error = err
        } catch (_: Exception) {
        }
    }

    override fun onResponse(s: String?) {
        try {
            LevelLogger.getInstance(Shield.logLevel).info(s)

            // Stamped before parsing, so a reply that later fails to parse still counts as a
            // fetch.
            this.config.lastFetchTime = System.currentTimeMillis()
            this.error = null
            val message = if(s == null) null else JSONObject(s)

            // A null reply or one without "enabled" leaves every config field except lastFetchTime
            // unchanged.
            if (message?.has("enabled") == true) {
                // A non-Boolean value throws ClassCastException, which the catch below turns into
                // error.
                if (message["enabled"] as Boolean) {
                    if (message.has("version")) {
                        // Version arrives as a string, so "3" becomes 3. Non-numeric text throws
                        // and ends parsing.
                        config.version = (message["version"] as String).toInt()
                    }

                    if (message.has("settings")) {
                        val settings = message["settings"] as JSONObject
                        if (settings.has("ENCRYPTED_PAYLOAD")) {
                            config.encryptedPayload = settings["ENCRYPTED_PAYLOAD"] as Int == 1
                        } else {
                            // Parsing continues after this, and encryptedPayload keeps its earlier
                            // value.
                            error = ShieldException.fromThrowable(Throwable("no encrypted config error"))
                        }

                        if (settings.has("FP_ANALYTICS")) {
                            config.fpAnalytics = settings["FP_ANALYTICS"] as Int == 1
                        }

                        if (settings.has("FP_DISABLE_AUTO")) {
                            config.fpDisableAuto = settings["FP_DISABLE_AUTO"] as Int == 1
                        }

                        if (settings.has("FP_SETTING_CACHE")) {
                            // Seconds become milliseconds, so 300 becomes 300000.
                            config.settingCache = (settings["FP_SETTING_CACHE"] as Int) * 1000
                        }

                        settings.keys().forEach {
                            // Any key containing "_MODULE" whose value is 0 is appended.
                            // "X_MODULE": 0 is added, while "X_MODULE": 1 is not.
                            if (it.contains("_MODULE") && settings.getInt(it) == 0) {
                                config.disabledModules += it
                            }
                        }
                    }
                } else {
                    // The same defaults FpSettings starts with; 300000 ms equals 5 * 60 * 1000.
                    this.config.encryptedPayload = true
                    this.config.version = -1
                    this.config.fpAnalytics = false
                    this.config.fpDisableAuto = false
                    this.config.settingCache = 300000
                    this.config.disabledModules = emptyList()
                }
            }
        } catch (throwable: Throwable) {
            // Fields assigned before the failing step keep their new values.
            this.error = ShieldException.fromThrowable(throwable)

            Logger.getDefault().error(throwable)
        }
    }

    private val headers = HashMap<String, String>()
    /**
     * The same map is reused, and each call overwrites the three keys.
     */
    override fun getHeaders(): HashMap<String, String> {
        // Get the current Unix timestamp
        val currentTimestamp = System.currentTimeMillis() / 1000

        // Add timestamp and siteId to headers
        headers["Timestamp"] = currentTimestamp.toString()
        headers["Site-Id"] = siteId

        // Generate the signature
        val signature = Signer.sign(currentTimestamp, siteId, secretKey)

        // Add the signature to headers
        headers["Shield-Signature"] = signature

        return headers
    }
}
