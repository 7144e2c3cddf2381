/*
 * Checks that IO.readAllString returns a whole stream, whether it comes from a file or from
 * chained streams, and that IO.readAllFileString returns a file's text and closes what it opens.
 */
package vsh.ws.client;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;

import org.junit.Test;

public class IOTest
{
    @Test
    public void readAllStringGivesBackTheWholeStream() throws IOException
    {
        File file = Files.createTempFile("io", ".txt").toFile();
        file.deleteOnExit();
        // The colons and newlines make any read that stops at a line end or splits on ':' fail the
        // comparison.
        String text = "OUTPUT:sedfit_output.dat:1 2:3\nsecond line\n";
        Files.write(file.toPath(), text.getBytes());
        try (InputStream inputStream = new FileInputStream(file))
        {
            assertEquals(text, IO.readAllString(inputStream));
        }
        // available() reports only the first part of a stream made of two
        InputStream twoParts = new SequenceInputStream(new ByteArrayInputStream("OUTPUT:".getBytes()),
            new ByteArrayInputStream("a:b".getBytes()));
        assertEquals("OUTPUT:a:b", IO.readAllString(twoParts));
        // The entries of /proc/self/fd, which Linux provides, are this process's open descriptors,
        // so an equal count after the call shows the file was closed.
        int openFiles = new File("/proc/self/fd").list().length;
        assertEquals(text, IO.readAllFileString(file.getPath()));
        assertEquals("the file is left open", openFiles, new File("/proc/self/fd").list().length);
    }
}
