package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.UUID;

/**
 * Makes the globally unique keys that identify transactions and their correlation across processes.
 */
public class GUIDGenerator {

    /**
     * Holds no state; the single instance only gives callers one access point.
     */
    private static final GUIDGenerator sInstance = new GUIDGenerator();

    public static GUIDGenerator getInstance() {
        return sInstance;
    }

    private GUIDGenerator() {
    }

    /**
     * @return a new random key, 32 hex digits with no separators, that no other call returns
     */
    public String generateKey() {
        // A random UUID without its four hyphens: 36 characters become 32 lower-case hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
