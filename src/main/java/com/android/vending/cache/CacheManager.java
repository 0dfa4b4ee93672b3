package com.android.vending.cache;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Caches response groups by request.
 */
public interface CacheManager {

    /**
     * A cached response group. It is expired once maxAge has passed; until maxAgeConsumable has
     * passed it may still be served while a refresh is postponed.
     */
    class CacheResult {
        public boolean isExpired;
        public boolean canPostponeRefresh;
        public String etag;
        public ProtoBuf protoBuf;
    }

    /**
     * Returns null on a miss, and for an expired entry unless allowStale is set.
     */
    CacheResult get(Cacheable request, boolean allowStale);

    /**
     * Stores the response group; maxAge and maxAgeConsumable are in seconds from now.
     */
    void put(Cacheable request, ProtoBuf responseGroup, String requestHash, String etag, int maxAge,
            int maxAgeConsumable);
}
