package com.calveria.android.request

import com.calveria.android.ShieldException

enum class HttpMethod { GET, POST }

/** JSON sends the body as a JSON object, TEXT as form fields. */
enum class BodyType { TEXT, JSON }

/**
 * A request that ConfigFetcher sends to url + path, or to backupUrl + path when the first address
 * can't be reached. An empty url means the base URL of ShieldOptions.
 */
abstract class BaseRequest {
    abstract val siteId: String

    /** The endpoint's address from endpoint discovery. */
    open var url: String? = ""

    /** The second address, tried when the first fails. */
    open var backupUrl: String? = ""

    abstract val method: HttpMethod
    open val params: Map<String, Any>?
        get() = null
    open val bodyType: BodyType?
        get() = null
    abstract val path: String

    /** What is sent: the query of a GET, the body of a POST. */
    open val body: Map<String, Any>?
        get() = params

    open fun getHeaders(): HashMap<String, String> = HashMap()

    abstract fun onError(err: ShieldException?)

    abstract fun onResponse(s: String?)
}
