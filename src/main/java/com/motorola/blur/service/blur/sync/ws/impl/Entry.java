package com.motorola.blur.service.blur.sync.ws.impl;

/**
 * Update or error record for one sync app. Fields are assigned only by the two create methods, and
 * there are no setters.
 */
public class Entry implements ISyncUpdateCache.IEntry {

    private int m_status;
    private int m_syncAppId;
    private long m_baseAnchor;
    private long m_newAnchor;
    private String m_extendedStatus;
    private byte[] m_data;

    /**
     * Create new entry from a bad response from the server.
     * 
     * @param status A non-zero integer indicating the type of error.
     * @param extendedStatus Your message connected to the error.
     * @return The new entry ready to be reported.
     */
    public static ISyncUpdateCache.IEntry create(int status, String extendedStatus) {
        // Error entry: the sync app id and both anchors stay 0 and the data stays null. Since
        // IEntry treats a status of 0 as no error, a 0 here would make the entry look successful.
        Entry e = new Entry();
        e.m_status = status;
        e.m_extendedStatus = extendedStatus;
        return e;
    }

    /**
     * Create new entry from a good response from the server.
     * 
     * @param syncAppId The sync app id the data is for.
     * @param status The status of the response.
     * @param extendedStatus Any message returned from the server regarding the request.
     * @param data The binary update blob for the sync app.
     * @param baseAnchor The anchor the update was requested from.
     * @param newAnchor The anchor of the last change in the update.
     * @return The new entry ready to be reported.
     */
    public static ISyncUpdateCache.IEntry create(int syncAppId, int status, String extendedStatus,
            byte[] data, long baseAnchor, long newAnchor) {
        Entry e = new Entry();

        e.m_syncAppId = syncAppId;
        e.m_status = status;
        e.m_extendedStatus = extendedStatus;
        // The array is stored by reference, so later changes to the caller's array show through
        // getUpdateData.
        e.m_data = data;
        e.m_baseAnchor = baseAnchor;
        e.m_newAnchor = newAnchor;
        return e;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.motorola.blur.service.blur.sync.ws.impl.ISyncUpdateCache.IEntry#getSyncAppId()
     */
    @Override
    public int getSyncAppId() {
        return m_syncAppId;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.motorola.blur.service.blur.sync.ws.impl.ISyncUpdateCache.IEntry#getBaseAnchor()
     */
    @Override
    public long getBaseAnchor() {
        return m_baseAnchor;
    }

    /**
     * {@inheritDoc}
     * 
     * @see
     * com.motorola.blur.service.blur.sync.ws.impl.ISyncUpdateCache.IEntry#getExtendedStatus()
     */
    @Override
    public String getExtendedStatus() {
        return m_extendedStatus;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.motorola.blur.service.blur.sync.ws.impl.ISyncUpdateCache.IEntry#getNewAnchor()
     */
    @Override
    public long getNewAnchor() {
        return m_newAnchor;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.motorola.blur.service.blur.sync.ws.impl.ISyncUpdateCache.IEntry#getStatus()
     */
    @Override
    public int getStatus() {
        return m_status;
    }

    /**
     * {@inheritDoc}
     * 
     * @see
     * com.motorola.blur.service.blur.sync.ws.impl.ISyncUpdateCache.IEntry#getUpdateData()
     */
    @Override
    public byte[] getUpdateData() {
        return m_data;
    }
}
