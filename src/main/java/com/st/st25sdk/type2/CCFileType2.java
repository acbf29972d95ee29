/*
 * Reads and writes the tag's Capability Container, the four bytes of block 3, through
 * Type2Command, and keeps the last bytes read or written. Every getter goes through read, which
 * uses the kept bytes only while the cache is both activated and valid, and otherwise reads the
 * block again. write updates the kept bytes only after the tag has acknowledged.
 */
package com.st.st25sdk.type2;

import com.st.st25sdk.CacheInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.command.Type2Command;

import java.util.Arrays;

/**
 * The Capability Container of a Type 2 tag: the 4 bytes of block 3, with a cache of its own.
 */
public class CCFileType2 implements CacheInterface {

    /**
     * Block 3 covers bytes 12 to 15 of the tag memory.
     */
    private static final byte CC_BLOCK_NUMBER = 3;
    private static final int CC_LENGTH = 4;

    protected Type2Command mType2Cmd;
    protected byte[] mBuffer;
    protected boolean mCacheActivated = true;
    protected boolean mCacheValid = false;

    /**
     * @param type2Command The command layer through which block 3 is read and written
     */
    public CCFileType2(Type2Command type2Command) {
        mType2Cmd = type2Command;
    }

    /**
     * @return The CC bytes, from the cache while it is activated and valid, else from the tag
     * @throws STException Raised when the tag cannot be read
     */
    public byte[] read() throws STException {
        if (!mCacheActivated || !mCacheValid) {
            updateCache();
        }
        // The clone keeps callers from changing the kept bytes.
        return mBuffer.clone();
    }

    /** @return The CC length in bytes */
    public int getCCLength() {
        return CC_LENGTH;
    }

    /** @return The magic number, CC byte 0 */
    public byte getMagicNumber() throws STException {
        return read()[0];
    }

    /** @return The mapping version, CC byte 1 */
    public byte getCCMappingVersion() throws STException {
        return read()[1];
    }

    /** @return The T2T area size in bytes: CC byte 2 times 8 */
    public int getT2TareaSize() throws STException {
        // For example, CC byte 2 of 0x06 gives 48 bytes.
        return (read()[2] & 0xFF) * 8;
    }

    /** @return The read access condition, the high nibble of CC byte 3 */
    public byte getCCReadAccess() throws STException {
        // The mask drops the sign bits that the shift carries in; a byte 3 of 0x3F gives read
        // access 3 and write access 0x0F.
        return (byte) ((read()[3] >> 4) & 0x0F);
    }

    /** @return The write access condition, the low nibble of CC byte 3 */
    public byte getCCWriteAccess() throws STException {
        return (byte) (read()[3] & 0x0F);
    }

    /**
     * Writes the CC to block 3 and keeps it in the cache.
     *
     * @param buffer The 4 CC bytes
     * @throws STException BAD_PARAMETER when the buffer does not hold 4 bytes
     */
    public void write(byte[] buffer) throws STException {
        if (buffer == null || buffer.length != CC_LENGTH) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        mType2Cmd.write(CC_BLOCK_NUMBER, buffer);
        // This is reached only when the WRITE was acknowledged, so a failing write leaves the
        // cache as it was.
        mBuffer = buffer.clone();
        mCacheValid = true;
    }

    /**
     * Writes the CC as the cache holds it back to block 3.
     *
     * @throws STException Raised when the tag cannot be read or written
     */
    public void write() throws STException {
        if (mBuffer == null) {
            updateCache();
        }
        // Writes the kept copy, not what the tag holds now, so a CC cleared on the tag by a byte
        // write is restored from the cache.
        write(mBuffer);
    }

    /**
     * Writes an empty CC: version 1.0, full access, and the T2T area that memSize leaves.
     *
     * @param memSize The tag's memory size in bytes, the 16-byte header included
     * @throws STException Raised when the tag cannot be written
     */
    public void initEmptyCCFile(int memSize) throws STException {
        // Integer division drops any remainder; a 64-byte tag gives E1 10 06 00.
        write(new byte[] {(byte) 0xE1, (byte) 0x10, (byte) ((memSize - Type2Tag.T2T_AREA_FIRST_BYTE_ADDRESS) / 8), (byte) 0x00});
    }

    @Override
    public void invalidateCache() {
        mCacheValid = false;
    }

    @Override
    public void validateCache() {
        // If nothing has been read or written yet, there is nothing to validate, so the next read
        // still goes to the tag.
        mCacheValid = (mBuffer != null);
    }

    @Override
    public void activateCache() {
        mCacheActivated = true;
    }

    @Override
    public void deactivateCache() {
        mCacheActivated = false;
    }

    @Override
    public void updateCache() throws STException {
        // READ returns blocks 3 to 6, and only the first 4 bytes are the CC.
        mBuffer = Arrays.copyOf(mType2Cmd.read(CC_BLOCK_NUMBER), CC_LENGTH);
        mCacheValid = true;
    }

    @Override
    public boolean isCacheValid() {
        return mCacheValid;
    }

    @Override
    public boolean isCacheActivated() {
        return mCacheActivated;
    }
}
