package vsh.ws.client;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

public class IOTest
{
    @Test
    public void readAllStringGivesBackTheFileText() throws IOException
    {
        File file = Files.createTempFile("io", ".txt").toFile();
        file.deleteOnExit();
        String text = "OUTPUT:sedfit_output.dat:1 2:3\nsecond line\n";
        Files.write(file.toPath(), text.getBytes());
        try (InputStream inputStream = new FileInputStream(file))
        {
            assertEquals(text, IO.readAllString(inputStream));
        }
    }
}
