/*
 * Declares an internal StringStore subclass built from a NativeUtils argument.
 */
package com.calveria.android.device

import com.calveria.android.internal.NativeUtils

internal class NativeSetup(nativeUtils: NativeUtils) : StringStore()
