/*
 * Runs Type2Tag against Type2TagSimulator over a byte array that the test keeps, so it can prepare
 * the array before tag calls and inspect it afterwards. The helpers build an image with a CC at
 * bytes 12 to 14 and chosen bytes from 16 on, make a counting pattern, and pull the code out of a
 * thrown exception.
 */
package com.st.st25sdk.type2;

import static com.st.st25sdk.STException.STExceptionCode.BAD_PARAMETER;
import static com.st.st25sdk.STException.STExceptionCode.CMD_FAILED;
import static com.st.st25sdk.STException.STExceptionCode.INVALID_DATA_PARAM;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.st.st25sdk.ControlTlv;
import com.st.st25sdk.STException;
import com.st.st25sdk.ndef.NDEFMsg;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import simulator.Type2TagSimulator;

public class Type2TagTest {

    /** Lock control TLV for {160, 2}, then memory control TLV for {64, 4}. */
    private static final byte[] CONTROL_TLVS = {0x01, 0x03, (byte) 0xA0, 0x10, 0x44, 0x02, 0x03, 0x40, 0x04, 0x04};
    private static final byte[] CC = {(byte) 0xE1, 0x10, 0x06, 0x3F};

    /** A memory image with the CC E1 10 (size-16)/8 00 and the T2T area starting with areaStart. */
    private static byte[] memory(int size, byte... areaStart) {
        byte[] memory = new byte[size];
        // Byte 15 stays zero; a size of 64 gives CC byte 2 = (64 - 16) / 8 = 6.
        System.arraycopy(new byte[] {(byte) 0xE1, 0x10, (byte) ((size - 16) / 8)}, 0, memory, 12, 3);
        System.arraycopy(areaStart, 0, memory, 16, areaStart.length);
        return memory;
    }

    private static byte[] pattern(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // The values count up from 1 and wrap as bytes, so pattern(300) repeats with a period
            // of 256.
            bytes[i] = (byte) (i + 1);
        }
        return bytes;
    }

    private static Type2Tag tag(byte[] memory) throws STException {
        return new Type2Tag(new Type2TagSimulator(memory));
    }

    private static STException.STExceptionCode error(ThrowingRunnable call) {
        return assertThrows(STException.class, call).getError();
    }

    @Test
    public void blockAccess() throws STException {
        Type2Tag tag = tag(memory(64));
        assertEquals(4, tag.getBlockSizeInBytes());
        assertEquals(16, tag.getReadDataSizeInBytes());
        assertEquals(4, tag.getWriteDataSizeInBytes());
        assertArrayEquals(new byte[] {0x0A}, tag.write((byte) 4, new byte[] {9, 9, 9, 9}));
        tag.writeBlocks(5, pattern(8));
        // READ 4 returns blocks 4 to 7: the nines, the pattern across blocks 5 and 6, and the
        // untouched block 7.
        assertArrayEquals(new byte[] {9, 9, 9, 9, 1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0}, tag.read((byte) 4));
        assertArrayEquals(new byte[] {5, 6, 7, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                tag.readBlocks(6, 5));
    }

    @Test
    public void byteAccessKeepsNeighbouringBytes() throws STException {
        Type2Tag tag = tag(memory(64, pattern(16)));
        tag.writeBytes(18, new byte[] {-1, -2, -3, -4});
        // Bytes 16, 17, 22 and 23 keep the pattern, which shows that writeBytes read the edge
        // blocks before writing.
        assertArrayEquals(new byte[] {1, 2, -1, -2, -3, -4, 7, 8}, tag.readBytes(16, 8));
    }

    @Test
    public void sectorSelect() throws STException {
        byte[] memory = memory(2048);
        // The test expects sector 1 to begin at byte 1024 of the image, which puts its block 4 at
        // byte 1040.
        memory[1024 + 16] = 0x55;
        Type2Tag tag = tag(memory);
        assertArrayEquals(new byte[0], tag.sectorSelect((byte) 1));
        assertEquals(0x55, tag.read((byte) 4)[0]);
        assertEquals(CMD_FAILED, error(() -> tag.sectorSelect((byte) 2)));
    }

    @Test
    public void commandErrors() throws STException {
        Type2Tag tag = tag(memory(64));
        assertEquals(BAD_PARAMETER, error(() -> tag.write((byte) 4, new byte[3])));
        // Block 16 starts at byte 64, past the end of the 64-byte image, so READ does not return
        // 16 bytes.
        assertEquals(CMD_FAILED, error(() -> tag.read((byte) 16)));
    }

    @Test
    public void readCCFile() throws STException {
        byte[] memory = memory(64);
        memory[15] = 0x3F;
        Type2Tag tag = tag(memory);
        assertArrayEquals(CC, tag.readCCFile());
        assertEquals(4, tag.getCCFileLength());
        assertEquals((byte) 0xE1, tag.getCCMagicNumber());
        assertEquals(0x10, tag.getCCMappingVersion());
        assertEquals(48, tag.getCCMemorySize());
        assertEquals(64, tag.getMemSizeInBytes());
        assertEquals(3, tag.getCCReadAccess());
        assertEquals(0x0F, tag.getCCWriteAccess());
    }

    @Test
    public void writeCCFile() throws STException {
        byte[] memory = new byte[64];
        Type2Tag tag = tag(memory);
        tag.writeCCFile(CC);
        assertArrayEquals(CC, Arrays.copyOfRange(memory, 12, 16));
        // Clears the CC on the tag without touching the CC cache, so the next writeCCFile restores
        // it from the kept copy.
        tag.writeBytes(12, new byte[4]);
        tag.writeCCFile();
        assertArrayEquals(CC, Arrays.copyOfRange(memory, 12, 16));
        tag.initEmptyCCFile();
        assertArrayEquals(new byte[] {(byte) 0xE1, 0x10, 0x06, 0x00}, Arrays.copyOfRange(memory, 12, 16));
        assertEquals(BAD_PARAMETER, error(() -> tag.writeCCFile(new byte[3])));
    }

    @Test
    public void cacheAnswersUntilInvalidatedOrDeactivated() throws STException {
        Type2Tag tag = tag(memory(64));
        tag.writeNdefMessage(new NDEFMsg(new byte[] {1, 2, 3}));
        // The NDEF TLV starts at byte 16 as 03 03, so byte 18 is the message's first byte, and
        // byte 12 is the CC magic number. Neither write reaches the cached copies, so the reads
        // below still return the old values.
        tag.writeBytes(18, new byte[] {9});
        tag.writeBytes(12, new byte[] {0x00});
        assertArrayEquals(new byte[] {1, 2, 3}, tag.readNdefMessage().serialize());
        assertEquals((byte) 0xE1, tag.getCCMagicNumber());
        tag.invalidateCache();
        assertArrayEquals(new byte[] {9, 2, 3}, tag.readNdefMessage().serialize());
        assertEquals(0x00, tag.getCCMagicNumber());
        // With the cache off, a change on the tag shows on the very next read, with no invalidate
        // needed.
        tag.deactivateCache();
        tag.writeBytes(18, new byte[] {7});
        assertArrayEquals(new byte[] {7, 2, 3}, tag.readNdefMessage().serialize());
    }

    @Test
    public void ndefOnBlankTag() throws STException {
        byte[] memory = memory(1024);
        Type2Tag tag = tag(memory);
        // The T2T area is all zero, so no NDEF TLV is found and null comes back.
        assertNull(tag.readNdefMessage());
        tag.writeNdefMessage(new NDEFMsg(pattern(10)));
        // A 10-byte message takes the two-byte header 03 0A, so the message starts at byte 18.
        assertArrayEquals(new byte[] {0x03, 10, 1}, Arrays.copyOfRange(memory, 16, 19));
        tag.invalidateCache();
        assertArrayEquals(pattern(10), tag.readNdefMessage().serialize());
        tag.writeNdefMessage(new NDEFMsg(pattern(300)));
        // 300 bytes need the long form, 0xFF then 01 2C, so the message starts at byte 20.
        assertArrayEquals(new byte[] {0x03, (byte) 0xFF, 0x01, 0x2C, 1}, Arrays.copyOfRange(memory, 16, 21));
        tag.invalidateCache();
        assertArrayEquals(pattern(300), tag.readNdefMessage().serialize());
    }

    @Test
    public void ndefAroundLockAndReservedAreas() throws STException {
        byte[] memory = memory(256, CONTROL_TLVS);
        Arrays.fill(memory, 64, 68, (byte) 0x77);
        Arrays.fill(memory, 160, 162, (byte) 0x77);
        Type2Tag tag = tag(memory);
        // Written from byte 28, both TLVs run past the reserved area at 64 to 67 and the lock area
        // at 160 to 161, with the 140-byte message written over the longer one; the 0x77 fill must
        // survive both writes.
        for (int length : new int[] {150, 140}) {
            tag.writeNdefMessage(new NDEFMsg(pattern(length)));
            tag.invalidateCache();
            assertArrayEquals(pattern(length), tag.readNdefMessage().serialize());
        }
        assertArrayEquals(new byte[] {0x77, 0x77, 0x77, 0x77}, Arrays.copyOfRange(memory, 64, 68));
        assertArrayEquals(new byte[] {0x77, 0x77}, Arrays.copyOfRange(memory, 160, 162));
    }

    @Test
    public void writeNullMessage() throws STException {
        Type2Tag tag = tag(memory(64));
        assertEquals(INVALID_DATA_PARAM, error(() -> tag.writeNdefMessage(null)));
    }

    @Test
    public void tlvDiscovery() throws STException {
        Type2Tag tag = tag(memory(256, CONTROL_TLVS));
        assertEquals(28, tag.findNdefMsgStartAddress());
        tag.writeNdefMessage(new NDEFMsg(pattern(20)));
        List<ControlTlv> tlvs = tag.parseMemoryForTlv();
        // The lock TLV, memory TLV and two NULL TLVs, with sizes 5, 5, 1 and 1, span bytes 16 to
        // 27, which puts the NDEF TLV at 28.
        assertArrayEquals(new byte[] {1, 2, 0, 0, 3}, types(tlvs));
        assertEquals(28, tag.findNdefMsgStartAddress());
        assertEquals(28, tag.findNdefMsgStartAddress(tlvs));
        ControlTlv lock = tag.decodeTlvFromTag(16);
        assertEquals(3, lock.getLength());
        assertArrayEquals(new byte[] {(byte) 0xA0, 0x10, 0x44}, lock.getValue());
        // A 2-byte header plus 20 message bytes; the terminator after it is not counted.
        assertEquals(22, tag.computeTlvSize(28));
        // Bytes 16 to 31 hold the start of the NDEF TLV at offset 12, so its value is cut off at
        // the buffer's end, but the TLV still counts.
        assertArrayEquals(new byte[] {1, 2, 0, 0, 3}, types(tag.parseBufferForTlvList(tag.readBytes(16, 16))));
    }

    private static byte[] types(List<ControlTlv> tlvs) {
        byte[] types = new byte[tlvs.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = tlvs.get(i).getType();
        }
        return types;
    }

    @Test
    public void lockAndReservedAreas() throws STException {
        Type2Tag tag = tag(memory(256, CONTROL_TLVS));
        List<int[]> areas = tag.computeLockControlAndReservedArea(tag.parseMemoryForTlv());
        assertEquals(2, areas.size());
        // The areas come back in address order, reserved area first, even though the lock TLV
        // comes first in memory; NdefType2Command relies on that order.
        assertArrayEquals(new int[] {64, 4}, areas.get(0));
        assertArrayEquals(new int[] {160, 2}, areas.get(1));
        DynamicLockType2Configuration lock = new DynamicLockType2Configuration(144);
        assertEquals(160, lock.getDlaFirstByteAddress());
        assertEquals(12, lock.getDlaNbrLockBits());
        assertEquals(2, lock.getDlaNbrBytes());
        assertEquals(BAD_PARAMETER, error(() -> new DynamicLockType2Configuration(48)));
        // A memory control TLV with length 2, where CONTROL_TLVS has 3.
        List<ControlTlv> wrongLength = tag.parseBufferForTlvList(new byte[] {0x02, 0x02, 0x40, 0x04});
        assertEquals(BAD_PARAMETER, error(() -> tag.computeLockControlAndReservedArea(wrongLength)));
    }

    @Test
    public void controlTlvForms() {
        ControlTlv nullTlv = new ControlTlv(new byte[] {0x00, 0x03});
        assertEquals(1, nullTlv.getTlvSize());
        assertEquals(0, nullTlv.getLength());
        assertEquals(0, new ControlTlv(new byte[] {(byte) 0xFE, 0x03}).getTlvSize());
        // Decoded from offset 1; only one value byte follows the long header, so getValue has one
        // byte while the length is 300.
        ControlTlv longTlv = new ControlTlv(new byte[] {0x00, 0x03, (byte) 0xFF, 0x01, 0x2C, 0x05}, 1);
        assertEquals(300, longTlv.getLength());
        assertEquals(304, longTlv.getTlvSize());
        assertArrayEquals(new byte[] {0x05}, longTlv.getValue());
        // The three-byte length form cut off by the buffer's end and a lone tag byte both give a
        // size of 0.
        assertEquals(0, new ControlTlv(new byte[] {0x03, (byte) 0xFF, 0x01}).getTlvSize());
        assertEquals(0, new ControlTlv(new byte[] {0x01}).getTlvSize());
    }
}
