// Stand-in for the Smack XMPP client library (org.jivesoftware.smack), as this app calls it,
// with this app's own additions (setAuthPlain, the 4-argument setLoginInfo).
package org.jivesoftware.smack;

/**
 * Where and how an XMPPConnection connects and logs in.
 */
public class ConnectionConfiguration {
    public enum SecurityMode { required, enabled, disabled }

    private final String host;
    private final int port;
    private final String serviceName;
    private boolean saslAuthenticationEnabled = true;
    private SecurityMode securityMode = SecurityMode.enabled;
    private boolean authPlain;
    private String username;
    private String password;
    private String resource;
    private boolean loginOnConnect;

    public ConnectionConfiguration(String host, int port, String serviceName) {
        this.host = host;
        this.port = port;
        this.serviceName = serviceName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setSASLAuthenticationEnabled(boolean enabled) {
        saslAuthenticationEnabled = enabled;
    }

    public boolean isSASLAuthenticationEnabled() {
        return saslAuthenticationEnabled;
    }

    public void setSecurityMode(SecurityMode mode) {
        securityMode = mode;
    }

    public SecurityMode getSecurityMode() {
        return securityMode;
    }

    /**
     * True sends the password itself in the non-SASL login, false its digest with the stream id.
     */
    public void setAuthPlain(boolean plain) {
        authPlain = plain;
    }

    public boolean isAuthPlain() {
        return authPlain;
    }

    /**
     * With loginOnConnect, XMPPConnection.connect() also logs in with these.
     */
    public void setLoginInfo(String username, String password, String resource, boolean loginOnConnect) {
        this.username = username;
        this.password = password;
        this.resource = resource;
        this.loginOnConnect = loginOnConnect;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getResource() {
        return resource;
    }

    public boolean isLoginOnConnect() {
        return loginOnConnect;
    }
}
