package com.st.st25sdk;

/**
 * A cache of what was read from a tag.
 */
public interface CacheInterface {
    /** Marks the cached content invalid, so that the next read goes to the tag. */
    void invalidateCache();

    /** Marks the cached content valid. */
    void validateCache();

    /** Lets reads be answered from the cache. */
    void activateCache();

    /** Sends every read to the tag. */
    void deactivateCache();

    /** Reads the cached content from the tag now. */
    void updateCache() throws STException;

    /** @return true if the cached content is valid */
    boolean isCacheValid();

    /** @return true if the cache is activated */
    boolean isCacheActivated();
}
