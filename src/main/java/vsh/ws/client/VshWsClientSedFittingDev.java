/*
 * Command-line WebSocket client that sends one SED fitting command to a server, asks it to run the
 * command and saves each OUTPUT message as a file in the working directory. newInstance takes the
 * server from the first entry of the servers property in config.properties when there is one,
 * builds the URI and waits up to 15 seconds for an asynchronous connection. shellOperation drives
 * the exchange on the main thread, polling every 150 ms while the WebSocket callbacks fill
 * _messages and set _exec_done. OUTPUT messages without a data field are stored under numbered
 * generated names.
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
public class VshWsClientSedFittingDev extends Endpoint implements MessageHandler.Whole<String>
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
     * This is the same address as in VshWsClientSedFitting, assembled from the pieces
     * above.
     */
    private static final String defaultURI = D_PROTOCOL + D_HOST + D_PORT + D_WEB_APP + D_END_POINT;
    /**
     * Host-and-port fallback, used when config.properties or its servers property is missing. The
     * URI is built as protocol + server + web app + endpoint.
     */
    private static final String defaultServer = D_HOST + D_PORT;

    private static final long timeout = 15L; // ~15 seconds

    private static final int MAX_SIZE = 10 * 1024 * 1024; // 10 MegaBytes

    private static String DEFAULT_CONFIG_PROPERTIES = "config.properties";

    /**
     * @param args
     */
    public static void main(String[] args)
    {
        // Without arguments a built-in command is used. Only args[0] is read, and shellOperation
        // puts send: in front of it.
        if (args.length == 0)
        {
            args = new String[1];
            args[0] = "send:sedpar=vialactea_tap_sedfit_v7( [1100,870,500,350,250,70,22], [5.537,10.56,110.798,210.906,660.184,592.131,10.421], [0.427,0.194726,0.325406,4.84341,16.768,27.4032,0.134373], [1,1,1,1,1,1,1],7992.19,0.8,sed_weights=[1,1,1], use_wave=[1100,870,500,350,250,70,22], outdir='./',delta_chi2=3)";
            args[0] = "sedfitgrid_engine_thick_vialactea,[250,160,70],[660.184,747.864,592.131],20,[7, 40, 50] ,[2, 2, 1] ,[10, 300, 100], [1, 1, 1],7992.19,[0.1, 300],lambdagb,flussogb,mtk,ttk,btk,l0,sizesec,ltk,dmtk,dtk,dl0,errorbars=[16.768,10.8736,27.4032],ulimit=[0,0,0],printfile= 'sedfit_output.dat'";
        }

        // avvio del client
        try
        {
            VshWsClientSedFittingDev client = newInstance(args);
            client.shellOperation();
        } catch (Exception ex)
        {
            Logger.getLogger(VshWsClientSedFittingDev.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     *
     * @param args
     */
    public static VshWsClientSedFittingDev newInstance(String[] args)
    {
        try
        {
            String currentServer = defaultServer;
            // se esiste "config.properties" prendere il primo elemento della lista di servers
            File configFile = new File(DEFAULT_CONFIG_PROPERTIES);
            // A missing file, or a file without a servers property, leaves defaultServer in place.
            // An existing file that cannot be read throws to the outer catch, which logs it and
            // returns null.
            if (configFile.exists())
            {
                Properties configuration = new Properties();
                try (FileInputStream configStream = new FileInputStream(DEFAULT_CONFIG_PROPERTIES))
                {
                    configuration.load(configStream);
                }

                String serverList = configuration.getProperty("servers");
                if (serverList != null)
                {
                    // For servers=a:8080;b:9090 this gives [a:8080, b:9090], and the connection
                    // goes to a:8080. Each entry must carry its own port, because it replaces both
                    // D_HOST and D_PORT.
                    String[] servers = serverList.split(";");

                    // POLICY: TAKE THE FIRST SERVER IN THE CONFIG.PROPERTIES
                    currentServer = servers[0];
                }
            }

            try
            {
                // A malformed server entry surfaces here as URISyntaxException. Like a connection
                // failure, it is printed and turned into a null result.
                URI anUri = new URI(D_PROTOCOL + currentServer + D_WEB_APP + D_END_POINT);
                return newInstance(args, anUri);

            } catch (URISyntaxException e)
            {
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
            Logger.getLogger(VshWsClientSedFittingDev.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     *
     * @param args
     */
    public static VshWsClientSedFittingDev newInstance(String[] args, URI anUri) throws DeploymentException, InterruptedException, ExecutionException, IOException
    {
        VshWsClientSedFittingDev epClient = new VshWsClientSedFittingDev(args);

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
                // If no session arrives within the timeout, the pending connect is cancelled and
                // null is returned. A failed connect reaches the caller as ExecutionException.
                aSession = future.get(timeout, TimeUnit.SECONDS);
            } catch (TimeoutException ex)
            {
                System.err.println("Connection Timeout");
                future.cancel(true);
                Logger.getLogger(VshWsClientSedFittingDev.class.getName()).log(Level.SEVERE, null, ex);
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
    /**
     * Next suffix for generated output names. It starts at 0 for each client and grows by one for
     * each OUTPUT message that has no data field.
     */
    private int outputCount = 0;

    private VshWsClientSedFittingDev(String[] args)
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
        if (message.startsWith(VshWsClientSedFittingDev.TAG_END))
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
            Thread.sleep(millis);
        } catch (InterruptedException ex)
        {
            Logger.getLogger(VshWsClientSedFittingDev.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Runs the exchange on the calling thread. It waits for the first message, sends the command
     * prefixed by send:, pauses 150 ms, sends exec, waits for an end message, then closes and
     * waits for the session to shut. Each wait is an unbounded 150 ms sleep loop.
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
            // getFileName runs once per message and before getFileData, because it may take a
            // number from outputCount.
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
            Logger.getLogger(VshWsClientSedFittingDev.class.getName()).log(Level.SEVERE, null, ex);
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
        // A missing ':' does not throw here, because extractField stops at the end of the
        // message.
        String messageCommand = extractField(message, separator_char, i);
        // i stays 0 because extractField works on its own copy of the index, so positions are
        // rebuilt from field lengths with +1 per ':'.
        int startPos = i;
        // For OUTPUT:fit.dat:1 2, the command is OUTPUT, startPos becomes 0 + 6 + 1 = 7, and the
        // name field read from there is fit.dat.
        startPos += messageCommand.length();
        ++startPos;
        String fileNameString = extractField(message, separator_char, startPos);

        // startPos now points past the name's separator: 7 + 7 + 1 = 15, below the length 17, so
        // fit.dat is returned.
        startPos += fileNameString.length();
        ++startPos;//skip the separator
        int endPos = message.length();
        // The test holds only if at least one character follows the name's separator. For
        // OUTPUT:fit.dat: nothing does, so that message still gets a generated name and its data
        // is fit.dat.
        if (startPos < endPos)
        {
            return fileNameString;
        }

        // no data after the file name field: use a generated file name
        fileNameString = SED_FIT_OUTPUT_FILE_NAME_PREFIX + outputCount++;
        // For OUTPUT:1 2 3 the second field runs to the end and startPos 13 exceeds the length 12.
        // The first such message is named sedfit_output.0 and the next sedfit_output.1.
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
        startPos += fileNameString.length();//fileNameString
        ++startPos;//skip the separator
        int endPos = message.length();
        // Uses the same test as getFileName, so the two agree on whether the second field is a
        // name or the data. For OUTPUT:1 2 3 the data is 1 2 3.
        if (startPos < endPos)
        {
            return message.substring(startPos, endPos);
        }

        // only one field after the command: it is taken as the data
        return fileNameString;
    }

    /**
     * Collects characters from index i up to the next separator or the end of the message. An
     * index at or past the end gives an empty field, so OUTPUT alone yields a generated name and
     * empty data.
     */
    private String extractField(String message, char separator_char, int i)
    {
        StringBuilder aStrBuilder = new StringBuilder();
        int len = message.length();
        for (; i < len; ++i)
        {
            char currChar = message.charAt(i);
            if (currChar == separator_char)
            {
                break;
            }
            aStrBuilder.append(currChar);
        }
        return aStrBuilder.toString();
    }
}
