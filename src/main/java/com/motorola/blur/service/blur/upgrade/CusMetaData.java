/*
 * Holds the metadata for one upgrade package in one of two forms, a protobuf MetaData message or a
 * JSON object, together with the raw bytes it was built from, and gives one set of accessors over
 * both. The static parse, wrap and readMetaDataFromFile factories pick the form. JSON is used when
 * the global device provisioning flag is on and the bytes do not parse as the protobuf message;
 * otherwise protobuf is used. Every getter makes the same choice again at call time by re-reading
 * the flag and re-parsing the raw bytes, so the raw bytes, not which field is set, decide the
 * branch. Missing JSON keys are replaced by a default for each field instead of failing.
 */
package com.motorola.blur.service.blur.upgrade;

import com.motorola.blur.service.upgrade.protocol.UpgradeProtocol.MetaData;

import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONException;
import org.json.JSONObject;

public class CusMetaData {
    /**
     * Set only by the JSON constructor. It stays null for instances backed by protobuf, so
     * getMetaDataAsJsonObject returns null for them.
     */
    private JSONObject _objMMApi = null;
    /**
     * Set only by the protobuf constructor. It stays null for instances backed by JSON, so
     * getMetaDataAsObject returns null for them.
     */
    private MetaData _objLegacy = null;
    /**
     * The bytes that instanceofGPB() re-tests on each getter call. For instances backed by JSON
     * they hold the JSON text; for instances backed by protobuf they hold the message encoding.
     */
    private final byte[] _raw;

    private CusMetaData(byte[] raw, MetaData obj) {
        _objLegacy = obj;
        _raw = raw;
    }

    private CusMetaData(byte[] raw, JSONObject obj) {
        _objMMApi = obj;
        _raw = raw;
    }

    /**
     * Returns null for null input or for any parse failure, after logging it. Under the flag,
     * bytes that are not a protobuf message are read as an outer JSON object whose "metaData" key
     * holds the metadata as JSON text. For example, {"metaData":"{\"version\":\"2\"}"} yields an
     * object whose version is "2". Otherwise the bytes are parsed as the protobuf message.
     */
    public static CusMetaData parse(byte[] data) {
        CusMetaData result = null;
        if (data != null) {
            // The protobuf test runs before any JSON parsing, so a valid protobuf payload takes
            // the protobuf branch even when the flag is on.
            if (CusSM._env.getServices().useGlobalDeviceProvisioning()
                    && !instanceofGPB(data)) {
                String respData = new String(data);
                try {
                    JSONObject jsonObject = new JSONObject(respData);
                    String metaData = jsonObject.getString("metaData");
                    JSONObject metaDataObj = new JSONObject(metaData);
                    // The raw bytes become the re-serialized inner object rather than the outer
                    // envelope. Later instanceofGPB checks and getMetaDataAsArray therefore see
                    // only the metadata itself.
                    result = new CusMetaData(metaDataObj.toString().getBytes(), metaDataObj);
                } catch (JSONException e) {
                    CusSM._log.e("cUs", "CusMetaData.parse(byte[]): " + e.getMessage());
                }
            } else {
                try {
                    MetaData metaData = MetaData.parseFrom(data);
                    // In this branch the caller's array is stored as the raw bytes unchanged.
                    result = new CusMetaData(data, metaData);
                } catch (Exception e) {
                    CusSM._log.e("cUs", "CusMetaData.parse(byte[])", e);
                }
            }
        }
        return result;
    }

    /**
     * Reads the stream as a protobuf message in both branches. The flag only decides whether the
     * result is kept as that message or copied into a JSON object. parseFrom consumes the stream.
     * The method returns null for a null stream or any failure.
     */
    public static CusMetaData parse(InputStream data) {
        CusMetaData result = null;
        if (data != null) {
            if (CusSM._env.getServices().useGlobalDeviceProvisioning()) {
                try {
                    MetaData metaData = MetaData.parseFrom(data);
                    // Copies sixteen protobuf fields into JSON under the key names the JSON
                    // getters read. upgradeNotification, preInstallNotes, postInstallNotes,
                    // reportingTag and trackingId are not copied. When the JSON branch is taken,
                    // those getters return their defaults: null, or "UNDEFINED" for the last two.
                    JSONObject meta = new JSONObject();
                    meta.put("metaVersion", metaData.getMetaVersion());
                    meta.put("version", metaData.getVersion());
                    meta.put("minVersion", metaData.getMinVersion());
                    meta.put("forced", metaData.getForced());
                    meta.put("releaseNotes", metaData.getReleaseNotes());
                    meta.put("flavour", metaData.getFlavour());
                    meta.put("size", metaData.getSize());
                    meta.put("extraSpace", metaData.getExtraSpace());
                    meta.put("annoy", metaData.getAnnoy());
                    meta.put("wifionly", metaData.getWifionly());
                    meta.put("fingerprint", metaData.getFingerprint());
                    meta.put("downloadUrl", metaData.getDownloadUrl());
                    meta.put("installTime", metaData.getInstallTime());
                    meta.put("serviceControlEnabled", metaData.getServiceControlEnabled());
                    meta.put("continueOnServiceError", metaData.getContinueOnServiceError());
                    meta.put("serviceTimeoutSeconds", metaData.getServiceTimeoutSeconds());
                    CusSM._log.d("cUs", "constructed JSON string: " + meta.toString());
                    // The raw bytes are the JSON text built above, not the protobuf bytes read
                    // from the stream.
                    result = new CusMetaData(meta.toString().getBytes(), meta);
                } catch (Exception e) {
                    CusSM._log.e("cUs", "CusMetaData.parse(InputStream): " + e.getMessage());
                }
            } else {
                try {
                    MetaData metaData = MetaData.parseFrom(data);
                    // The raw bytes are re-encoded from the parsed message, because the stream
                    // cannot be read a second time.
                    result = new CusMetaData(metaData.toByteArray(), metaData);
                } catch (Exception e) {
                    CusSM._log.e("cUs", "CusMetaData.parse(InputStream)", e);
                }
            }
        }
        return result;
    }

    /**
     * Opens filename as a jar archive, takes its metadata.gpb entry and hands that entry's stream
     * to parse(InputStream), so the flag decides the resulting form. Each failing step logs its
     * own message and returns null. Exceptions, such as those from a missing or unreadable file,
     * are caught and also give null.
     */
    static CusMetaData readMetaDataFromFile(String filename) {
        try {
            JarFile jar = new JarFile(filename);
            if (jar == null) {
                CusSM._log.e("cUs", "CusMetaData.readMetaDataFromFile failed: can't open jar file " + filename);
                return null;
            }
            JarEntry entry = jar.getJarEntry("metadata.gpb");
            if (entry == null) {
                CusSM._log.e("cUs", "CusMetaData.readMetaDataFromFile failed: no jar entry for metadata file in " + filename);
                return null;
            }
            InputStream entryStream = jar.getInputStream(entry);
            if (entryStream == null) {
                CusSM._log.e("cUs", "CusMetaData.readMetaDataFromFile failed: could not input stream for metadata from " + filename);
                return null;
            }
            // Null here means parse(InputStream) already logged its own failure; the extra log
            // line adds the file name.
            CusMetaData data = parse(entryStream);
            if (data != null) {
                return data;
            }
            CusSM._log.e("cUs", "CusMetaData.readMetaDataFromFile failed: could not parse metadata from "
                    + filename);
            return null;
        } catch (Exception e) {
            CusSM._log.e("cUs", "CusMetaData.readMetaDataFromFile failed: " + filename, e);
            return null;
        }
    }

    /**
     * Keeps the given message. The raw bytes are its encoding, so instanceofGPB() succeeds and the
     * getters read the message even with the flag on.
     */
    public static CusMetaData wrap(MetaData data) {
        return new CusMetaData(data.toByteArray(), data);
    }

    /**
     * The raw bytes are the object's JSON text. The getters use the JSON branch only while the
     * flag is on and that text does not parse as protobuf.
     */
    public static CusMetaData wrap(JSONObject data) {
        return new CusMetaData(data.toString().getBytes(), data);
    }

    /**
     * Makes the same choice as parse(byte[]), with two differences. JSON bytes are taken as the
     * metadata itself, with no "metaData" envelope. The raw bytes are kept exactly as given.
     */
    public static CusMetaData wrap(byte[] data) {
        CusMetaData result = null;
        if (data != null) {
            if (CusSM._env.getServices().useGlobalDeviceProvisioning()
                    && !instanceofGPB(data)) {
                String metaData = new String(data);
                try {
                    JSONObject metaDataObj = new JSONObject(metaData);
                    result = new CusMetaData(data, metaDataObj);
                } catch (JSONException e) {
                    CusSM._log.e("cUs", "CusMetaData.wrap(byte[]): " + e.getMessage());
                }
            } else {
                try {
                    MetaData metaData = MetaData.parseFrom(data);
                    result = new CusMetaData(data, metaData);
                } catch (Exception e) {
                    CusSM._log.e("cUs", "CusMetaData.wrap(byte[])", e);
                }
            }
        }
        return result;
    }

    /**
     * Returns true only when MetaData.parseFrom accepts the bytes. The parsed message is
     * discarded, and any exception means false.
     */
    private static boolean instanceofGPB(byte[] data) {
        boolean result = false;
        try {
            MetaData.parseFrom(data);
            CusSM._log.d("cUs", "CusMetaData.instanceofGPB is true");
            result = true;
        } catch (Exception e) {
            // not a protobuf message
        }
        return result;
    }

    /**
     * Runs on every getter call against _raw and re-parses it each time; the result is never
     * cached.
     */
    private boolean instanceofGPB() {
        boolean result = false;
        try {
            MetaData.parseFrom(getMetaDataAsArray());
            CusSM._log.d("cUs", "CusMetaData.instanceofGPB is true");
            result = true;
        } catch (Exception e) {
            // not a protobuf message
        }
        return result;
    }

    /**
     * Every getter below follows this pattern: use the JSON branch when the flag is on and the raw
     * bytes are not protobuf, otherwise read _objLegacy. Here a missing or non-integer metaVersion
     * gives 0.
     */
    public int getMetaVersion() {
        int value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getInt("metaVersion");
            } catch (JSONException ex) {
                CusSM._log.e("cUs", "getMetaVersion: could not parse metaVersion: " + ex.getMessage());
                value = 0;
            }
        } else {
            value = _objLegacy.getMetaVersion();
        }
        return value;
    }

    /**
     * Reads the "version" key; a missing key gives null.
     */
    public String getDestVersion() {
        String value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getString("version");
            } catch (JSONException ex) {
                CusSM._log.e("cUs", "getDestVersion: could not parse getDestVersion: " + ex.getMessage());
                value = null;
            }
        } else {
            value = _objLegacy.getVersion();
        }
        return value;
    }

    /**
     * Reads the "minVersion" key; a missing key gives null.
     */
    public String getSrcVersion() {
        String value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getString("minVersion");
            } catch (JSONException ex) {
                CusSM._log.e("cUs", "getSrcVersion: could not parse getSrcVersion: " + ex.getMessage());
                value = null;
            }
        } else {
            value = _objLegacy.getMinVersion();
        }
        return value;
    }

    /**
     * A missing forced key gives false, logged at debug level because the field is optional.
     */
    public boolean isForced() {
        boolean value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getBoolean("forced");
            } catch (JSONException e) {
                CusSM._log.d("cUs", "No Value for isForced(optional) field, default -> false");
                value = false;
            }
        } else {
            value = _objLegacy.getForced();
        }
        return value;
    }

    /**
     * A missing releaseNotes key gives null and is logged as an error, unlike the optional fields
     * that follow.
     */
    public String getReleaseNotes() {
        String value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getString("releaseNotes");
            } catch (JSONException ex) {
                CusSM._log.e("cUs", "getReleaseNotes: could not parse getReleaseNotes: " + ex.getMessage());
                value = null;
            }
        } else {
            value = _objLegacy.getReleaseNotes();
        }
        return value;
    }

    public String getFlavour() {
        String value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getString("flavour");
            } catch (JSONException e) {
                CusSM._log.d("cUs", "No Value for flavour(optional) field, default -> null");
                value = null;
            }
        } else {
            value = _objLegacy.getFlavour();
        }
        return value;
    }

    /**
     * A missing size gives -1, which callers can tell apart from a real size of 0.
     */
    public int getSize() {
        int value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getInt("size");
            } catch (JSONException ex) {
                CusSM._log.e("cUs", "getSize: could not parse getSize: " + ex.getMessage());
                value = -1;
            }
        } else {
            value = _objLegacy.getSize();
        }
        return value;
    }

    /**
     * A missing extraSpace gives -1, the same default as getSize.
     */
    public int getExtraSpace() {
        int value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getInt("extraSpace");
            } catch (JSONException ex) {
                CusSM._log.e("cUs", "getExtraSpace: could not parse getExtraSpace: " + ex.getMessage());
                value = -1;
            }
        } else {
            value = _objLegacy.getExtraSpace();
        }
        return value;
    }

    /**
     * With the flag on, presence is judged only by getAnnoy() returning non-null, whichever form
     * backs the object. With the flag off, the protobuf presence check is used.
     */
    public boolean hasAnnoy() {
        return CusSM._env.getServices().useGlobalDeviceProvisioning()
                ? getAnnoy() != null
                : _objLegacy.hasAnnoy();
    }

    public String getAnnoy() {
        String value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getString("annoy");
            } catch (JSONException e) {
                CusSM._log.d("cUs", "No Value for annoy(optional) field, default -> null");
                value = null;
            }
        } else {
            value = _objLegacy.getAnnoy();
        }
        return value;
    }

    /**
     * A missing wifionly key gives false.
     */
    public boolean getWifionly() {
        boolean value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getBoolean("wifionly");
            } catch (JSONException e) {
                CusSM._log.d("cUs", "No Value for wifionly(optional) field, default -> false");
                value = false;
            }
        } else {
            value = _objLegacy.getWifionly();
        }
        return value;
    }

    /**
     * Under the flag an empty fingerprint also counts as absent. getFingerprint runs twice here,
     * and each call re-parses the raw bytes in instanceofGPB().
     */
    public boolean hasFingerprint() {
        return CusSM._env.getServices().useGlobalDeviceProvisioning()
                ? (getFingerprint() != null && getFingerprint().length() > 0)
                : _objLegacy.hasFingerprint();
    }

    public String getFingerprint() {
        String value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getString("fingerprint");
            } catch (JSONException e) {
                CusSM._log.d("cUs", "No Value for fingerprint(optional) field, default -> null");
                value = null;
            }
        } else {
            value = _objLegacy.getFingerprint();
        }
        return value;
    }

    /**
     * With the flag on, presence means only that getDownloadUrl did not return null.
     */
    public boolean hasDownloadUrl() {
        return CusSM._env.getServices().useGlobalDeviceProvisioning()
                ? getDownloadUrl() != null
                : _objLegacy.hasDownloadUrl();
    }

    public String getDownloadUrl() {
        String value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getString("downloadUrl");
            } catch (JSONException ex) {
                CusSM._log.e("cUs", "getDownloadUrl: could not parse getDownloadUrl: " + ex.getMessage());
                value = null;
            }
        } else {
            value = _objLegacy.getDownloadUrl();
        }
        return value;
    }

    /**
     * Under the flag, presence is a greater-than-zero test. A missing key gives -1 and is absent,
     * 0 is also absent, and 300 is present.
     */
    public boolean hasInstallTime() {
        return CusSM._env.getServices().useGlobalDeviceProvisioning()
                ? getInstallTime() > 0
                : _objLegacy.hasInstallTime();
    }

    public int getInstallTime() {
        int value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getInt("installTime");
            } catch (JSONException e) {
                CusSM._log.d("cUs", "No Value for installTime(optional) field, default -> -1");
                value = -1;
            }
        } else {
            value = _objLegacy.getInstallTime();
        }
        return value;
    }

    /**
     * Always true under the flag, because getServiceControlEnabled returns true when the key is
     * missing.
     */
    public boolean hasServiceControlEnabled() {
        return CusSM._env.getServices().useGlobalDeviceProvisioning()
                ? true
                : _objLegacy.hasServiceControlEnabled();
    }

    /**
     * A missing key defaults to true rather than false.
     */
    public boolean getServiceControlEnabled() {
        boolean value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getBoolean("serviceControlEnabled");
            } catch (JSONException e) {
                CusSM._log.d("cUs", "No Value for serviceControlEnabled(optional) field, default -> true");
                value = true;
            }
        } else {
            value = _objLegacy.getServiceControlEnabled();
        }
        return value;
    }

    /**
     * Always true under the flag, because getContinueOnServiceError returns true when the key is
     * missing.
     */
    public boolean hasContinueOnServiceError() {
        return CusSM._env.getServices().useGlobalDeviceProvisioning()
                ? true
                : _objLegacy.hasContinueOnServiceError();
    }

    public boolean getContinueOnServiceError() {
        boolean value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getBoolean("continueOnServiceError");
            } catch (JSONException e) {
                CusSM._log.d("cUs", "No Value for continueOnServiceError(optional) field, default -> true");
                value = true;
            }
        } else {
            value = _objLegacy.getContinueOnServiceError();
        }
        return value;
    }

    /**
     * Always true under the flag, because getServiceTimeoutSeconds returns 60 when the key is
     * missing.
     */
    public boolean hasServiceTimeoutSeconds() {
        return CusSM._env.getServices().useGlobalDeviceProvisioning()
                ? true
                : _objLegacy.hasServiceTimeoutSeconds();
    }

    /**
     * A missing key gives 60.
     */
    public int getServiceTimeoutSeconds() {
        int value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getInt("serviceTimeoutSeconds");
            } catch (JSONException e) {
                CusSM._log.d("cUs", "No Value for serviceTimeoutSeconds(optional) field, default -> 60");
                value = 60;
            }
        } else {
            value = _objLegacy.getServiceTimeoutSeconds();
        }
        return value;
    }

    /**
     * With the flag on, presence means getUpgradeNotification returned non-null.
     */
    public boolean hasUpgradeNotification() {
        return CusSM._env.getServices().useGlobalDeviceProvisioning()
                ? getUpgradeNotification() != null
                : _objLegacy.hasUpgradeNotification();
    }

    public String getUpgradeNotification() {
        String value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getString("upgradeNotification");
            } catch (JSONException e) {
                CusSM._log.d("cUs", "No Value for upgradeNotification(optional) field, default -> null");
                value = null;
            }
        } else {
            value = _objLegacy.getUpgradeNotification();
        }
        return value;
    }

    /**
     * With the flag on, presence means getPreInstallNotes returned non-null.
     */
    public boolean hasPreInstallNotes() {
        return CusSM._env.getServices().useGlobalDeviceProvisioning()
                ? getPreInstallNotes() != null
                : _objLegacy.hasPreInstallNotes();
    }

    public String getPreInstallNotes() {
        String value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getString("preInstallNotes");
            } catch (JSONException e) {
                CusSM._log.d("cUs", "No Value for preInstallNotes(optional) field, default -> null");
                value = null;
            }
        } else {
            value = _objLegacy.getPreInstallNotes();
        }
        return value;
    }

    /**
     * With the flag on, presence means getpostInstallNotes returned non-null; with the flag off,
     * the protobuf hasPostInstallNotes check is used.
     */
    public boolean haspostInstallNotes() {
        return CusSM._env.getServices().useGlobalDeviceProvisioning()
                ? getpostInstallNotes() != null
                : _objLegacy.hasPostInstallNotes();
    }

    public String getpostInstallNotes() {
        String value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getString("postInstallNotes");
            } catch (JSONException e) {
                CusSM._log.d("cUs", "No Value for postInstallNotes(optional) field, default -> null");
                value = null;
            }
        } else {
            value = _objLegacy.getPostInstallNotes();
        }
        return value;
    }

    /**
     * False whenever the flag is off, since no protobuf field is consulted. With the flag on,
     * getReportingTag turns a missing key into "UNDEFINED" rather than null, so the null test
     * still passes.
     */
    public boolean hasReportingTag() {
        return CusSM._env.getServices().useGlobalDeviceProvisioning() && getReportingTag() != null;
    }

    /**
     * The JSON branch gives the key's value, or "UNDEFINED" when it is missing. The other branch
     * always gives "NOT_APPLICABLE".
     */
    public String getReportingTag() {
        String value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getString("reportingTag");
            } catch (JSONException ex) {
                CusSM._log.e("cUs", "getReportingTag: could not parse getReportingTag: " + ex.getMessage());
                value = "UNDEFINED";
            }
        } else {
            value = "NOT_APPLICABLE";
        }
        return value;
    }

    /**
     * Same rule as hasReportingTag: false with the flag off, and not failed by a missing key when
     * the flag is on.
     */
    public boolean hasTrackingId() {
        return CusSM._env.getServices().useGlobalDeviceProvisioning() && getTrackingId() != null;
    }

    /**
     * Same defaults as getReportingTag: "UNDEFINED" for a missing JSON key, and "NOT_APPLICABLE"
     * outside the JSON branch.
     */
    public String getTrackingId() {
        String value;
        if ((CusSM._env.getServices().useGlobalDeviceProvisioning() && !instanceofGPB())) {
            try {
                value = _objMMApi.getString("trackingId");
            } catch (JSONException ex) {
                CusSM._log.e("cUs", "getTrackingId: could not parse getTrackingId: " + ex.getMessage());
                value = "UNDEFINED";
            }
        } else {
            value = "NOT_APPLICABLE";
        }
        return value;
    }

    MetaData getMetaDataAsObject() {
        return _objLegacy;
    }

    JSONObject getMetaDataAsJsonObject() {
        return _objMMApi;
    }

    /**
     * Returns the internal array itself. Writes by the caller change what later instanceofGPB()
     * calls and getters see.
     */
    public byte[] getMetaDataAsArray() {
        return _raw;
    }

    /**
     * Two instances are equal when destination version, source version, forced flag and size
     * match, whatever their form or other fields. For example, a JSON instance and a protobuf
     * instance that both have version "2", minVersion "1", forced false and size 100 are equal
     * even if their download URLs differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CusMetaData)) {
            return false;
        }
        CusMetaData other = (CusMetaData) obj;
        if (getDestVersion().equals(other.getDestVersion())
                && getSrcVersion().equals(other.getSrcVersion())
                && isForced() == other.isForced()
                && getSize() == other.getSize()) {
            return true;
        }
        return false;
    }
}
