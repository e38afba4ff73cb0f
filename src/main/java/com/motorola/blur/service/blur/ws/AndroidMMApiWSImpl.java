package com.motorola.blur.service.blur.ws;

import android.content.Context;
import android.util.Log;

import com.motorola.blur.service.blur.platform.IPlatform;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implementation of the {@link IWsENV} interface tailored for the Blur
 * platform.
 * 
 */
public final class AndroidMMApiWSImpl implements IWsENV {

	/** The tag used for logging. */
	private static final String LOG_TAG = "AndroidMMApiWSImpl";

	
	/**
	 * The Services implementation. This class implements Services tailored for
	 * the Android platform.
	 * 
	 */
	class Services implements IWsENV.Services {
		

									
		/**
		 * Constructs a new Services implementation.
		 */
		public Services() {
		}


		/**
		 * {@inheritDoc}
		 */
		public void doAnyHttpClientConfig(DefaultHttpClient httpClient) {
						
			// The flag is read again on each call, so a configuration change affects the next
			// client that is set up.
			boolean mUseApnProxy = mConfig.useApnProxy();
						
			// Proxy and credentials are reset only for WAN, Ethernet or Wi-Fi. On any other
			// network type, the client's existing settings are kept.
			if (mNetwork.isWan() || mNetwork.isEthernet() || mNetwork.isWifi()) {				
				/* Clear any proxy settings */
				httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
				httpClient.getCredentialsProvider().clear();
				
				// With the APN proxy off, the proxy stays cleared and the client connects
				// directly.
				if (!mUseApnProxy) {
					mLogger.i(LOG_TAG, 
							  "doAnyHttpClientConfig() setting up APN: " +
							  "not using apn proxy values");
					/* Leave the proxy settings blank */
				} else {				
				
					/* Setup APN settings */
					Integer pport;
					String proxy = System.getProperty("http.proxyHost");
					// The port defaults to -1 when the property is unset. A non-numeric value
					// makes Integer.valueOf throw NumberFormatException.
					pport = Integer.valueOf(System.getProperty("http.proxyPort", "-1"));
	                
	                // A proxy is set only when both the host and the port are present. Otherwise
	                // the cleared settings remain.
	                if ((proxy != null) && (pport != -1)) {
	                    
	                    HttpHost proxyHost = new HttpHost(proxy, pport);
	            
	                    /* Add httphost as proxy... */
	                    httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
	                    Log.i(LOG_TAG, "setupAPNInfo(): configured proxy addr: " + proxy +
	                    		" port: " + pport);
	                }
				}

			}
		}
	}
	
	/**
	 * The Database implementation. This class implements Database tailored for
	 * the Android platform.
	 * 
	 */
	class Database implements IWsENV.Database {
		/**
		 * Constructs a new Database implementation.
		 */
		public Database() {
		}
		
	}

	/**
	 * The Utilities implementation. This class implements Utilities tailored
	 * for the Android platform.
	 * 
	 */
	class Utilities implements IWsENV.Utilities {

		
		/**
		 * Constructs a new Utilities implementation.
		 */
		public Utilities() {
		}
	}

	/**
	 * The Context reference.
	 */
	private final Context mContext;
	
	/**
	 * The Services implementation.
	 */
	private final IWsENV.Services mServices;

	/**
	 * The Utilities implementation.
	 */
	private final IWsENV.Utilities mUtilities;
	
	

    /**
     * Logger for writing platform specific logs. Valid only after instantiation.
     */
	IPlatform.Logger mLogger;

	IPlatform.Network mNetwork;
	IPlatform.Configurations mConfig;
	

    IPlatform _platformEnv = null;


	
	public IWsENV.Utilities getUtilities() {
		return mUtilities;
	}

	@Override
	public IWsENV.Services getServices() {
		return mServices;
	}

	/**
	 * Services reads the logger, network and configuration only when doAnyHttpClientConfig runs,
	 * so those fields are assigned after it is created.
	 */
	public AndroidMMApiWSImpl(Context c, IPlatform platformEnv) {
		mContext = c;
		mUtilities = new Utilities();
		mServices = new Services();
		mLogger = platformEnv.getLogger();
		mNetwork = platformEnv.getNetwork();
		mConfig = platformEnv.getConfiguration();
	}
	

}
