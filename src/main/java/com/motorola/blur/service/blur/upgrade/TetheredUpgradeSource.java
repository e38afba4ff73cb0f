/*
 * Acts as the tethered upgrade source: it reports each stage of a tethered upgrade back to the
 * tethered services peer as a numeric code. updateAvailable builds upgrade metadata, as JSON when
 * global device provisioning is on and otherwise with the protocol builder, passes it to the
 * new-version handler and then runs the state machine. downloadCompleted checks the downloaded
 * package in a fixed order, where the first failing check sets the code, and then either fails the
 * download or raises an internal notification. checkCallECBLowBattery reports call, ECB or
 * low-battery state through tetheredChecks, reading mIsLowBattery, which only changes once
 * mBatteryReceiver has been registered.
 */
package com.motorola.blur.service.blur.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.Version;
import com.motorola.blur.service.upgrade.protocol.UpgradeProtocol;
import com.motorola.blur.util.ServicesContextUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class TetheredUpgradeSource extends UpgradeSource {

    /**
     * State machine shared with the other sources; descriptor lookups, failDownload,
     * tetheredChecks and pleaseRunStateMachine all go through it.
     */
    private final CusSM _sm;
    private final NewVersionHandler _versionHanlder;
    Context context;
    /**
     * Written only by mBatteryReceiver and read by checkCallECBLowBattery; it stays false until a
     * battery broadcast has been received.
     */
    boolean mIsLowBattery;

    TetheredUpgradeSource(CusSM sm, NewVersionHandler versionhandler) {
        super();
        _sm = sm;
        _versionHanlder = versionhandler;
        mIsLowBattery = false;
        context = ServicesContextUtil.getApplicationContext();

        CusSM._log.d("cUs", "TetheredUpgradeSource.TetheredUpgradeSource object is constructed");
    }

    @Override
    void plugin_init(List<CusENV.Database.Descriptor> descList) {
        // Nothing to initialize for the tethered source
        return;
    }

    @Override
    void plugin_exit() {
        return;
    }

    /**
     * Forwards the result to the tethered peer; note the argument order, with error first and
     * reqId second.
     */
    @Override
    void requestUpdateResponse(long reqId, int error) {
        CusSM._log.d(
                "cUs", "TetheredUpgradeSource:requestUpdateResponse...");
        CusSM._env.getTetheredServices().sendCheckUpdateResponse(error,
                            reqId);
    }

    /**
     * Replies with code 0, the same code downloadDirectly sends when space is available, without
     * reading the descriptor.
     */
    public void transferUpgrade(CusENV.Database.Descriptor desc) {
        CusSM._log.d(
                "cUs", "TetheredUpgradeSource:transferUpgrade...");
        CusSM._env.getTetheredServices().sendUpdateNotificationResponse(0);

    }

    @Override
    void updateAvailable(String version, int size) {

        CusSM._log.d(
                "cUs", "TetheredUpgradeSource:updateAvailable...");

        // Registers the battery receiver so that mIsLowBattery follows the battery level before
        // checkCallECBLowBattery reads it.
        context.registerReceiver(mBatteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        String fakeNewVersion = version;
        String realNewVersion = fakeNewVersion;
        String fakeCur = CusSM._env.getServices().getBlurVersion();
        String realCur = fakeCur;

        // handle invalid new version: the state machine is not run, the network is only told
        try {
            // Parsed only to validate; the result is discarded, and a bad version returns with
            // code 15 before any metadata is built and before the state machine is run.
            Version.fromString(fakeNewVersion);
        } catch (Exception e) {
            CusSM._log.e("cUs",
                    "TetheredUpgradeSource.updateAvailable invalid new version ", e);
            CusSM._env.getTetheredServices().sendUpdateNotificationResponse(15);
            return;
        }

        // extract flavor from current
        try {
            // A failure here is only logged, so realNewVersion and realCur keep the values taken
            // from version and getBlurVersion.
            Version cVersion = Version.fromString(fakeCur);
            String flavour = cVersion.getFlavour();
            if (flavour != null && flavour.length() == 0) {
                realNewVersion = fakeNewVersion;
                realCur = fakeCur;
            }
        } catch (Exception e) {
            // only logged, processing goes on
            CusSM._log.e("cUs",
                    "TetheredUpgradeSource.updateAvailable failed composing fake new version ", e);
        }

        CusMetaData md = null;

        // Both branches fill the same fields; the JSON branch wraps the bytes of the JSON text,
        // the other wraps the built message.
        if (CusSM._env.getServices().useGlobalDeviceProvisioning() == true) {

            JSONObject mdb = null;
            try {
                mdb = new JSONObject();
                mdb.put("metaVersion", 1);

                mdb.put("version", realNewVersion);
                // minVersion is the running version, so the offered upgrade is described as
                // starting from this build.
                mdb.put("minVersion", realCur);
                mdb.put("forced", false);
                mdb.put("serviceControlEnabled", false);

                String releaseNotes = CusSM._env.getServices().getUpgradeReleaseNotes();
                // Only a notes string containing %s is formatted, e.g. "Upgrade from %s" with
                // realCur "1.2" becomes "Upgrade from 1.2"; notes without it pass through
                // unchanged.
                if (releaseNotes.indexOf("%s") != -1) {
                    releaseNotes = String.format(releaseNotes, realCur);
                }

                CusSM._log.d("cUs",
                        "TetheredUpgradeSource.updateAvailable release notes is : " + releaseNotes);

                mdb.put("releaseNotes", releaseNotes);

                mdb.put("flavour", CusSM._env.getServices().getUpgradeFlavour());
                mdb.put("size", size);
                mdb.put("extraSpace", 0);

                mdb.put("annoy", CusSM._env.getServices().getUpgradeAnnoy());

                CusSM._log.d("cUs",
                        "constructed tethered metaData : " + mdb.toString());
            } catch (JSONException e) {
                CusSM._log.e("cUs", "Exception while constructing the metadata: " + e.getMessage());
            }
            md = CusMetaData.wrap(mdb.toString().getBytes());
        } else {
            UpgradeProtocol.MetaData.Builder mdb = UpgradeProtocol.MetaData
                    .newBuilder();
            mdb.setMetaVersion(1);

            mdb.setVersion(realNewVersion);
            mdb.setMinVersion(realCur);
            mdb.setServiceControlEnabled(false);
            mdb.setForced(false);

            String releaseNotes = CusSM._env.getServices().getUpgradeReleaseNotes();
            if (releaseNotes.indexOf("%s") != -1) {
                releaseNotes = String.format(releaseNotes, realCur);
            }

            CusSM._log.d("cUs",
                    "TetheredUpgradeSource.updateAvailable release notes is : " + releaseNotes);

            mdb.setReleaseNotes(releaseNotes);

            mdb.setFlavour(CusSM._env.getServices().getUpgradeFlavour());
            mdb.setSize(size);
            mdb.setExtraSpace(0);
            mdb.setAnnoy(CusSM._env.getServices().getUpgradeAnnoy());
            md = CusMetaData.wrap(mdb.build());
        }

        // The second argument is null; the handler is told the repository is tethered and given
        // the reason text.
        NewVersionHandler.ReturnCode rc = _versionHanlder.handleNewVersion(md, null,
                Repository.tethered, "tethered network initiated");
        // Maps the handler's result to a peer code: NEW_VERSION_ALREADY gives 1,
        // NEW_VERSION_INVALID gives 15 and any other non-OK result gives 6; nothing is sent on
        // NEW_VERSION_OK.
        if (rc != NewVersionHandler.ReturnCode.NEW_VERSION_OK) {
            int error;
            switch (rc) {
                case NEW_VERSION_ALREADY:
                    error = 1;
                    break;
                case NEW_VERSION_INVALID:
                    error = 15;
                    break;
                default:
                    error = 6;
                    break;
            }

            // Sending same error code for all CUS Busy cases
            if (error == 1) {
                try {
                    // Looks up the descriptor for the running version only to choose the log text;
                    // every branch, including the catch, sends the same code 1.
                    CusENV.Database.Descriptor desc = _sm.getDescription(CusSM._env.getServices().getBlurVersion());
                    if (desc != null &&
                            desc.getRepository().equals(Repository.tethered.toString()))
                    {
                        CusSM._log.d("cUs", "CUS Busy ");
                        CusSM._env.getTetheredServices().sendUpdateNotificationResponse(error);
                    } else {
                        CusSM._log.d("cUs", "Already working on BOTA or SDcard update");
                        CusSM._env.getTetheredServices().sendUpdateNotificationResponse(error);
                    }
                } catch (Exception e) {
                    CusSM._log.e("cUs",
                            "TetheredUpgradeSource.updateAvailable failed reading blurversion/cusdb ", e);
                    CusSM._env.getTetheredServices().sendUpdateNotificationResponse(error);
                }
            } else {
                CusSM._env.getTetheredServices().sendUpdateNotificationResponse(error);
            }
        }
        // Runs even when the handler rejected the version, unlike the early return for an
        // unparsable version.
        _sm.pleaseRunStateMachine();
    }

    @Override
    void downloadCompleted(long id, int error) {

        // The running version is the key for both the descriptor lookup and the local package
        // path.
        String version = CusSM._env.getServices().getBlurVersion();

        // A caller error of 4 fails at once and passes 4 through unchanged; any other value is
        // treated as success, and the checks below run.
        boolean failed = (error == 4);
        int tetheredError = failed ? 4 : 0;
        String filename = CusFileUtils.getLocalPath(version);

        CusSM._log.d("cUs",
                "TetheredUpgradeSource:downloadCompleted...");

        // A null version sends 6 and returns without calling failDownload.
        if (version == null) {
            CusSM._log.d("cUs",
                    "TetheredUpgradeSource:downloadCompleted: version is null ");
            CusSM._env.getTetheredServices().sendUpdateResult(6);
            return;
        }
        CusENV.Database.Descriptor desc = _sm.getDescription(version);
        // The descriptor must exist and belong to the tethered repository; otherwise 16 is sent,
        // again without failDownload.
        if (desc == null || !desc.getRepository().equals(Repository.tethered.toString())) {
            CusSM._log.e("cUs",
                    "TetheredUpgradeSource.downloadCompleted :no version found in DB");
            CusSM._env.getTetheredServices().sendUpdateResult(16);
            return;
        }

        // first check the existence of the file
        if (!failed && !CusFileUtils.exists(filename) ) {
            CusSM._log.e("cUs",
                    "TetheredUpgradeSource.downloadCompleted  file not found " + filename);
            failed = true;
            tetheredError = 10;
        }

        // second verify the file
        if (!failed) {
            CusSM._log.i("cUs",
                    "TetheredUpgradeSource.downloadCompleted  verifying " + filename);
            if (!super.verifyFile(filename)) {
                CusSM._log.e("cUs",
                        "TetheredUpgradeSource.downloadCompleted  failed verifying " + filename);
                failed = true;
                tetheredError = 12;
            }
        }

        // third check that the metadata is OK (actually read the file)
        CusMetaData md = null;
        if (!failed) {
            CusSM._log.d("cUs",
                    "TetheredUpgradeSource.downloadCompleted  checking metadata " + filename);
            // Reads the metadata from the package file itself rather than from the stored
            // descriptor.
            md = CusMetaData.readMetaDataFromFile(filename);
            if (md == null) {
                CusSM._log.e("cUs",
                        "TetheredUpgradeSource.downloadCompleted  could not read metadata " + filename);
                failed = true;
                tetheredError = 15;
            }
        }

        // Then do sanity checks on the MD
        Version current = null;
        Version src = null;
        Version dest = null;
        if (!failed) {
            CusSM._log.d("cUs",
                    "TetheredUpgradeSource.downloadCompleted: was notified of pacakge with versions: src "
                            + md.getSrcVersion() + " /dest " + md.getDestVersion() + " ( "
                            + CusSM._env.getServices().getBlurVersion() + ")");
        }
        String isAcceptable = null;
        if (!failed) {
            // All three versions must parse; any exception sets 15.
            try {
                current = Version.fromString(CusSM._env.getServices().getBlurVersion());
                src = Version.fromString(md.getSrcVersion());
                dest = Version.fromString(md.getDestVersion());
            } catch (Exception e) {
                CusSM._log.e("cUs",
                        "TetheredUpgradeSource.downloadCompleted failed: error parsing received version", e);
                tetheredError = 15;
                failed = true;
            }
        }

        if (!failed) {
            // The destination in the stored descriptor must match the one in the file; only when
            // they match is the base-class acceptability check run, where a null result means
            // acceptable and a string gives the reason.
            if (!desc.getMeta().getDestVersion().equals(md.getDestVersion())) {
                isAcceptable = "not valid";
                CusSM._log.e(
                        "cUs",
                        "TetheredUpgradeSource.downloadCompleted"
                                + desc.getMeta().getDestVersion());
            } else {
                isAcceptable = super.isUpgradeAcceptable(src, dest, current);
            }

            if (isAcceptable != null) {
                CusSM._log.e("cUs",
                        "TetheredUpgradeSource.downloadCompleted failed: "
                                + isAcceptable);
                tetheredError = 15;
                failed = true;
            }
        }

        // eventually fail the download or bubble up the event
        if (failed) {
            // On failure the peer gets the code first, then the state machine records the failure;
            // e.g. code 12 with no acceptability reason gives a message ending "12 N/A".
            CusSM._log.i("cUs",
                    "TetheredUpgradeSource.downloadCompleted failed: " + version + "  " + tetheredError + " ");
            CusSM._env.getTetheredServices().sendUpdateResult(tetheredError);
            _sm.failDownload(version, UpgradeUtilConstants.DownloadStatus.STATUS_FAIL, String.format("tethered download failed: (%s) %s %s",
                UpgradeUtilConstants.DownloadStatus.STATUS_FAIL, (tetheredError),
                (isAcceptable != null ? isAcceptable : "N/A")));
            return;
        } else {

            //set flag to check whether phone is in call or not
            TetheredConstants.checkForCall = true;

            // On success the checkForCall flag has just been set, and an internal notification for
            // this version and the tethered repository moves the upgrade on.
            CusSM._env.getUtilities().sendInternalNotification(
                    version, Repository.tethered.toString(), null);
        }
    }

    @Override
    void handleUpdateStatus(CusENV.Database.Descriptor desc, PluginUpdateStatusConstants status) {

        CusSM._log.d(
                "cUs", "TetheredUpgradeSource:handleUpdateStatus...");

        // A successful launch sends 0, an unsuccessful launch is only logged with no result sent,
        // and both internal-error cases send 10.
        switch (status) {
            case Successfully_Launched_The_Upgrade:
                CusSM._log.d(
                        "cUs", "TetheredUpgradeSource:handleUpdateStatus...Successfully_Launched_The_Upgrade:");
                CusSM._env.getTetheredServices().sendUpdateResult(0);
                break;
            case Unsuccessfully_Launched_The_Upgrade:
                CusSM._log.d(
                        "cUs", "TetheredUpgradeSource:handleUpdateStatus...Unsuccessfully_Launched_The_Upgrade:");
                break;
            case Internal_Error_Aborting_The_Query:
                CusSM._log.d(
                        "cUs", "TetheredUpgradeSource:handleUpdateStatus...Internal_Error_Aborting_The_Query:");
                CusSM._env.getTetheredServices().sendUpdateResult(
                        10);
                break;
            case Internal_Error_Aborting_The_Upgrade:
                CusSM._log.d(
                        "cUs", "TetheredUpgradeSource:handleUpdateStatus...Internal_Error_Aborting_The_Upgrade:");
                CusSM._env.getTetheredServices().sendUpdateResult(
                        10);
                break;
            default:
                CusSM._log.e("cUs",
                        "TetheredUpgradeSource.handleUpdateStatus: unknown status " + status);
        }
    }

   /**
    * Claims direct download only for descriptors from the tethered repository.
    */
   @Override
   boolean doYouDownloadDirectly(CusENV.Database.Descriptor desc) {

       CusSM._log.d(
              "cUs", "TetheredUpgradeSource:doYouDownloadDirectly...");

       boolean result = false;
       if(desc.getRepository().equals(Repository.tethered.toString())){
	          CusSM._log.d(
	                     "cUs", "TetheredUpgradeSource:doYouDownloadDirectly..., returning true");
	           result = true;
       }

       return result;
    }

    @Override
    void downloadDirectly(CusENV.Database.Descriptor desc){

      CusSM._log.d(
             "cUs", "TetheredUpgradeSource:downloadDirectly...");

      if(desc.getRepository().equals(Repository.tethered.toString())){

              // Both the package size and the extra data space must fit; a failure to send the 0
              // reply is only logged.
              if(CusFileUtils.isSpaceAvailable(desc.getMeta().getSize()) && CusFileUtils.isSpaceAvailableData(desc.getMeta().getExtraSpace())){
                  try {
                      CusSM._env.getTetheredServices().sendUpdateNotificationResponse(0);

                  } catch (Exception e) {
                      CusSM._log.e("cUs",
                              "TetheredUpgradeSource failed to send notification reponse for reason", e);
                  }

              }
          else{
              CusSM._log.d(
                     "cUs", "TetheredUpgradeSource:downloadDirectly...isSpaceAvailable==false");
              // Lack of space is reported twice: to the peer and, with the descriptor's version,
              // to the state machine's tethered checks.
              CusSM._env.getTetheredServices().sendUpdateNotificationResponse(9);
              _sm.tetheredChecks(9, desc.getVersion());
          }

      }
    }

    @Override
    DownloadHandler getDownloadHandler(){
        CusSM._log.d("cUs", "TetheredUpgradeSource:getDownloadHandler...");

        return null;
    }
    
    /**
     * Converts the raw level to a percentage and treats below 15 as low; e.g. level 14 of scale
     * 100 gives 14 and sets the flag, while level 30 of scale 200 gives 15 and clears it.
     */
    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int rawlevel = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                int status = intent.getIntExtra("status", 1);
                int level = -1;
                level = rawlevel * 100 / scale;
                if (level < 15) {
                    mIsLowBattery = true;
                } else {
                    mIsLowBattery = false;
                }
            }
        }
    };

    /**
     * Checks run in a fixed order: active call gives 7, ECB mode gives 5, low battery gives 8,
     * else 0. Exactly one tetheredChecks call is made per invocation; e.g. idle, not in ECB, low
     * battery gives 8.
     */
    @Override
    void checkCallECBLowBattery(String version)
    {
        // This local context shadows the field of the same name.
        Context context = ServicesContextUtil.getApplicationContext();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        CusSM._log.d("cUs", "TetheredUpgradeSource:checkCallECBLowBattery...");
        context.registerReceiver(mBatteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int errCode = 0;
        if ( tm.getCallState() != TelephonyManager.CALL_STATE_IDLE)
        {
        	 CusSM._log.d("cUs", "Phone in Calling state.");
             errCode = 7;
             _sm.tetheredChecks(errCode, version);
        }
        else
        {
             // The property defaults to FALSE, and the null check guards the unboxing in the
             // condition.
             Boolean ecbMode = BSUtils.getSystemBooleanProperty("ril.cdma.inecmmode",Boolean.FALSE);
             if ((ecbMode != null) && (ecbMode))
             {
            	     CusSM._log.d("cUs", "Phone in ECB mode.");
                     errCode = 5;
                     _sm.tetheredChecks(errCode, version);
             }
             else
             {
                if (mIsLowBattery) {
                     CusSM._log.d("cUs", "LowBattery");
                     errCode = 8;
                     _sm.tetheredChecks(errCode, version);
                 } else {
                     _sm.tetheredChecks(errCode, version);
                 }
             }
         }
    }
}
