/*
 * Decodes one TLV at an offset of a byte array, all in the constructor; the getters only report
 * the fields it found. NdefType2Command runs it on the 4 header bytes it reads, to learn an NDEF
 * TLV's length and header size.
 */
package com.st.st25sdk;

import java.util.Arrays;

/**
 * A TLV block decoded from a buffer: its tag byte, its length field, the value bytes that the
 * buffer holds, and the bytes that the whole TLV spans.
 */
public class ControlTlv {

    private static final byte NULL_TLV = (byte) 0x00;
    private static final byte TERMINATOR_TLV = (byte) 0xFE;
    private static final byte THREE_BYTE_LENGTH_FORMAT = (byte) 0xFF;

    private final byte mType;
    private int mLength;
    private byte[] mValue = new byte[0];
    private int mTlvSize;

    /**
     * @param buffer A buffer that starts with the TLV
     */
    public ControlTlv(byte[] buffer) {
        this(buffer, 0);
    }

    /**
     * Decodes the TLV whose tag byte is buffer[offset]. A TLV whose length field is cut off by the
     * buffer's end, and the terminator TLV, have a size of 0.
     *
     * @param buffer A buffer holding the TLV
     * @param offset The offset of the TLV's tag byte
     */
    public ControlTlv(byte[] buffer, int offset) {
        mType = buffer[offset];
        // A NULL TLV is one byte with no length field, so the next TLV starts right after it.
        if (mType == NULL_TLV) {
            mTlvSize = 1;
            return;
        }
        if (mType == TERMINATOR_TLV || offset + 1 >= buffer.length) {
            return;
        }
        int headerSize = 2;
        mLength = buffer[offset + 1] & 0xFF;
        // 0xFF selects the three-byte length form: the next two bytes give the length big-endian,
        // so FF 01 2C means 300 with a 4-byte header.
        if (buffer[offset + 1] == THREE_BYTE_LENGTH_FORMAT) {
            if (offset + 3 >= buffer.length) {
                mLength = 0;
                return;
            }
            headerSize = 4;
            mLength = ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
        }
        mTlvSize = headerSize + mLength;
        int valueStart = offset + headerSize;
        // The copy stops at the buffer's end, so getValue can hold fewer bytes than getLength; a
        // 300-byte TLV followed by only one byte yields a one-byte value.
        mValue = Arrays.copyOfRange(buffer, valueStart, Math.min(buffer.length, valueStart + mLength));
    }

    /** @return The tag byte */
    public byte getType() {
        return mType;
    }

    /** @return The length field */
    public int getLength() {
        return mLength;
    }

    /** @return The value bytes that the buffer holds */
    public byte[] getValue() {
        return mValue.clone();
    }

    /** @return The bytes that the whole TLV spans */
    public int getTlvSize() {
        return mTlvSize;
    }
}
