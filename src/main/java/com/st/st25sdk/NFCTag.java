/*
 * Holds the reader that commands go through, plus name, description, UID and NDEF message fields.
 * The constructor sets only the reader, so the other fields stay null until a subclass fills them.
 */
package com.st.st25sdk;

import com.st.st25sdk.ndef.NDEFMsg;

/**
 * Base CLASS of an NFC tag reached through a reader.
 */
public abstract class NFCTag {

    protected RFReaderInterface mReaderInterface;
    protected String mName;
    protected String mDescription;
    protected byte[] mUid;
    protected NDEFMsg mNdefMsg;

    /**
     * @param readerInterface Generic RF interface to which the tag is connected
     */
    public NFCTag(RFReaderInterface readerInterface) {
        mReaderInterface = readerInterface;
    }

    /**
     * @return The tag's name
     */
    public String getName() {
        return mName;
    }

    /**
     * @return The tag's description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @return The tag's UID, null when none was given
     */
    public byte[] getUid() {
        return mUid;
    }
}
