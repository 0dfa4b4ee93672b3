/*
 * Stand-in for the protobuf-speaking fork of the Smack library that the push connection code
 * imports; written from its callers. A connection to the push server over a TCP socket. Each frame
 * is one byte naming the message type, the length as 4 bytes, then the message in protobuf form.
 * After login a reader thread hands each IQ and HttpResponse to the listeners whose filters accept
 * it; IQ extensions are parsed by the providers registered for them.
 */
package org.jivesoftware.smack;

import android.util.Xml;

import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.HeartbeatConfig;
import org.jivesoftware.smack.packet.HttpResponse;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.RawXmlIQProvider;
import org.xmlpull.v1.XmlPullParser;

public class XMPPConnection {
    /** The frame's type byte is the index in this list. */
    private static final List<ProtoBufType> FRAME_TYPES = Arrays.asList(
            GtalkCoreMessageTypes.HEARTBEAT_PING, GtalkCoreMessageTypes.HEARTBEAT_ACK,
            GtalkCoreMessageTypes.LOGIN_REQUEST, GtalkCoreMessageTypes.LOGIN_RESPONSE,
            GtalkCoreMessageTypes.CLOSE, GtalkCoreMessageTypes.IQ_STANZA,
            GtalkCoreMessageTypes.HTTP_RESPONSE);
    private static final int TIMEOUT_MILLIS = 30 * 1000;

    private final String mHost;
    private final int mPort;
    private Socket mSocket;
    private DataInputStream mIn;
    private DataOutputStream mOut;
    private final AtomicBoolean mConnected = new AtomicBoolean();
    private final List<Object[]> mListeners = new CopyOnWriteArrayList<Object[]>();
    private final HashMap<Integer, IQProvider> mProtoProviders = new HashMap<Integer, IQProvider>();
    private final HashMap<String, Object> mXmlProviders = new HashMap<String, Object>();
    private ConnectionListener mConnectionListener;
    private HeartbeatConfig mHeartbeatConfig;

    public static void writeFrame(DataOutputStream out, ProtoBuf message) throws IOException {
        byte[] data = message.toByteArray();
        synchronized (out) {
            out.write(FRAME_TYPES.indexOf(message.getType()));
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }
    }

    public static ProtoBuf readFrame(DataInputStream in) throws IOException {
        int type = in.read();
        if (type < 0) {
            throw new EOFException("Connection closed");
        }
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new ProtoBuf(FRAME_TYPES.get(type)).parse(data);
    }

    public XMPPConnection(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public void setConnectionListener(ConnectionListener listener) {
        mConnectionListener = listener;
    }

    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        mListeners.add(new Object[] { listener, filter });
    }

    /**
     * Registers the provider of the child element with this name and namespace: an IQProvider,
     * also found by its extension id, or a RawXmlIQProvider.
     */
    public void addIQProvider(String elementName, String namespace, Object provider) {
        if (provider instanceof IQProvider) {
            mProtoProviders.put(((IQProvider) provider).getTag(), (IQProvider) provider);
        }
        mXmlProviders.put(elementName + " " + namespace, provider);
    }

    public void connect() throws IOException {
        mSocket = new Socket();
        mSocket.connect(new InetSocketAddress(mHost, mPort), TIMEOUT_MILLIS);
        mIn = new DataInputStream(mSocket.getInputStream());
        mOut = new DataOutputStream(mSocket.getOutputStream());
        mConnected.set(true);
    }

    /**
     * Sends the login and waits for its response, then starts reading packets.
     */
    public void login(String username, String authToken, long accountId) throws IOException {
        ProtoBuf request = new ProtoBuf(GtalkCoreMessageTypes.LOGIN_REQUEST);
        request.setString(1, username);
        request.setString(2, authToken);
        request.setLong(3, accountId);
        writeFrame(mOut, request);
        mSocket.setSoTimeout(TIMEOUT_MILLIS);
        ProtoBuf response = readFrame(mIn);
        mSocket.setSoTimeout(0);
        if (response.getType() != GtalkCoreMessageTypes.LOGIN_RESPONSE || response.getInt(1) != 0) {
            throw new IOException("Login refused: " + response.getInt(1));
        }
        ProtoBuf config = response.getProtoBuf(2);
        if (config != null) {
            mHeartbeatConfig = new HeartbeatConfig();
            mHeartbeatConfig.uploadStat = config.has(1) ? config.getBool(1) : null;
            mHeartbeatConfig.ip = config.getString(2);
            mHeartbeatConfig.interval = config.getInt(3);
        }
        new Thread("Smack reader") {
            public void run() {
                readPackets();
            }
        }.start();
    }

    /** Null when the server sent none. */
    public HeartbeatConfig getHeartbeatConfig() {
        return mHeartbeatConfig;
    }

    public boolean isConnected() {
        return mConnected.get();
    }

    public String getHostIpAddress() {
        return mSocket.getInetAddress().getHostAddress();
    }

    public void sendPacket(Packet packet) throws IOException {
        writeFrame(mOut, packet.toProtoBuf());
    }

    public void sendHeartbeat() {
        try {
            writeFrame(mOut, new ProtoBuf(GtalkCoreMessageTypes.HEARTBEAT_PING));
        } catch (IOException e) {
            resetConnection(e);
        }
    }

    /**
     * Closes the socket and tells the connection listener of the error.
     */
    public void resetConnection(IOException e) {
        if (close() && mConnectionListener != null) {
            mConnectionListener.connectionClosedOnError(e);
        }
    }

    /**
     * Tells the server that the client leaves, then closes the socket.
     */
    public void disconnect() {
        if (isConnected()) {
            try {
                writeFrame(mOut, new ProtoBuf(GtalkCoreMessageTypes.CLOSE));
            } catch (IOException e) {
                // The socket is closed below in any case.
            }
        }
        close();
    }

    /**
     * Closes the socket without telling anyone. Returns false if it was closed already.
     */
    public boolean close() {
        if (!mConnected.getAndSet(false)) {
            return false;
        }
        try {
            mSocket.close();
        } catch (IOException e) {
            // Closed anyway.
        }
        return true;
    }

    private void readPackets() {
        try {
            while (true) {
                ProtoBuf frame = readFrame(mIn);
                if (mConnectionListener != null) {
                    mConnectionListener.packetReceived();
                }
                Packet packet = null;
                if (frame.getType() == GtalkCoreMessageTypes.CLOSE) {
                    throw new EOFException("Connection closed by server");
                } else if (frame.getType() == GtalkCoreMessageTypes.IQ_STANZA) {
                    packet = parseIQ(frame);
                } else if (frame.getType() == GtalkCoreMessageTypes.HTTP_RESPONSE) {
                    packet = new HttpResponse(frame.getString(1), frame.getBytes(2));
                    packet.setAccountId(frame.getLong(3));
                }
                if (packet != null) {
                    for (Object[] listener : mListeners) {
                        PacketFilter filter = (PacketFilter) listener[1];
                        if (filter == null || filter.accept(packet)) {
                            ((PacketListener) listener[0]).processPacket(packet);
                        }
                    }
                }
            }
        } catch (Exception e) {
            resetConnection(e instanceof IOException ? (IOException) e : new IOException(e));
        }
    }

    private static XmlPullParser newParser(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        return parser;
    }

    /**
     * An IQ parsed by the provider of its extension id or of its child element; an IQ of no
     * known kind keeps its child XML as it came.
     */
    private IQ parseIQ(ProtoBuf frame) throws Exception {
        IQ iq = null;
        ProtoBuf extension = frame.getProtoBuf(5);
        final String xml = frame.getString(7);
        if (extension != null) {
            IQProvider provider = mProtoProviders.get(extension.getInt(1));
            if (provider != null) {
                iq = provider.parseIQ(new ProtoBuf(provider.getProtoBufType())
                        .parse(extension.getBytes(2)));
            }
        } else if (xml != null) {
            XmlPullParser parser = newParser(xml);
            parser.nextTag();
            Object provider = mXmlProviders.get(parser.getName() + " " + parser.getNamespace());
            if (provider instanceof RawXmlIQProvider) {
                iq = ((RawXmlIQProvider) provider).parseRawXml(parser.getName(),
                        parser.getNamespace(), xml.getBytes());
            } else if (provider instanceof IQProvider) {
                iq = ((IQProvider) provider).parseIQ(newParser(xml));
            }
        }
        if (iq == null) {
            iq = new IQ() {
                public String getChildElementXML() {
                    return xml;
                }
            };
        }
        iq.setType(IQ.Type.values()[frame.getInt(1)]);
        iq.setPacketID(frame.getString(2));
        iq.setAccountId(frame.getLong(6));
        return iq;
    }
}
