package com.st.st25sdk.command;

import com.st.st25sdk.STException;

/**
 * The Type 2 tag commands, and block and byte access built on them.
 */
public interface Type2CommandInterface {
    /** READ: returns the 16 bytes of 4 blocks from blockNumber on. */
    byte[] read(byte blockNumber) throws STException;

    /** WRITE: writes 4 bytes in a block and returns the tag's ACK. */
    byte[] write(byte blockNumber, byte[] data) throws STException;

    /** Sends the SECTOR SELECT command's first packet and returns the tag's ACK. */
    byte[] sectorSelectCmdPacket1() throws STException;

    /** Sends the SECTOR SELECT command's second packet, naming the sector. */
    byte[] sectorSelectCmdPacket2(byte sectorNumber) throws STException;

    /** Selects a sector with both packets of SECTOR SELECT. */
    byte[] sectorSelect(byte sectorNumber) throws STException;

    /** Reads sizeInBlocks blocks from firstBlockAddress on. */
    byte[] readBlocks(int firstBlockAddress, int sizeInBlocks) throws STException;

    /** Writes whole blocks from firstBlockAddress on. */
    void writeBlocks(int firstBlockAddress, byte[] data) throws STException;

    /** Reads sizeInBytes bytes from byteAddress on. */
    byte[] readBytes(int byteAddress, int sizeInBytes) throws STException;

    /** Writes the bytes from byteAddress on, keeping the other bytes of the blocks touched. */
    void writeBytes(int byteAddress, byte[] data) throws STException;
}
