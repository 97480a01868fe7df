// Stand-in for the maker's list-stream library, which no registry serves. It writes the brace-list
// text: {elem,elem,...}, where an element is a nested list, a quoted string ("" for an embedded
// quote), a bare UUID, a decimal int or a boolean as 1/0. A nested list starts on a new line.
package com._1c.v8.core.streams.text;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.UUID;

import com._1c.v8.core.streams.api.IListOutStream;

public class TextListOutStream implements IListOutStream
{
    private final Writer writer;
    private final String lineSeparator;
    private int depth;
    private boolean firstInList = true;

    public TextListOutStream(Writer writer, String lineSeparator)
    {
        this.writer = writer;
        this.lineSeparator = lineSeparator;
    }

    @Override
    public void putBeginOfList()
    {
        element(depth > 0 ? lineSeparator + "{" : "{");
        depth++;
        firstInList = true;
    }

    @Override
    public void putEndOfList()
    {
        depth--;
        firstInList = false;
        write("}");
    }

    @Override
    public void put(String value)
    {
        element('"' + value.replace("\"", "\"\"") + '"');
    }

    @Override
    public void put(UUID value)
    {
        element(value.toString());
    }

    @Override
    public void put(int value)
    {
        element(Integer.toString(value));
    }

    @Override
    public void put(boolean value)
    {
        element(value ? "1" : "0");
    }

    @Override
    public void close()
    {
        try
        {
            writer.close();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private void element(String text)
    {
        write(firstInList ? text : "," + text);
        firstInList = false;
    }

    private void write(String text)
    {
        try
        {
            writer.write(text);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
