/*
 * Stand-in for the SED-fitting WebSocket server, which is outside this project. It listens on
 * ws://localhost:8080/vsh-ws-server/SedFitting and speaks the clients' protocol: the salt first,
 * "ok" to "send:<command>", and on "exec" the start tag, one OUTPUT computed from the command and
 * "end". It fits no SED: its output is the command it was sent, one line per exec.
 */
package vsh.ws.stub;

import static vsh.ws.client.VshWsClientSedFitting.SED_FIT_OUTPUT_FILE;
import static vsh.ws.client.VshWsClientSedFitting.TAG_END;
import static vsh.ws.client.VshWsClientSedFitting.TAG_EXEC;
import static vsh.ws.client.VshWsClientSedFitting.TAG_OK;
import static vsh.ws.client.VshWsClientSedFitting.TAG_OK_EXEC;
import static vsh.ws.client.VshWsClientSedFitting.TAG_OUTPUT;
import static vsh.ws.client.VshWsClientSedFitting.TAG_SALT;
import static vsh.ws.client.VshWsClientSedFitting.TAG_SEND;

import java.io.IOException;
import java.util.UUID;

import javax.websocket.DeploymentException;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;

@ServerEndpoint("/SedFitting")
public class SedFittingServerStub
{
    public static final int PORT = 8080;

    private String command = null;

    public static void main(String[] args) throws DeploymentException, InterruptedException
    {
        start(SedFittingServerStub.class, PORT);
        System.out.println("SED-fitting server stand-in on ws://localhost:" + PORT + "/vsh-ws-server/SedFitting");
        Thread.currentThread().join();
    }

    public static Server start(Class<?> endpoint, int port) throws DeploymentException
    {
        Server server = new Server("localhost", port, "/vsh-ws-server", null, endpoint);
        server.start();
        return server;
    }

    @OnOpen
    public void onOpen(Session session) throws IOException
    {
        session.getBasicRemote().sendText(TAG_SALT + ":" + UUID.randomUUID());
    }

    @OnMessage
    public void onMessage(Session session, String message) throws IOException
    {
        RemoteEndpoint.Basic remote = session.getBasicRemote();
        if (message.startsWith(TAG_SEND + ":"))
        {
            command = message.substring(TAG_SEND.length() + 1);
            remote.sendText(TAG_OK);
        } else if (message.equals(TAG_EXEC))
        {
            remote.sendText(TAG_OK_EXEC);
            remote.sendText(TAG_OUTPUT + ":" + SED_FIT_OUTPUT_FILE + ":" + command + "\n");
            remote.sendText(TAG_END);
        }
    }
}
