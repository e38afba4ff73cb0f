/*
 * Rewrites a download URL to carry a mapped port when the device is not on Wi-Fi. The constructor
 * parses the download descriptor JSON once. willModify() gates use by network type.
 * getModifiedURL() reads the target URL from the descriptor, resolves its host to an IP address,
 * and takes the port from the first environment mapping with that address. Missing data, a bad URL
 * or no match raise RuntimeException, while a failed lookup raises IOException.
 */
package com.motorola.blur.service.blur.upgrade.download;

import android.util.Log;

import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.upgrade.CusENV;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.client.utils.URIUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ZeroRatedURLModifier implements HttpFileDownloader.URLModifier {
    private final CusENV env;
    private final IPlatform.Network platformNetwork;
	private final JSONObject descriptor;
    private final static String DESCRIPTOR_URL_ID = "zeroRatedDownloadUrl";
    /**
     * A parse failure is logged and rethrown, so no instance exists without a parsed descriptor.
     */
    public ZeroRatedURLModifier(CusENV env, IPlatform platformEnv) throws JSONException {
        this.env = env;
        this.platformNetwork = platformEnv.getNetwork();
        try {
            this.descriptor = new JSONObject(env.getServices().getDownloadDescriptor());
        } catch (JSONException je) {
            Log.e("cUs", "Caught exception while parsing download descriptor:" + je);
            throw je;
        }
    }

    @Override
	public boolean willModify() {
		// Any network other than Wi-Fi, such as mobile data, turns the rewrite on.
		return !platformNetwork.isWifi();
	}

	@Override
	public URI getModifiedURL(URI currentDownloadURL) throws RuntimeException, IOException {
	    // This is only an initial value: any URI that is returned is rebuilt from the descriptor
	    // URL, because every path without a match throws.
	    URI modifiedURL = currentDownloadURL;
	    /*
	     * Get the zero rated hostname from the downloadDescriptor
	     */
	    String durl = descriptor.optString(DESCRIPTOR_URL_ID, "");
	    // The empty default means a missing key and an empty value fail the same way.
	    if (durl.equals("")) {
	        throw new RuntimeException("zeroRatedDownloadUrl not found");
	    }
	    
	    /*
	     * Get ip address of the hostname
	     */
	    URI url;
	    InetAddress ip;
        try {
            url = new URI(durl);
            // Unknown hosts become IOException, whose message asks for a retry, while a malformed
            // descriptor URL becomes RuntimeException.
            ip = InetAddress.getByName(url.getHost());
        } catch (UnknownHostException e) {
            throw new IOException("Address resolution failed. retry download " +e);
        } catch (URISyntaxException e) {
            throw new RuntimeException("zeroRatedDownloadUrl is not valid " +e);
        }

        if (ip == null) {
	        throw new RuntimeException("Failed to resolve download hostname to ipaddress");
	    } else {
	        Log.d("cUs", "Resolved to ip:" + ip);
	    }
	    
	    /*
	     * Get the port mapping from the environment
	     */

	    List<InetSocketAddress> mappings = env.getZeroRatedServices().getZeroRatedMapping(descriptor);
	    // The loop stops at the first match, so a later entry with the same address never
	    // overrides its port.
	    boolean mappingFound = false;

	    if (mappings == null) {
	        throw new RuntimeException("Zero Rating ip:port mapping not found");
	    } else {
	       InetSocketAddress addr;
	       try {
    	        for (Iterator<InetSocketAddress> it = mappings.iterator(); (it.hasNext() && !mappingFound);) {
    	            addr = it.next();
    	            // Only the resolved address is compared, and the mapping's own host name plays
    	            // no part.
    	            if (addr.getAddress().equals(ip)) {
    	               modifiedURL = URIUtils.rewriteURI(url, new HttpHost(url.getHost(), addr.getPort(), url.getScheme()));
    	               mappingFound = true;
    	            } // if
                } // for
	        } catch (URISyntaxException ue) {
	            throw new RuntimeException("failed to rebuild with port mapping " +ue);
	        } // try/catch
	    } // else

	    // This also fires for an empty mapping list.
	    if (!mappingFound) {
	        throw new RuntimeException("No mapping found for ip address:" + ip);
	    }
	    return modifiedURL;
	}
}
