/*
 * Callback interface through which code is handed an XMPPConnection once that connection has been
 * initialized.
 */
package org.jivesoftware.smack;

public interface ConnectionInitializedListener {
	public void onInitialized(XMPPConnection conn);
}
