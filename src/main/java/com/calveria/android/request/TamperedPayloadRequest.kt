/*
 * Reports a tampered payload with a signed JSON POST. Callers set the body through setPayload, and
 * a request sent without one carries an empty map. Only onError writes error, and the response
 * body is ignored.
 */
package com.calveria.android.request

import com.calveria.android.ShieldException
import com.calveria.android.common.Logger

class TamperedPayloadRequest(override val siteId: String, private val secretKey: String) : BaseRequest() {
    var error: ShieldException? = null
        private set
    private var payload: Map<String, Any>? = null

    override val method: HttpMethod
        get() = HttpMethod.POST
    override val params: Map<String, Any>
        get() = payload ?: mutableMapOf()
    override val bodyType: BodyType
        get() = BodyType.JSON
    override val path: String
        get() = "/shield-fp/v1/api/intelligence/action/payload-tampered"

    fun setPayload(payload: Map<String, Any>) {
        this.payload = payload
    }

    override fun onError(err: ShieldException?) {
        try {
            if (err?.kind == ShieldException.Kind.HTTP) {
                Logger.getDefault().errorWithCause(err, "%s - %s", err.errorMessage, err.errorDetail)
            } else {
                Logger.getDefault().errorWithCause(err, err?.errorMessage)
            }
            error = err
        } catch (_: Exception) {
        }
    }

    /**
     * Nothing is reset here, so an error from an earlier failure stays visible after a later
     * success.
     */
    override fun onResponse(s: String?) {
    }

    private val headers = HashMap<String, String>()
    /**
     * The timestamp is in seconds and is signed with siteId and secretKey, then written over the
     * previous call's values in the reused map.
     */
    override fun getHeaders(): HashMap<String, String> {
        val currentTimestamp = System.currentTimeMillis() / 1000

        headers["Timestamp"] = currentTimestamp.toString()
        headers["Site-Id"] = siteId

        val signature = Signer.sign(currentTimestamp, siteId, secretKey)
        headers["Shield-Signature"] = signature

        return headers
    }
}
