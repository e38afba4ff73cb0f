/*
 * Stores one row of XMPP account settings per app id in a private SQLite table and reads rows back
 * as XmppAccountInfo objects. Every public method opens the database through the shared
 * DatabaseHelper, which creates the table on first use and rebuilds it empty when the schema
 * version changes. There are two upsert-style writers: insert writes the full record, and
 * setAutoLogin writes only the auto-login flag. updateLoggedinStatus and updateJid each change one
 * column of a row that must already exist. Flags are stored as "y"/"n" text and turned into
 * booleans on read, and a full disk sends a storage-full notice before the exception is rethrown.
 */
package com.motorola.blur.service.blur.xmpp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple DB layer for accessing xmpp account info
 */
public class XmppAccountDAO implements IXmppAccountDAO {
    
    private static final String LOG_TAG = "XmppAccountDAO";
    /**
     * This is a constant true, so every Log.d and Log.v call guarded by it always runs.
     */
    private final boolean DEBUG = true;
    
    /**
     * Raising this number makes onUpgrade drop the table, which erases every stored account.
     */
    private static final int DB_VERSION = 2;
    private static final String DB_FILENAME = "blur_xmpp_info.db";
    
    /**
     * Used only to send the storage-full notice when a write throws SQLiteFullException.
     */
    private final Context m_context;
    /**
     * Owns the database connection for the DAO's whole life; only finalizerGuardian closes it.
     */
    private final DatabaseHelper m_helper;
    
    public XmppAccountDAO(Context inContext) {
        // Nothing is opened here; the database file is created or upgraded on the first
        // getWritableDatabase call made by one of the methods below.
        m_helper = new DatabaseHelper(inContext);
        m_context = inContext;
    }

    /**
     * Every column is TEXT. The schema's only key is the implicit _id, so app_id has no unique
     * constraint. One row per app holds only because insert and setAutoLogin query for an existing
     * row before inserting.
     */
    private interface XmppAccountTable {
        final static String TABLE_NAME = "xmppaccount";
        final static String APP_ID = "app_id";
        final static String ACTION = "action";
        final static String TARET_DEVICE_ID = "target_device_id";
        final static String JID = "jid";
        final static String LOGIN_STATUS = "logged_in_status";
        final static String SESSION_REQUIRED_FLAG = "session_required_flag";
        final static String AUTO_LOGIN_FLAG = "auto_login_flag";
    }
    
    /**
     * Holds values read from one row. The fields are package-private so the DAO fills them
     * straight from a cursor, and there are no setters. Later changes to the table do not reach an
     * object that has already been built.
     */
    public static class XmppAccountInfo implements IXmppAccountInfo {
        String mAppID;
        String mAction;
        String mTargetDeviceID;
        String mJid;
        boolean mLoggedInStatus;
        boolean mIsAutoLogin;
        boolean mIsSessionRequired;
        
        @Override
        public String getAction() {
            return this.mAction;
        }
        
        @Override
        public String getAppID() {
            return this.mAppID;
        }

        @Override
        public boolean getLoggedInStatus() {
            return this.mLoggedInStatus;
        }
        
        @Override
        public String toString() {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("app:");
            strBuilder.append(mAppID);
            strBuilder.append(" action:");
            strBuilder.append(mAction);
            strBuilder.append(" mTargetDeviceID:");
            strBuilder.append(mTargetDeviceID);
            strBuilder.append(" mJid:");
            strBuilder.append(mJid);
            strBuilder.append(" logged in:");
            // The three flags are appended in the order logged-in, session-required, auto-login.
            strBuilder.append(mLoggedInStatus?"true":"false");
            strBuilder.append(mIsSessionRequired?"true":"false");
            strBuilder.append(mIsAutoLogin?"true":"false");
            return strBuilder.toString();
        }
        
        @Override
        public boolean isAutoLogin() {
            return this.mIsAutoLogin;
        }
        
        @Override
        public String getTargetDeviceID() {
            return this.mTargetDeviceID;
        }
        
        @Override
        public String getJid() {
            return this.mJid;
        }
        
        @Override
        public boolean isSessionRequired() {
            return this.mIsSessionRequired;
        }
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context inContext) {
            super(inContext, DB_FILENAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase inDb) {
            // Booleans are stored as "y"/"n" strings in TEXT columns, not as integers; the readers
            // below compare against "y" case-insensitively.
            inDb.execSQL(
                    "CREATE TABLE " +
                    XmppAccountTable.TABLE_NAME +
                    " (_id INTEGER PRIMARY KEY," + 
                    XmppAccountTable.APP_ID +
                    " TEXT," +
                    XmppAccountTable.ACTION +
                    " TEXT," +
                    XmppAccountTable.TARET_DEVICE_ID +
                    " TEXT," +
                    XmppAccountTable.JID +
                    " TEXT," +
                    XmppAccountTable.LOGIN_STATUS +
                    " TEXT," +
                    XmppAccountTable.SESSION_REQUIRED_FLAG +
                    " TEXT," +
                    XmppAccountTable.AUTO_LOGIN_FLAG +
                    " TEXT);"
                    );
        }

        @Override
        public void onUpgrade(SQLiteDatabase inDb, int oldVersion, int newVersion) {
            // Ignores oldVersion and newVersion and throws away all rows, then recreates the empty
            // table.
            inDb.execSQL("DROP TABLE IF EXISTS " +
                    XmppAccountTable.TABLE_NAME);
            onCreate(inDb);
        }
        
    }
    
    /**
     * The ? is bound to the app id through the selection arguments, so the id is never spliced
     * into the SQL text. The clause matches every row with that app id.
     */
    private static final String WHERE_APP_ID_EQUALS = XmppAccountTable.APP_ID + "=?";
    
    @Override
    public boolean insert(String appID, String action, String targetDeviceID, String jid, 
            String loginStatus, String sessionRequiredFlag) {
        if (DEBUG) {
            Log.d(LOG_TAG, String.format("insert(%s, %s, %s, %s, %s) called",
                    appID, action, targetDeviceID, jid, loginStatus));
        }
        // Upserts the full record for appID. It returns true when an existing row was updated, or
        // when a new row got an id above zero (SQLite returns -1 on a failed insert).
        SQLiteDatabase theDb = m_helper.getWritableDatabase();

        Cursor c = null;
        boolean ret;
        try {
            c = theDb.query(XmppAccountTable.TABLE_NAME, null,
                    WHERE_APP_ID_EQUALS, new String[] { appID },
                    null, null, null);

            // On the update path neither APP_ID nor AUTO_LOGIN_FLAG is written, so an auto-login
            // setting stored earlier by setAutoLogin survives a re-insert.
            if (c.moveToFirst()) {
                // The acount is in DB, perform an update!
                if (DEBUG) {
                    Log.v(LOG_TAG, "The xmpp app id already exists, perform update: " + appID);
                }
                
                ContentValues contentvalues = new ContentValues();
                contentvalues.put(XmppAccountTable.ACTION, action);
                contentvalues.put(XmppAccountTable.TARET_DEVICE_ID, targetDeviceID);
                contentvalues.put(XmppAccountTable.JID, jid);
                contentvalues.put(XmppAccountTable.LOGIN_STATUS, loginStatus);
                contentvalues.put(XmppAccountTable.SESSION_REQUIRED_FLAG, sessionRequiredFlag);
                ret = theDb.update(XmppAccountTable.TABLE_NAME, 
                        contentvalues, 
                        WHERE_APP_ID_EQUALS, 
                        new String[] { appID }) > 0;
            } else {
                ContentValues contentvalues = new ContentValues();
                contentvalues.put(XmppAccountTable.APP_ID, appID);
                contentvalues.put(XmppAccountTable.ACTION, action);
                contentvalues.put(XmppAccountTable.TARET_DEVICE_ID, targetDeviceID);
                contentvalues.put(XmppAccountTable.JID, jid);
                contentvalues.put(XmppAccountTable.LOGIN_STATUS, loginStatus);
                contentvalues.put(XmppAccountTable.SESSION_REQUIRED_FLAG, sessionRequiredFlag);
                // A brand-new row defaults to auto-login on.
                contentvalues.put(XmppAccountTable.AUTO_LOGIN_FLAG, "y");
                // APP_ID is the null-column hack, which is only used when the values are empty;
                // they never are here.
                long rowId = theDb.insert(XmppAccountTable.TABLE_NAME, XmppAccountTable.APP_ID,
                        contentvalues);
                ret = rowId > 0; 
            }

        } catch (SQLiteFullException e) {
            // The notice is sent first and the exception is then rethrown, so the caller still
            // sees the failure; the finally block still closes the cursor.
            com.motorola.blur.util.os.StorageUtil.sendStorageFullIntent(m_context);
            throw e;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }
    
    @Override
    public boolean updateLoggedinStatus(String appID, String loginStatus) {
        if (DEBUG) {
            Log.d(LOG_TAG, String.format("update(%s, %s) called",
                    appID, loginStatus));
        }
        
        // Plain single-column update with no existence check: it returns false and inserts nothing
        // when no row has this appID.
        SQLiteDatabase theDb = m_helper.getWritableDatabase();
        try {
            ContentValues contentvalues = new ContentValues();
            contentvalues.put(XmppAccountTable.LOGIN_STATUS, loginStatus);
            return theDb.update(
                    XmppAccountTable.TABLE_NAME,
                    contentvalues,
                    WHERE_APP_ID_EQUALS, 
                    new String[] { appID }) > 0;
        } catch (SQLiteFullException e) {
            com.motorola.blur.util.os.StorageUtil.sendStorageFullIntent(m_context);
            throw e;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean delete(String appID) {
        if (DEBUG) {
            Log.d(LOG_TAG, String.format("delete(%s) called", appID));
        }
        
        SQLiteDatabase theDb = m_helper.getWritableDatabase();
        // Returns true if at least one row with this app id was removed, and false for an unknown
        // id. Unlike the write methods, there is no storage-full handling here.
        return theDb.delete(
                    XmppAccountTable.TABLE_NAME, 
                    WHERE_APP_ID_EQUALS, 
                    new String[] { appID }) > 0;
    }
    
    /**
     * {@inheritDoc}
     */
    public void reset() {
        if (DEBUG) {
            Log.d(LOG_TAG, "reset() called");
        }
        
        SQLiteDatabase theDb = m_helper.getWritableDatabase();
        // A null where clause deletes every row; the table and its schema remain.
        theDb.delete(XmppAccountTable.TABLE_NAME, null, null);
    }
    
    /**
     * {@inheritDoc}
     */
    public List<IXmppAccountInfo> getXmppAccountInfoList() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getXmppAccountInfoList");
        }
        
        SQLiteDatabase theDb = m_helper.getWritableDatabase();
        // The method always returns a list, which is empty when the table has no rows. No ordering
        // is requested, so the order of entries is whatever the query yields.
        List<IXmppAccountInfo> accountInfoList = new ArrayList<IXmppAccountInfo>();
        Cursor c = null;
        try {
            // Null projection and selection mean all columns of all rows.
            c = theDb.query(XmppAccountTable.TABLE_NAME, null, null, null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    XmppAccountInfo xmppAccountInfo = new XmppAccountInfo();
                    xmppAccountInfo.mAppID = c.getString(c.getColumnIndexOrThrow(XmppAccountTable.APP_ID));
                    xmppAccountInfo.mAction = c.getString(c.getColumnIndexOrThrow(XmppAccountTable.ACTION));
                    xmppAccountInfo.mTargetDeviceID = c.getString(c.getColumnIndexOrThrow(XmppAccountTable.TARET_DEVICE_ID));
                    xmppAccountInfo.mJid = c.getString(c.getColumnIndexOrThrow(XmppAccountTable.JID));
                    // Any stored value other than "y" or "Y" reads as false; for example "n"
                    // becomes false.
                    xmppAccountInfo.mLoggedInStatus = c.getString(c.getColumnIndexOrThrow(XmppAccountTable.LOGIN_STATUS)).equalsIgnoreCase("y")?true:false;
                    xmppAccountInfo.mIsAutoLogin = c.getString(c.getColumnIndexOrThrow(XmppAccountTable.AUTO_LOGIN_FLAG)).equalsIgnoreCase("y")?true:false;
                    // rows created by setAutoLogin() have no session flag
                    xmppAccountInfo.mIsSessionRequired = "y".equalsIgnoreCase(c.getString(c.getColumnIndexOrThrow(XmppAccountTable.SESSION_REQUIRED_FLAG)))?true:false;
                    accountInfoList.add(xmppAccountInfo);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return accountInfoList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setAutoLogin(String appID, boolean bAutoLogin) {
        if (DEBUG) {
            Log.d(LOG_TAG, String.format("setAutoLogin(%s, %s) called",
                    appID, bAutoLogin));
        }
        
        // Upserts only the auto-login flag for appID, returning true when a row was updated or
        // inserted.
        SQLiteDatabase theDb = m_helper.getWritableDatabase();
        Cursor c = null;
        try {
            // First check if there's already an app record
            c = theDb.query(XmppAccountTable.TABLE_NAME, null,
                    WHERE_APP_ID_EQUALS, new String[] { appID },
                    null, null, null);
            // For an existing row only AUTO_LOGIN_FLAG changes; action, jid, login status and the
            // other columns keep their values.
            if ( c.moveToFirst() ) {
                ContentValues contentvalues = new ContentValues();
                contentvalues.put(XmppAccountTable.AUTO_LOGIN_FLAG, bAutoLogin?"y":"n");
                return theDb.update(
                        XmppAccountTable.TABLE_NAME,
                        contentvalues,
                        WHERE_APP_ID_EQUALS, 
                        new String[] { appID }) > 0;
            } else {
                // insert a new record
                ContentValues contentvalues = new ContentValues();
                contentvalues.put(XmppAccountTable.APP_ID, appID);
                // A row created here has an empty action and login status "n". Target device id,
                // jid and the session flag are left null, so readers get null strings for the
                // first two.
                contentvalues.put(XmppAccountTable.ACTION, "");
                contentvalues.put(XmppAccountTable.LOGIN_STATUS, "n");
                contentvalues.put(XmppAccountTable.AUTO_LOGIN_FLAG, bAutoLogin?"y":"n");
                long rowId = theDb.insert(XmppAccountTable.TABLE_NAME, XmppAccountTable.APP_ID,
                        contentvalues);
                return  (rowId > 0); 
            }
        } catch (SQLiteFullException e) {
            com.motorola.blur.util.os.StorageUtil.sendStorageFullIntent(m_context);
            throw e;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IXmppAccountInfo getXmppAccountInfo(String appID) {
        if (DEBUG) {
            Log.d(LOG_TAG, String.format("getXmppAccountInfo(%s)", appID));
        }
        
        SQLiteDatabase theDb = m_helper.getWritableDatabase();
        // Stays null when no row matches appID, which is how callers tell that the account is
        // unknown.
        XmppAccountInfo xmppAccountInfo = null;
        Cursor c = null;
        try {
            c = theDb.query(XmppAccountTable.TABLE_NAME, null, 
                    WHERE_APP_ID_EQUALS, new String[] { appID },
                    null, null, null);
            // If several rows shared the app id, only the first one the query returns would be
            // read.
            if (c.moveToFirst()) {
                xmppAccountInfo = new XmppAccountInfo();
                xmppAccountInfo.mAppID = c.getString(c.getColumnIndexOrThrow(XmppAccountTable.APP_ID));
                xmppAccountInfo.mAction = c.getString(c.getColumnIndexOrThrow(XmppAccountTable.ACTION));
                xmppAccountInfo.mTargetDeviceID = c.getString(c.getColumnIndexOrThrow(XmppAccountTable.TARET_DEVICE_ID));
                xmppAccountInfo.mJid = c.getString(c.getColumnIndexOrThrow(XmppAccountTable.JID));
                xmppAccountInfo.mLoggedInStatus = c.getString(c.getColumnIndexOrThrow(XmppAccountTable.LOGIN_STATUS)).equalsIgnoreCase("y")?true:false;
                xmppAccountInfo.mIsAutoLogin = c.getString(c.getColumnIndexOrThrow(XmppAccountTable.AUTO_LOGIN_FLAG)).equalsIgnoreCase("y")?true:false;
                // rows created by setAutoLogin() have no session flag
                xmppAccountInfo.mIsSessionRequired = "y".equalsIgnoreCase(c.getString(c.getColumnIndexOrThrow(XmppAccountTable.SESSION_REQUIRED_FLAG)))?true:false;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return xmppAccountInfo;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean updateJid(String appID, String jid) {
        if (DEBUG) {
            Log.d(LOG_TAG, String.format("updateJid(%s, %s) called",
                    appID, jid));
        }
        
        // Changes the jid of an existing row only. When no row exists it logs a warning and falls
        // through to return false.
        SQLiteDatabase theDb = m_helper.getWritableDatabase();
        Cursor c = null;
        try {
            c = theDb.query(XmppAccountTable.TABLE_NAME, null,
                    WHERE_APP_ID_EQUALS, new String[] { appID },
                    null, null, null);

            if (c.moveToFirst()) {
                // The acount is in DB, perform an update!
                ContentValues contentvalues = new ContentValues();
                contentvalues.put(XmppAccountTable.JID, jid);
                return theDb.update(XmppAccountTable.TABLE_NAME, 
                        contentvalues, 
                        WHERE_APP_ID_EQUALS, 
                        new String[] { appID }) > 0;
            } else {
                Log.w(LOG_TAG, String.format("updateJid(%s, %s) failed, not exist!",
                        appID, jid));
            }
        } catch (SQLiteFullException e) {
            com.motorola.blur.util.os.StorageUtil.sendStorageFullIntent(m_context);
            throw e;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }
    
    /**
     * This anonymous object's finalize runs once the DAO becomes unreachable and closes the
     * helper. The DAO has no close method of its own, so the connection lives until garbage
     * collection.
     */
    private final Object finalizerGuardian = new Object() {
        protected void finalize() throws Throwable {
            m_helper.close();
        };
    };
}
