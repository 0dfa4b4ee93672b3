/*
 * Stores each response group in its own file under the cache directory. The file is named by the
 * hash of the request's cache key. Each file holds a header followed by the length-prefixed proto
 * bytes. The write order in put must match the read order in get. Freshness is worked out on read
 * from the stored write time and the two max ages. Both methods lock the instance, so a read never
 * sees a half-written file from the same manager.
 */
package com.android.vending.cache;

import android.content.Context;

import com.android.vending.model.ApiDefsMessageTypes;
import com.android.vending.util.Log;
import com.google.common.io.protocol.ProtoBuf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps each response group in a file of the app's cache directory, named by the hash of its cache
 * key, after a header of the write time, the two max ages and the etag.
 */
public class CacheManagerImpl implements CacheManager {
    private final File mDirectory;

    public CacheManagerImpl(Context context) {
        mDirectory = new File(context.getCacheDir(), "api");
        mDirectory.mkdirs();
    }

    private File getFile(Cacheable request) {
        // Different keys can share a hash code and so a file name. For that reason get checks the
        // stored key.
        return new File(mDirectory, Integer.toHexString(request.getCacheKey().hashCode()));
    }

    public synchronized CacheResult get(Cacheable request, boolean allowStale) {
        File file = getFile(request);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // A file written for another key with the same hash counts as a miss.
            if (!request.getCacheKey().equals(in.readUTF())) {
                return null;
            }
            long age = System.currentTimeMillis() - in.readLong();
            CacheResult result = new CacheResult();
            // The ages are widened to long milliseconds before comparing. For example, written
            // with maxAge 60 and maxAgeConsumable 300 and read 100 s later, the age is 100000 ms:
            // expired (100000 >= 60000) but still postponable (100000 < 300000).
            result.isExpired = age >= in.readInt() * 1000L;
            result.canPostponeRefresh = age < in.readInt() * 1000L;
            result.etag = in.readUTF();
            // This returns before the payload is read, so an expired entry costs only its header
            // when stale data is refused.
            if (result.isExpired && !allowStale) {
                return null;
            }
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            result.protoBuf = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_GROUP_PROTO).parse(data);
            return result;
        } catch (IOException e) {
            Log.w("Could not read cache entry " + file, e);
            return null;
        }
    }

    public synchronized void put(Cacheable request, ProtoBuf responseGroup, String requestHash,
            String etag, int maxAge, int maxAgeConsumable) {
        File file = getFile(request);
        // Opening the stream truncates any earlier entry in the same file.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeUTF(request.getCacheKey());
            out.writeLong(System.currentTimeMillis());
            out.writeInt(maxAge);
            out.writeInt(maxAgeConsumable);
            out.writeUTF(etag);
            byte[] data = responseGroup.toByteArray();
            out.writeInt(data.length);
            out.write(data);
        } catch (IOException e) {
            Log.w("Could not write cache entry " + file, e);
        }
    }
}
