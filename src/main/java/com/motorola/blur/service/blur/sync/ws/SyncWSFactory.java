package com.motorola.blur.service.blur.sync.ws;

import android.content.Context;

import com.motorola.blur.service.blur.sync.ws.impl.SyncUpdateManager;

/**
 * Process-wide holder of the single update manager.
 */
public class SyncWSFactory {

    private static SyncWSFactory m_instance;

    private ISyncUpdateManager m_manager;

    private Context m_context;

    /**
     * The Singleton implementation
     * 
     * @return The factory in the service.
     */
    public static synchronized SyncWSFactory getInstance() {
        // Only creation of the holder is synchronized. init and getUpdateManager are not.
        if (m_instance == null) {
            m_instance = new SyncWSFactory();
        }
        return m_instance;
    }

    /**
     * Private constructor
     */
    private SyncWSFactory() {
    }

    /**
     * Initialize the factory with a context.
     * 
     * @param context The context used by the update manager.
     */
    public void init(Context context) {
        // getUpdateManager returns null until this runs. Each later call replaces the previous
        // manager.
        m_context = context;
        m_manager = new SyncUpdateManager(m_context);
    }

    /**
     * Get the server update manager for handling downloads.
     */
    public ISyncUpdateManager getUpdateManager() {
        return m_manager;
    }

}
