/*
 * Command-line WebSocket client that connects to a fixed server URI, sends one SED fitting
 * command, asks the server to run it and saves each OUTPUT message as a file in the working
 * directory. The static newInstance methods build the endpoint and wait up to 15 seconds for an
 * asynchronous connection, and main then runs shellOperation on its own thread. shellOperation and
 * the WebSocket callbacks share _session, _messages and _exec_done, and shellOperation polls the
 * shared state every 150 ms. onClose ends the process.
 */
package vsh.ws.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.ClientEndpoint;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;

/**
 * WebSocket client that sends a SED fitting command to the server, executes it
 * and stores the received output files in the current directory.
 */
@ClientEndpoint
public class VshWsClientSedFitting extends Endpoint implements MessageHandler.Whole<String>
{

    /**
     * Only TAG_SEND, TAG_EXEC, TAG_END and TAG_OUTPUT are referenced here. The first two form
     * outgoing messages, and the last two are matched as prefixes of incoming ones.
     */
    public static final String TAG_SALT = "salt";
    public static final String TAG_SEND = "send";
    public static final String TAG_OK = "ok";
    public static final String TAG_LOG = "log";
    public static final String TAG_EXEC = "exec";
    public static final String TAG_OK_EXEC = "ok:exec:start";
    public static final String TAG_OUTPUT = "OUTPUT";
    public static final String SED_FIT_OUTPUT_FILE = "sedfit_output.dat";
    public static final String SED_FIT_OUTPUT_FILE_NAME_PREFIX = "sedfit_output.";
    public static final String TAG_END = "end";
    /**
     * False selects the asynchronous connect with a timeout in newInstance. True uses the blocking
     * connectToServer call instead.
     */
    private static final boolean SYNCHRONOUS = false;

    private static final String D_PROTOCOL = "ws://";
    private static final String D_HOST = "sedfit-server.example";
    private static final String D_PORT = ":8080";
    private static final String D_WEB_APP = "/vsh-ws-server";
    private static final String D_END_POINT = "/SedFitting";

    /**
     * The parts are joined in the order protocol, host, port, web application, endpoint path, so
     * D_PORT keeps its leading colon and both paths keep their leading slash.
     */
    private static final String defaultURI = D_PROTOCOL + D_HOST + D_PORT + D_WEB_APP + D_END_POINT;

    private static final String defaultServer = D_HOST + D_PORT;

    private static final long timeout = 15L; // ~15 seconds

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, passed to Tyrus as the client's incoming buffer size.
     */
    private static final int MAX_SIZE = 10 * 1024 * 1024; // 10 MegaBytes

    private static String DEFAULT_CONFIG_PROPERTIES = "config.properties";

    /**
     * @param args
     */
    public static void main(String[] args)
    {
        // Without arguments a built-in fitting call is used. Only args[0] is ever read, by
        // shellOperation, which puts send: in front of it.
        if (args.length == 0)
        {
            args = new String[1];
            args[0] = "sedpar=vialactea_tap_sedfit_v7( [1100,870,500,350,250,70,22], [5.537,10.56,110.798,210.906,660.184,592.131,10.421], [0.427,0.194726,0.325406,4.84341,16.768,27.4032,0.134373], [1,1,1,1,1,1,1],7992.19,0.8,sed_weights=[1,1,1], use_wave=[1100,870,500,350,250,70,22], outdir='./',delta_chi2=3)";
        }

        try
        {
            VshWsClientSedFitting client = newInstance(args);
            client.shellOperation();
        } catch (Exception ex)
        {
            Logger.getLogger(VshWsClientSedFitting.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     *
     * @param args
     */
    public static VshWsClientSedFitting newInstance(String[] args)
    {
        try
        {
            Properties configuration = new Properties();

            // A missing or unreadable file throws IOException here. The outer catch logs it and
            // returns null, so no connection is attempted.
            try (FileInputStream configStream = new FileInputStream(DEFAULT_CONFIG_PROPERTIES))
            {
                configuration.load(configStream);
            }
            String dbName = configuration.getProperty("database");

            String currentServer = defaultServer;

            try
            {
                URI anUri = new URI(defaultURI);
                return newInstance(args, anUri);

            } catch (URISyntaxException e)
            {
                // Each connection failure is printed to standard error and turned into a null
                // result, the same result a timeout gives in the two-argument overload.
                e.printStackTrace(System.err);
                return null;
            } catch (InterruptedException e)
            {
                e.printStackTrace(System.err);
                return null;
            } catch (DeploymentException ex)
            {
                ex.printStackTrace(System.err);
                return null;
            } catch (ExecutionException ex)
            {
                ex.printStackTrace(System.err);
                return null;
            } catch (IOException ex)
            {
                ex.printStackTrace(System.err);
                return null;
            }
        } catch (IOException ex)
        {
            Logger.getLogger(VshWsClientSedFitting.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     *
     * @param args
     */
    public static VshWsClientSedFitting newInstance(String[] args, URI anUri) throws DeploymentException, InterruptedException, ExecutionException, IOException
    {
        // The endpoint instance is created before connecting, because the container calls its
        // onOpen and onMessage once the handshake succeeds.
        VshWsClientSedFitting epClient = new VshWsClientSedFitting(args);

        ClientEndpointConfig epConfig = ClientEndpointConfig.Builder.create().build();

        ClientManager epClientManager = ClientManager.createClient();
        epClientManager.getProperties().put("org.glassfish.tyrus.incomingBufferSize", MAX_SIZE); // 10 MegaBytes

        Session aSession = null;

        if (SYNCHRONOUS)
        {
            aSession = epClientManager.connectToServer(epClient, epConfig, anUri);
        } else
        {
            System.out.println("connecting .... ");
            Future<Session> future = epClientManager.asyncConnectToServer(epClient, epConfig, anUri);
            // wait up to timeout seconds for the session
            try
            {
                // On timeout the pending connect is cancelled, the session stays null and null is
                // returned. Other connect failures reach the caller as ExecutionException.
                aSession = future.get(timeout, TimeUnit.SECONDS);
            } catch (TimeoutException ex)
            {
                System.err.println("Connection Timeout");
                future.cancel(true);
                Logger.getLogger(VshWsClientSedFitting.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        if (aSession != null)
        {
            System.out.println(".... sessionID : " + aSession.getId());
            System.out.println(".... ok ");
            return epClient;
        }

        return null;
    }

    private PrintStream out = null;
    private BufferedReader in = null;
    private EndpointConfig _endpointConfig = null;
    private Session _session = null;
    /**
     * Created in onOpen and null until then, which is what shellOperation's first wait loop checks
     * for. volatile makes the new list reference visible to the polling thread.
     */
    volatile ArrayList<String> _messages = null;
    /**
     * -1 before the session opens, reset to 0 by onOpen and incremented once per received message,
     * so it equals the number of entries in _messages.
     */
    long _messageCount = -1L;
    private String[] _arguments;
    private boolean _exec_start = false;
    /**
     * Set by onMessage on the container's thread and polled by shellOperation, hence volatile.
     * True means a message starting with end has arrived.
     */
    private volatile boolean _exec_done = false;

    // if true the received output is appended to an existing file with the same name,
    // if false the file is overwritten
    private boolean SED_FIT_OUTPUT_APPEND = true;

    private VshWsClientSedFitting(String[] args)
    {
        _arguments = args;
    }

    @Override
    @OnMessage
    public void onMessage(String message)
    {
        // Every message is echoed and stored before dispatch, and this relies on onOpen having
        // created _messages.
        System.out.println("< " + message);
        _messages.add(message);
        ++_messageCount;
        // The test is a prefix match, so any message beginning with end, e.g. end:0, sets
        // _exec_done. OUTPUT is only checked when this test fails.
        if (message.startsWith(VshWsClientSedFitting.TAG_END))
        {
            _exec_done = true;//notify exec end
        } else if (message.startsWith(TAG_OUTPUT))
        {
            onMessageOutput(message);
        }
    }

    private boolean isAlive()
    {
        return (_session == null);
    }

    @OnOpen
    public void onOpen(Session sn, EndpointConfig ec)
    {

        System.out.println("onOpen");
        this._session = sn;
        this._endpointConfig = ec;
        this._messageCount = 0L;
        this._messages = new ArrayList<String>();
        // Registers this object as the whole-text handler, so each incoming text message reaches
        // onMessage as one string.
        this._session.addMessageHandler(this);

        Set<MessageHandler> messageHandlers = _session.getMessageHandlers();
        for (MessageHandler messageHandler : messageHandlers)
        {
            System.out.println("messageHandler:" + messageHandler.getClass());
        }

        Map<String, Object> userProperties = _endpointConfig.getUserProperties();
        for (String propName : userProperties.keySet())
        {
            String propValue = userProperties.get(propName).toString();
            System.out.println("property: <" + propName + "," + propValue + ">");
        }
        _exec_start = false;
        _exec_done = false;
        System.out.println("_exec_start " + _exec_start);
        System.out.println("_exec_done " + _exec_done);

    }

    @Override
    @OnClose
    public void onClose(Session session, CloseReason closeReason)
    {
        super.onClose(session, closeReason);
        System.out.println("onClose " + closeReason.getReasonPhrase());
        // Ends the whole JVM with the close code as status, e.g. 1000 for the NORMAL_CLOSURE sent
        // by shellOperation.
        System.exit(closeReason.getCloseCode().getCode());

    }

    @Override
    @OnError
    public void onError(Session session, Throwable thr)
    {
        // Only reports the error. _exec_done is left unchanged, so shellOperation's wait ends only
        // through an end message or a close.
        super.onError(session, thr);
        System.out.println("onError ");
        thr.printStackTrace(System.err);
    }

    public static void sleep(int millis)
    {
        try
        {
            // An interrupt is logged and the method returns early. Callers loop again, so an
            // interrupt only shortens one pause.
            Thread.sleep(millis);
        } catch (InterruptedException ex)
        {
            Logger.getLogger(VshWsClientSedFitting.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Runs the exchange on the calling thread. It waits for the first message, sends the command
     * prefixed by send:, pauses 150 ms, sends exec, waits for an end message, then closes and
     * waits for the session to shut. Each wait is a 150 ms sleep loop with no upper limit.
     */
    protected void shellOperation() throws IOException
    {
        this.in = new BufferedReader(new InputStreamReader(System.in));
        this.out = System.out;

        // wait for the first message (the salt)
        while (_messages == null || _messages.isEmpty())
        {
            sleep(1 * 150);
        }
        String salt = _messages.get(0);
        System.out.println(" " + salt);
        RemoteEndpoint.Basic basicRemote = _session.getBasicRemote();
        String inCommand = this._arguments[0];
        System.out.println("### START -------");
        System.out.println(inCommand);
        System.out.println("### END -------");
        String message = TAG_SEND + ":" + inCommand;
        basicRemote.sendText(message);
        // give a time to the server.
        sleep(1 * 150);
        basicRemote.sendText(TAG_EXEC);
        _exec_start = true;//notify exec start
        _exec_done = false;
        while (!_exec_done)
        {
            sleep(1 * 150);
        }
        // The isOpen loop waits for the close handshake. onClose, when the container calls it,
        // exits the process with this close code.
        CloseReason sessionClose = new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "THANK-YOU!");
        _session.close(sessionClose);
        System.out.println("### END -------");
        while (_session.isOpen())
        {
            sleep(1 * 150);
        }
        System.out.println("### THANK-YOU!");
    }

    private void onMessageOutput(String message)
    {
        try
        {
            // Messages have the form OUTPUT:name:data. For OUTPUT:fit.dat:1 2 3 the name is
            // fit.dat and the data is 1 2 3, and any colons inside the data are kept.
            String outputFileName = getFileName(message);
            String outputFileData = getFileData(message);

            // write the received data to a file in the current directory
            FileOutputStream fos = new FileOutputStream(outputFile(outputFileName), SED_FIT_OUTPUT_APPEND);
            fos.write(outputFileData.getBytes());
            fos.flush();
            fos.close();

        } catch (IOException ex)
        {
            // Catches a name rejected by outputFile as well as write errors. Only that message is
            // skipped, and the session goes on.
            Logger.getLogger(VshWsClientSedFitting.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private File outputFile(String fileName) throws IOException
    {
        // Both paths are made canonical, so .. segments and symbolic links are resolved before the
        // check. For example ../x resolves to the parent directory and is rejected, and so is the
        // name . because it resolves to the directory itself.
        File baseDir = new File(".").getCanonicalFile();
        File outputFile = new File(baseDir, fileName).getCanonicalFile();
        if (outputFile.equals(baseDir) || !outputFile.toPath().startsWith(baseDir.toPath()))
        {
            throw new IOException("Output file is outside the current directory: " + fileName);
        }
        return outputFile;
    }

    private String getFileName(String message)
    {
        char separator_char = ':';
        int i = 0;
        // The command ends at the first ':' and the name at the second. A message with fewer than
        // two ':' makes extractField throw StringIndexOutOfBoundsException.
        String messageCommand = extractField(message, separator_char, i);
        // i stays 0 because extractField works on its own copy of the index. Positions are
        // therefore rebuilt from field lengths, with +1 skipping each ':'.
        int startPos = i;
        startPos += messageCommand.length();
        ++startPos;
        String fileNameString = extractField(message, separator_char, startPos);
        return fileNameString;
    }

    private String getFileData(String message)
    {
        char separator_char = ':';
        int i = 0;
        String messageCommand = extractField(message, separator_char, i);
        int startPos = i;
        startPos += messageCommand.length();
        ++startPos;//skip the separator
        String fileNameString = extractField(message, separator_char, startPos);
        // Continuing the example, 7 + 7 + 1 = 15 is the first data index, and the data runs to the
        // end of the message.
        startPos += fileNameString.length();//fileNameString
        ++startPos;//skip the separator
        int endPos = message.length();
        return message.substring(startPos, endPos);
    }

    /**
     * Collects characters from index i up to, but not including, the next separator, and i must
     * point inside the message. A field that starts on a separator comes back empty, e.g. the name
     * in OUTPUT::x.
     */
    private String extractField(String message, char separator_char, int i)
    {
        StringBuilder aStrBuilder = new StringBuilder();
        char currChar = message.charAt(i);
        while (currChar != separator_char)
        {
            aStrBuilder.append(currChar);
            currChar = message.charAt(++i);
        }
        return aStrBuilder.toString();
    }
}
