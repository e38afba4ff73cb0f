/*
 * Turns Android DropBox entries newer than a stored timestamp into checkin events, and applies the
 * DropBox quota, file limit and per-tag settings held in the service configuration. events reads
 * the last reported time, walks entries in time order through getNextEntry, keeps those inside the
 * EventList's window and stops when the count or size budget runs out. clearEvents then stores the
 * newest reported time, so the next events call starts after it. configure swaps in the new config
 * and applies four settings steps, each of which logs and swallows its own failure. The tag and
 * logcat steps compare the requested comma-separated list with a private copy of the last applied
 * list, so only changed tags are written.
 */
package com.motorola.blur.service.blur.checkin;

import android.content.Context;
import android.os.DropBoxManager;
import android.provider.Settings;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.util.io.IOUtils;
import com.motorola.infrastructure.globalcheckinservice.proto.CheckinProtocol;
import com.motorola.infrastructure.globalcheckinservice.proto.CommonProtocol;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/** Process Crash reports */
class BcsDSDropBox extends BcsDSBase {

    /** Prefix of tags in the security settings */
    private static final String DROPBOX_TAG_PREFIX = "dropbox";
    /** DropBoxManager constant for the "disable" setting.*/
    private static final String DROPBOX_DISABLED = "disabled";
    /** Security setting for the "max size in KB" of the DropBox directory */
    private static final String DROPBOX_QUOTA_KB = "dropbox_quota_kb";
    /** Security setting for the "max number of entries" in the DropBox directory */
    private static final String DROPBOX_MAX_FILES = "dropbox_max_files";
    /** Prefix for the key/value for the logcat helper setting */
    private static final String ERROR_LOGCAT_PREFIX = "logcat_for_";
    /** Maximum logcat lines to keep for crashes */
    private static final int DROPBOX_MAX_LOGCAT_LINES = 1024;
    /** Maximum number of characters read from a single entry */
    private static final int MAX_ENTRY_SIZE = 256 * 1024;
    
    /** Current config */
    private volatile IBcsConfig _config;
    /** Current execution context */
    private final Context _context;
    /** Purged error for events */
    private static final String ERROR_READ_PURGED = "[PURGED]";
    /** Read failure error for events */
    private static final String ERROR_READ_FAILED = "[FAILED]";
    
    public BcsDSDropBox(IBcsConfig config, Context context) {
        _config = config;
        _context = context;
    }
    
    /**
     * Returns null for every special checkin type; this source only yields events through the
     * time-window overload.
     */
    @Override
    public IEventList events(BcsCore.SpecialCheckinType tag) {
        // Nothing in particular
        return null;
    }
    
    @Override
    public IEventList events(long maxCount, long maxSize, long cutoffTime, long newestTime) {
        // Zero when nothing is stored or the stored text fails to parse, so the walk then starts
        // from the oldest entry the DropBox still holds.
        long lastTime = getLastReportedTime();
        Log.d("global frequency", "BcsDropBox.events: last reported time " + lastTime);

        DropBoxManager.Entry entry = null;
        DropBoxManager dropbox = null;
        EventList eventList = null;
        try {
            eventList = new EventList(cutoffTime, newestTime);
            if (_config.reportCrashLogs()) {
                dropbox = (DropBoxManager) BlurServiceMother.getInstance().getSystemService(Context.DROPBOX_SERVICE);
                // A null tag matches entries of any tag, and the time bound is exclusive, so the
                // entry stamped exactly lastTime is not reported again.
                entry = dropbox.getNextEntry(null, lastTime);
                // maxCount is post-decremented on each test, so maxCount 2 lets two entries
                // through (2>0, 1>0, then 0>0 fails). maxSize is only tested before reading, so
                // the last entry may overshoot it: with 100 left and a 300-character entry,
                // maxSize ends at -200 and the loop stops.
                while (entry != null && maxCount-- > 0 && maxSize > 0) {
                    long creationTime = entry.getTimeMillis();
                    if (!eventList.inRange(creationTime)) {
                        // outside of range
                        entry.close();
                        // Advancing from the skipped entry's own time moves the walk forward, and
                        // the increment refunds the count so skipped entries don't use up the
                        // budget.
                        entry = dropbox.getNextEntry(null, creationTime);
                        maxCount++;
                        continue;
                    }
                    CheckinProtocol.Event.Builder eb = CheckinProtocol.Event.newBuilder();
                    eb.setTime(creationTime);
                    eb.setTag(entry.getTag());
                    String value = read(entry);
                    // The size is charged in characters of the returned text, newlines and the
                    // purged or failed markers included.
                    maxSize -= value.length();
                    eb.setValue(value);
                    Log.v("global frequency", "BcsDSDropBox.events " + creationTime + " " + entry.getTag() + " " + value.length());
                    eventList.add(eb.build());
                    entry.close();
                    // Clearing the reference before fetching the next entry keeps the finally
                    // block from closing an already closed entry if getNextEntry throws.
                    entry = null;
                    entry = dropbox.getNextEntry(null, creationTime);
                }
                Log.i("global frequency", "BcsDSDropBox.events found events " + eventList.events().size());
            } else {
                Log.d("global frequency", "BcsDropBox.events Crash Log reporting disabled");
            }
        } catch (Exception e) {
            Log.wtf("global frequency", "BcsDSDropBox.events", e);
            // Any failure drops the whole list, including events already gathered, and the caller
            // gets null.
            eventList = null;
        } finally {
            // Closes the entry still held when the loop ends on the count or size budget, or when
            // an exception leaves one open.
            if (entry != null) {
                entry.close();
            }
        }

        return eventList;
    }
    
    @Override
    public void clearEvents(long newestTime) {
        // While reporting is disabled the stored time is left alone, so enabling it later resumes
        // from the earlier time.
        if (_config.reportCrashLogs()) {
            Log.d("global frequency", "BcsDSDropBox.clearEvents " + newestTime);
            setLastReportedTime(newestTime);
        } else {
            Log.d("global frequency", "BcsDSDropBox.clearEvents Crash log reporting disabled. Not clearing events.");
        }
    }    
    
    /**
     * No stats
     */
    @Override
    public IStatList stats() {
        // Always an empty list; this source reports no stats.
        return new StatList();
    }
    
    /**
     * No stats to clear
     */
    @Override
    public void clearStats(IStatList timersToUpdate) {
        // no stats to clear
    }

    /**
     * Nothing to update
     */
    @Override
    public void update(IBcsConfig config) {
        // nothing to do
    }
    
    /**
     * No Config rules on dropbox
     */
    public IEventList getUploadLimitRuleEvents(){
        return null;
    }
    
    /**
     * Apply the new config to the DropBox size, file count, disabled tags and logcat settings
     */
    @Override
    public void configure(IBcsConfig newConfig) {
        // The config must be set first because setDropBoxSize and setDropBoxFileCount read
        // deviceType from it.
        _config = newConfig;
        setDropBoxSize();
        setDropBoxFileCount();
        disableTags();
        configureLogcat();
    }

    /**
     * quick description
     */
    @Override
    public String toString() {
        return "BcsDSDropBox";
    }

    @Override
    public String metaData() {
        return "";
    }
    
    /**
     * Read contents of entry
     * @param entry the DropBox entry to read
     * @return the entry text, or a purged/failed marker
     */
    private String read(DropBoxManager.Entry entry) {
        InputStream is = null;
        BufferedReader br = null;
        // Kept when reading throws, so partial text read before the failure is discarded.
        String rv = "[FAILED]";
        try {
            is = entry.getInputStream();
            if (is != null) {
                // InputStreamReader without a charset decodes with the platform default.
                br = new BufferedReader(new InputStreamReader(is));
                // The limit counts line characters without their newlines and is tested after each
                // line, so the result can exceed it by up to one line. With 100000-character lines
                // it stops after three lines, at -37856 left, and returns 300003 characters.
                int maxCount = MAX_ENTRY_SIZE;
                StringBuilder sb = new StringBuilder();
                String line;
                do {
                    line = br.readLine();
                    if (line != null) {
                        // Every line, the last included, gets a trailing newline; an empty stream
                        // yields an empty string.
                        maxCount -= line.length();
                        sb.append(line).append("\n");
                    }
                    // Stop at the end of the stream or once the size limit is reached
                } while (maxCount > 0 && line != null);
                rv = sb.toString();
            } else {
                // A null stream means the entry's contents are gone, so the purged marker is
                // returned instead of text.
                Log.i("global frequency", "BcsDSDropBox.read " + entry.getTimeMillis() + " " + entry.getTag() + " was purged by android for space");
                rv = ERROR_READ_PURGED;
            }
        } catch(Exception ex) {
            Log.e("global frequency", "BcsDSDropBox.read " + entry.getTag() + " failed ", ex);
        } finally {
            // Both are closed quietly; the reader goes first, then the stream under it.
            IOUtils.closeQuietly(br);
            IOUtils.closeQuietly(is);
        }
        return rv;
    }

    private long getLastReportedTime() {
        long rv = 0;
        try {
            // Stored as a decimal string of epoch milliseconds, the same form setLastReportedTime
            // writes.
            String value = BlurServiceMother.getConfigValue(Configuration.CHECKIN_DROPBOX_LAST.dbName());
            if (value != null) {
                rv = Long.parseLong(value);
            }
        } catch (Exception ex) {
            Log.e("global frequency", "BcsDSDropBox.getLastReportedTime()", ex);
        }
        return rv;
    }
    
    private void setLastReportedTime(long time) {
        BlurServiceMother.setConfigValue(Configuration.CHECKIN_DROPBOX_LAST.dbName(), Long.toString(time), false);
    }
    
    private void disableTags() {
        try {
            // The private key holds the list last applied to settings and the other holds the
            // requested list; both are comma-separated tags.
            String currentVals = BlurServiceMother.getConfigValue(Configuration.CHECKIN_DROPBOX_DISABLE_PRIV.dbName());
            String newVals = BlurServiceMother.getConfigValue(Configuration.CHECKIN_DROPBOX_DISABLE.dbName());
            List<String> added = new LinkedList<String>();
            List<String> removed = new LinkedList<String>(); 
            if (!getDifferences(currentVals, newVals, added, removed)) {
                Log.w("global frequency", "BcsDSDropBox.disableTags: failed to get differences");
            } else {
                for (String tag : added) {
                    Log.i("global frequency", "BcsDSDropBox.disableTags: disabling tag " + tag);
                    // The setting name is the prefix joined directly to the tag, so tag "foo"
                    // writes "dropboxfoo" = "disabled".
                    Settings.Secure.putString(BlurServiceMother.getInstance().getContentResolver(), DROPBOX_TAG_PREFIX + tag, DROPBOX_DISABLED);
                }
                for (String tag : removed) {
                    Log.i("global frequency", "BcsDSDropBox.disableTags: enabling tag " + tag);
                    // Re-enabling writes an empty string to the same key rather than deleting the
                    // setting.
                    Settings.Secure.putString(BlurServiceMother.getInstance().getContentResolver(), DROPBOX_TAG_PREFIX + tag, "");
                }
                
                // The applied copy is updated only after every write succeeded; if a write throws,
                // the old copy stays and the next configure computes the same differences and
                // retries them.
                BlurServiceMother.setConfigValue(Configuration.CHECKIN_DROPBOX_DISABLE_PRIV.dbName(), newVals, false);
            }
        } catch (Exception ex) {
            Log.e("global frequency", "BcsDSDropBox.disableTags: failed ", ex);
        }        
    }
    
    private void configureLogcat() {
        try {
            String current = BlurServiceMother.getConfigValue(Configuration.CHECKIN_DROPBOX_LOGCAT_PRIV.dbName());
            String newVals = BlurServiceMother.getConfigValue(Configuration.CHECKIN_DROPBOX_LOGCAT.dbName());
            List<String> added = new LinkedList<String>();
            List<String> removed = new LinkedList<String>();
            if (!getDifferences(current, newVals, added, removed)) {
                Log.w("global frequency", "BcsDSDropBox.configureLogcat: failed to get differences");
            } else {
                for (String tag : added) {
                    Log.i("global frequency", "BcsDSDropBox.configureLogcat: enabling logcat for " + tag);
                    // Each added tag gets "logcat_for_" plus the tag set to 1024 lines; removed
                    // tags are set to 0 below.
                    Settings.Secure.putInt(BlurServiceMother.getInstance().getContentResolver(), ERROR_LOGCAT_PREFIX + tag, DROPBOX_MAX_LOGCAT_LINES);
                }
                for (String tag : removed) {
                    Log.i("global frequency", "BcsDSDropBox.configureLogcat: disbling logcat for " + tag);
                    Settings.Secure.putInt(BlurServiceMother.getInstance().getContentResolver(), ERROR_LOGCAT_PREFIX + tag, 0);
                }

                BlurServiceMother.setConfigValue(Configuration.CHECKIN_DROPBOX_LOGCAT_PRIV.dbName(), newVals, false);
            }
        } catch (Exception ex) {
            Log.e("global frequency", "BcsDSDropBox.configureLogcat: failed ", ex);
        }                
    }
    
    private void setDropBoxSize() {
        try {
            String val;
            // Production devices read one size key and every other device type reads the debug
            // key.
            if (_config.deviceType() == CommonProtocol.DeviceType.PRODUCTION) {
                val = BlurServiceMother.getConfigValue(Configuration.CHECKIN_DROPBOX_MAX_DROPBOX_SIZE.dbName());
            } else {
                val = BlurServiceMother.getConfigValue(Configuration.CHECKIN_DROPBOX_MAX_DROPBOX_SIZE_DEBUG.dbName());
            }
            if (val != null) {
                int size = Integer.parseInt(val);
                // Zero or negative values are ignored and leave the current quota; a non-numeric
                // value throws NumberFormatException, which is logged below.
                if (size > 0) {
                    Settings.Secure.putInt(BlurServiceMother.getInstance().getContentResolver(), DROPBOX_QUOTA_KB, size);
                    // Read back only for the log line; the value is not used further.
                    int newSize = Settings.Secure.getInt(BlurServiceMother.getInstance().getContentResolver(), DROPBOX_QUOTA_KB);
                    Log.d("global frequency", "BcsDSDropBox.setDropBoxSize new dropbox size: " +  newSize);
                }
            }
        } catch (Exception ex) {
            Log.e("global frequency", "BcsDSDropBox.setDropBoxSize: failed ", ex);
        }                
    }

    private void setDropBoxFileCount() {
        try {
            String val;
            // Same split as setDropBoxSize: the production key, or the debug key for any other
            // device type.
            if (_config.deviceType() == CommonProtocol.DeviceType.PRODUCTION) {
                val = BlurServiceMother.getConfigValue(Configuration.CHECKIN_DROPBOX_MAX_FILE_COUNT.dbName());
            } else {
                val = BlurServiceMother.getConfigValue(Configuration.CHECKIN_DROPBOX_MAX_FILE_COUNT_DEBUG.dbName());
            }
            if (val != null) {
                int size = Integer.parseInt(val);
                // As with the size, values that are not positive leave the current limit
                // unchanged.
                if (size > 0) {
                    Settings.Secure.putInt(BlurServiceMother.getInstance().getContentResolver(), DROPBOX_MAX_FILES, size);
                    int newSize = Settings.Secure.getInt(BlurServiceMother.getInstance().getContentResolver(), DROPBOX_MAX_FILES);
                    Log.d("global frequency", "BcsDSDropBox.setDropBoxFileCount new file count: " + newSize);
                }
            }
        } catch (Exception ex) {
            Log.e("global frequency", "BcsDSDropBox.setDropBoxFileCount: failed ", ex);
        }                
    }
    
    /**
     * Fills added with tags only in newVals and removed with tags only in currentVals, and returns
     * false only when a list is null or splitting fails. For current "a,b" and new "b,c", removed
     * gets "a" and added gets "c".
     */
    private boolean getDifferences(String currentVals, String newVals, List<String> added, List<String> removed) {
        if (added == null || removed == null) {
            Log.e("global frequency", "BcsDSDropBox.getDifferences no lists passed in to populate");
            return false;
        }
        if (currentVals == null) {
            currentVals = "";
        }
        if (newVals == null) {
            newVals = "";
        }
        
        try {
            // Tags are split on bare commas with no trimming, so "a, b" yields the tag " b" with
            // its leading space.
            String[] current = currentVals.split(",");
            String[] newwie = newVals.split(",");
            Set<String> newSet = new HashSet<String>();
            for (String tag : newwie) {
                newSet.add(tag);
            }
            for (String tag : current) {
                // remove both tests membership and strips tags common to both lists, leaving
                // newSet holding only the additions.
                if (!newSet.remove(tag)) {
                    Log.i("global frequency", "BcsDSDropBox.getDifferences: removed " + tag);
                    removed.add(tag);
                }
            }
            // HashSet order is unspecified, so the order of tags in added can differ from their
            // order in newVals.
            for (String left : newSet) {
                Log.i("global frequency", "BcsDSDropBox.getDifferences: added " + left);
                added.add(left);
            }

            return true;
        } catch (Exception ex) {
            Log.e("global frequency", "BcsDSDropBox.getDifferences: failed to get difference between (" 
                    + currentVals + ") and (" + newVals + ")", ex);
        }
        
        return false;
    }
}
