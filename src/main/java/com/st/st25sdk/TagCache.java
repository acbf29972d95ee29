/*
 * Keeps a valid flag for each held object and passes every cache call on to the held objects that
 * implement CacheInterface, so one call reaches nested caches such as a CC file. The whole cache
 * counts as valid only while no flag is false. Objects are added as valid and stay held until they
 * are removed, or, for plain objects, until updateCache runs.
 */
package com.st.st25sdk;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds what was read from a tag, by identity, each with a valid flag. An entry that is itself a
 * {@link CacheInterface} is told of every cache call.
 */
public class TagCache implements CacheInterface {

    /**
     * Keyed by reference, not equals, so two byte arrays with equal content stay separate entries.
     */
    private final Map<Object, Boolean> mEntries = new IdentityHashMap<Object, Boolean>();
    private boolean mCacheActivated = true;

    /**
     * Holds an object, valid.
     *
     * @param obj The object to hold
     */
    public void add(Object obj) {
        mEntries.put(obj, Boolean.TRUE);
    }

    /**
     * Drops an object; a null or unknown object is ignored.
     *
     * @param obj The object to drop
     */
    public void remove(Object obj) {
        mEntries.remove(obj);
    }

    /**
     * @param obj An object
     * @return true if the object is held and valid
     */
    public boolean isCacheValid(Object obj) {
        // An object that was never added gives null here, so it counts as not valid.
        return Boolean.TRUE.equals(mEntries.get(obj));
    }

    @Override
    public void invalidateCache() {
        mEntries.replaceAll((obj, valid) -> Boolean.FALSE);
        for (CacheInterface entry : cacheEntries()) {
            entry.invalidateCache();
        }
    }

    @Override
    public void validateCache() {
        mEntries.replaceAll((obj, valid) -> Boolean.TRUE);
        for (CacheInterface entry : cacheEntries()) {
            entry.validateCache();
        }
    }

    @Override
    public void activateCache() {
        mCacheActivated = true;
        for (CacheInterface entry : cacheEntries()) {
            entry.activateCache();
        }
    }

    @Override
    public void deactivateCache() {
        mCacheActivated = false;
        for (CacheInterface entry : cacheEntries()) {
            entry.deactivateCache();
        }
    }

    /**
     * Lets the entries that can update themselves do so and drops the others, so that their
     * owners read them again.
     */
    @Override
    public void updateCache() throws STException {
        // Plain objects have no way to refresh, so they are dropped. If one entry's updateCache
        // throws, the entries after it keep their old flags.
        mEntries.keySet().removeIf(obj -> !(obj instanceof CacheInterface));
        for (CacheInterface entry : cacheEntries()) {
            entry.updateCache();
            mEntries.put(entry, Boolean.TRUE);
        }
    }

    @Override
    public boolean isCacheValid() {
        // With no entries nothing is false, so an empty cache reports valid.
        return !mEntries.containsValue(Boolean.FALSE);
    }

    @Override
    public boolean isCacheActivated() {
        return mCacheActivated;
    }

    /**
     * Builds a snapshot list, so updateCache can put into mEntries while it walks the entries.
     */
    private List<CacheInterface> cacheEntries() {
        List<CacheInterface> entries = new ArrayList<CacheInterface>();
        for (Object obj : mEntries.keySet()) {
            if (obj instanceof CacheInterface) {
                entries.add((CacheInterface) obj);
            }
        }
        return entries;
    }
}
