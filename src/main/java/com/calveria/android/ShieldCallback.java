package com.calveria.android;

import androidx.annotation.Nullable;

/**
 * Receives the outcome of an SDK call: one of the two methods is called once.
 */
public interface ShieldCallback<T> {
    void onSuccess(@Nullable T data);

    void onFailure(@Nullable ShieldException error);
}
