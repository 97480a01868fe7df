package com._1c.dmf.common;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The binary layout of reference ids.
 */
public final class ReferenceIdHelper
{
    private ReferenceIdHelper()
    {
    }

    /**
     * @return the 16 bytes of the id: the most significant half first, each half big-endian
     */
    public static byte[] referenceIdToByteArray(UUID id)
    {
        return ByteBuffer.allocate(16)
            .putLong(id.getMostSignificantBits())
            .putLong(id.getLeastSignificantBits())
            .array();
    }
}
