/*
 * Converts saved context blocks between bytes and Base64 text in both directions.
 */
package com.zenvavo.laurene4020.io;

import android.util.Base64;

import java.io.IOException;

/**
 * Text form of the saved calculator context blocks: Base64, as the current version saves the
 * same blocks under the same keys.
 */
public final class StringByteCodec
{
    public static String encode(byte[] data)
    {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static byte[] decode(String text) throws IOException
    {
        try
        {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e)
        {
            // Only a malformed string becomes an IOException, so callers handle bad saved text
            // through one checked exception.
            throw new IOException("not a saved context block", e);
        }
    }
}
