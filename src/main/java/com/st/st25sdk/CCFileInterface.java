package com.st.st25sdk;

/**
 * Access to a tag's Capability Container (CC) file and system file.
 */
public interface CCFileInterface {
    /** @return The CC file's bytes */
    byte[] readCCFile() throws STException;

    /** Writes the CC file as it is held back to the tag. */
    void writeCCFile() throws STException;

    /** @param buffer The CC file's bytes to write */
    void writeCCFile(byte[] buffer) throws STException;

    /** Writes an empty CC file that matches the tag's memory. */
    void initEmptyCCFile() throws STException;

    /** @return The CC file's length in bytes */
    int getCCFileLength() throws STException;

    /** @return The CC magic number */
    byte getCCMagicNumber() throws STException;

    /** @return The CC mapping version */
    byte getCCMappingVersion() throws STException;

    /** @return The tag's memory size in bytes, CC file included */
    int getMemSizeInBytes() throws STException;

    /** @return The memory size that the CC file declares, in bytes */
    int getCCMemorySize() throws STException;

    /** @return The CC read access condition */
    byte getCCReadAccess() throws STException;

    /** @return The CC write access condition */
    byte getCCWriteAccess() throws STException;

    /** @return The system file's bytes */
    byte[] readSysFile() throws STException;

    /** @return The system file's length in bytes */
    int getSysFileLength() throws STException;
}
