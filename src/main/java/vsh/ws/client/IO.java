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
        byte[] allContent = inputStream.readAllBytes();
        return allContent;
    }

    public static
    String readAllString(InputStream inputStream)
        throws IOException
    {
        byte[] allContent = readAll(inputStream);
        // Bytes are decoded with the platform default charset.
        String asString = new String(allContent);
        return asString;
    }
    
    static
    String readAllFileString(String inputFileName)
        throws IOException
    {
        try (FileInputStream afis = new FileInputStream(inputFileName))
        {
            String asString = readAllString(afis);
            return asString;
        }
    }
}
