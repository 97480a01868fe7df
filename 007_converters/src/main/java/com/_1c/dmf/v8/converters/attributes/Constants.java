package com._1c.dmf.v8.converters.attributes;

import java.util.UUID;

/**
 * Values shared by the converters.
 */
public final class Constants {
    /**
     * The all-zero UUID: no chart of accounts, no accounting flag, a top-level predefined item.
     */
    public static final UUID UUID_NULL = new UUID(0L, 0L);

    /**
     * UUID_NULL as the 16 bytes of a binary reference id: the "not predefined" marker.
     */
    public static final byte[] UUID_NULL_AS_BINARY = new byte[16];

    private Constants() {
    }
}
