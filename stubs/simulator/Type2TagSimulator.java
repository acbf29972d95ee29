// Stand-in for an NFC reader with a Type 2 tag in its field: it answers READ, WRITE and SECTOR
// SELECT from a memory image held in an array, and drives no hardware.
package simulator;

import com.st.st25sdk.RFReaderInterface;

/**
 * A simulated reader and Type 2 tag. Sector n holds bytes n*1024 to n*1024+1023 of the memory.
 */
public class Type2TagSimulator implements RFReaderInterface {

    private static final int SECTOR_SIZE = 1024;
    private static final int BLOCK_SIZE = 4;
    private static final byte ACK = (byte) 0x0A;
    private static final byte NACK = (byte) 0x00;

    private final byte[] mMemory;
    private int mSectorAddress;
    private boolean mSectorSelectPacket2Expected;

    /**
     * @param memory The tag's memory image, a multiple of 4 bytes, kept and changed in place
     */
    public Type2TagSimulator(byte[] memory) {
        mMemory = memory;
    }

    @Override
    public byte[] transceive(byte[] data) {
        if (mSectorSelectPacket2Expected) {
            mSectorSelectPacket2Expected = false;
            int sectorAddress = (data[0] & 0xFF) * SECTOR_SIZE;
            if (data.length != 4 || sectorAddress >= mMemory.length) {
                return new byte[] {NACK};
            }
            mSectorAddress = sectorAddress;
            return new byte[0];
        }
        int address = (data.length > 1) ? mSectorAddress + (data[1] & 0xFF) * BLOCK_SIZE : mMemory.length;
        if (data.length == 2 && data[0] == (byte) 0x30 && address < mMemory.length) {
            byte[] answer = new byte[16];
            System.arraycopy(mMemory, address, answer, 0, Math.min(answer.length, mMemory.length - address));
            return answer;
        }
        if (data.length == 6 && data[0] == (byte) 0xA2 && address < mMemory.length) {
            System.arraycopy(data, 2, mMemory, address, BLOCK_SIZE);
            return new byte[] {ACK};
        }
        if (data.length == 2 && data[0] == (byte) 0xC2 && data[1] == (byte) 0xFF) {
            mSectorSelectPacket2Expected = true;
            return new byte[] {ACK};
        }
        return new byte[] {NACK};
    }
}
