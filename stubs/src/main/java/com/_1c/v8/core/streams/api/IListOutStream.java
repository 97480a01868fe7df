// Stand-in for the maker's list-stream library, which no registry serves: the writer side of the
// brace-list text format (see text.TextListOutStream).
package com._1c.v8.core.streams.api;

import java.util.UUID;

public interface IListOutStream extends AutoCloseable
{
    void putBeginOfList();

    void putEndOfList();

    void put(String value);

    void put(UUID value);

    void put(int value);

    void put(boolean value);

    @Override
    void close();
}
