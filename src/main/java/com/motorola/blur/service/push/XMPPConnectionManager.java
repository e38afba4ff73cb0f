/*
 * Keeps one XMPP connection for push data. Configuration changes drop the current connection and
 * register a reconnect listener with the ReconnectManager, which later runs connect(). connect()
 * publishes the new connection under connectionLock and tells the connection event listeners.
 * Incoming packets are split by app ID. Push messages carrying the data extension are parsed into
 * AppData, and other packets are wrapped whole. Both kinds go to every data listener whose filter
 * matches. A keep-alive listener sends a single space when the link has been idle close to the
 * interval, and closures trigger reconnect registration.
 */
package com.motorola.blur.service.push;

import com.motorola.blur.push.PushDataPacketExtensionProvider;
import com.motorola.blur.push.PushDataParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionInitializedListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XmppEventListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Addr;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

class XMPPConnectionManager {
	private static final Log logger = LogFactory.getLog(XMPPConnectionManager.class);
	private static final String TAG = ">>>>>PushListener:XmppConnectionManager:";
	private XMPPConfiguration config;
	/**
	 * Every write happens under connectionLock, but several readers check it without the lock, so
	 * they may see a connection that is being replaced.
	 */
	private volatile XMPPConnection connection;

	/**
	 * Guards swapping, disconnecting and keep-alive writes on the connection, so a send never
	 * lands on a connection that another thread is closing.
	 */
	private Object connectionLock = new Object(); 
	/**
	 * Cached copies of the last applied settings, which onConfigurationUpdate compares against the
	 * configuration to detect a change; shutdown clears them so the next update counts as a
	 * change.
	 */
	private volatile String host; 
	private volatile int port;
	private volatile String serviceName;
	private volatile String userName;
	private volatile String password;

	private ReconnectManager reconnectManager;
	private HashMap<PushDataListener.AppDataFilter, PushDataListener> dataListeners;
	private ArrayList<PushListener.ConnectionEventListener> connectionListeners; 
	private PushDataParser parser;

	/**
	 * Packets with either of these app IDs are candidates for PushMessageFilter, and all other IDs
	 * go to XMPPPacketFilter.
	 */
	private static final int PUSHAPPID = 2;
	private static final int DEFAULTAPPID = 0;

	/**
	 * Builds a log prefix from this object's identity, the connection's debug string, and the
	 * configured host and user name.
	 */
	private String TAG() {
		StringBuffer b = new StringBuffer(toString());
		b.append(TAG);
		b.append("Connection:").append((connection == null)? "Null" : connection.debugString());
		b.append(";;Config:Host=");
		if(config != null) {
			b.append(config.getHost()).append(";username=").append(config.getUserName()).toString();
		}
		else {
			b.append("Null");
		}
		b.append(":>>>>");
		return b.toString();

	}
	/**
	 * Copies service name, user name and password but not host or port, so the first
	 * onConfigurationUpdate always sees the host as changed. The listener maps are kept by
	 * reference and read later on packet threads.
	 */
	XMPPConnectionManager(XMPPConfiguration configuration, ReconnectManager reconnectManager, KeepAliveManager keepAliveManager, HashMap<PushDataListener.AppDataFilter, PushDataListener> dataListeners, ArrayList<PushListener.ConnectionEventListener> connListeners) {
		this.config = configuration;
		this.serviceName = this.config.getServiceName();
		this.userName = this.config.getUserName();
		this.password = this.config.getPassword();

		this.reconnectManager = reconnectManager;
		this.dataListeners = dataListeners;
		this.connectionListeners = connListeners;
		this.parser = new PushDataParser(this.config);

		keepAliveManager.registerKeepAliveListener(new KeepAliveManager.KeepAliveListener() {
			// Results of the latest tick, read by the keep-alive manager through the two getters.
			volatile long nextStartTime;
			volatile int nextInterval;

			@Override
			public void onKeepAlive() {
				if(logger.isDebugEnabled()) {
					logger.debug(TAG() + "In KeepAliveListener:onKeepAlive");
				}
				long current = new Date().getTime();
				// With no live connection, elapsed comes out as 0, so no send is tried and the
				// next wait is a full interval.
				long last_active_time= (connection == null || !connection.isConnected()) ? current: connection.getLastActiveTime();
				long elapsed = current - last_active_time;
				// Example: interval 60000 and tolerance 5000 give 55000. If the link has been idle
				// 56000, a space is sent and the next wait is 60000. If it has been idle 30000,
				// nothing is sent and the next wait is 30000.
				long minTimeout = config.getKeepAliveInterval() - config.getKeepAliveTolerance();

				if(connection!= null && connection.isConnected()) {
					if(logger.isDebugEnabled()) {
						logger.debug(TAG() + "Acquiring connectionLock at KeepAliveListener:onKeepAlive");
					}
					synchronized (connectionLock) {
						if(logger.isDebugEnabled()) {
							logger.debug(TAG() + "Acquired connectionLock at KeepAliveListener:onKeepAlive");
						}
						// Checked again under the lock, because shutdown or a configuration update
						// may have cleared the connection since the unlocked check.
						if(connection != null && connection.isConnected()) {
							if(elapsed >=minTimeout) {    
							    	connection.sendString(" ");
								elapsed = 0;
							} 
						}
					}
				}
				// Elapsed is 0 after a send or with no live connection, so the next wait is then the
				// full interval.
				nextInterval = (int)((long)config.getKeepAliveInterval() - elapsed);
				// nextInterval can be negative if elapsed already exceeds the interval without a
				// send, for example with a negative tolerance.
				nextStartTime = current + nextInterval; 
				if(logger.isDebugEnabled()) {
					logger.debug(TAG() + "Out KeepAliveListener:onKeepAlive");
				}
			}

			@Override
			public int getNextInterval() {
				return nextInterval;
			}

			@Override
			public long getNextStartTime() {
				return nextStartTime;
			}
        	});

	}

/**
 * Also serves as the sequence store handed to PushDataParser; the keep-alive values drive
 * onKeepAlive.
 */
public interface XMPPConfiguration extends PushDataParser.SequenceDataStore {
		public String getHost();
		public int getPort();
		public String getServiceName();
		public String getUserName();
		public String getPassword();
		public String getResource();
		public int getKeepAliveInterval();
		public int getKeepAliveTolerance();
	}

	/**
	 * Because host starts unset, this first update registers a reconnect listener whenever host,
	 * user name and password are all present.
	 */
	public void init() {
		if(logger.isDebugEnabled()) {
			logger.debug(TAG() + "In init");
		}
		onConfigurationUpdate();
		if(logger.isDebugEnabled()) {
			logger.debug(TAG() + "Out init");
		}
	}

	public void shutdown() {
		if(logger.isDebugEnabled()) {
			logger.debug(TAG() + "In shutdown");
			logger.debug(TAG() + "Acquiring connectionLock at shutdown");
		}
		// The field is cleared before disconnecting, so a closure callback finds connection null
		// and isReconnectionAllowed refuses to reconnect.
		synchronized(connectionLock) {
			if(logger.isDebugEnabled()) {
				logger.debug(TAG() + "Acquired connectionLock at shutdown");
			}
			if (connection != null) {
				XMPPConnection conn = connection;
				connection = null;
				conn.disconnect();
			}
			this.host = null;
			this.serviceName = null;
			this.userName = null;
			this.password = null;
		}
		if(logger.isDebugEnabled()) {
			logger.debug(TAG() + "Out of shutdown");
		}
	}
	
	public void disconnect() {
		if(logger.isDebugEnabled()) {
			logger.debug(TAG() + "In disconnect");
		}
		if(logger.isDebugEnabled()) {
			logger.debug(TAG() + "Acquiring connectionLock at disconnect");
		}
		// The reference is kept, unlike shutdown, so a closure callback can still find connection
		// set but not connected and schedule a reconnect.
		synchronized(connectionLock) {
			if(logger.isDebugEnabled()) {
				logger.debug(TAG() + "Acquired connectionLock at disconnect");
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		if(logger.isDebugEnabled()) {
			logger.debug(TAG() + "Out disconnect");
		}
	}

	public void registerOutOfSequenceListener(PushDataParser.OutOfSequenceListener listener) {
		parser.registerOutOfSequenceListener(listener);
	}

	public boolean isConnected() {
		if(logger.isDebugEnabled()) {
			logger.debug(TAG() + "In isConnected");
		}
		if(logger.isDebugEnabled()) {
			logger.debug(TAG() + "Acquiring connectionLock at isConnected");
		}
		boolean b = false;
		// The same check as isPushConnected, except that this one holds the lock.
		synchronized(connectionLock) {
			if(logger.isDebugEnabled()) {
				logger.debug(TAG() + "Acquired connectionLock at isConnected");
			}
			b = (connection != null && connection.isConnected());
		}
		if(logger.isDebugEnabled()) {
			logger.debug(TAG() + "Out isConnected:" + b);
		}
		return b;
	}
	
	public boolean isPushConnected() {
		if(logger.isDebugEnabled()) {
			logger.debug(TAG() + "In isPushConnected");
		}
		boolean b = (connection != null && connection.isConnected());
		if(logger.isDebugEnabled()) {
			logger.debug(TAG() + "Out isPushConnected:" + b);
		}
		return b;
	}

	public boolean isAuthenticated() {
		if(logger.isDebugEnabled()) {
			logger.debug(TAG() + "In isAuthenticated");
		}
	    return (connection != null && connection.isAuthenticated());
	}

	public void onConfigurationUpdate() {
		if(logger.isDebugEnabled()) {
			logger.debug(TAG() + "In onConfigurationUpdate");
		}
		boolean updated = false;
		// A null value in the configuration never replaces the cached one; it is simply ignored.
		if(config.getHost()!= null && !config.getHost().equals(host)) {
			host = config.getHost();
			updated = true;
		}

		if(config.getPort() != port) {
			port = config.getPort();
			updated = true;
		}

		if(config.getServiceName() != null && !config.getServiceName().equals(serviceName)) {
			serviceName = config.getServiceName();
			updated = true;
		}

		if(config.getUserName() != null && !config.getUserName().equals(userName)) {
			userName = config.getUserName();
			updated = true;
		}

		if(config.getPassword() != null && !config.getPassword().equals(password)) {
			password = config.getPassword();
			updated = true;
		}

		// Nothing happens unless a value changed and host, user name and password are all known;
		// the connect itself is deferred to the ReconnectManager.
		if(updated && host != null  && userName != null && password != null) {
			if(logger.isDebugEnabled()) {
				logger.debug(TAG() + "Acquiring connectionLock at onConfigurationUpdate");
			}
			synchronized(connectionLock) {
				if(logger.isDebugEnabled()) {
					logger.debug(TAG() + "Acquired connectionLock at onConfigurationUpdate");
				}
				if(connection != null) {
					try {
						XMPPConnection conn = connection;
						// Cleared before disconnecting so the resulting closure callback does not
						// schedule its own reconnect. If disconnect throws, the error is only
						// printed, and the field stays null.
						connection = null;
						conn.disconnect();
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Checks the live configuration rather than the cached fields before registering.
			if(this.config.getHost() != null && this.config.getUserName() != null && this.config.getPassword() != null) {
				reconnectManager.registerReconnectListener(new ReconnectManager.ReconnectListener() {

					@Override
					public void onReconnect()
						throws ReconnectManager.FailedToConnectException {
						try {
							connect();
						} 
						catch (Exception e) { 
							throw new ReconnectManager.FailedToConnectException(e); 
						}
					}
				});
			}
		}
		if(logger.isDebugEnabled()) {
			logger.debug(TAG() + "Out onConfigurationUpdate");
		}
	}

	private void connect() throws Exception {
		if(logger.isDebugEnabled()) {
			logger.debug(TAG() + "In connect");
		}
		// A new connection is built only when none is held. Otherwise the existing one is reused
		// through connectShutdownOnException, which is the path taken by a reconnect after a
		// closure, since the field is still set then.
		if (connection == null) {
			ConnectionConfiguration cc = new ConnectionConfiguration(config.getHost(), config.getPort(), config.getServiceName());
			cc.setSASLAuthenticationEnabled(false);
			cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
			cc.setAuthPlain(true);
			cc.setLoginInfo(config.getUserName(), config.getPassword(), config.getResource(), true);

			final XMPPConnection conn = new XMPPConnection(cc);
			// Listeners are attached in the initialization callback, so each new connection gets
			// its own packet and connection listeners.
			conn.addConnectionInitializedListener(new ConnectionInitializedListener(){
					@Override
					public void onInitialized(XMPPConnection conn) {
						if(logger.isDebugEnabled()) {
							logger.debug(TAG() + "In onInitialized");
						}
						conn.addConnectionListener(new PushConnectionListener());
						PacketListener listener = new PushMessageListener();
						conn.addPacketListener(listener, new PushMessageFilter());
						PacketListener xmpplistener = new XMPPPacketListener();
						conn.addPacketListener(xmpplistener, new XMPPPacketFilter());
						if(logger.isDebugEnabled()) {
							logger.debug(TAG() + "Out onInitialized");
						}
					}
			});

			try {
				if(logger.isDebugEnabled()) {
					logger.info(TAG() + "...Calling connect.");
				}
				conn.connect();
				if(logger.isDebugEnabled()) {
					logger.info(TAG() + "Acquiring connectionLock at connect");
				}
				// The field is published only after conn.connect() succeeds. On failure it stays
				// null, and the next attempt builds a fresh connection.
				synchronized(connectionLock) {
					if(logger.isDebugEnabled()) {
						logger.debug(TAG() + "Acquired connectionLock at connect");
					}

					connection = conn;
				}
				// Listeners are told before feature discovery runs, so a discovery failure still
				// leaves them believing the connection is up.
				for (PushListener.ConnectionEventListener listener : connectionListeners) {
					listener.onConnectionEstablished();
				}

			    // Discover the set of features offered by the server.
				conn.discoverFeatures();
			}
			catch (XMPPException e) {
				// Only XMPPException is logged here. Other exceptions leave connect() unlogged,
				// and both kinds reach the caller.
				logger.error("Failed to connect user '" + config.getUserName() + "' to host '" + conn.getHost() + " on port " + conn.getPort() + ": " + e.toString());
				throw e;
			}
		}
		else {
			if(logger.isDebugEnabled()) {
				logger.debug(TAG() + "Acquiring connectionLock at connect for connectShutdownOnException");
			}
			synchronized(connectionLock) {
				if(logger.isDebugEnabled()) {
					logger.debug(TAG() + "Acquired connectionLock at connect for connectShutdownOnException");
				}
				if(connection != null) {
					connection.connectShutdownOnException();
				}
			}
			for (PushListener.ConnectionEventListener listener : connectionListeners) {
				listener.onConnectionEstablished();
			}
		}
		if(logger.isDebugEnabled()) {
			logger.debug(TAG() + "Out connect");
		}
	}
	
	/**
	 * Requires a connection to be present; the field is read once, without the lock.
	 */
	public void sendXMPPPacket(Addr fromAddr, Addr toAddr, int devicetype, String jid, String xmppdata)
	{
       		connection.sendPacketString(fromAddr,toAddr, devicetype, jid, xmppdata);
	}
	
	/**
	 * Attaches only to the connection held now. Connections built later by connect() do not get
	 * this listener, and with no connection the call does nothing.
	 */
	public void registerXmppEventListener(XmppEventListener listener)
	{
		if(connection != null)
			connection.addXmppEventListener(listener);
	}

	/**
	 * Reacts to closures by telling the connection event listeners and, when isReconnectionAllowed
	 * passes, registering a reconnect.
	 */
	private class PushConnectionListener implements ConnectionListener {
		@Override
		public void connectionClosed() {
			if(logger.isDebugEnabled()) {
				logger.debug(TAG() + "In PushConnectionListener:connectionClosed");
			}

			for (PushListener.ConnectionEventListener listener : connectionListeners) {
				listener.onConnectionClosed();
			}
			try {
				// A one-second pause before the reconnect check, taken only on a normal close; an
				// interruption is printed and ignored.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			if(isReconnectionAllowed()) {
				if(logger.isDebugEnabled()) {
					logger.debug(TAG() + "PushConnectionListener:connectionClosed:Calling reconnect");
				}
				reconnect();
			}
			if(logger.isDebugEnabled()) {
				logger.debug(TAG() + "Out PushConnectionListener:connectionClosed");
			}
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			if(logger.isDebugEnabled()) {
				logger.debug(TAG() + "In PushConnectionListener:connectionClosedOnError");
			}

			for (PushListener.ConnectionEventListener listener : connectionListeners) {
				listener.onConnectionClosedOnError();
			}

			if(isReconnectionAllowed()) {
				if(logger.isDebugEnabled()) {
					logger.debug(TAG() + "PushConnectionListener:connectionClosedOnError:Calling reconnect");
				}
				reconnect();
			}

			if(logger.isDebugEnabled()) {
				logger.debug(TAG() + "Out PushConnectionListener:connectionClosedOnError");
			}
		}

		@Override
		public void reconnectingIn(int seconds) {
			if(logger.isDebugEnabled()) {
				logger.debug(TAG() + "PushConnectionListener:reconnectingIn:" + seconds);
			}
		}

		@Override
		public void reconnectionFailed(Exception e) {
			if(logger.isDebugEnabled()) {
				logger.debug(TAG() + "PushConnectionListener:reconnectionFailed:" + e.toString());
			}
		}

		@Override
		public void reconnectionSuccessful() {
			if(logger.isDebugEnabled()) {
				logger.debug(TAG() + "PushConnectionListener:reconnectionSuccessful");
			}
		}

		private boolean isReconnectionAllowed() {
			if(logger.isDebugEnabled()) {
				logger.debug(TAG() + "Calling PushConnectionListener:isReconnectionAllowed");
			}
			// Allowed only when no reconnect is pending and the field still holds a connection
			// that is not connected. After shutdown or a configuration update the field is null,
			// so no reconnect is scheduled here.
			return !reconnectManager.pendingReconnect() &&  (connection != null && !connection.isConnected());
		}

		private void reconnect() {
			if(logger.isDebugEnabled()) {
				logger.debug(TAG() + "In PushConnectionListener:reconnect");
			}
			// connect() runs when the ReconnectManager calls back. A failure first sends
			// onConnectionError to every connection listener, then is wrapped so the manager sees
			// it.
			reconnectManager.registerReconnectListener(new ReconnectManager.ReconnectListener() {
				@Override
				public void onReconnect()
					throws ReconnectManager.FailedToConnectException {
					if(logger.isDebugEnabled()) {
						logger.debug(TAG() + "In PushConnectionListener:ReconnectListener:OnReconnect");
					}
					try {
						connect();
					} catch (Exception e) {
						for (PushListener.ConnectionEventListener listener : connectionListeners) {
							listener.onConnectionError();
						}
						if(logger.isDebugEnabled()) {
							logger.debug(TAG() + "Error PushConnectionListener:ReconnectListener:OnReconnect:" + e.toString());
						}
						throw new ReconnectManager.FailedToConnectException(e);
					}
					finally {
						if(logger.isDebugEnabled()) {
							logger.debug(TAG() + "Out PushConnectionListener:ReconnectListener:OnReconnect");
						}
					}
				}
			});
		}
	}

	private class PushMessageFilter implements PacketFilter {
		@Override
		public boolean accept(Packet packet) {
			// Accepts only messages of type normal or headline with app ID 0 or 2 that carry the
			// data extension. Packets with those IDs that fail the other checks reach neither
			// listener, because XMPPPacketFilter rejects both IDs.
			return 	((packet.getAppID() == DEFAULTAPPID || packet.getAppID() == PUSHAPPID) &&
				 (packet instanceof Message) &&
				 (((Message)packet).getType() == Message.Type.normal || ((Message)packet).getType() == Message.Type.headline) &&	
			 	 (packet.getExtension("data", "com:motorola:blur:push:data:1") != null));

		}
	}
        private class XMPPPacketFilter implements PacketFilter {
                @Override
                public boolean accept(Packet packet) {
                        return (packet.getAppID() != PUSHAPPID && packet.getAppID() != DEFAULTAPPID);
                }
        }

	private class PushMessageListener implements PacketListener {
		@Override
		public void processPacket(Packet packet) {
			// The cast relies on PushMessageFilter having required this extension, so it is
			// non-null here.
			PushDataPacketExtensionProvider.PushDataExtension pde = (PushDataPacketExtensionProvider.PushDataExtension)packet.getExtension(
				"data", 
				"com:motorola:blur:push:data:1");

			String data = pde.getData();

			try {
				// One payload can yield several AppData entries. Each goes to every listener whose
				// filter matches, so one entry may reach several listeners or none. A parse
				// failure is printed and the whole payload dropped.
				ArrayList<PushDataParser.AppData> appDataList = parser.parse(data);
				for(PushDataParser.AppData appData : appDataList) { 
					for(PushDataListener.AppDataFilter filter : dataListeners.keySet()) {
						if(filter.matches(appData)) {
							PushDataListener listener = dataListeners.get(filter);
							listener.onPushDataReceived(appData);
						}
					}
				}
			}
			catch(PushDataParser.ParsingException e) {
				e.printStackTrace();
			}
		} 
	}
	
	private class XMPPPacketListener implements PacketListener
	{
		@Override
		public void processPacket(Packet packet)
		{
			// Packets outside the push app IDs are not parsed; their full XML is wrapped with the
			// app ID and offered to the same data listeners.
			int appID = packet.getAppID();
			String xmppstring = packet.toXML();
			PushDataParser.AppData appData = parser.createAppData(appID, xmppstring); 
			for(PushDataListener.AppDataFilter filter : dataListeners.keySet()) {
				if(filter.matches(appData)) {
					PushDataListener listener = dataListeners.get(filter);
					listener.onPushDataReceived(appData);
				}
			}
		}
	} 
}
