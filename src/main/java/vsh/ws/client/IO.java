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
        // The array is sized from available() at call time and filled by one read() call; any
        // bytes that call does not deliver stay zero.
        int allSize = inputStream.available();
        byte[] allContent = new byte[allSize];
        
        inputStream.read(allContent);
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
        FileInputStream afis = new FileInputStream(inputFileName);
        String asString = readAllString(afis);
        return asString;
    }
}
