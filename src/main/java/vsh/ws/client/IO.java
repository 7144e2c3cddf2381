/*
 * Static helpers that read a whole stream, as bytes or as a string, and read a whole named file as
 * a string, closing the file afterwards.
 */
package vsh.ws.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IO
{
    public static
    byte[] readAll(InputStream inputStream)
        throws IOException
    {
        // Reads until the end of the stream, however many bytes available() reports.
        return inputStream.readAllBytes();
    }

    public static
    String readAllString(InputStream inputStream)
        throws IOException
    {
        // The bytes are decoded with the platform default charset.
        return new String(readAll(inputStream));
    }
    
    static
    String readAllFileString(String inputFileName)
        throws IOException
    {
        try (FileInputStream afis = new FileInputStream(inputFileName))
        {
            return readAllString(afis);
        }
    }
}
