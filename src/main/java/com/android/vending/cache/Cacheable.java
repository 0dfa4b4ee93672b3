package com.android.vending.cache;

/**
 * A request whose response may be cached. Requests with equal keys share one cache entry.
 */
public interface Cacheable {
    String getCacheKey();
}
