/*
 * Decodes a Memory Control TLV into the first byte address and size of a reserved area. It rejects
 * any TLV that is not type 0x02 with exactly three value bytes, then applies the major and minor
 * offset arithmetic that the lock control decoding uses.
 */
package com.st.st25sdk.type2;

import com.st.st25sdk.ControlTlv;
import com.st.st25sdk.STException;

public class ReservedAreaType2Configuration {

    int mRaFirstByteAddress;
    int mRaSize;

    public ReservedAreaType2Configuration(ControlTlv memoryControlTlv) throws STException {
        // memoryControlTag decoding and verification
        if (memoryControlTlv.getTlvSize() != 5) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        if (memoryControlTlv.getType() != 0x02) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        if (memoryControlTlv.getLength() != 3) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        if (memoryControlTlv.getValue().length != 3) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        // For the value {0x2A, 0x20, 0x03}: 2 major offsets of 1 << 3 = 8 bytes plus 10 minor
        // offsets give address 26, and the size is 32. The high nibble of byte 2 is never read.
        byte[] memoryControlTlvBytes = memoryControlTlv.getValue();
        int nbrMajorOffsets = (((memoryControlTlvBytes[0] & 0xF0) >> 4) & 0xFF);
        int nbrMinorOffsets = ((memoryControlTlvBytes[0] & 0x0F) & 0xFF);
        int mos = ((memoryControlTlvBytes[2] & 0x0F) & 0xFF);

        int majorOffsetSize = 1 << mos;

        this.mRaFirstByteAddress = nbrMajorOffsets * majorOffsetSize + nbrMinorOffsets;
        // Byte 1 is masked as unsigned, so the size ranges from 0 to 255 bytes.
        this.mRaSize = (memoryControlTlvBytes[1] & 0xFF);
    }

    public int getRaFirstByteAddress() {
        return mRaFirstByteAddress;
    }

    public int getRaSize() {
        return mRaSize;
    }
}
