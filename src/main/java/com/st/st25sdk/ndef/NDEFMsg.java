/*
 * Holds a message as a byte array that is copied on the way in and on every serialize, so neither
 * the caller's array nor a returned array can change the stored bytes.
 */
package com.st.st25sdk.ndef;

/**
 * The bytes of one NDEF message, as a tag stores them.
 */
public class NDEFMsg {

    private final byte[] mBuffer;

    /**
     * @param buffer The message's bytes, copied
     */
    public NDEFMsg(byte[] buffer) {
        mBuffer = buffer.clone();
    }

    /** @return A copy of the message's bytes */
    public byte[] serialize() {
        return mBuffer.clone();
    }

    /** @return A new message with the same bytes */
    public NDEFMsg copy() {
        return new NDEFMsg(mBuffer);
    }
}
