/*
 * Abstract base type with no members, extended by SessionPayload.
 */
package com.calveria.android.common;

public abstract class BaseInfo {

}
