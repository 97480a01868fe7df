// Stand-in for the maker's list-stream library, which no registry serves: the reader side of the
// brace-list text format (see text.TextListInStream).
package com._1c.v8.core.streams.api;

import java.util.UUID;

public interface IListInStream extends AutoCloseable
{
    void getBeginOfList();

    void getEndOfList();

    String getString();

    UUID getUuid();

    int getInt();

    boolean getBoolean();

    /**
     * @return true when a comma follows, which is then consumed; false before the end of the list
     */
    boolean getComma();

    /**
     * Skips the remaining elements of the current list and stops before its closing brace.
     */
    void skipListContent();

    @Override
    void close();
}
