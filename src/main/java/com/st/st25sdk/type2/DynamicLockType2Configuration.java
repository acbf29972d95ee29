/*
 * Describes a Type 2 tag's dynamic lock area: its first byte address, its number of lock bits, the
 * bytes those bits occupy, and how many data bytes each bit locks. The values come either from the
 * T2T area size as a default layout or from a three-byte Lock Control TLV value, and the getters
 * only return what the constructor stored.
 */
package com.st.st25sdk.type2;

import com.st.st25sdk.ControlTlv;
import com.st.st25sdk.STException;

public class DynamicLockType2Configuration {

    int mDlaFirstByteAddress;
    int mDlaNbrBytesLockedPerBit;
    int mDlaNbrLockBits;
    int mDlaNbrBytes;

    public DynamicLockType2Configuration(int t2tAreaSizeInBytes) throws STException {
        // The first 48 bytes of the area get no lock bits, so an area of 48 bytes or less would
        // have none.
        if (t2tAreaSizeInBytes <= 3 * 16)
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        mDlaNbrBytesLockedPerBit = 8;
        mDlaFirstByteAddress = Type2Tag.T2T_AREA_FIRST_BYTE_ADDRESS + t2tAreaSizeInBytes;
        // For a 496-byte area, the first address is 16 + 496 = 512, (496 - 48) / 8 = 56 bits, and
        // ((56 - 1) / 8) + 1 = 7 bytes.
        mDlaNbrLockBits = (t2tAreaSizeInBytes - 3 * 16) / mDlaNbrBytesLockedPerBit;
        mDlaNbrBytes = ((mDlaNbrLockBits - 1) / 8) + 1;
    }

    public DynamicLockType2Configuration(ControlTlv lockControlTlv) throws STException {

        if (lockControlTlv.getTlvSize() != 5)
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        if (lockControlTlv.getType() != 0x01)
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        if (lockControlTlv.getLength() != 3)
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        if (lockControlTlv.getValue().length != 3)
        {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        byte[] lockControlTlvBytes = lockControlTlv.getValue();
        // For the value {0x4C, 0x10, 0x34}: 4 major and 12 minor offsets, and a major offset size
        // of 1 << 4 = 16, so the address is 76. There are 16 bits in 2 bytes, and 1 << 3 = 8 bytes
        // are locked per bit.
        int nbrMajorOffsets = (((lockControlTlvBytes[0] & 0xF0) >> 4) & 0xFF);
        int nbrMinorOffsets = ((lockControlTlvBytes[0] & 0x0F) & 0xFF);
        int mos = ((lockControlTlvBytes[2] & 0x0F) & 0xFF);
        int blplb = (((lockControlTlvBytes[2] & 0xF0) >> 4) & 0xFF);
        int majorOffsetSize = 1 << mos;

        this.mDlaFirstByteAddress = nbrMajorOffsets * majorOffsetSize + nbrMinorOffsets;
        this.mDlaNbrLockBits = (lockControlTlvBytes[1] & 0xFF);
        // This rounds up. A bit count of 0 gives (-1 / 8) + 1 = 1, because Java division truncates
        // toward zero.
        mDlaNbrBytes = ((mDlaNbrLockBits - 1) / 8) + 1;
        mDlaNbrBytesLockedPerBit = 1 << blplb;
    }

    public int getDlaFirstByteAddress() {
        return mDlaFirstByteAddress;
    }

    public int getDlaNbrBytesLockedPerBit() {
        return mDlaNbrBytesLockedPerBit;
    }

    public int getDlaNbrLockBits() {
        return mDlaNbrLockBits;
    }

    public int getDlaNbrBytes() {
        return mDlaNbrBytes;
    }
}
