/*
 * Declares an internal class that holds only an empty companion object.
 */
package com.calveria.android

internal class LogHelper {

    companion object
}
