package com.calveria.android;

/**
 * The error every callback gets. HTTP errors carry the status in code and the response body in
 * details; other failures carry code 0.
 */
public class ShieldException extends Exception {

    public enum Kind {
        HTTP,
        NETWORK,
        UNEXPECTED
    }

    public final Kind kind;
    public final int code;
    public final String message;
    public final String details;

    public ShieldException(Kind kind, int code, String message, String details, Throwable cause) {
        super(message, cause);
        this.kind = kind;
        this.code = code;
        this.message = message;
        this.details = details;
    }

    /**
     * A ShieldException is returned as it is; an IOException counts as a network failure.
     */
    public static ShieldException fromThrowable(Throwable throwable) {
        if (throwable instanceof ShieldException) {
            return (ShieldException) throwable;
        }
        Kind kind = throwable instanceof java.io.IOException ? Kind.NETWORK : Kind.UNEXPECTED;
        return new ShieldException(kind, 0, throwable.getMessage(), null, throwable);
    }

    public String getErrorMessage() {
        return message;
    }

    public String getErrorDetail() {
        return details;
    }
}
