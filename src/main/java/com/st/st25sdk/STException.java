/*
 * Carries one STExceptionCode, so callers can branch on getError rather than on the message text.
 */
package com.st.st25sdk;

/**
 * Error raised by the library, with a code that tells what went wrong.
 */
public class STException extends Exception {

    /**
     * The error codes.
     */
    public enum STExceptionCode {
        BAD_PARAMETER,
        NOT_SUPPORTED,
        INVALID_DATA_PARAM,
        CMD_FAILED,
    }

    private final STExceptionCode mError;

    /**
     * Creates an exception with the given error code.
     *
     * @param error What went wrong
     */
    public STException(STExceptionCode error) {
        // The message is the code's name, for example CMD_FAILED, so getMessage and getError
        // agree.
        super(error.toString());
        mError = error;
    }

    /**
     * @return The error code
     */
    public STExceptionCode getError() {
        return mError;
    }
}
