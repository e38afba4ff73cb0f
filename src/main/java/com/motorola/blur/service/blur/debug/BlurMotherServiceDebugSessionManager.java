/*
 * Supplies the debug commands for the Blur service to the DebugSessionManager base class.
 * constructDebugCommandList builds seven command objects. Each one passes its app name, action
 * string, label, TTL and help text to DebugCommand, implements __execute(params) and replies only
 * through sendDebugMessage. The commands reach the service through static BlurServiceMother calls,
 * the sync engine proxy, CheckinUtils broadcasts and the sync activity content provider. The
 * static strings below pair up per command: action, display label, help text and TTL.
 */
package com.motorola.blur.service.blur.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Debug;
import android.os.RemoteException;

import com.motorola.blur.debug.client.DebugCommand;
import com.motorola.blur.debug.client.DebugSessionManager;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.checkin.CheckinUtils;
import com.motorola.blur.service.blur.sync.engine.SyncEngineProxyFactory;
import com.motorola.blur.service.blur.sync.provider.BlurSyncActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class BlurMotherServiceDebugSessionManager extends DebugSessionManager {

	private static final String APP_DISPLAY_NAME = "Blur Service";

	private static final String VITAL_STATS_DISPLAY = "Vital Statistics";
    private static final String VITAL_STATS_ACTION = "com.motorola.blur.service.blur.debug.VitalStatistics";
    private static final String VITAL_STATS_HELP = "Displays vital statistics for Blur Services (no parameters)";
    private static final int VITAL_STATS_TTL = 5;

    private static final String RUNNING_STATS_DISPLAY = "Running stats";
    private static final String RUNNING_STATS_ACTION = "com.motorola.blur.service.blur.debug.RunningStats";
    private static final String RUNNING_STATS_HELP = "Displays running stats.  To sort by date, specify 'd' as a parameter";
    private static final int RUNNING_STATS_TTL = 30;

    private static final String FORCE_SYNC_DISPLAY = "Force Sync";
    private static final String FORCE_SYNC_ACTION = "com.motorola.blur.service.blur.debug.ForceSync";
    /**
     * The ids listed in this help text are the integers ForceSyncCommand parses from its parameter
     * and passes straight to forceBlurSync, so the list must match what that call accepts.
     */
    private static final String FORCE_SYNC_HELP = "Forces a sync of a particular application id\n" +
       "Takes a single parameter which is the app id.\n"+
       "Application Ids: \n" +
       "   2  - Server Settings\n" +
       "   3  - Provider Settings\n" +
       "   4  - Client Settings\n" +
       "   5  - All Client Settings\n" +
       "   10 - Contacts\n" +
       "   20 - Social Networking Mail\n" +
       "   30 - Status\n" +
       "   40 - Social Networking Friend\n" +
       "   50 - News\n" +
       "   60 - Admin Feed\n" +
       "   70 - Friends\n";
    private static final int FORCE_SYNC_TTL = 300;

    private static final String PING_SERVER_DISPLAY = "Ping Server";
    private static final String PING_SERVER_ACTION = "com.motorola.blur.service.blur.debug.PingServer";
    private static final String PING_SERVER_HELP = "Ping your server (or master if not configured).  Returns the server's build time if successful";
    private static final int PING_SERVER_TTL = 60;

    private static final String START_PROFILING_DISPLAY = "Start Profiling";
    private static final String START_PROFILING_ACTION = "com.motorola.blur.service.blur.debug.StartProfiling";
    /**
     * The 8 MB default named here matches the fallback in StartProfilingCommand.__execute, and the
     * trace name "mother" is what that method passes to Debug.startMethodTracing.
     */
    private static final String START_PROFILING_HELP = "Starts profiling of Mother.  Output will go to the the file " +
       "/sdcard/mother.trace so you better make sure you've got an sdcard mounted.\n" +
       "Takes a single parameter specifying the maximum size of the trace file in MB (default is 8 MB).";
    private static final int START_PROFILING_TTL = 5;

    private static final String STOP_PROFILING_DISPLAY = "Stop Profiling";
    private static final String STOP_PROFILING_ACTION = "com.motorola.blur.service.blur.debug.StopProfiling";
    private static final String STOP_PROFILING_HELP = "Stops a previously started profiling session";
    private static final int STOP_PROFILING_TTL = 5;
    
    private static final String FORCE_CHECKIN_DISPLAY = "Force Checkin";
    private static final String FORCE_CHECKIN_ACTION = "com.motorola.blur.service.blur.debug.ForceCheckin";
    private static final String FORCE_CHECKIN_HELP = "Forces an upload of the checkin logs to the service.";
    private static final int FORCE_CHECKIN_TTL = 30;

    private static final String SYNC_ACTIVITY_DISPLAY_BASIC = "Show basic sync activity";
    private static final String SYNC_ACTIVITY_DISPLAY_DETAILED = "Show detailed sync activity";
    private static final String SYNC_ACTIVITY_ACTION = "com.motorola.blur.service.blur.debug.SyncActivity";
    private static final String SYNC_ACTIVITY_HELP = "Display most recent logs relevant to sync activity.\n" +
    "Takes one parameter (optional) for the max number\nof entries to return. The default is 100.";
    private static final int SYNC_ACTIVITY_TTL = 60;

    @Override
	public DebugCommand[] constructDebugCommandList(Context context) {
    	// Both sync-activity entries share SYNC_ACTIVITY_ACTION and differ only in display label
    	// and the isDetailed flag given to the constructor.
    	DebugCommand[] commandList = {
    		new VitalStatisticsCommand(context),
    		new RunningStats(context),
    		new PingServerCommand(context),
    		new ForceCheckinCommand(context),
    		new ForceSyncCommand(context),
    		new ShowSyncActivityCommand(context, false),
    		new ShowSyncActivityCommand(context, true)
    	};
    	return commandList;
    }

    @Override
    public String getWakeupAction() {
        return "com.motorola.blur.service.blur.debug.BlurServices.WAKEUP";
    }
	
	/**
	 * Ignores its parameter and relays the text built by BlurServiceMother.getVitalStats
	 * unchanged.
	 */
	private static class VitalStatisticsCommand extends DebugCommand {

	    protected VitalStatisticsCommand(Context context) {
	        super(APP_DISPLAY_NAME, VITAL_STATS_ACTION, VITAL_STATS_DISPLAY, VITAL_STATS_TTL, VITAL_STATS_HELP, context);
	    }

	    @Override
	    protected void __execute(String params) {
	        String stats = BlurServiceMother.getVitalStats();
	        sendDebugMessage(stats);
	    }
	}
	
	private static class RunningStats extends DebugCommand {

	    protected RunningStats(Context context) {
	        super(APP_DISPLAY_NAME, RUNNING_STATS_ACTION, RUNNING_STATS_DISPLAY, RUNNING_STATS_TTL, RUNNING_STATS_HELP, context);
	    }

	    @Override
	    protected void __execute(String params) {
            // params is used without a null check, so the caller must pass a string, empty when no
            // parameter is given. Any value starting with "d", such as "d" or "date", turns on
            // date ordering, while "" or "x" leaves it off.
            boolean dateFirst = params.startsWith("d");

	    	String stats = BlurServiceMother.getRunningStats(dateFirst);
	    	sendDebugMessage(stats);
	    }

	}

	private static class PingServerCommand extends DebugCommand {

	    protected PingServerCommand(Context context) {
	        super(APP_DISPLAY_NAME, PING_SERVER_ACTION, PING_SERVER_DISPLAY, PING_SERVER_TTL, PING_SERVER_HELP, context);
	    }

	    @Override
	    protected void __execute(String params) {
            // Connection and socket-read timeouts are both 30000 ms, so one ping waits at most
            // about 30 s to connect and 30 s between reads.
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);
            
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            
            DefaultHttpClient httpClient = new DefaultHttpClient(cm, httpParams);
            // Zero retries with requestSentRetryEnabled false means a failed request is reported
            // at once instead of being resent.
            httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));

            final int connectionType = BlurServiceMother.getPollingManager().getConnectionType();

            String server_ssl = null;
            String server_clear = null;
            // -1: no network, 0: mobile, 1 and 9: wifi-like connections
            switch (connectionType)
            {
                case 1:
                case 9:
                    server_ssl = BlurServiceMother.getConfigValue("blur.service.ws.serverUrlWifiSSL");
                    server_clear = BlurServiceMother.getConfigValue("blur.service.ws.serverUrlWifiClear");
                    break;
                case 0:
                    server_ssl = BlurServiceMother.getConfigValue("blur.service.ws.serverUrlMobileSSL");
                    server_clear = BlurServiceMother.getConfigValue("blur.service.ws.serverUrlMobileClear");
                    break;
                case -1:
                    // For -1 and any unknown type, both URLs stay null, so control falls into the
                    // master cloud fallback below.
                    sendDebugMessage("not connected\n");
                    break;
                default:
                    sendDebugMessage("unknown connectivity type: " + connectionType + "\n");
                    break;
            }

            // If either URL for the current network is missing, both are replaced by the single
            // MASTER_CLOUD value. For example, on Wi-Fi (type 1) with serverUrlWifiClear unset,
            // the ping goes to the master host, even if serverUrlWifiSSL is set.
            if ((server_ssl == null) || (server_clear == null))
            {
                server_ssl = BlurServiceMother.getConfigValue(Configuration.MASTER_CLOUD.dbName());
                server_clear = server_ssl;
            }

            // When the master value is also missing, the command returns without any further
            // message. After a -1 connection type, the only output is then "not connected".
            if (server_ssl == null || server_clear == null)
            {
                return;
            }

            sendDebugMessage("Attempting to ping server " + server_clear + "...\n");

            // server_clear is used as host (and optional port) with a fixed path; server_ssl never
            // takes part in the request.
            final HttpGet req = new HttpGet("http://" + server_clear + "/blur-services-1.0/build.html"); //$NON-NLS-1$
            HttpEntity respEntity = null;

            try
            {
                final HttpResponse response = httpClient.execute(req);
                respEntity = response.getEntity();
                int status = response.getStatusLine().getStatusCode();

                // The body is read before the status check, so the server's response text is shown
                // for errors as well as for success.
                byte[] data = EntityUtils.toByteArray(respEntity);

                if (status != HttpStatus.SC_OK)
                {
                    sendDebugMessage("Got an error from the http call: " + status);
                }
                else
                {
                    sendDebugMessage("Ping worked! ");
                }
                // The body is decoded as UTF-8 whatever the response declares.
                // UnsupportedEncodingException cannot happen for utf-8, but it would fall into the
                // generic catch.
                sendDebugMessage("\ndata: " + new String(data, "utf-8") + "\n");
            }
            catch (final Exception e)
            {
                // Any failure, from an invalid host string to a timeout, becomes a single message,
                // and __execute never throws from here.
                sendDebugMessage("Got exception trying to ping server: " + e);
            }
            finally
            {
                try
                {
                    // respEntity stays null when execute throws, so consumeContent runs only once
                    // a response was received.
                    if (respEntity != null)
                    {
                        respEntity.consumeContent();
                    }
                }
                catch (final Exception e)
                {
                    sendDebugMessage("Got exception trying to shutdown http client " + e);
                }
            }
	    }

	}
	
    private static class ForceSyncCommand extends DebugCommand {

        protected ForceSyncCommand(Context context) {
            super(APP_DISPLAY_NAME, FORCE_SYNC_ACTION, FORCE_SYNC_DISPLAY, FORCE_SYNC_TTL, FORCE_SYNC_HELP, context);
        }

        @Override
        protected void __execute(String params) {
            int appId;
            // An empty parameter is rejected before parsing. A non-numeric one such as "abc" is
            // caught as NumberFormatException, while a negative one such as "-3" parses and is
            // passed on unchanged.
            if (params.length() == 0) {
                sendDebugMessage("\nError: You need to specify an app id!\n");
            } else {
            	try {
            		appId = Integer.valueOf(params);
            		sendDebugMessage("Preparing to force sync of app id: " + appId);
            		// The "Finished" message is sent only if forceBlurSync returns.
            		// IllegalStateException and RemoteException from getting the proxy or making
            		// the call are each turned into an error message.
            		SyncEngineProxyFactory.getInstance().getProxy(context).forceBlurSync(appId);
            		sendDebugMessage("Finished forcing sync of app id: " + appId);
            	} catch (NumberFormatException e) {
            		sendDebugMessage("Application Id should be a positive integer. But you provided: " + params
					                + "\n "+ e.toString());
				} catch (IllegalStateException e) {
					sendDebugMessage("Error forcing the sync of app id "+ params + ": " + e.toString());
				} catch (RemoteException e) {
					sendDebugMessage("Error forcing the sync of app id "+ params + ": " + e.toString());
				}
            }

        }
    }
    
    private static class StartProfilingCommand extends DebugCommand {

        protected StartProfilingCommand(Context context) {
            super(APP_DISPLAY_NAME, START_PROFILING_ACTION, START_PROFILING_DISPLAY, START_PROFILING_TTL, START_PROFILING_HELP, context);
        }

        @Override
        protected void __execute(String params) {
            int size;
            // Integer.valueOf is not wrapped in a try here, so a non-numeric parameter ends
            // __execute with a NumberFormatException.
            if (params.length() > 0) {
                size = Integer.valueOf(params);
            } else {
                size = 8;
            }
            // Megabytes are converted to bytes in int arithmetic: 8 gives 8*1024*1024 = 8388608. A
            // value of 2048 or more overflows int.
            Debug.startMethodTracing("mother", size*1024*1024);
            sendDebugMessage("Profiling started - trace file size: " + size + " MB");
        }
    }

    private static class StopProfilingCommand extends DebugCommand {

        protected StopProfilingCommand(Context context) {
            super(APP_DISPLAY_NAME, STOP_PROFILING_ACTION, STOP_PROFILING_DISPLAY, STOP_PROFILING_TTL, STOP_PROFILING_HELP, context);
        }

        @Override
        protected void __execute(String params) {
            Debug.stopMethodTracing();
            sendDebugMessage("Profiling stopped.");
        }
    }
    
    
    private static class ForceCheckinCommand extends DebugCommand {
        /**
         * mLock guards resp, which MyIntentReceiver writes on the broadcast thread and __execute
         * reads while waiting.
         */
        private final Object mLock = new Object();
        private Intent resp;
       
        /**
         * Stores the reply intent and wakes any thread blocked in mLock.wait, so __execute can
         * stop waiting before the timeout.
         */
        private class MyIntentReceiver extends BroadcastReceiver {
           @Override
           public void onReceive(Context context, Intent intent) {
              synchronized(mLock) {
                 resp = intent;
                 mLock.notifyAll();
              }
           } 
        }
        
        protected ForceCheckinCommand(Context context) {
            super(APP_DISPLAY_NAME, FORCE_CHECKIN_ACTION, FORCE_CHECKIN_DISPLAY, FORCE_CHECKIN_TTL, FORCE_CHECKIN_HELP, context);
           
        }
        @Override
        protected void __execute(String params) {
           BroadcastReceiver recv = new MyIntentReceiver();
           // The receiver is registered before sendCheckin, so a reply that arrives quickly still
           // has somewhere to land.
           CheckinUtils.registerSource(context, recv);
           
           // resp is cleared before each request, so a reply left from an earlier run is not
           // reported as this run's result.
           resp = null;
           CheckinUtils.sendCheckin(context, android.os.Process.myPid());
           sendDebugMessage("Checkin started...");
           
           // resp is checked under the lock before waiting, so a reply that came between
           // sendCheckin and here skips the wait. Otherwise the thread waits once, for at most
           // 30000 ms, and a timeout or interrupt leaves resp null.
           synchronized(mLock) {
              if(resp == null)
                 try {
                    mLock.wait(30000);
                 } catch (InterruptedException e) {
                    e.printStackTrace();
                 }
           }
           // The receiver is unregistered on every path after the wait, whether a reply arrived or
           // not.
           context.unregisterReceiver(recv);
           
           // A null resp at this point means no reply within the wait, which gives the timed-out
           // message instead of a CheckinUtils.getError result.
           if(resp != null)
              sendDebugMessage("Checkin response: " + CheckinUtils.getError(resp));
           else
              sendDebugMessage("Checkin response: timed out waiting for response");
        }
    }

    private static class ShowSyncActivityCommand extends DebugCommand {

        /**
         * m_dateFormat and m_date are mutable per-instance objects reused by convertUTCtoString
         * for every row. The pattern keeps only the time of day, in the device's default time
         * zone.
         */
        private final SimpleDateFormat m_dateFormat = new SimpleDateFormat("HH:mm:ss");
        private final Date m_date = new Date();
        private boolean m_isDetailed;
        private final Context m_context;

        protected ShowSyncActivityCommand(Context context, boolean isDetailed) {
            super(APP_DISPLAY_NAME, SYNC_ACTIVITY_ACTION,
                    isDetailed ? SYNC_ACTIVITY_DISPLAY_DETAILED : SYNC_ACTIVITY_DISPLAY_BASIC,
                    SYNC_ACTIVITY_TTL, SYNC_ACTIVITY_HELP, context);
            m_isDetailed = isDetailed;
            m_context = context;
        }

        @Override
        protected void __execute(String params) {
            // The limit defaults to 100 when no parameter is given. A parameter must parse as an
            // int of at least 1: "0", "-5" and "abc" all send the error message and return without
            // querying.
            int nlimit = 100;
            if (params.length() != 0) {
                try {
                    nlimit = Integer.valueOf(params);
                } catch (NumberFormatException e) {
                    sendDebugMessage("\nError: The parameter must be a positive number.");
                    return;
                }
                if (nlimit < 1) {
                    sendDebugMessage("\nError: The parameter must be a positive number.");
                    return;
                }
            }

            // the basic view only shows the controller's entries
            String sel = m_isDetailed ? null : "tag=?";
            String[] selArgs = m_isDetailed ? null : new String[] { "ctlr" };
            // Newest entries come first, so the row limit keeps the most recent activity.
            String sort = "date DESC";
            final Cursor c = m_context.getContentResolver().query(
                    BlurSyncActivity.SyncLog.CONTENT_URI,
                    null,
                    sel,
                    selArgs,
                    sort);
            // A null cursor from the provider is reported as a message rather than dereferenced.
            if (c == null) {
                sendDebugMessage("\nUnable to get records from blur sync activity provider.");
            } else {
                StringBuilder sb = new StringBuilder();
                try {
                    // An empty result skips the loop and sends an empty string.
                    if (c.moveToFirst()) {
                        int dcol = c.getColumnIndex("date");
                        int dcell = c.getColumnIndex("details");
                        int ncount = 0;
                        // moveToNext is evaluated before the count check. With nlimit 2 and five
                        // rows, rows one and two are appended, then ncount 2 < 2 fails and the
                        // loop stops.
                        do {
                            // Each line is a newline, the HH:mm:ss time, a colon and the details
                            // column.
                            sb.append("\n").append(convertUTCtoString(c.getLong(dcol))).
                                    append(":").append(c.getString(dcell));
                            ++ncount;
                        } while (c.moveToNext() && ncount < nlimit);
                    }
                } finally {
                    // The cursor is closed in finally, so it is released even if reading a column
                    // throws.
                    c.close();
                }
                sendDebugMessage(sb.toString());
            }

        }

        /**
         * Reuses m_date and m_dateFormat, turning a millisecond epoch timestamp into its local
         * time of day. For example, a value whose local time is 14:05:09 gives "14:05:09", and the
         * date is dropped.
         */
        private String convertUTCtoString(long utc) {
            m_date.setTime(utc);
            return m_dateFormat.format(m_date);
        }
    }
}
