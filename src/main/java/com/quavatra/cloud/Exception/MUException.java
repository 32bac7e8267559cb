package com.quavatra.cloud.Exception;

/**
 * A failed call to the cloud backend; the backend's own error is the cause.
 */
public class MUException extends Exception {

    public MUException(Throwable cause) {
        super(cause);
    }
}
