/*
 * Sets up and fronts the push connection. The constructor registers the push-data extension
 * provider, applies the config's reply timeout and builds the XMPPConnectionManager. It hands the
 * manager the live listener collections, so registrations made later reach the manager without
 * being passed again. init, disconnect and destroy are forwarded to the manager. A configuration
 * change reapplies the timeout and then notifies the manager. sendXMPP reports runtime failures to
 * the error listeners before rethrowing them.
 */
package com.motorola.blur.service.push;

import com.motorola.blur.push.PushDataPacketExtensionProvider;
import com.motorola.blur.push.PushDataParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.Addr;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * The push channel: one XMPP connection, kept up by the config's reconnect and keep-alive
 * managers, whose push data goes to the registered PushDataListeners.
 */
public class PushListener {
	private final PushListenerConfig config;
	private final XMPPConnectionManager manager;
	/**
	 * Keyed by filter, using the filter's equals and hashCode. Registering the same filter again
	 * replaces its listener, and unregistering needs that same filter.
	 */
	private final HashMap<PushDataListener.AppDataFilter, PushDataListener> dataListeners = new HashMap<PushDataListener.AppDataFilter, PushDataListener>();
	/**
	 * A list, so a listener added twice stays in it twice. Each remove call takes out one
	 * occurrence.
	 */
	private final ArrayList<ConnectionEventListener> connectionListeners = new ArrayList<ConnectionEventListener>();
	/**
	 * Used only by sendXMPP here; this list is not given to the manager.
	 */
	private final ArrayList<PushErrorListener> errorListeners = new ArrayList<PushErrorListener>();

	public interface ConnectionEventListener {
		public void onConnectionClosed();
		public void onConnectionClosedOnError();
		public void onConnectionError();
		public void onConnectionEstablished();
	}

	public interface PushErrorListener {
		public void onPushError(Exception exception);
	}

	public interface ConfigurationChangedListener {
		public void onConfigurationChanged();
	}

	public interface PushListenerConfig extends XMPPConnectionManager.XMPPConfiguration {
		/**
		 * Milliseconds to wait for a server reply.
		 */
		public int getTimeout();
		public void register(ConfigurationChangedListener listener);
		public ReconnectManager getReconnectManager();
		public KeepAliveManager getKeepAliveManager();
	}

	public PushListener(PushListenerConfig config) {
		this.config = config;
		// Incoming <data xmlns="com:motorola:blur:push:data:1"> elements become PushDataExtensions.
		ProviderManager.getInstance().addExtensionProvider(PushDataPacketExtensionProvider.ELEMENT,
				PushDataPacketExtensionProvider.NAMESPACE, new PushDataPacketExtensionProvider());
		// Smack's packet reply timeout is a static setting, so it applies to every connection in
		// the process, not just this one.
		SmackConfiguration.setPacketReplyTimeout(config.getTimeout());
		// Built after the provider and the timeout are set, so the manager's connections see both
		// from the start.
		manager = new XMPPConnectionManager(config, config.getReconnectManager(), config.getKeepAliveManager(),
				dataListeners, connectionListeners);
		config.register(new ConfigurationChangedListener() {
			@Override
			public void onConfigurationChanged() {
				// Reapplied before notifying the manager, so anything the manager rebuilds uses
				// the new timeout.
				SmackConfiguration.setPacketReplyTimeout(PushListener.this.config.getTimeout());
				manager.onConfigurationUpdate();
			}
		});
	}

	public void init() {
		manager.init();
	}

	public boolean isConnected() {
		return manager.isConnected();
	}

	public void disconnect() {
		manager.disconnect();
	}

	public void destroy() {
		manager.shutdown();
	}

	public void registerDataListener(PushDataListener listener, PushDataListener.AppDataFilter filter) {
		dataListeners.put(filter, listener);
	}

	public void unRegisterDataListener(PushDataListener.AppDataFilter filter) {
		dataListeners.remove(filter);
	}

	public void registerConnectionEventListener(ConnectionEventListener listener) {
		connectionListeners.add(listener);
	}

	public void unRegisterConnectionEventListener(ConnectionEventListener listener) {
		connectionListeners.remove(listener);
	}

	public void registerOutOfSequenceListener(PushDataParser.OutOfSequenceListener listener) {
		manager.registerOutOfSequenceListener(listener);
	}

	public void registerPushErrorListener(PushErrorListener listener) {
		errorListeners.add(listener);
	}

	/**
	 * A send failure is reported to the push error listeners and then thrown on.
	 */
	public void sendXMPP(Addr from, Addr to, int deviceType, String jid, String data) {
		try {
			// Only RuntimeException is caught, because the signature lets nothing checked out.
			manager.sendXMPPPacket(from, to, deviceType, jid, data);
		} catch (RuntimeException e) {
			// Each listener gets the same exception, in registration order. A listener that throws
			// stops the loop, and its exception is what propagates.
			for (PushErrorListener listener : errorListeners) {
				listener.onPushError(e);
			}
			// The original exception is rethrown, so callers still see the failure after the
			// listeners are told.
			throw e;
		}
	}
}
