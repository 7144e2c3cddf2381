/*
 * Starts two WebSocket servers once for the whole class: the SedFittingServerStub endpoint on its
 * fixed PORT, and ScriptedServer on a free port. Each test writes a config.properties into a fresh
 * working directory and runs a client's main in a child JVM there. It then checks the exit status,
 * the files written in that directory and the merged console text that run leaves in output.
 */
package vsh.ws.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vsh.ws.stub.SedFittingServerStub;

/**
 * Runs each program as a user does, in a child JVM with its own working directory, against the
 * server stand-in on port 8080 (which must be free), or against a scripted server for the OUTPUT
 * rules.
 */
public class SedFittingClientsTest
{
    /**
     * Status 232 is 1000, the WebSocket normal-closure code, cut to the eight bits a process exit
     * status keeps (1000 % 256 = 232).
     */
    private static final int NORMAL_CLOSURE_EXIT_STATUS = 1000 % 256;

    private static Server stub;
    private static Server scripted;
    private static int scriptedPort;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String output;

    /**
     * Sends the salt, then on exec the replies that a test sets, then nothing more.
     */
    @ServerEndpoint("/SedFitting")
    public static class ScriptedServer
    {
        /**
         * This is static because the server makes a new endpoint instance for each connection. A
         * test assigns it before calling run, and the value stays in place for later tests.
         */
        static String[] replies = {};

        @OnOpen
        public void onOpen(Session session) throws IOException
        {
            // Sends the bare salt tag, without the ":" and UUID that SedFittingServerStub appends.
            session.getBasicRemote().sendText(VshWsClientSedFittingDev.TAG_SALT);
        }

        @OnMessage
        public void onMessage(Session session, String message) throws IOException
        {
            // Messages other than exec, such as send:<command>, get no reply, and nothing is sent
            // after the scripted replies.
            if (message.equals(VshWsClientSedFittingDev.TAG_EXEC))
            {
                for (String reply : replies)
                {
                    session.getBasicRemote().sendText(reply);
                }
            }
        }
    }

    @BeforeClass
    public static void startServers() throws Exception
    {
        stub = SedFittingServerStub.start(SedFittingServerStub.class, SedFittingServerStub.PORT);
        // Binding port 0 lets the OS pick a free port; try-with-resources closes the socket so
        // ScriptedServer can bind the same port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            scriptedPort = socket.getLocalPort();
        }
        scripted = SedFittingServerStub.start(ScriptedServer.class, scriptedPort);
    }

    @AfterClass
    public static void stopServers()
    {
        stub.stop();
        scripted.stop();
    }

    @Test
    public void fittingClientWritesTheOutputOfItsCommand() throws Exception
    {
        File dir = workDir("database=sedfit\n");
        // The stub sends back the command it received, so sedfit_output.dat holds the argument
        // followed by a newline.
        assertEquals(NORMAL_CLOSURE_EXIT_STATUS, run(dir, VshWsClientSedFitting.class, "fit:a=1"));
        assertEquals("fit:a=1\n", read(dir, "sedfit_output.dat"));
        // with no argument the built-in command goes out with a single send tag
        assertEquals(NORMAL_CLOSURE_EXIT_STATUS, run(dir, VshWsClientSedFitting.class));
        // The file still begins with the first run's line, so the second run added to it rather
        // than replacing it. The built-in command that run sent begins with sedpar=.
        assertTrue(read(dir, "sedfit_output.dat").startsWith("fit:a=1\nsedpar="));
    }

    @Test
    public void fittingClientWithoutConfigLogsAndMakesNoConnection() throws Exception
    {
        File dir = folder.newFolder("work");
        // Status 0, not 232: without config.properties the program logs a SEVERE line naming the
        // file and never prints "connecting".
        assertEquals(0, run(dir, VshWsClientSedFitting.class, "fit"));
        assertTrue(output, output.contains("SEVERE") && output.contains("config.properties"));
        assertFalse(output, output.contains("connecting"));
    }

    @Test
    public void devClientConnectsToTheFirstConfiguredServer() throws Exception
    {
        // Servers are host:port entries split by ';'. unknown.invalid is under a reserved
        // top-level domain that never resolves, so the output can only come from the localhost
        // entry.
        File dir = workDir("servers=localhost:" + SedFittingServerStub.PORT + ";unknown.invalid:1\n");
        assertEquals(NORMAL_CLOSURE_EXIT_STATUS, run(dir, VshWsClientSedFittingDev.class, "fit:dev"));
        assertEquals("fit:dev\n", read(dir, "sedfit_output.dat"));
    }

    @Test
    public void devClientOutputRules() throws Exception
    {
        // Traced: fit.dat gets "1 2:3", so only the colon after the name splits. The two nameless
        // lines go to sedfit_output.0 and sedfit_output.1 in order. ../x is refused with a log
        // line, and after.dat is still written, so a refusal does not end the run.
        ScriptedServer.replies = new String[] {
            "OUTPUT:fit.dat:1 2:3", "OUTPUT:first", "OUTPUT:second", "OUTPUT:../x:outside",
            "OUTPUT:after.dat:written", "end" };
        File dir = workDir("servers=localhost:" + scriptedPort + "\n");
        assertEquals(NORMAL_CLOSURE_EXIT_STATUS, run(dir, VshWsClientSedFittingDev.class, "fit"));
        assertEquals("1 2:3", read(dir, "fit.dat"));
        assertEquals("first", read(dir, "sedfit_output.0"));
        assertEquals("second", read(dir, "sedfit_output.1"));
        assertFalse(new File(folder.getRoot(), "x").exists());
        assertTrue(output, output.contains("outside the current directory"));
        assertEquals("written", read(dir, "after.dat"));
    }

    private File workDir(String configuration) throws IOException
    {
        File dir = folder.newFolder("work");
        Files.write(new File(dir, "config.properties").toPath(), configuration.getBytes());
        return dir;
    }

    private static String read(File dir, String name) throws IOException
    {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    /**
     * Starts the program's main as the README does, the fixed-address one with the stand-in
     * hosts file, and returns its exit status.
     */
    private int run(File dir, Class<?> program, String... args) throws Exception
    {
        List<String> command = new ArrayList<>();
        // Uses the java binary and class path of the JVM running the test, so the child loads the
        // same classes.
        command.add(System.getProperty("java.home") + "/bin/java");
        if (program == VshWsClientSedFitting.class)
        {
            // jdk.net.hosts.file makes the child resolve host names from this file instead of the
            // system resolver. The relative path is taken from the test's own working directory.
            command.add("-Djdk.net.hosts.file=" + new File("stubs/hosts").getAbsolutePath());
        }
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), program.getName()));
        command.addAll(Arrays.asList(args));
        File log = new File(folder.getRoot(), "log");
        // The child runs in dir, so config.properties and the output files resolve there. The log
        // under the folder root is rewritten on each run, so output holds only this run's text.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
            .redirectOutput(log).start();
        assertTrue("the program did not end", process.waitFor(60, TimeUnit.SECONDS));
        output = new String(Files.readAllBytes(log.toPath()));
        return process.exitValue();
    }
}
