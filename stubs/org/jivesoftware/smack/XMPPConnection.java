// Stand-in for the Smack XMPP client library's XMPPConnection, as this app calls it, with this
// app's own additions (addConnectionInitializedListener, addXmppEventListener, sendString,
// sendPacketString, getLastActiveTime, discoverFeatures, debugString, connectShutdownOnException).
package org.jivesoftware.smack;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Addr;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MotoData;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A client connection over a TCP socket: opens the stream, takes STARTTLS when offered (and
 * fails without it when TLS is required), logs in with non-SASL jabber:iq:auth, then reads
 * stanzas on its own thread and hands them to the packet listeners whose filters accept them.
 * A stanza's app id is its "appid" attribute, else the app part of its motodata "to" address.
 */
public class XMPPConnection {
    private static final String TAG = "XMPPConnection";
    private static final Pattern FEATURE_VAR = Pattern.compile("<feature[^>]*var=\"([^\"]*)\"");

    private final ConnectionConfiguration config;
    private final List<ConnectionInitializedListener> initializedListeners = new CopyOnWriteArrayList<ConnectionInitializedListener>();
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final List<Object[]> packetListeners = new CopyOnWriteArrayList<Object[]>();
    private final List<XmppEventListener> eventListeners = new CopyOnWriteArrayList<XmppEventListener>();
    private final Set<String> features = new CopyOnWriteArraySet<String>();
    private final Object writeLock = new Object();

    private Socket socket;
    private Writer writer;
    private XmlPullParser parser;
    private String connectionID;
    private volatile String discoID;
    private volatile boolean connected;
    private volatile boolean authenticated;
    private volatile boolean done = true;
    private volatile long lastActiveTime;
    private Thread keepAlive;

    public XMPPConnection(ConnectionConfiguration config) {
        this.config = config;
    }

    public String getHost() {
        return config.getHost();
    }

    public int getPort() {
        return config.getPort();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Time in ms of the last stanza or string sent or received.
     */
    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void addConnectionInitializedListener(ConnectionInitializedListener listener) {
        initializedListeners.add(listener);
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        packetListeners.add(new Object[] { listener, filter });
    }

    /**
     * The listeners are told of each stanza received.
     */
    public void addXmppEventListener(XmppEventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Connects, and logs in when the configuration says so. Connection and packet listeners
     * belong to one connect: they are dropped here and the initialized listeners add them anew.
     */
    public synchronized void connect() throws XMPPException {
        connectionListeners.clear();
        packetListeners.clear();
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(config.getHost(), config.getPort()),
                    SmackConfiguration.getPacketReplyTimeout());
            socket.setSoTimeout(SmackConfiguration.getPacketReplyTimeout());
            boolean tls = openStream();
            if (tls && config.getSecurityMode() != ConnectionConfiguration.SecurityMode.disabled) {
                startTls();
                openStream();
            } else if (config.getSecurityMode() == ConnectionConfiguration.SecurityMode.required) {
                throw new XMPPException("TLS required by client but not offered by server");
            }
            done = false;
            connected = true;
            for (ConnectionInitializedListener listener : initializedListeners) {
                listener.onInitialized(this);
            }
            if (config.isLoginOnConnect()) {
                login();
            }
            socket.setSoTimeout(0);
        } catch (XMPPException e) {
            shutdown();
            throw e;
        } catch (Exception e) {
            shutdown();
            throw new XMPPException("Connection to " + config.getHost() + ":" + config.getPort() + " failed", e);
        }
        lastActiveTime = System.currentTimeMillis();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                readPackets();
            }
        }, "Smack Packet Reader");
        reader.setDaemon(true);
        reader.start();
        if (SmackConfiguration.getKeepAliveInterval() > 0 && (keepAlive == null || !keepAlive.isAlive())) {
            keepAlive = new Thread(new Runnable() {
                public void run() {
                    keepAlive();
                }
            }, "Smack Keep Alive");
            keepAlive.setDaemon(true);
            keepAlive.start();
        }
    }

    /**
     * Connects again; a failure shuts the connection down before it is thrown.
     */
    public void connectShutdownOnException() throws XMPPException {
        try {
            connect();
        } catch (XMPPException e) {
            shutdown();
            throw e;
        }
    }

    /**
     * Closes the stream and tells the connection listeners.
     */
    public void disconnect() {
        if (!connected) {
            return;
        }
        try {
            // Only the stream end tag is sent before the socket closes, unlike Smack's disconnect,
            // which first sends an unavailable presence.
            write("</stream:stream>");
        } catch (IOException e) {
            Log.w(TAG, "disconnect: " + e);
        }
        shutdown();
        for (ConnectionListener listener : connectionListeners) {
            listener.connectionClosed();
        }
    }

    public void sendPacket(Packet packet) {
        sendString(packet.toXML());
    }

    /**
     * Writes the string as it is, e.g. a single space as keep-alive.
     */
    public void sendString(String string) {
        if (!connected) {
            throw new IllegalStateException("Not connected to server.");
        }
        try {
            // The write happens on the caller's thread, so a slow socket blocks whoever sends,
            // unlike Smack, which queues outgoing packets for its own writer thread.
            write(string);
        } catch (IOException e) {
            connectionBroken(e);
        }
    }

    /**
     * Sends data from one app address to another as an IQ set holding a motodata element.
     */
    public void sendPacketString(Addr fromAddr, Addr toAddr, int deviceType, String jid, String xmppdata) {
        final MotoData motoData = new MotoData(fromAddr, toAddr, deviceType, jid, xmppdata);
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return motoData.toXML();
            }
        };
        iq.setType(IQ.Type.SET);
        sendPacket(iq);
    }

    /**
     * Asks the server for its disco#info features; the reply is recorded when it arrives.
     */
    public void discoverFeatures() {
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<query xmlns=\"http://jabber.org/protocol/disco#info\"/>";
            }
        };
        iq.setTo(config.getServiceName());
        discoID = iq.getPacketID();
        sendPacket(iq);
    }

    public String debugString() {
        return "XMPPConnection[" + config.getHost() + ":" + config.getPort() + " id=" + connectionID
                + " connected=" + connected + " authenticated=" + authenticated + " features=" + features + "]";
    }

    private void write(String string) throws IOException {
        synchronized (writeLock) {
            writer.write(string);
            writer.flush();
        }
        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * Sends the stream header and reads the server's header and features; true if it offers
     * STARTTLS.
     */
    private boolean openStream() throws Exception {
        writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        write("<stream:stream to=\"" + StringUtils.escapeForXML(config.getServiceName())
                + "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
        parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        boolean tls = false;
        for (int event = parser.next(); ; event = parser.next()) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XMPPException("Stream closed by server");
            } else if (event == XmlPullParser.START_TAG && parser.getDepth() == 1) {
                connectionID = parser.getAttributeValue(null, "id");
            } else if (event == XmlPullParser.START_TAG && parser.getDepth() == 3) {
                features.add(parser.getName());
                tls |= "starttls".equals(parser.getName());
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == 2) {
                return tls;
            }
        }
    }

    private void startTls() throws Exception {
        write("<starttls xmlns=\"urn:ietf:params:xml:ns:xmpp-tls\"/>");
        nextStartTag();
        if (!"proceed".equals(parser.getName())) {
            throw new XMPPException("TLS negotiation failed");
        }
        SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket,
                config.getHost(), config.getPort(), true);
        ssl.startHandshake();
        socket = ssl;
    }

    /**
     * Non-SASL login (jabber:iq:auth), then initial presence.
     */
    private void login() throws Exception {
        if (config.isSASLAuthenticationEnabled()) {
            throw new XMPPException("SASL authentication is not supported by this client");
        }
        final StringBuilder query = new StringBuilder("<query xmlns=\"jabber:iq:auth\"><username>")
                .append(StringUtils.escapeForXML(config.getUsername())).append("</username>");
        if (config.isAuthPlain()) {
            query.append("<password>").append(StringUtils.escapeForXML(config.getPassword())).append("</password>");
        } else {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((connectionID + config.getPassword()).getBytes("UTF-8"));
            query.append("<digest>");
            for (byte b : digest) {
                query.append(String.format("%02x", b & 0xff));
            }
            query.append("</digest>");
        }
        query.append("<resource>").append(StringUtils.escapeForXML(config.getResource())).append("</resource></query>");
        IQ auth = new IQ() {
            @Override
            public String getChildElementXML() {
                return query.toString();
            }
        };
        auth.setType(IQ.Type.SET);
        sendPacket(auth);
        Packet reply;
        do {
            nextStartTag();
            reply = parseStanza();
        } while (reply == null || !auth.getPacketID().equals(reply.getPacketID()));
        if (!(reply instanceof IQ) || ((IQ) reply).getType() != IQ.Type.RESULT) {
            XMPPError error = reply.getError();
            throw new XMPPException("Login failed for " + config.getUsername(),
                    error != null ? error : new XMPPError(XMPPError.Type.AUTH, "not-authorized", null));
        }
        authenticated = true;
        // Only initial presence follows login here, unlike Smack, which by default also requests
        // the roster at this point.
        write("<presence/>");
    }

    private void nextStartTag() throws Exception {
        for (int event = parser.next(); event != XmlPullParser.START_TAG; event = parser.next()) {
            if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.getDepth() == 1)) {
                throw new XMPPException("Stream closed by server");
            }
        }
    }

    private void readPackets() {
        try {
            while (!done) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    if (parser.getName().endsWith(":error")) {
                        throw new XMPPException("Stream error: " + readElementXML(parser));
                    }
                    Packet packet = parseStanza();
                    if (packet != null) {
                        processPacket(packet);
                    }
                } else if (event == XmlPullParser.END_DOCUMENT
                        || (event == XmlPullParser.END_TAG && parser.getDepth() == 1)) {
                    throw new XMPPException("Stream closed by server");
                }
            }
        } catch (Exception e) {
            connectionBroken(e);
        }
    }

    private void processPacket(Packet packet) {
        lastActiveTime = System.currentTimeMillis();
        if (packet instanceof IQ && packet.getPacketID().equals(discoID)) {
            Matcher m = FEATURE_VAR.matcher(((IQ) packet).getChildElementXML());
            while (m.find()) {
                features.add(m.group(1));
            }
        }
        for (XmppEventListener listener : eventListeners) {
            listener.onNotify();
        }
        // Listeners run on the reader thread, so a slow listener delays reading the next stanza,
        // unlike Smack, which hands each packet to its listeners on a separate executor.
        for (Object[] entry : packetListeners) {
            PacketFilter filter = (PacketFilter) entry[1];
            try {
                if (filter == null || filter.accept(packet)) {
                    ((PacketListener) entry[0]).processPacket(packet);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "packet listener failed", e);
            }
        }
    }

    private void keepAlive() {
        while (!done) {
            int interval = SmackConfiguration.getKeepAliveInterval();
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
            if (connected && System.currentTimeMillis() - lastActiveTime >= interval) {
                sendString(" ");
            }
        }
    }

    private void connectionBroken(Exception e) {
        if (done) {
            return;
        }
        Log.w(TAG, "connection closed on error: " + e);
        shutdown();
        // Nothing here retries the connection, and reconnectingIn, reconnectionSuccessful and
        // reconnectionFailed are never called, unlike Smack, whose reconnection manager retries
        // after an error by default and reports through those methods.
        for (ConnectionListener listener : connectionListeners) {
            listener.connectionClosedOnError(e);
        }
    }

    private void shutdown() {
        done = true;
        connected = false;
        authenticated = false;
        closeSocket();
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "close: " + e);
        }
    }

    /**
     * Reads the stanza at the parser's start tag; null (after skipping it) for other than
     * message or iq.
     */
    private Packet parseStanza() throws Exception {
        String name = parser.getName();
        final StringBuilder childXML = new StringBuilder();
        Packet packet;
        if ("message".equals(name)) {
            Message message = new Message();
            message.setType(Message.Type.fromString(parser.getAttributeValue(null, "type")));
            packet = message;
        } else if ("iq".equals(name)) {
            IQ iq = new IQ() {
                @Override
                public String getChildElementXML() {
                    return childXML.toString();
                }
            };
            iq.setType(IQ.Type.fromString(parser.getAttributeValue(null, "type")));
            packet = iq;
        } else {
            // Presence stanzas end here: they are skipped and reach no listener, unlike Smack,
            // which parses them as Presence packets and delivers them.
            readElementXML(parser);
            return null;
        }
        packet.setPacketID(parser.getAttributeValue(null, "id"));
        packet.setTo(parser.getAttributeValue(null, "to"));
        packet.setFrom(parser.getAttributeValue(null, "from"));
        String appID = parser.getAttributeValue(null, "appid");
        if (appID != null) {
            packet.setAppID(Integer.parseInt(appID));
        }
        int depth = parser.getDepth();
        for (int event = parser.next(); event != XmlPullParser.END_TAG || parser.getDepth() != depth; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String child = parser.getName();
            String namespace = parser.getAttributeValue(null, "xmlns");
            if ("error".equals(child)) {
                packet.setError(parseError());
                continue;
            }
            String to = parser.getAttributeValue(null, "to");
            if (appID == null && "motodata".equals(child) && Addr.validate(to)) {
                try {
                    packet.setAppID(Addr.createAddr(to).getAppId());
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "bad motodata address: " + to);
                }
            }
            PacketExtensionProvider provider = (namespace == null) ? null
                    : ProviderManager.getInstance().getExtensionProvider(child, namespace);
            if (provider != null) {
                packet.addExtension(provider.parseExtension(parser));
            } else if (packet instanceof IQ) {
                childXML.append(readElementXML(parser));
            } else {
                packet.addExtension(new RawExtension(child, namespace, readElementXML(parser)));
            }
        }
        return packet;
    }

    private XMPPError parseError() throws Exception {
        String typeName = parser.getAttributeValue(null, "type");
        XMPPError.Type type = null;
        if (typeName != null) {
            try {
                type = XMPPError.Type.valueOf(typeName.toUpperCase());
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "unknown error type: " + typeName);
            }
        } else if ("401".equals(parser.getAttributeValue(null, "code"))) {
            type = XMPPError.Type.AUTH;
        }
        String condition = null;
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        for (int event = parser.next(); event != XmlPullParser.END_TAG || parser.getDepth() != depth; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1 && !"text".equals(parser.getName())) {
                condition = parser.getName();
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        String message = text.toString().trim();
        return new XMPPError(type, condition, message.length() == 0 ? null : message);
    }

    /**
     * Writes out the element at the parser's start tag, through its end tag.
     */
    private static String readElementXML(XmlPullParser parser) throws Exception {
        StringBuilder buf = new StringBuilder();
        int depth = parser.getDepth();
        for (int event = parser.getEventType(); ; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                buf.append('<').append(parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    buf.append(' ').append(parser.getAttributeName(i)).append("=\"")
                            .append(StringUtils.escapeForXML(parser.getAttributeValue(i))).append('"');
                }
                buf.append('>');
            } else if (event == XmlPullParser.END_TAG) {
                buf.append("</").append(parser.getName()).append('>');
                if (parser.getDepth() == depth) {
                    return buf.toString();
                }
            } else if (event == XmlPullParser.TEXT) {
                buf.append(StringUtils.escapeForXML(parser.getText()));
            }
        }
    }

    /**
     * A child element no provider reads, kept as its XML.
     */
    private static class RawExtension implements PacketExtension {
        private final String elementName;
        private final String namespace;
        private final String xml;

        RawExtension(String elementName, String namespace, String xml) {
            this.elementName = elementName;
            this.namespace = namespace;
            this.xml = xml;
        }

        public String getElementName() {
            return elementName;
        }

        public String getNamespace() {
            return namespace;
        }

        public String toXML() {
            return xml;
        }
    }
}
