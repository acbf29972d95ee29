package com.st.st25sdk.command;

import com.st.st25sdk.STException;
import com.st.st25sdk.ndef.NDEFMsg;

/**
 * Reading and writing a tag's NDEF message.
 */
public interface NdefCommandInterface {
    /** @param msg The NDEF message to write */
    void writeNdefMessage(NDEFMsg msg) throws STException;

    /** @return The NDEF message stored in the tag, null if none */
    NDEFMsg readNdefMessage() throws STException;
}
