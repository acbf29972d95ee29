/*
 * Builds a 168-byte tag image, wraps a URI taken from the first argument in a one-record NDEF
 * message, and writes it through Type2Tag over the simulator. It then reads the message back and
 * prints the CC fields, the areas that the NDEF TLV must pass over, and the message bytes in hex.
 */
import com.st.st25sdk.ndef.NDEFMsg;
import com.st.st25sdk.type2.Type2Tag;
import simulator.Type2TagSimulator;

import java.nio.charset.StandardCharsets;

/**
 * Writes an NDEF message holding one URI record to a blank Type 2 tag on the simulated reader,
 * reads it back and prints what the tag holds.
 */
public class NdefExample {

    public static void main(String[] args) throws Exception {
        byte[] memory = new byte[168];
        byte[] header = {0x04, 0x6A, 0x1B, (byte) 0xDD, 0x52, 0x33, 0x14, 0x75,
                0x04, 0x48, 0x00, 0x00, (byte) 0xE1, 0x10, 0x12, 0x00};
        System.arraycopy(header, 0, memory, 0, header.length);
        // At byte 16, where the T2T area starts, this puts a lock control TLV (tag 0x01, length
        // 3), which computeLockControlAndReservedArea turns into the area that the loop below
        // prints.
        System.arraycopy(new byte[] {0x01, 0x03, (byte) 0xA0, 0x10, 0x44}, 0, memory, 16, 5);
        Type2Tag tag = new Type2Tag(new Type2TagSimulator(memory));

        // A short URI record: MB, ME, SR, well-known type "U", no URI prefix.
        byte[] uri = args[0].getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + uri.length];
        record[0] = (byte) 0xD1;
        record[1] = 0x01;
        // The short-record form keeps the payload length in one byte, so args[0] must encode to at
        // most 254 bytes. record[4] is left zero and is the prefix byte that this length counts.
        record[2] = (byte) (1 + uri.length);
        record[3] = 'U';
        System.arraycopy(uri, 0, record, 5, uri.length);
        tag.writeNdefMessage(new NDEFMsg(record));

        // Without this, the read below could be answered from the cache filled by the write rather
        // than from the simulated memory.
        tag.invalidateCache();
        NDEFMsg readBack = tag.readNdefMessage();
        System.out.printf("CC: magic %02X, version %02X, T2T area %d bytes, read access %X, write access %X%n",
                tag.getCCMagicNumber(), tag.getCCMappingVersion(), tag.getCCMemorySize(),
                tag.getCCReadAccess(), tag.getCCWriteAccess());
        for (int[] area : tag.computeLockControlAndReservedArea(tag.parseMemoryForTlv())) {
            System.out.println("Area passed over: byte " + area[0] + ", " + area[1] + " bytes");
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : readBack.serialize()) {
            hex.append(String.format("%02X ", b));
        }
        System.out.println("NDEF message read back: " + hex.toString().trim());
    }
}
