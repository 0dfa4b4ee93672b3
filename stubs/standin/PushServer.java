/*
 * Stand-in for the push (MCS) server, which can't be had: a TCP server on 127.0.0.1 speaking the
 * frames of XMPPConnection. It takes any login and answers it with a HeartbeatConfig, acks each
 * heartbeat ping and answers each IQ with a RESULT of the same id, account and payload (unless
 * told not to), and can push a packet to the client that logged in last.
 */
package standin;

import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class PushServer {
    private final ServerSocket mServerSocket;
    private final int mHeartbeatInterval;
    private volatile boolean mAckHeartbeats = true;
    private volatile boolean mAnswerIqs = true;
    private volatile DataOutputStream mClient;
    public final AtomicInteger logins = new AtomicInteger();
    public final AtomicInteger pings = new AtomicInteger();
    /** The IQ stanzas received, in order. */
    public final List<ProtoBuf> iqs = new CopyOnWriteArrayList<ProtoBuf>();

    /**
     * @param heartbeatInterval the interval in ms that the login response's HeartbeatConfig gives
     */
    public PushServer(int heartbeatInterval) throws IOException {
        mHeartbeatInterval = heartbeatInterval;
        mServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread("push-server") {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = mServerSocket.accept();
                        new Thread("push-server-client") {
                            public void run() {
                                serve(socket);
                            }
                        }.start();
                    }
                } catch (IOException e) {
                    // The server socket was closed.
                }
            }
        }.start();
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    public void stop() throws IOException {
        mServerSocket.close();
    }

    public void setAckHeartbeats(boolean ackHeartbeats) {
        mAckHeartbeats = ackHeartbeats;
    }

    public void setAnswerIqs(boolean answerIqs) {
        mAnswerIqs = answerIqs;
    }

    public void push(Packet packet) throws IOException {
        XMPPConnection.writeFrame(mClient, packet.toProtoBuf());
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                ProtoBuf frame = XMPPConnection.readFrame(in);
                if (frame.getType() == GtalkCoreMessageTypes.LOGIN_REQUEST) {
                    ProtoBuf config = new ProtoBuf(GtalkCoreMessageTypes.HEARTBEAT_CONFIG);
                    config.setString(2, socket.getLocalAddress().getHostAddress());
                    config.setInt(3, mHeartbeatInterval);
                    ProtoBuf response = new ProtoBuf(GtalkCoreMessageTypes.LOGIN_RESPONSE);
                    response.setInt(1, 0);
                    response.setProtoBuf(2, config);
                    XMPPConnection.writeFrame(out, response);
                    mClient = out;
                    logins.incrementAndGet();
                } else if (frame.getType() == GtalkCoreMessageTypes.HEARTBEAT_PING) {
                    pings.incrementAndGet();
                    if (mAckHeartbeats) {
                        XMPPConnection.writeFrame(out,
                                new ProtoBuf(GtalkCoreMessageTypes.HEARTBEAT_ACK));
                    }
                } else if (frame.getType() == GtalkCoreMessageTypes.IQ_STANZA) {
                    iqs.add(frame);
                    if (!mAnswerIqs) {
                        continue;
                    }
                    // The result echoes the query's payload.
                    ProtoBuf result = new ProtoBuf(GtalkCoreMessageTypes.IQ_STANZA)
                            .parse(frame.toByteArray());
                    result.setInt(1, IQ.Type.RESULT.ordinal());
                    XMPPConnection.writeFrame(out, result);
                } else if (frame.getType() == GtalkCoreMessageTypes.CLOSE) {
                    break;
                }
            }
        } catch (IOException e) {
            // The client went away.
        }
        try {
            socket.close();
        } catch (IOException e) {
            // Closed anyway.
        }
    }
}
