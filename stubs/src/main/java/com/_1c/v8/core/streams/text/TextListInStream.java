// Stand-in for the maker's list-stream library, which no registry serves. It reads the brace-list
// text that TextListOutStream writes, allowing whitespace and line breaks between tokens. Every
// get* of an element first skips at most one comma before it.
package com._1c.v8.core.streams.text;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.UUID;

import com._1c.v8.core.streams.api.IListInStream;

public class TextListInStream implements IListInStream
{
    private final Reader reader;
    private final String text;
    private int pos;

    public TextListInStream(Reader reader)
    {
        this.reader = reader;
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        try
        {
            for (int n; (n = reader.read(buffer)) >= 0; )
            {
                sb.append(buffer, 0, n);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        this.text = sb.toString();
    }

    @Override
    public void getBeginOfList()
    {
        startElement();
        expect('{');
    }

    @Override
    public void getEndOfList()
    {
        skipSpace();
        expect('}');
    }

    @Override
    public String getString()
    {
        startElement();
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true)
        {
            char c = next();
            if (c == '"')
            {
                if (pos >= text.length() || text.charAt(pos) != '"')
                {
                    return sb.toString();
                }
                pos++;
            }
            sb.append(c);
        }
    }

    @Override
    public UUID getUuid()
    {
        return UUID.fromString(bareToken());
    }

    @Override
    public int getInt()
    {
        return Integer.parseInt(bareToken());
    }

    @Override
    public boolean getBoolean()
    {
        String token = bareToken();
        if (!token.equals("0") && !token.equals("1"))
        {
            throw new IllegalArgumentException("boolean expected at " + pos + ": " + token);
        }
        return token.equals("1");
    }

    @Override
    public boolean getComma()
    {
        skipSpace();
        if (pos < text.length() && text.charAt(pos) == ',')
        {
            pos++;
            return true;
        }
        return false;
    }

    @Override
    public void skipListContent()
    {
        int depth = 0;
        while (true)
        {
            skipSpace();
            char c = peek();
            if (c == '}' && depth == 0)
            {
                return;
            }
            if (c == '"')
            {
                getString();
                continue;
            }
            depth += c == '{' ? 1 : c == '}' ? -1 : 0;
            pos++;
        }
    }

    @Override
    public void close()
    {
        try
        {
            reader.close();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private void startElement()
    {
        skipSpace();
        if (pos < text.length() && text.charAt(pos) == ',')
        {
            pos++;
            skipSpace();
        }
    }

    private String bareToken()
    {
        startElement();
        int begin = pos;
        while (pos < text.length() && ",{}\"".indexOf(text.charAt(pos)) < 0
            && !Character.isWhitespace(text.charAt(pos)))
        {
            pos++;
        }
        return text.substring(begin, pos);
    }

    private void skipSpace()
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
        {
            pos++;
        }
    }

    private void expect(char expected)
    {
        char c = next();
        if (c != expected)
        {
            throw new IllegalArgumentException("'" + expected + "' expected at " + (pos - 1) + ", found '" + c + "'");
        }
    }

    private char peek()
    {
        if (pos >= text.length())
        {
            throw new IllegalArgumentException("unexpected end of the list text");
        }
        return text.charAt(pos);
    }

    private char next()
    {
        char c = peek();
        pos++;
        return c;
    }
}
