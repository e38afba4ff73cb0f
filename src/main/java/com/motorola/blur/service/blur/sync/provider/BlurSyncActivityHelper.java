package com.motorola.blur.service.blur.sync.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

@SuppressWarnings("serial")
/**
 * Helper for logging entries into the SyncActivityLog
 */
public class BlurSyncActivityHelper {  

    private static final String LOG_TAG = "SyncActivityLog";
    private ContentResolver m_cr;
    
    private BlurSyncActivityHelper() {
    }

    /**
     * Holder class: the instance is created on the first getInstance call, and JVM class
     * initialization makes that thread-safe.
     */
    private static class Loader {
        static private BlurSyncActivityHelper instance = new BlurSyncActivityHelper();
    }

    public static BlurSyncActivityHelper getInstance() {
        return Loader.instance;
    }
    
    /**
     * Calls to initialize the Helper, must be called before use.
     * 
     */
    public void initialize(Context context) {
        // Required before addToLog; m_cr stays null until then.
        m_cr = context.getContentResolver();
    }
        
    /**
     * Saves the following to the BlurSyncActivity table.
     *  - tag value
     *  - error message (details) 
     * @param tagValue
     * @param details
     */
    public void addToLog(String tagValue, String details) {
        // Level 5 matches the default the provider applies when no level is given.
        addToLog(tagValue, details, 5);
    }
    
    public void addToLog(String tagValue, String details, int level) {
        
        ContentValues cv = new ContentValues();
        cv.put("tag", tagValue);
        cv.put("details", details);
        cv.put("level", level);
        
        m_cr.insert(BlurSyncActivity.SyncLog.CONTENT_URI, cv);
    }

}
