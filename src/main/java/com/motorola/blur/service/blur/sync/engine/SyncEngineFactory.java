package com.motorola.blur.service.blur.sync.engine;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.motorola.blur.service.blur.sync.engine.impl.SyncConfiguration;
import com.motorola.blur.service.blur.sync.engine.impl.SyncEngineApiHandler;
import com.motorola.blur.service.blur.sync.engine.impl.SyncEngineController;
import com.motorola.blur.service.blur.sync.engine.impl.SyncNotificationReceiver;
import com.motorola.blur.service.blur.sync.engine.impl.SyncRegistrar;
import com.motorola.blur.service.blur.sync.provider.BlurSyncActivityHelper;
import com.motorola.blur.util.os.MyLooper;

/**
 * Top level class that sets up the dependencies of the sync engine.
 * This should be the only place that the implementation details
 * are exposed by Android objects, and all code should reference the
 * interface classes for simplicity.
 * 
 */
public class SyncEngineFactory {

	private static final String TAG = SyncEngineFactory.class.getSimpleName();

	// We have a singleton instance because the SyncEngine is in the BlurService
	// process and we do not want it to exist more than once.
	private static SyncEngineFactory m_instance;
	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized SyncEngineFactory getInstance() {
		if (m_instance == null) {
			m_instance = new SyncEngineFactory();
		}
		return m_instance;
	}
	
	private Context m_context;
	private ISyncEngine.Stub m_apiHandler;
	private ISyncRegistrar m_registrar;
	private SyncEngineController m_controller;
	private SyncNotificationReceiver m_receiver;
	private ISyncConfiguration m_syncConfiguration;
	
	private boolean m_isInitialized;
	
	/**
	 * Constructor is private because this is a Singleton class.
	 */
	private SyncEngineFactory() {
		// Built here rather than in initialize, so getRegistrar works without a state check before
		// the engine is initialized.
		m_registrar = new SyncRegistrar();
	}

	/**
	 * Initializes various components of the sync engine.
	 * Can only be called once.
	 * @param context The context this is running in.
	 */
	public synchronized void initialize(Context context) {
		// A second call only logs, and the first context and components are kept.
		if (m_isInitialized) {
			Log.e(TAG, "Sync engine factory is already initialized.");
			return;
		}

		// The controller, the notification receiver and the configuration all share this one
		// handler on the MyLooper singleton.
		Handler threadHandler = new Handler(MyLooper.singleton());

		m_context = context;
		BlurSyncActivityHelper.getInstance().initialize(m_context);
		m_controller = new SyncEngineController(threadHandler, m_context);
		m_apiHandler = new SyncEngineApiHandler(m_controller);
		m_receiver = new SyncNotificationReceiver(context, m_controller,
				m_registrar, threadHandler);
		m_receiver.initialize();
		m_syncConfiguration = new SyncConfiguration();
		m_syncConfiguration.init(m_context, threadHandler);
		
		// Set last, so the getters keep throwing IllegalStateException until every component is
		// built. If a constructor above throws, the flag stays false and initialize can be called
		// again.
		m_isInitialized = true;
	}
	
	/**
	 * Cleans up any resources allocated by the sync engine.
	 */
	public void cleanup() {
		// Requires a prior initialize, because m_receiver and m_syncConfiguration are null until
		// then. m_isInitialized is not cleared, so the getters still return the old components.
		m_receiver.cleanup();
		m_syncConfiguration.cleanup();
	}
	
	/**
	 * @throws IllegalStateException If the factory has no data from an initialize.
	 * @return The singleton context instance for this app.
	 */
	public Context getContext() throws IllegalStateException {
		if (!m_isInitialized) {
			throw new IllegalStateException("The sync engine factory has not yet been initialized.");
		}
		return m_context;
	}
	
	/**
	 * @throws IllegalStateException If the factory has no data from an initialize.
	 * @return The binder that should be used to interact with this sync engine.
	 */
	public ISyncEngine.Stub getSyncEngineBinder() throws IllegalStateException {
		if (!m_isInitialized) {
			throw new IllegalStateException("The sync engine factory has not yet been initialized.");
		}
		return m_apiHandler;
	}
	
	/**
	 * @return An interface that can only be used to register handlers, not to control them.
	 */
	public ISyncRegistrar getRegistrar() throws IllegalStateException {
		return m_registrar;
	}
	
	/**
	 * @throws IllegalStateException If the factory has no data from an initialize.
	 * @return The sync controller interface.
	 */
	public IController getController() throws IllegalStateException {
		if (!m_isInitialized) {
			throw new IllegalStateException("The sync engine factory has not yet been initialized.");
		}
		return m_controller;
	}
	
	/**
	 * @throws IllegalStateException If the factory has no data from an initialize.
	 * @return An interface for configuration used by the sync manager.
	 */
	public ISyncConfiguration getConfiguration() throws IllegalStateException {
		if (!m_isInitialized) {
			throw new IllegalStateException("The sync engine factory has not yet been initialized.");
		}
		return m_syncConfiguration;
	}
}
