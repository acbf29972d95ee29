package com.st.st25sdk;

/**
 * The NFC reader that a caller hands in, with the tag in its field.
 */
public interface RFReaderInterface {
    /**
     * Sends one command frame to the tag and returns its answer.
     *
     * @param data The command frame
     * @return The data bytes, a 4-bit ACK or NACK as one byte (0x0A is the ACK), or an empty
     * array when the tag stays silent
     * @throws STException Raised when the reader fails
     */
    byte[] transceive(byte[] data) throws STException;
}
