// Stand-in for the Smack XMPP client library (org.jivesoftware.smack), as this app calls it.
package org.jivesoftware.smack.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extension providers by element name and namespace, used when stanzas are read.
 */
public class ProviderManager {
    private static final ProviderManager sInstance = new ProviderManager();
    private final Map<String, PacketExtensionProvider> extensionProviders = new ConcurrentHashMap<String, PacketExtensionProvider>();

    public static ProviderManager getInstance() {
        return sInstance;
    }

    public void addExtensionProvider(String elementName, String namespace, PacketExtensionProvider provider) {
        extensionProviders.put(elementName + "#" + namespace, provider);
    }

    public PacketExtensionProvider getExtensionProvider(String elementName, String namespace) {
        return extensionProviders.get(elementName + "#" + namespace);
    }
}
