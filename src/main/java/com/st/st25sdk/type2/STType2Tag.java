package com.st.st25sdk.type2;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/**
 * Generic abstract CLASS for NFC Type2 Tag based on ISO14443 type A protocol.
 * <br>
 *
 */
public abstract class STType2Tag extends Type2Tag implements STType2PasswordInterface {
    /**
     * Creates NFC Type2 Tag
     *
     * @param readerInterface Generic RF interface to which the tag is connected
     * @throws STException Raised when an unexpected error occurs
     */
    public STType2Tag(RFReaderInterface readerInterface) throws STException {
        // Setup is the same as in Type2Tag. The abstract class leaves STType2PasswordInterface for
        // subclasses to implement.
        super(readerInterface);
    }
    /**
     * Creates NFC Type2 Tag
     *
     * @param readerInterface Generic RF interface to which the tag is connected
     * @param uid 7 bytes long array containing UID.
     * @throws STException Raised when an unexpected error occurs
     */    
    public STType2Tag(RFReaderInterface readerInterface, byte[] uid) throws STException {
        // Type2Tag copies the UID, so later changes to the caller's array do not reach the tag.
        super(readerInterface, uid);
    }
}
