/*
 * Declares the store of per-app XMPP accounts, keyed by the app ID as a string. insert records an
 * app's login action, target device, JID and flags, and the update and setAutoLogin calls each
 * change one field of that record. IXmppAccountInfo is the read view, and it returns the stored
 * flags as booleans.
 */
package com.motorola.blur.service.blur.xmpp;

import java.util.List;

/**
 * Stores the XMPP app accounts. Flags are "y" or "n".
 */
public interface IXmppAccountDAO {
    public boolean insert(String appID, String action, String targetDeviceID, String jid,
            String loginStatus, String sessionRequiredFlag);
    public boolean updateLoggedinStatus(String appID, String loginStatus);
    public void reset();
    public List<IXmppAccountInfo> getXmppAccountInfoList();
    public boolean setAutoLogin(String appID, boolean bAutoLogin);
    public IXmppAccountInfo getXmppAccountInfo(String appID);
    public boolean updateJid(String appID, String jid);

    /**
     * One stored account as read back from the store.
     */
    public interface IXmppAccountInfo {
        public String getAction();
        public String getAppID();
        public boolean getLoggedInStatus();
        public boolean isAutoLogin();
        public String getTargetDeviceID();
        public String getJid();
        public boolean isSessionRequired();
    }
}
