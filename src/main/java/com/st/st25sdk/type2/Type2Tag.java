package com.st.st25sdk.type2;

import com.st.st25sdk.CCFileInterface;
import com.st.st25sdk.CacheInterface;
import com.st.st25sdk.ControlTlv;
import com.st.st25sdk.NFCTag;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.TagCache;
import com.st.st25sdk.command.NdefCommandInterface;
import com.st.st25sdk.command.NdefType2Command;
import com.st.st25sdk.command.Type2Command;
import com.st.st25sdk.command.Type2CommandInterface;
import com.st.st25sdk.ndef.NDEFMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Generic CLASS for NFC Type2 Tag based on ISO14443 type A protocol.
 * <br>
 */
public class Type2Tag extends NFCTag implements CCFileInterface, NdefCommandInterface, Type2CommandInterface, CacheInterface {

    public enum Type2FileType {
        NDEF_FILE,
    }

    public enum AccessStatus {
        NOT_LOCKED,
        LOCKED_BY_PASSWORD,
        NOT_AUTHORIZED,
        STATUS_UNKNOWN,
    }

    protected Type2Command mType2Cmd;
    /**
     * CC File
     */
    protected CCFileType2 mCCFile;
    /**
     * TAG cache
     */
    protected TagCache mCache;	
    /**
     * NDEF command methods
     */
    protected NdefType2Command mNdefCmd;
    /**
     * List of Tlv stored in the tag
     */
    protected List<ControlTlv> mTlvList;
    /**
     * Header Size of the whole T2T tag memory in bytes.
     */
    private static final int T2T_MEMORY_HEADER_NUMBER_OF_BYTE = 16;
    /**
     * First Byte Address of the Type 2 Tag Area
     */
    public static final byte T2T_AREA_FIRST_BYTE_ADDRESS = (byte)T2T_MEMORY_HEADER_NUMBER_OF_BYTE;
    /**
     * Creates NFC Type2 Tag
     *
     * @param readerInterface Generic RF interface to which the tag is connected
     * @throws STException Raised when an unexpected error occurs
     */
    public Type2Tag(RFReaderInterface readerInterface) throws STException {
        // Delegates with a null UID, so mUid stays null.
        this(readerInterface, null);
        this.mName = "NFC type2 tag";
        this.mDescription = "NFC type2 - ISO/IEC 14443A";
    }
    /**
     * Creates NFC Type2 Tag
     *
     * @param readerInterface Generic RF interface to which the tag is connected
     * @param uid 7 bytes long array containing UID.
     * @throws STException Raised when an unexpected error occurs
     */
    public Type2Tag(RFReaderInterface readerInterface, byte[] uid) throws STException {
        super(readerInterface);
        this.mName = "NFC type2 tag";
        this.mDescription = "NFC type2 - ISO/IEC 14443A";
        this.mType2Cmd = new Type2Command(readerInterface);
        // The UID is copied, and a null UID stays null.
        this.mUid = (uid != null) ? Arrays.copyOf(uid, uid.length) : null;
        mCCFile = new CCFileType2(this.mType2Cmd);
        mCCFile.getT2TareaSize();
        mCache = new TagCache();
        // The CC file is registered in the cache, so invalidate, validate and update calls also
        // reach it.
        mCache.add(mCCFile);
        mNdefCmd = new NdefType2Command(readerInterface);
    }    
    /**
     * Gets type 2 command interface
     * 
     * @return Type2Cmd object
     */
    public Type2Command getType2Command() {
    	return mType2Cmd;
    }
    /**
     * Gets Block size of this Type2 tag in bytes.
     * 
     * @return Block size in bytes.
     */
    public int getBlockSizeInBytes() {    	
       return this.mType2Cmd.getBlockSize();
    }
    /**
     * Gets Read Block size of this Type2 tag in bytes.
     * 
     * @return Read Block size in bytes.
     */
    public int getReadDataSizeInBytes() {    	
       return this.mType2Cmd.getReadDataSize();
    }
    /**
     * Gets Write Block size of this Type2 tag in bytes.
     * 
     * @return Write Block size in bytes.
     */
    public int getWriteDataSizeInBytes() {    	
       return this.mType2Cmd.getWriteDataSize();
    }
    /**
     * @throws STException 
     * @see com.st.st25sdk.CCFileInterface#readCCFile()
     */
    @Override
    public byte[] readCCFile() throws STException  {
        return mCCFile.read();
    }
    /**
     * @throws STException 
     * @see com.st.st25sdk.CCFileInterface#writeCCFile()
     */
    @Override
    public void writeCCFile() throws STException {
    	mCCFile.write();
    }
    /**
     * @throws STException 
     * @see com.st.st25sdk.CCFileInterface#writeCCFile(byte[])
     */
    @Override
    public void writeCCFile(byte[] buffer) throws STException {
    	mCCFile.write(buffer);
    }
    /**
     * @throws STException 
     * @see com.st.st25sdk.CCFileInterface#initEmptyCCFile()
     */
    @Override
    public void initEmptyCCFile() throws STException {
        // The size passed on includes the 16-byte header, as computed by getMemSizeInBytes.
        int memSize = this.getMemSizeInBytes();
        mCCFile.initEmptyCCFile(memSize);
    }
    /**
     * @see com.st.st25sdk.CCFileInterface#getCCFileLength()
     */
    @Override
    public int getCCFileLength() throws STException {
        return mCCFile.getCCLength();
    }
    /**
     * @see com.st.st25sdk.CCFileInterface#getCCMagicNumber()
     */
    @Override
    public byte getCCMagicNumber() throws STException {
        return mCCFile.getMagicNumber();
    }
    /**
     * @see com.st.st25sdk.CCFileInterface#getCCMappingVersion()
     */
    @Override
    public byte getCCMappingVersion() throws STException {
        return mCCFile.getCCMappingVersion();
    }
    /**
     * @see com.st.st25sdk.CCFileInterface#getMemSizeInBytes()
     * 
     * @return TAG memory size, including CC File
     * @throws STException 
     * 
     */
    @Override
    public int getMemSizeInBytes() throws STException {
        // The T2T area excludes the 16-byte header, so the header is added here. Example: a
        // 48-byte area gives 64.
        return this.getCCMemorySize() + T2T_MEMORY_HEADER_NUMBER_OF_BYTE;
    }
    /**
     * @see com.st.st25sdk.CCFileInterface#getCCMemorySize()
     * 
     * @return CC File memory size
     * @throws STException 
     * 
     */
    @Override
    public int getCCMemorySize() throws STException {
        return mCCFile.getT2TareaSize();
    }
    /**
     * @see com.st.st25sdk.CCFileInterface#getCCReadAccess()
     */
    @Override
    public byte getCCReadAccess() throws STException {
        return mCCFile.getCCReadAccess();
    }
    /**
     * @see com.st.st25sdk.CCFileInterface#getCCWriteAccess()
     */
    @Override
    public byte getCCWriteAccess() throws STException {
        return mCCFile.getCCWriteAccess();
    }
    /**
     * @see com.st.st25sdk.command.Type2CommandInterface#read(byte blockNumber)
     */
	@Override
	public byte[] read(byte blockNumber) throws STException {
		return mType2Cmd.read(blockNumber);
	}	
	/**
     * @see com.st.st25sdk.command.Type2CommandInterface#write(byte blockNumber, byte[] data)
     */
	@Override
	public byte[] write(byte blockNumber, byte[] data) throws STException {
		return mType2Cmd.write(blockNumber, data);
	}
	/**
     * @see com.st.st25sdk.command.Type2CommandInterface#sectorSelectCmdPacket1()
     */
	@Override
	public byte[] sectorSelectCmdPacket1() throws STException {
		return mType2Cmd.sectorSelectCmdPacket1();
	}
	/**
     * @see com.st.st25sdk.command.Type2CommandInterface#sectorSelectCmdPacket2(byte sectorNumber)
     */
	@Override
	public byte[] sectorSelectCmdPacket2(byte sectorNumber) throws STException {
		return mType2Cmd.sectorSelectCmdPacket2(sectorNumber);
	}
	/**
     * @see com.st.st25sdk.command.Type2CommandInterface#sectorSelect(byte sectorNumber)
     */
	@Override
	public byte[] sectorSelect(byte sectorNumber) throws STException {
		return mType2Cmd.sectorSelect(sectorNumber);
	}
	/**
	 * Invalidates the cache
	 * <br>
	 */
	@Override
	public void invalidateCache() {
		mCache.invalidateCache();
	}
	/**
	 * Validates the cache
	 * <br>
	 */
	@Override
	public void validateCache() {
		mCache.validateCache();
	}
	/**
	 * Activates the cache
	 * <br>
	 */
	@Override
	public void activateCache() {
		mCache.activateCache();
	}
	/**
	 * Deactivates the cache
	 * <br>
	 */
	@Override
	public void deactivateCache() {
		mCache.deactivateCache();
	}   	
	/**
	 * Update the cache
	 * <br>
	 * 
	 * @throws STException
	 *             exception
	 */
	@Override
	public void updateCache() throws STException {
		mCache.updateCache();
	}	
	/**
	 * Checks if the cache is valid
	 * <br>
	 * 
	 * @return true if the cache is valid, false if not
	 */
	@Override
	public boolean isCacheValid() {
		return mCache.isCacheValid();
	}
	/**
	 * Checks if the cache is activated
	 * <br>
	 * 
	 * @return true if the cache is activated, false if not
	 */
	@Override
	public boolean isCacheActivated() {
		return mCache.isCacheActivated();
	}
    /**
     * @see com.st.st25sdk.command.Type2CommandInterface#readBlocks(int firstBlockAddress, int sizeInBlocks)
     */
    public byte[] readBlocks(final int firstBlockAddress, final int sizeInBlocks) throws STException {
    	return mType2Cmd.readBlocks(firstBlockAddress, sizeInBlocks);
    }
    /**
     * @see com.st.st25sdk.command.Type2CommandInterface#writeBlocks(int firstBlockAddress, byte[] data)
     */
    public void writeBlocks(final int firstBlockAddress, final byte[] data) throws STException {
    	mType2Cmd.writeBlocks(firstBlockAddress, data);
    }    
    /**
     * @see com.st.st25sdk.command.Type2CommandInterface#readBytes(int byteAddress, int sizeInBytes)
     */
    @Override
    public byte[] readBytes(final int byteAddress, final int sizeInBytes) throws STException {
    	return mType2Cmd.readBytes(byteAddress, sizeInBytes);
    }
    /**
     * @see com.st.st25sdk.command.Type2CommandInterface#writeBytes(int byteAddress, byte[] data)
     */
    @Override
    public void writeBytes(final int byteAddress, final byte[] data) throws STException {
    	mType2Cmd.writeBytes(byteAddress, data);
    }
    /**
     * @throws STException 
     * @see com.st.st25sdk.CCFileInterface#readSysFile()
     */
    @Override
    public byte[] readSysFile() throws STException {
        // No system file is handled for Type 2 tags; this call always throws NOT_SUPPORTED.
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    /**
     * @throws STException 
     * @see com.st.st25sdk.CCFileInterface#getSysFileLength()
     */
    @Override
    public int getSysFileLength() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }
    /**
     * Writes a NDEF message in tag's memory
     * <br>
     *
     * @param msg NDEFMsg to write
     *
     * @throws STException
     */
    @Override
    public void writeNdefMessage(final NDEFMsg msg) throws STException {
        // A null message is rejected before the cache or the tag is touched.
        if (msg == null) {
            throw new STException(STException.STExceptionCode.INVALID_DATA_PARAM);
        }
        // removes the previous message read from the cache, if any:
        mCache.remove(mNdefMsg);
        // TLVs are parsed from the tag again on every write, and mTlvList is overwritten.
        mTlvList = parseMemoryForTlv();
        int ndefStartAddress = findNdefMsgStartAddress(mTlvList);
        // Lock and reserved areas, sorted by address, are passed along so the NDEF write skips
        // over those bytes.
        List<int[]> tlvListToJump = computeLockControlAndReservedArea(mTlvList);
        if(tlvListToJump == null) {
            mNdefCmd.writeNdefMessage(ndefStartAddress, msg);
        }
        else {
            mNdefCmd.writeNdefMessage(ndefStartAddress, msg, tlvListToJump);
        }
        // The cache keeps a copy, so later changes to the caller's msg do not alter it.
        mNdefMsg = msg.copy();
        mCache.add(mNdefMsg);
    }    
    /**
     * Reads NDEF message stored in tag.
     * <br>
     *
     * @return NDEFMsg stored in Tag, null if no NDEF message.
     *
     * @throws STException
     */
    @Override
    public NDEFMsg readNdefMessage() throws STException {
    	// On a cache hit a copy is returned, so callers cannot modify the cached message.
    	if(mCache.isCacheActivated() && mCache.isCacheValid(mNdefMsg)) {
            return mNdefMsg.copy();
    	}
    	mCache.remove(mNdefMsg);
        mTlvList = parseMemoryForTlv();
        int ndefStartAddress = findNdefMsgStartAddress(mTlvList);
        List<int[]> tlvListToJump = computeLockControlAndReservedArea(mTlvList);
        // computeLockControlAndReservedArea always returns a list, which may be empty but is never
        // null.
        if(tlvListToJump.isEmpty()) {
            mNdefMsg = mNdefCmd.readNdefMessage(ndefStartAddress);
        } else {
            mNdefMsg = mNdefCmd.readNdefMessage(ndefStartAddress, tlvListToJump);
        }
        if (mNdefMsg != null) {
            mCache.add(mNdefMsg);
            // After a tag read a copy is returned too, so callers cannot modify the cached message.
            return mNdefMsg.copy();
        }
        // When no NDEF message is found, nothing is added to the cache.
        return null;
    }    
    /**
     * Computes a list of lock control and reserved area arrays of memory areas.
     * <br>
     *
     * @param listOfTlv The list of tlvs already stored in memory in dynamic memory layout
     *
     * @return List of {int byte address of the reserved area, int size of
     * the reserved area in bytes} arrays, one entry per Lock Control and Reserved Area TLV stored
     * in the tag, ranked by address.
     *
     * @throws STException
     */
    public List<int[]> computeLockControlAndReservedArea(final List<ControlTlv> listOfTlv) throws STException {
        // Entries are {address, size in bytes}. TLV types other than 0x01 and 0x02 are ignored. A
        // malformed control TLV of either type throws BAD_PARAMETER.
        List<int[]> myList = new ArrayList<int[]>();
        for(int index=0; index < listOfTlv.size(); index++) {
            if(listOfTlv.get(index).getType() == (byte)0x01) {
                DynamicLockType2Configuration tlv = new DynamicLockType2Configuration(listOfTlv.get(index));
                int[] dynamicLockConfig = new int[2];
                dynamicLockConfig[0] = tlv.getDlaFirstByteAddress();
                dynamicLockConfig[1] = tlv.getDlaNbrBytes();
                int i=0;
                while(i<myList.size()) {
                    // Keeps the list in ascending address order. On an equal address the new entry
                    // goes first: adding 40 to [16, 40] places it before the existing 40.
                    if(dynamicLockConfig[0]<=myList.get(i)[0]) {
                        break;
                    }
                    i++;
                }
                myList.add(i, dynamicLockConfig);
            }
            else if(listOfTlv.get(index).getType() == (byte)0x02) {
                ReservedAreaType2Configuration tlv = new ReservedAreaType2Configuration(listOfTlv.get(index));
                int[] reservedAreaConfig = new int[2];
                reservedAreaConfig[0] = tlv.getRaFirstByteAddress();
                reservedAreaConfig[1] = tlv.getRaSize();
                int i=0;
                while(i<myList.size()) {
                    // Uses the same ordered insertion as for lock control entries.
                    if(reservedAreaConfig[0]<=myList.get(i)[0]) {
                        break;
                    }
                    i++;
                }
                myList.add(i, reservedAreaConfig);
            }
        }
        return myList;
    }    
    /**
     * Computes the beginning of the memory area to use for the NDEF message
     * based on the content of the static lock byte area.
     * <br>
     * See {@link STType2Tag#findNdefMsgStartAddress(List)}
     *
     * @return Address of the beginning of the NDEF message
     */
    public int findNdefMsgStartAddress() throws STException {
        // Walks the TLVs from byte 16, the start of the T2T area, reading 5 bytes from the tag per
        // step.
        int address = T2T_AREA_FIRST_BYTE_ADDRESS;
        while(true) {
            ControlTlv tlv = decodeTlvFromTag(address);
            int tlvSize = tlv.getTlvSize();
            if(tlvSize > 0)
            {
                // A type 0x00 TLV on a 4-byte boundary (16 included) is taken as the start.
                if ((tlv.getType() == (byte)0x00) && ((address==T2T_AREA_FIRST_BYTE_ADDRESS) || (address%4==0))) {
                    return address;
                }
                // Otherwise an NDEF TLV tag byte 0x03 at this address marks the start.
                if (this.readBytes(address, 1)[0] == (byte)0x03) {
                    return address;
                }
            }
            address += tlvSize;
            // The address has already advanced by tlvSize, so a zero-size TLV leaves it at the TLV
            // that stopped the walk.
            if(tlvSize <= 0) {
                break;
            }
        }
        return address;
    }    
    /**
     * Computes the beginning of the memory area to use for the NDEF message
     * based on the content of the static lock byte area.
     * <br>
     *
     * @param listOfTlv The list of tlvs already stored in memory in dynamic memory layout
     *
     * @return Address of the beginning of the NDEF message
     *
     * @see NdefCommandInterface
     *
     * @throws STException
     */
    public int findNdefMsgStartAddress(final List<ControlTlv> listOfTlv) throws STException {
        // The list is taken as consecutive TLVs starting at byte 16, and each address is summed
        // from the earlier sizes. An empty list gives 16.
        int address = T2T_AREA_FIRST_BYTE_ADDRESS;
        int index = 0;
        int tlvSize = 0;
        if(listOfTlv.isEmpty()) {
            return address;
        }
        while(true) {
            tlvSize = listOfTlv.get(index).getTlvSize();
            if(tlvSize > 0) {
                // Each step reads one byte from the tag to look for the NDEF TLV tag 0x03.
                if(this.readBytes(address, 1)[0] == (byte)0x03) {
                    return address;
                }
            }
            index ++;
            address += tlvSize;
            // With no match the result is the address just past the last listed TLV. Example: two
            // TLVs of size 5 give 26.
            if(index >= listOfTlv.size() || tlvSize <= 0) {
                break;
            }
        }
        return address;
    }    
    /**
     * Decodes a Tlv from tag starting at a defined address
     * <br>
     *
     * @param byteAddress The address of the beginning of the Tlv to return
     *
     * @return A {@link ControlTlv} instance describing the Tlv stored at {byteAddress}
     *
     * @throws STException
     */
    public ControlTlv decodeTlvFromTag(final int byteAddress) throws STException {
        // Always reads 5 bytes: a tag byte, a length byte and a 3-byte value, the full size of a
        // lock or memory control TLV.
        byte[] buffer = this.readBytes(byteAddress, 5);
        return new ControlTlv(buffer);
    }    
    /**
     * Computes a Tlv size
     * <br>
     *
     * @param byteAddress The address of the beginning of the Tlv to return
     *
     * @return Size of the Control Tlv stored at {@code byteAddress}
     *
     * @throws STException
     */
    public int computeTlvSize(final int byteAddress) throws STException {
        byte[] buffer = this.readBytes(byteAddress, 5);
        ControlTlv discoveredTlv = new ControlTlv(buffer);
        return discoveredTlv.getTlvSize();
    }    
    /**
     * Decodes a byte array for Control TLV
     * <br>
     *
     * @param buffer A byte array input
     *
     * @return List of {@link ControlTlv}
     *
     * @throws STException
     */
    public List<ControlTlv> parseBufferForTlvList(final byte[] buffer) throws STException {
        return parseBufferForTlvList(buffer, 0);
    }    
    /**
     * Decodes a byte array for Control TLV.
     * <br>
     *
     * @param buffer A byte array input
     * @param offset A byte offset to start processing
     *
     * @return A {@link ControlTlv} list
     *
     * @throws STException
     */
    public List<ControlTlv> parseBufferForTlvList(final byte[] buffer, final int offset) throws STException {
        int offsetAddress = offset;
        int tlvSize = 0;
        List<ControlTlv> tlvList = new ArrayList<ControlTlv>();
        // An offset at or beyond the buffer length yields an empty list.
        while(buffer.length > offsetAddress) {
            ControlTlv discoveredTlv = new ControlTlv(buffer, offsetAddress);
            tlvSize = discoveredTlv.getTlvSize();
            // A zero-size TLV ends parsing and is not added.
            if(tlvSize == 0) {
                break;
            }
            tlvList.add(discoveredTlv);
            offsetAddress += tlvSize;
        }
        return tlvList;
    }    
    /**
     * Parses tag's memory to search for Tlv.
     * <br>
     *
     * @return List of {@link ControlTlv} containing once each Tlv stored in the tag, up to and
     * including the NDEF TLV, where the scan ends
     * @throws STException
     */
    public List<ControlTlv> parseMemoryForTlv() throws STException {
        // Parsing starts at byte 16, right after the header, and the TLV that stops the scan is
        // never included. The control TLVs stand before the NDEF TLV, whose bytes may go around
        // the lock and reserved areas, so the scan ends once the NDEF TLV is listed.
        int offsetAddress = T2T_AREA_FIRST_BYTE_ADDRESS;
        int tlvSize = 0;
        List<ControlTlv> tlvList = new ArrayList<ControlTlv>();
        while(true) {
            ControlTlv discoveredTlv = decodeTlvFromTag(offsetAddress);
            tlvSize = discoveredTlv.getTlvSize();
            // A TLV size of zero or less ends the scan.
            if(tlvSize <= 0) {
                break;
            }
            // A leading type 0x00 TLV ends the scan with an empty list.
            if ((discoveredTlv.getType() == (byte)0x00) && (tlvList.isEmpty())){
                break;
            }
            // A later type 0x00 TLV ends the scan only on a 4-byte boundary. Elsewhere it is
            // listed and skipped.
            if ((discoveredTlv.getType() == (byte)0x00) && (offsetAddress%4==0)){
                break;
            }
            tlvList.add(discoveredTlv);
            if (discoveredTlv.getType() == (byte)0x03) {
                break;
            }
            offsetAddress += tlvSize;
        }
        return tlvList;
    }
}
