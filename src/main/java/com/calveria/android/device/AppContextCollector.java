/*
 * ContextCollector subclass adding only a package-private constructor that forwards context and
 * NativeUtils.
 */
package com.calveria.android.device;

import android.content.Context;

import com.calveria.android.internal.NativeUtils;

public class AppContextCollector extends ContextCollector{

    AppContextCollector(Context context,  NativeUtils nativeUtils) {
        super(context, nativeUtils);
    }

}
