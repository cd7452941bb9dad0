/*
 * Static helpers: one walks up the view tree to the nearest LaureneLayout, the other drains an
 * input stream into a String.
 */
package com.zenvavo.laurene4020.io;

import android.view.View;

import com.zenvavo.laurene4020.objects.LaureneLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Utils
{
    public static View findLaureneAncestor(View startFrom)
    {
        View result = startFrom;
        View root = startFrom.getRootView();

        // With no LaureneLayout above, the loop stops at the root, so the root is returned, not
        // null; a LaureneLayout start view is returned unchanged.
        while ((result != root) && !(result instanceof LaureneLayout))
            result = (View) result.getParent();

        return result;
    }

    public static String readToString(InputStream inputStream) throws IOException
    {
        byte[] buffer;
        int bytesRead;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        buffer = new byte[1024];
        bytesRead = inputStream.read(buffer);

        // read returns -1 at end of stream, which ends the loop.
        while (bytesRead > 0)
        {
            outputStream.write(buffer, 0, bytesRead);
            bytesRead = inputStream.read(buffer);
        }

        buffer = outputStream.toByteArray();

        // Decodes with the platform default charset, and the stream is left open.
        return((new String(buffer)));
    }
}
