/*
 * Applies settings sent from the server to BlurServiceMother's config values and reports that the
 * device never has changes of its own. A single shared instance from getInstance keeps a private
 * SharedPreferences file that maps each server sync_id to the config key it set. Deletions arrive
 * with only a sync_id, so this map is how a deletion finds its key. The sync anchor is kept as a
 * config value under SETTINGS_SYNC_ANCHOR: commit and updateClient write the server's anchor,
 * resetService writes "0", lobotomize removes it, and the anchor getters parse it back.
 */
package com.motorola.blur.service.blur.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.sync.adapter.ConflictStrategy;
import com.motorola.blur.service.blur.sync.adapter.IClientDiffs;
import com.motorola.blur.service.blur.sync.adapter.IServerDiffs;
import com.motorola.blur.service.blur.sync.adapter.ISyncAdapter;
import com.motorola.blur.service.blur.sync.adapter.ISyncUpdateResult;
import com.motorola.blur.service.blur.sync.adapter.SyncAdapterStatus;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsSyncAdapter extends ISyncAdapter.Stub {

    private static final String PREFS_NAME = "blur_services_settings_sync_mappings";
    public static final String SETTINGS_SYNC_ANCHOR = "blur.service.settings.syncAnchor";
    public static final String SYNC_ADAPTER_ACTION = "com.motorola.blur.service.blur.Actions.MOTHER_SYNC_ADAPTER";
    private static final String LOG_TAG = "SettingsSyncAdapter";
    /**
     * Maps sync_id to config key name. It stays null if BlurServiceMother could not be reached in
     * the constructor, and every use checks for null, so the mapping is then simply skipped.
     */
    private SharedPreferences mPrefs;
    /**
     * Created lazily under the class lock in getInstance, so every caller shares one mapping file
     * and one anchor.
     */
    private static SettingsSyncAdapter m_instance;

    public static synchronized SettingsSyncAdapter getInstance() {
        if(m_instance == null) {
            m_instance = new SettingsSyncAdapter();
        }
        return m_instance;
    }

    /**
     * A failure here is only logged, so the instance is still created, but mPrefs stays null.
     */
    private SettingsSyncAdapter() {
        BlurServiceMother blurMother = null;
        try {
            blurMother = BlurServiceMother.getInstance();
            mPrefs = blurMother.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        } catch (Exception e) {
            Log.w(LOG_TAG, "got an exception trying to get the BlurServiceMother", e);
        }
    }

    public IBinder getBinder() {
        return this;
    }

    /**
     * Stores the anchor as a decimal string, so the getters below can parse it back, and returns
     * the result of that store.
     */
    public boolean commit(String name, long newServerAnchor) throws RemoteException {
        Log.d(LOG_TAG, "commit(): for service " + name + ", new server anchor: "
                + newServerAnchor);
        return BlurServiceMother.setConfigValue(SETTINGS_SYNC_ANCHOR,
                String.valueOf(newServerAnchor), false);
    }

    public String getAction() throws RemoteException {
        return SYNC_ADAPTER_ACTION;
    }

    /**
     * Nothing to prepare: the anchor is read from config on demand and the mapping file is opened
     * in the constructor.
     */
    public void initializeService(String service, long initialAnchor) throws RemoteException {
    }

    /**
     * Settings are never changed on the device, so there is never anything to upload.
     */
    public boolean areClientChanges(String name) throws RemoteException {
        return false;
    }

    public IClientDiffs getClientChangelist(String name) throws RemoteException {
        Log.d(LOG_TAG, "getClientChangelist() for service " + name);
        // The anchor is parsed here the same way as in getLastClientAnchor: a missing value gives
        // 0, and so does a non-numeric one, which is also logged.
        return new IClientDiffs.Stub() {
            public long getLastClientAnchor() {
                String anchor = BlurServiceMother.getConfigValue(SETTINGS_SYNC_ANCHOR);
                long retVal = 0;
                if(anchor != null) {
                    try {
                        retVal = Long.parseLong(anchor);
                    } catch(NumberFormatException ex) {
                        Log.e(LOG_TAG, "getClientChangelist(): got exception when trying to convert: "
                                + anchor + " ex: " + ex);
                    }
                }
                return retVal;
            }
            public byte[] getByteArray() throws RemoteException {
                // An empty changelist: since values on the device can't change,
                // there is nothing we have to tell the server
                JSONObject outerJson = new JSONObject();
                try {
                    outerJson.put("changes", new JSONArray());
                } catch(JSONException ex) {
                    Log.e(LOG_TAG, "getClientChangelist(): got JSON exception ex: " + ex.toString());
                }
                // Yields the bytes of {"changes":[]} in the platform default charset.
                return outerJson.toString().getBytes();
            }
            public SyncAdapterStatus statusInfo() throws RemoteException {
                return SyncAdapterStatus.create(SyncAdapterStatus.StatusCode.S_OK,
                        "Empty client changelist, since values can't change on device");
            }
        };
    }

    /**
     * A full upload and a paged one both reuse the same empty changelist, and pageSize is ignored.
     */
    public IClientDiffs getAllClientData(String name) throws RemoteException {
        return getClientChangelist(name);
    }

    public IClientDiffs getClientChangelistPaged(String name, int pageSize) throws RemoteException {
        return getClientChangelist(name);
    }

    /**
     * Client and server anchor are the same stored value, because commit and updateClient write
     * the server's anchor.
     */
    public long getLastKnownServerAnchor(String name) throws RemoteException {
        return getLastClientAnchor(name);
    }

    /**
     * For example, a stored "1234" returns 1234, a stored "abc" is logged and returns 0, and an
     * absent value returns 0.
     */
    public long getLastClientAnchor(String name) throws RemoteException {
        Log.d(LOG_TAG, "getLastClientAnchor() for service " + name);
        String anchor = BlurServiceMother.getConfigValue(SETTINGS_SYNC_ANCHOR);
        long retVal = 0;
        if(anchor != null) {
            try {
                retVal = Long.parseLong(anchor);
            } catch(NumberFormatException ex) {
                Log.e(LOG_TAG, "getLastClientAnchor(): got exception when trying to convert: "
                        + anchor + " ex: " + ex);
            }
        }
        return retVal;
    }

    /**
     * Clearing the file drops every sync_id mapping, so a later deletion for an old id only logs
     * "didn't find a name". newAnchor is ignored and the anchor is always set to "0". The method
     * always returns true.
     */
    public boolean resetService(String name, long newAnchor) throws RemoteException {
        Log.d(LOG_TAG, "resetService(): for service " + name);
        if(mPrefs != null) {
            synchronized(mPrefs) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.clear();
                editor.commit();
            }
        }
        BlurServiceMother.setConfigValue(SETTINGS_SYNC_ANCHOR, "0", false);
        return true;
    }

    /**
     * Expects {"changes":[{"name":..., "mods":[{"name","value","sync_id","sync_anchor"}],
     * "deletions":[{"sync_id","sync_anchor"}]}]}. Any missing field throws JSONException, which
     * stops the rest, including the anchor store, while changes already applied stay in place. The
     * returned result reports S_OK either way.
     */
    public ISyncUpdateResult updateClient(String name, IServerDiffs diffs,
            ConflictStrategy strategy) throws RemoteException {
        boolean changeMade = false;
        // Decodes the bytes with the platform default charset.
        String diffString = new String(diffs.getByteArray());
        Log.d(LOG_TAG, "update(): for service " + name + ", conflict strategy: "
                + strategy.getType().name() + ", server anchor: "
                + diffs.getCurrentServerAnchor() + ",server diffs: " + diffString);
        boolean success = false;
        try {
            JSONObject rootJSON = new JSONObject(diffString);
            JSONArray changelists = rootJSON.getJSONArray("changes");
            // Only the first changelist is read, and an empty "changes" array throws
            // JSONException.
            JSONObject changelist = changelists.getJSONObject(0);
            String message = "update(): dealing with server diff name: " + changelist.getString("name");
            Log.i(LOG_TAG, message);
            JSONArray mods = changelist.getJSONArray("mods");
            int len = mods.length();
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < len; i++) {
                JSONObject item = null;
                sb.setLength(0);
                item = mods.getJSONObject(i);
                String key = item.getString("name");
                String value = item.getString("value");
                // success is overwritten for each item, while changeMade keeps track of whether
                // any save succeeded.
                success = BlurServiceMother.setConfigValue(key, value, false);
                // The value is already saved before sync_id is read, so an item without sync_id
                // leaves its value set but unmapped, and the exception ends the loop.
                String syncID = item.getString("sync_id");
                if(mPrefs != null) {
                    synchronized(mPrefs) {
                        SharedPreferences.Editor editor = mPrefs.edit();
                        // The mapping is written whether or not the save succeeded, so a later
                        // deletion with this sync_id can still find the key.
                        editor.putString(syncID, key);
                        editor.commit();
                    }
                }
                // sync_anchor is read only for this log line, yet a missing one still throws and
                // aborts the update.
                sb.append("update(): name: ").append(key).append(" value: ").append(value)
                        .append(" sync_id: ").append(syncID)
                        .append(" sync_anchor: ").append(item.getString("sync_anchor"));
                if(success) {
                    changeMade = true;
                    sb.append(" saved successfully!");
                    message = sb.toString();
                    Log.i(LOG_TAG, message);
                } else {
                    sb.append(" save FAILED!");
                    message = sb.toString();
                    Log.e(LOG_TAG, message);
                }
            }
            JSONArray deletions = changelist.getJSONArray("deletions");
            len = deletions.length();
            sb = new StringBuilder();
            for(int i = 0; i < len; i++) {
                JSONObject item = null;
                sb.setLength(0);
                item = deletions.getJSONObject(i);
                String syncID = item.getString("sync_id");
                if(mPrefs != null) {
                    synchronized(mPrefs) {
                        // The lookup and removal happen under the same lock as other edits, so the
                        // scan below sees a consistent map.
                        String key = mPrefs.getString(syncID, null);
                        if(key != null) {
                            SharedPreferences.Editor editor = mPrefs.edit();
                            // The mapping is removed before the scan so that only other sync_ids
                            // can count as still referencing the key.
                            editor.remove(syncID);
                            editor.commit();
                            // For example, if "a" and "b" both map to "volume", deleting "a" finds
                            // "b" and keeps the config value. Deleting "b" later finds no
                            // reference and removes "volume".
                            Map<String, ?> settingsMap = mPrefs.getAll();
                            boolean valueReferencedElsewhere = false;
                            for(Map.Entry<String, ?> entry : settingsMap.entrySet()) {
                                if(key.equals(entry.getValue())) {
                                    valueReferencedElsewhere = true;
                                    Log.i(LOG_TAG, "update(): handling deletes, name: " + key
                                            + " still referenced by sync_id: "
                                            + entry.getKey());
                                    break;
                                }
                            }
                            if(!valueReferencedElsewhere) {
                                success = BlurServiceMother.removeConfigValue(key, false);
                                sb.append("update(): name: ").append(key).append(" sync_id: ")
                                        .append(syncID)
                                        .append(" sync_anchor: ")
                                        .append(item.getString("sync_anchor"));
                                if(success) {
                                    changeMade = true;
                                    sb.append(" deleted successfully!");
                                    Log.i(LOG_TAG, sb.toString());
                                } else {
                                    sb.append(" delete FAILED!");
                                    Log.e(LOG_TAG, sb.toString());
                                }
                            }
                        } else {
                            Log.e(LOG_TAG, "update(): didn't find a name for sync_id: " + syncID);
                        }
                    }
                }
            }
            // Listeners are notified only when at least one save or delete reported success.
            if(changeMade) {
                BlurServiceMother.getInstance().serverSettingsUpdated();
            }
            // The server's anchor is stored even when individual items failed. changeMade is
            // passed as the third argument.
            BlurServiceMother.setConfigValue(SETTINGS_SYNC_ANCHOR,
                    String.valueOf(diffs.getCurrentServerAnchor()), changeMade);
        } catch(JSONException ex) {
            Log.e(LOG_TAG, "update(): got JSON exception for data: " + diffString + " ex: " + ex);
        }
        // Always reports no conflicts and S_OK, even when the JSON could not be parsed.
        return new ISyncUpdateResult.Stub() {
            public boolean areConflicts() throws RemoteException {
                return false;
            }
            public byte[] getConflicts() throws RemoteException {
                return null;
            }
            public SyncAdapterStatus statusInfo() throws RemoteException {
                return SyncAdapterStatus.create(SyncAdapterStatus.StatusCode.S_OK,
                        "taking what the server gives us");
            }
        };
    }

    /**
     * Removes the anchor entirely, so both anchor getters then return 0. The sync_id mapping is
     * left untouched.
     */
    public void lobotomize() {
        BlurServiceMother.removeConfigValue(SETTINGS_SYNC_ANCHOR, false);
    }
}
