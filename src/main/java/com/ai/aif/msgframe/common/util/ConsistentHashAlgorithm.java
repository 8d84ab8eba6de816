/*
 * Builds a sorted ring of 160 MD5-derived points per shard at construction. A key maps to the
 * shard that owns the first point at or after the key's hash, wrapping to the lowest point when
 * none follows.
 */
package com.ai.aif.msgframe.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 一致性哈希环：每个对象以其 toString() 生成虚拟节点，同一个键总是落到同一个对象上
 */
public class ConsistentHashAlgorithm {
    private static final int VIRTUAL_NODES = 160;

    private final TreeMap<Long, Object> ring = new TreeMap<Long, Object>();

    public ConsistentHashAlgorithm(List<?> shards) {
        for (Object shard : shards) {
            for (int i = 0; i < VIRTUAL_NODES; i++) {
                // If two points hash equal, the later shard overwrites the earlier one on that
                // point.
                ring.put(hash(shard.toString() + "#" + i), shard);
            }
        }
    }

    public Object getShardInfo(String key) {
        // tailMap includes its bound, so a key hashing exactly onto a point maps to that point's
        // shard.
        SortedMap<Long, Object> tail = ring.tailMap(hash(key));
        // Wraps to the smallest point when the key hashes past the last one; shards must be
        // non-empty, because an empty ring has no first entry.
        return tail.isEmpty() ? ring.firstEntry().getValue() : tail.get(tail.firstKey());
    }

    private static long hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // Packs digest bytes 0 to 3 little-endian into an unsigned 32-bit value; for example,
            // bytes 01 02 03 04 give 0x04030201, and the result is never negative.
            return ((long) (digest[3] & 0xFF) << 24) | ((long) (digest[2] & 0xFF) << 16)
                    | ((long) (digest[1] & 0xFF) << 8) | (digest[0] & 0xFF);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
