/*
 * Builds the Type 2 command frames, hands each to the reader's transceive and checks the answer.
 * READ must return 16 bytes, WRITE and SECTOR SELECT packet 1 must return a lone ACK, and packet 2
 * must get silence; any other answer raises CMD_FAILED. Block access loops over READ and WRITE.
 * Byte access maps a byte range onto whole blocks, reading the edge blocks first so that
 * writeBytes changes only the bytes it is given.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.util.Arrays;

/**
 * The Type 2 tag commands READ, WRITE and SECTOR SELECT, sent through the reader.
 */
public class Type2Command implements Type2CommandInterface {

    private static final byte READ_COMMAND = (byte) 0x30;
    private static final byte WRITE_COMMAND = (byte) 0xA2;
    private static final byte SECTOR_SELECT_COMMAND = (byte) 0xC2;
    private static final byte ACK = (byte) 0x0A;
    private static final int BLOCK_SIZE = 4;
    private static final int READ_DATA_SIZE = 16;

    protected RFReaderInterface mReaderInterface;

    /**
     * @param readerInterface Generic RF interface to which the tag is connected
     */
    public Type2Command(RFReaderInterface readerInterface) {
        mReaderInterface = readerInterface;
    }

    /** @return Block size in bytes */
    public int getBlockSize() {
        return BLOCK_SIZE;
    }

    /** @return Bytes returned by one READ */
    public int getReadDataSize() {
        return READ_DATA_SIZE;
    }

    /** @return Bytes written by one WRITE */
    public int getWriteDataSize() {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] read(byte blockNumber) throws STException {
        byte[] response = mReaderInterface.transceive(new byte[] {READ_COMMAND, blockNumber});
        if (response.length != READ_DATA_SIZE) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }
        return response;
    }

    @Override
    public byte[] write(byte blockNumber, byte[] data) throws STException {
        if (data == null || data.length != BLOCK_SIZE) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        return transceiveForAck(new byte[] {WRITE_COMMAND, blockNumber, data[0], data[1], data[2], data[3]});
    }

    @Override
    public byte[] sectorSelectCmdPacket1() throws STException {
        return transceiveForAck(new byte[] {SECTOR_SELECT_COMMAND, (byte) 0xFF});
    }

    @Override
    public byte[] sectorSelectCmdPacket2(byte sectorNumber) throws STException {
        // The tag acknowledges packet 2 by staying silent; any answer is a NACK.
        byte[] response = mReaderInterface.transceive(new byte[] {sectorNumber, 0x00, 0x00, 0x00});
        if (response.length != 0) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }
        return response;
    }

    @Override
    public byte[] sectorSelect(byte sectorNumber) throws STException {
        // Packet 1 must be acknowledged first; if it fails, the exception stops packet 2 from
        // being sent.
        sectorSelectCmdPacket1();
        return sectorSelectCmdPacket2(sectorNumber);
    }

    @Override
    public byte[] readBlocks(int firstBlockAddress, int sizeInBlocks) throws STException {
        byte[] data = new byte[sizeInBlocks * BLOCK_SIZE];
        for (int offset = 0; offset < data.length; offset += READ_DATA_SIZE) {
            // One READ returns four blocks, so the block number advances by 4 each pass and the
            // last READ may be copied only in part: readBlocks(6, 5) reads 20 bytes as READ 6 plus
            // 4 bytes of READ 10. The cast keeps only the low byte, so block numbers must stay
            // under 256.
            byte[] response = read((byte) (firstBlockAddress + offset / BLOCK_SIZE));
            System.arraycopy(response, 0, data, offset, Math.min(READ_DATA_SIZE, data.length - offset));
        }
        return data;
    }

    @Override
    public void writeBlocks(int firstBlockAddress, byte[] data) throws STException {
        // A partial block is refused before any frame is sent.
        if (data.length % BLOCK_SIZE != 0) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        for (int offset = 0; offset < data.length; offset += BLOCK_SIZE) {
            write((byte) (firstBlockAddress + offset / BLOCK_SIZE), Arrays.copyOfRange(data, offset, offset + BLOCK_SIZE));
        }
    }

    @Override
    public byte[] readBytes(int byteAddress, int sizeInBytes) throws STException {
        int firstBlock = byteAddress / BLOCK_SIZE;
        // Rounds the end up to a whole block. For readBytes(18, 4): nbrBlocks = (18 + 4 + 3) / 4 -
        // 4 = 2, covering blocks 4 and 5, and the copy starts 2 bytes into block 4.
        int nbrBlocks = (byteAddress + sizeInBytes + BLOCK_SIZE - 1) / BLOCK_SIZE - firstBlock;
        int start = byteAddress % BLOCK_SIZE;
        return Arrays.copyOfRange(readBlocks(firstBlock, nbrBlocks), start, start + sizeInBytes);
    }

    @Override
    public void writeBytes(int byteAddress, byte[] data) throws STException {
        int end = byteAddress + data.length;
        int firstBlock = byteAddress / BLOCK_SIZE;
        int nbrBlocks = (end + BLOCK_SIZE - 1) / BLOCK_SIZE - firstBlock;
        byte[] blocks = new byte[nbrBlocks * BLOCK_SIZE];
        // Blocks that the range covers only in part are read first, once each, so their other
        // bytes stay.
        if (byteAddress % BLOCK_SIZE != 0) {
            System.arraycopy(readBlocks(firstBlock, 1), 0, blocks, 0, BLOCK_SIZE);
        }
        // When the range starts and ends inside the same block, the read above has already loaded
        // it, so it is not read again. For writeBytes(18, 4 bytes), end is 22, blocks 4 and 5 are
        // both read, the data lands at offset 2, and both blocks are written back.
        if (end % BLOCK_SIZE != 0 && (nbrBlocks > 1 || byteAddress % BLOCK_SIZE == 0)) {
            System.arraycopy(readBlocks(firstBlock + nbrBlocks - 1, 1), 0, blocks, blocks.length - BLOCK_SIZE, BLOCK_SIZE);
        }
        System.arraycopy(data, 0, blocks, byteAddress % BLOCK_SIZE, data.length);
        writeBlocks(firstBlock, blocks);
    }

    private byte[] transceiveForAck(byte[] frame) throws STException {
        byte[] response = mReaderInterface.transceive(frame);
        // A NACK byte and an empty answer both fail this check.
        if (response.length != 1 || response[0] != ACK) {
            throw new STException(STException.STExceptionCode.CMD_FAILED);
        }
        return response;
    }
}
