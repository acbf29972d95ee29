/*
 * Turns an NDEFMsg into the NDEF TLV bytes of a Type 2 tag and back, working in tag byte
 * addresses. In both directions, addresses maps each TLV byte to its address, stepping past the
 * lock and reserved areas. transfer then sends one Type2Command readBytes or writeBytes per run of
 * consecutive addresses. Reading fetches four header bytes first and decodes them with ControlTlv,
 * which gives the length and header size needed before the message bytes can be fetched.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.ControlTlv;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.ndef.NDEFMsg;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Writes and reads the NDEF TLV of a Type 2 tag, passing over lock and reserved areas.
 */
public class NdefType2Command {

    private static final byte NDEF_TLV = (byte) 0x03;
    private static final byte TERMINATOR_TLV = (byte) 0xFE;
    private static final int MAX_TLV_HEADER_SIZE = 4;

    protected Type2Command mType2Cmd;

    /**
     * @param readerInterface Generic RF interface to which the tag is connected
     */
    public NdefType2Command(RFReaderInterface readerInterface) {
        mType2Cmd = new Type2Command(readerInterface);
    }

    /**
     * Writes the NDEF TLV and a terminator TLV from startAddress on.
     *
     * @param startAddress Byte address of the NDEF TLV
     * @param msg The NDEF message
     * @throws STException Raised when the tag cannot be written
     */
    public void writeNdefMessage(int startAddress, NDEFMsg msg) throws STException {
        writeNdefMessage(startAddress, msg, Collections.<int[]>emptyList());
    }

    /**
     * Writes the NDEF TLV and a terminator TLV from startAddress on, leaving the areas' bytes as
     * they are.
     *
     * @param startAddress Byte address of the NDEF TLV
     * @param msg The NDEF message
     * @param areasToJump {byte address, size in bytes} of each area to pass over, sorted by address
     * @throws STException Raised when the tag cannot be written
     */
    public void writeNdefMessage(int startAddress, NDEFMsg msg, List<int[]> areasToJump) throws STException {
        byte[] message = msg.serialize();
        // Lengths up to 254 fit the one-byte form. 255 and above take 0xFF and two big-endian
        // bytes, so 300 gives 03 FF 01 2C.
        int headerSize = (message.length < 0xFF) ? 2 : 4;
        // One extra byte holds the terminator TLV, so it is written in the same pass, right after
        // the message.
        byte[] tlv = new byte[headerSize + message.length + 1];
        tlv[0] = NDEF_TLV;
        if (headerSize == 2) {
            tlv[1] = (byte) message.length;
        } else {
            tlv[1] = (byte) 0xFF;
            tlv[2] = (byte) (message.length >> 8);
            tlv[3] = (byte) message.length;
        }
        System.arraycopy(message, 0, tlv, headerSize, message.length);
        tlv[tlv.length - 1] = TERMINATOR_TLV;
        transfer(addresses(startAddress, tlv.length, areasToJump), tlv, true);
    }

    /**
     * @param startAddress Byte address of the NDEF TLV
     * @return The NDEF message, null if no NDEF TLV stands at startAddress
     * @throws STException Raised when the tag cannot be read
     */
    public NDEFMsg readNdefMessage(int startAddress) throws STException {
        return readNdefMessage(startAddress, Collections.<int[]>emptyList());
    }

    /**
     * @param startAddress Byte address of the NDEF TLV
     * @param areasToJump {byte address, size in bytes} of each area to pass over, sorted by address
     * @return The NDEF message, null if no NDEF TLV stands at startAddress
     * @throws STException Raised when the tag cannot be read
     */
    public NDEFMsg readNdefMessage(int startAddress, List<int[]> areasToJump) throws STException {
        // Four bytes always cover the longest header. With a two-byte header, the last two are
        // message bytes, and ControlTlv ignores them.
        byte[] header = transfer(addresses(startAddress, MAX_TLV_HEADER_SIZE, areasToJump), new byte[MAX_TLV_HEADER_SIZE], false);
        ControlTlv tlv = new ControlTlv(header);
        if (tlv.getType() != NDEF_TLV) {
            return null;
        }
        int[] addresses = addresses(startAddress, tlv.getTlvSize(), areasToJump);
        // getTlvSize minus getLength is the header size, 2 or 4, so only the message bytes'
        // addresses are kept; for a 10-byte message the first 2 are dropped.
        int[] messageAddresses = Arrays.copyOfRange(addresses, tlv.getTlvSize() - tlv.getLength(), addresses.length);
        return new NDEFMsg(transfer(messageAddresses, new byte[tlv.getLength()], false));
    }

    /** Lists the byte addresses that count bytes take from startAddress on, passing over the areas. */
    private static int[] addresses(int startAddress, int count, List<int[]> areasToJump) {
        int[] addresses = new int[count];
        int address = startAddress;
        for (int i = 0; i < count; i++) {
            for (int[] area : areasToJump) {
                // Areas are checked in list order, so after a jump the areas later in the list are
                // still tested. With start 60 and area {64, 4}, the addresses run 60 to 63, then
                // 68.
                if (address >= area[0] && address < area[0] + area[1]) {
                    address = area[0] + area[1];
                }
            }
            addresses[i] = address++;
        }
        return addresses;
    }

    /** Writes data to, or reads it from, the addresses: one command per run of consecutive ones. */
    private byte[] transfer(int[] addresses, byte[] data, boolean write) throws STException {
        int runStart = 0;
        for (int i = 1; i <= addresses.length; i++) {
            // The i == length step closes the last run. Addresses 60 61 62 63 68 69 give two
            // commands: one at 60 for 4 bytes and one at 68 for 2. An empty list sends nothing, so
            // a zero-length message reads as empty.
            if (i == addresses.length || addresses[i] != addresses[i - 1] + 1) {
                int address = addresses[runStart];
                if (write) {
                    mType2Cmd.writeBytes(address, Arrays.copyOfRange(data, runStart, i));
                } else {
                    System.arraycopy(mType2Cmd.readBytes(address, i - runStart), 0, data, runStart, i - runStart);
                }
                runStart = i;
            }
        }
        return data;
    }
}
