/*
 * Drives the upgrade client end to end under Robolectric. Each test boots a Host on global
 * provisioning or on the legacy path, has host.cloud offer a package on the current terms, and
 * fires a check-for-update broadcast. It then pumps host.runUntil until the expected broadcasts
 * appear. The receiver registered in setUp copies every check response, update notification and
 * download status into seen, which await, received and the final assertions read; some tests clear
 * seen or register extra receivers that add to it. Download outcomes are read from what the cloud
 * recorded in upgradeStates, upgradeReports and upgradeDownloads.
 */
package com.motorola.blur.service.blur.androidupgradeimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Host;
import com.motorola.blur.service.blur.upgrade.UpgradeUtilConstants;
import com.motorola.blur.service.blur.upgrade.UpgradeUtilMethods;

/** The upgrade engine's jobs against the cloud stand-in: check for update, the user's answer, descriptor, download. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AndroidClientUpgradeServiceTest {
    /**
     * Target version of every fitting offer. offer pairs it with minVersion Host.BUILD_VERSION, so
     * the offer fits the booted device. The not-found test keeps one side of that pair and changes
     * the other to make the offer miss.
     */
    private static final String NEXT = "Blur_Version.1.0.9.MB200.Retail.en.US";
    /**
     * Built in boot, not in setUp, so tearDown's host.stop() depends on each test having called
     * boot first.
     */
    private Host host;
    /**
     * Copy-on-write because the receiver adds intents on delivery while await and received iterate
     * inside runUntil. Each iteration works on a snapshot, so adding never breaks a loop in
     * progress.
     */
    private final List<Intent> seen = new CopyOnWriteArrayList<Intent>();
    /** The terms the cloud makes its offers on. */
    private JSONObject terms = new JSONObject();

    /**
     * Registers the collector on RuntimeEnvironment's application before any Host exists. It
     * records only the three actions in the filter; other actions reach seen only through
     * receivers a test adds itself.
     */
    @Before
    public void setUp() throws Exception {
        IntentFilter f = new IntentFilter(UpgradeUtilMethods.ACTION_CHECK_FOR_UPDATE_RESPONSE);
        f.addAction(UpgradeUtilMethods.ACTION_UPDATE_NOTIFICATION);
        f.addAction(UpgradeUtilMethods.ACTION_DOWNLOAD_STATUS);
        org.robolectric.RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                seen.add(i);
            }
        }, f, Context.RECEIVER_EXPORTED);
    }

    /** Boots a device the server switched to global provisioning, or a new (legacy) one. */
    private void boot(boolean global) throws Exception {
        host = new Host(global);
        // The boot broadcast is the only trigger sent; the wait below depends on the services
        // reacting to it.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A global device counts as booted once MMAPI_DEVICE_ID is stored, a legacy one once
        // host.online reports true; either way boot fails if this takes over 30 s.
        assertTrue(host.runUntil(30000, global ? () -> BlurServiceMother.getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName()) != null
                : host::online));
    }

    @After
    public void tearDown() {
        // Shuts down the Host built by boot, so the next test starts from a fresh one.
        host.stop();
    }

    /**
     * Waits up to 15 s for seen to hold an intent with the action and returns the first one in
     * arrival order. The runUntil result is ignored, so on timeout this returns null and the
     * caller's assertion fails instead. seen is not cleared here, so a second await for the same
     * action returns the earlier intent again.
     */
    private Intent await(String action) throws Exception {
        // A one-element array, because the lambda may only capture effectively final locals.
        Intent[] got = new Intent[1];
        host.runUntil(15000, () -> {
            for (Intent i : seen) {
                if (i.getAction().equals(action)) {
                    got[0] = i;
                    return true;
                }
            }
            return false;
        });
        return got[0];
    }

    /**
     * Builds the metadata the cloud matches against: version is the target, minVersion is the
     * device's own build, size equals the package length and wifionly is false. The terms field
     * goes along as it is at call time, so a test that changes terms must do so before this runs.
     */
    private void offer(String version, byte[] pkg) throws Exception {
        JSONObject md = new JSONObject().put("metaVersion", 1).put("version", version).put("minVersion", Host.BUILD_VERSION)
                .put("forced", false).put("releaseNotes", "fixes").put("flavour", "Retail").put("size", pkg.length)
                .put("extraSpace", 0).put("wifionly", false);
        host.cloud.offerUpgrade(md, pkg, terms);
    }

    @Test
    public void checkWithNothingFittingAsksFotaThenAnswersNotFound() throws Exception {
        boot(true);
        // the FOTA client (another app) has nothing either
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Echoes the request id back (-1 if absent) so the engine can match the answer,
                // with a nonzero error so the engine hears that FOTA has nothing to offer.
                c.sendBroadcast(new Intent(AndroidFotaInterface.ACTION_FOTA_REQUEST_UPDATE_RESPONSE)
                        .putExtra(AndroidFotaInterface.EXTRA_REQUEST_ID, i.getLongExtra(AndroidFotaInterface.EXTRA_REQUEST_ID, -1))
                        .putExtra(AndroidFotaInterface.EXTRA_ERROR, 1));
            }
        }, new IntentFilter(AndroidFotaInterface.ACTION_FOTA_REQUEST_UPDATE), Context.RECEIVER_EXPORTED);
        // The 0 passed here comes back as the response's request id, as the assertion below
        // checks.
        UpgradeUtilMethods.sendCheckForUpdate(host.app, false, 0, true);
        Intent resp = await(UpgradeUtilMethods.ACTION_CHECK_FOR_UPDATE_RESPONSE);
        assertEquals(UpgradeUtilConstants.Error.ERR_NOTFOUND, UpgradeUtilMethods.errorFromIntent(resp));
        assertEquals(0, UpgradeUtilMethods.getRequestId(resp));
        // a package built for another version or another phone does not fit this one either
        for (String[] from : new String[][] {{"Blur_Version.1.0.7.MB200.Retail.en.US", NEXT},
                {Host.BUILD_VERSION, "Blur_Version.1.0.9.MB300.Retail.en.US"}}) {
            // Cleared so the await below cannot match the previous round's response.
            seen.clear();
            // Unlike offer, this uses the two-argument offerUpgrade with a minimal metadata set.
            // The first pair keeps NEXT but asks for another installed version; the second asks
            // for the device's build but targets another phone.
            host.cloud.offerUpgrade(new JSONObject().put("metaVersion", 1).put("version", from[1]).put("minVersion", from[0])
                    .put("forced", false).put("size", 1).put("extraSpace", 0), new byte[] {1});
            UpgradeUtilMethods.sendCheckForUpdate(host.app, false, 0, true);
            assertEquals(UpgradeUtilConstants.Error.ERR_NOTFOUND,
                    UpgradeUtilMethods.errorFromIntent(await(UpgradeUtilMethods.ACTION_CHECK_FOR_UPDATE_RESPONSE)));
        }
        // settle drains pending work, so a late update notification would already be in seen when
        // the scan below runs.
        host.settle();
        for (Intent i : seen) {
            assertTrue(i.getAction(), !i.getAction().equals(UpgradeUtilMethods.ACTION_UPDATE_NOTIFICATION));
        }
    }

    @Test
    public void checkWithAnOfferAsksTheUser() throws Exception {
        boot(true);
        offer(NEXT, new byte[] {1, 2, 3});
        UpgradeUtilMethods.sendCheckForUpdate(host.app, false, 0, true);
        Intent resp = await(UpgradeUtilMethods.ACTION_CHECK_FOR_UPDATE_RESPONSE);
        assertEquals(UpgradeUtilConstants.Error.ERR_OK, UpgradeUtilMethods.errorFromIntent(resp));
        // The notification carries the device's current version, Host.BUILD_VERSION, not the
        // offered NEXT. answerOffer quotes that same value when it answers.
        Intent note = await(UpgradeUtilMethods.ACTION_UPDATE_NOTIFICATION);
        assertEquals(Host.BUILD_VERSION, UpgradeUtilMethods.versionFromIntent(note));
    }

    @Test
    public void legacyDeviceChecksThroughTheLegacyServiceAndAsksTheUser() throws Exception {
        // Same flow as the global test, but booted on the legacy path, so the check goes through
        // the legacy service.
        boot(false);
        offer(NEXT, new byte[] {1, 2, 3});
        UpgradeUtilMethods.sendCheckForUpdate(host.app, false, 0, true);
        assertEquals(UpgradeUtilConstants.Error.ERR_OK, UpgradeUtilMethods.errorFromIntent(await(UpgradeUtilMethods.ACTION_CHECK_FOR_UPDATE_RESPONSE)));
        assertEquals(Host.BUILD_VERSION, UpgradeUtilMethods.versionFromIntent(await(UpgradeUtilMethods.ACTION_UPDATE_NOTIFICATION)));
    }

    /** Offers pkg, checks, and answers the update notification with action and flavour. */
    private void answerOffer(byte[] pkg, UpgradeUtilConstants.ResponseAction action,
            UpgradeUtilConstants.ResponseFlavour flavour) throws Exception {
        // the package goes to the SD card (the cache partition, /cache, is the device's own)
        String sd = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        // With Robolectric's 4096-byte blocks, 131072 available blocks give the card 512 MiB free,
        // far more than any package offered here.
        ShadowStatFs.registerStats(sd, 262144, 131072, 131072);
        // Turns the SD card download feature on and points its location setting at the card before
        // the offer is made.
        BlurServiceMother.setConfigValue(Configuration.UPGRADE_DOWNLOAD_SDCARD_FEATURE.dbName(), "on", false);
        BlurServiceMother.setConfigValue(Configuration.SDCARD_LOC.dbName(), sd, false);
        // Set by its literal key rather than through Configuration; its value names the card as
        // the download location.
        BlurServiceMother.setConfigValue("blur.service.update.download.sdcard.location", "sdcard", false);
        offer(NEXT, pkg);
        UpgradeUtilMethods.sendCheckForUpdate(host.app, false, 0, true);
        // Waiting for the notification ensures the offer is pending before the answer is
        // broadcast.
        assertTrue(await(UpgradeUtilMethods.ACTION_UPDATE_NOTIFICATION) != null);
        // The answer quotes the version the notification carried and passes action and flavour by
        // enum name.
        host.app.sendBroadcast(new Intent(UpgradeUtilMethods.ACTION_UPDATE_NOTIFICATION_RESPONSE)
                .putExtra(UpgradeUtilMethods.KEY_VERSION, Host.BUILD_VERSION)
                .putExtra(UpgradeUtilMethods.KEY_RESPONSE_ACTION, action.name())
                .putExtra(UpgradeUtilMethods.KEY_RESPONSE_FLAVOUR, flavour.name()));
    }

    /**
     * Waits up to 15 s for the cloud's first upgrade state and returns it. Later states are
     * ignored, so a test that expects only one counts the list itself.
     */
    private JSONObject awaitReport() throws Exception {
        assertTrue(host.runUntil(15000, () -> !host.cloud.upgradeStates.isEmpty()));
        return host.cloud.upgradeStates.get(0);
    }

    /**
     * True if some download status in seen is a progress update whose received count equals bytes.
     * With a package's full length, that means the download reached the end. A status without
     * KEY_RECEIVED reads as 0.
     */
    private boolean received(int bytes) {
        for (Intent i : seen) {
            if ("progress".equals(i.getStringExtra(UpgradeUtilMethods.KEY_DOWNLOAD_STATE))
                    && i.getIntExtra(UpgradeUtilMethods.KEY_RECEIVED, 0) == bytes) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void acceptedOfferIsDownloadedVerifiedAndReported() throws Exception {
        boot(true);
        byte[] pkg = "a package".getBytes("UTF-8");
        answerOffer(pkg, UpgradeUtilConstants.ResponseAction.RESPONSE_ACTION_ACCEPT,
                UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_ANY);
        // downloaded whole, the package is checked against the device's keys: an unsigned one fails, and the server is told
        JSONObject report = awaitReport();
        assertEquals("FAILED", report.getString("clientStatus"));
        assertEquals(UpgradeUtilConstants.DownloadStatus.STATUS_VERIFY.name(), report.getString("info"));
        // Progress reaching 9 bytes, the UTF-8 length of "a package", shows the whole package came
        // down before the verify failure.
        assertTrue(received(pkg.length));
    }

    @Test
    public void wifiOnlyDownloadWaitsOffWifiAndGoesOnWifi() throws Exception {
        boot(true);
        byte[] pkg = "a package".getBytes("UTF-8");
        answerOffer(pkg, UpgradeUtilConstants.ResponseAction.RESPONSE_ACTION_ACCEPT,
                UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI);
        // With the WIFI flavour and the device off Wi-Fi, the engine holds the download and
        // reports state deferred with the wifi-only flag set.
        Intent deferred = await(UpgradeUtilMethods.ACTION_DOWNLOAD_STATUS);
        assertEquals("deferred", deferred.getStringExtra(UpgradeUtilMethods.KEY_DOWNLOAD_STATE));
        assertTrue(deferred.getBooleanExtra(UpgradeUtilMethods.KEY_WIFI_ONLY, false));
        // Not a byte of the package has arrived yet.
        assertTrue(!received(pkg.length));
        // the device loses the mobile network and joins Wi-Fi
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                true, NetworkInfo.State.DISCONNECTED), null);
        // The mobile loss above left no active network; now Wi-Fi is both the changed and the
        // active network, and only after this does the download go ahead.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        network(wifi, wifi);
        // Resumed on Wi-Fi, the download finishes and the unsigned package fails the check, as in
        // the accept test.
        assertEquals("FAILED", awaitReport().getString("clientStatus"));
        assertTrue(received(pkg.length));
    }

    @Test
    public void legacyDownloadCutMidwayGoesOnWhereItStoppedAndIsChecked() throws Exception {
        boot(false);
        // 200000 random bytes from a fixed seed, so the package is the same on every run.
        byte[] pkg = new byte[200000];
        new java.util.Random(7).nextBytes(pkg);
        // The cloud cuts the transfer after 70000 bytes. The assertion below expects
        // cutDownloadAfter back at 0, which is how the cut shows it took place.
        host.cloud.cutDownloadAfter = 70000;
        answerOffer(pkg, UpgradeUtilConstants.ResponseAction.RESPONSE_ACTION_ACCEPT,
                UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_ANY);
        // cut after the first chunk, the download goes on from the next one; whole, the unsigned package fails the check
        assertTrue(host.runUntil(30000, () -> !host.cloud.upgradeReports.isEmpty()));
        assertEquals(0, host.cloud.cutDownloadAfter);
        // On the legacy path the outcome is read from upgradeReports rather than the JSON
        // upgradeStates the global tests use.
        assertTrue(host.cloud.upgradeReports.get(0).getInfo().startsWith(UpgradeUtilConstants.DownloadStatus.STATUS_VERIFY.name()));
        // Progress reaching all 200000 bytes shows the download got to the full length after the
        // cut.
        assertTrue(received(pkg.length));
    }

    @Test
    public void wifiOnlyDownloadGoesOnAHandoverFromMobileToWifi() throws Exception {
        boot(false);
        byte[] pkg = "a package".getBytes("UTF-8");
        answerOffer(pkg, UpgradeUtilConstants.ResponseAction.RESPONSE_ACTION_ACCEPT,
                UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI);
        assertEquals("deferred", await(UpgradeUtilMethods.ACTION_DOWNLOAD_STATUS).getStringExtra(UpgradeUtilMethods.KEY_DOWNLOAD_STATE));
        // the device joins Wi-Fi and leaves the mobile network for it, never without a network
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        // No disconnect is sent first: Wi-Fi becomes active while the device never loses its
        // network, and the deferred download must still start.
        network(wifi, wifi);
        assertTrue(host.runUntil(15000, () -> received(pkg.length)));
    }

    /** What Android broadcasts when the network changed leaves the device on active. */
    private void network(NetworkInfo changed, NetworkInfo active) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow's active network is set before the broadcast, so a receiver that queries
        // ConnectivityManager sees the state the intent describes. EXTRA_NO_CONNECTIVITY is true
        // exactly when active is null.
        shadowOf(cm).setActiveNetworkInfo(active);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, changed)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, active == null));
        // Lets the receivers run before the caller goes on.
        host.settle();
    }

    @Test
    public void declinedOfferIsDroppedAndReported() throws Exception {
        boot(true);
        answerOffer(new byte[] {1}, UpgradeUtilConstants.ResponseAction.RESPONSE_ACTION_DECLINE,
                UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_ANY);
        JSONObject report = awaitReport();
        // A decline is reported as IGNORED in state RequestPermission. The one-byte package is
        // never fetched, which received(1) checks.
        assertEquals("IGNORED", report.getString("clientStatus"));
        assertEquals("RequestPermission", report.getString("state"));
        assertTrue(!received(1));
    }

    @Test
    public void tetheredUpdateIsTakenWhenThereIsRoomForIt() throws Exception {
        boot(true);
        assertTetheredOfferTaken();
    }

    @Test
    public void legacyDeviceTakesATetheredUpdate() throws Exception {
        boot(false);
        assertTetheredOfferTaken();
    }

    /**
     * Adds a collector for the tethered response, which setUp's filter does not cover, then offers
     * NEXT with size 1000 as the desktop tool would. Error 0 in the response means the device took
     * the offer.
     */
    private void assertTetheredOfferTaken() throws Exception {
        // the desktop tool offers a package it will push over the cable
        IntentFilter f = new IntentFilter(AndroidTetheredInterface.ACTION_TETHERED_UPDATE_NOTIFICATION_RESPONSE);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                seen.add(i);
            }
        }, f, Context.RECEIVER_EXPORTED);
        host.app.sendBroadcast(new Intent(AndroidTetheredInterface.ACTION_TETHERED_UPDATE_NOTIFICATION)
                .putExtra(AndroidTetheredInterface.EXTRA_KEY_VERSION, NEXT).putExtra(AndroidTetheredInterface.EXTRA_SIZE, 1000));
        Intent resp = await(AndroidTetheredInterface.ACTION_TETHERED_UPDATE_NOTIFICATION_RESPONSE);
        assertEquals(0, AndroidTetheredInterface.getErrorFromIntent(resp));
    }

    @Test
    public void forcedFotaOfferIsInstalledOnTheUpdatersWordAndAfterTheRestartReportedOnce() throws Exception {
        boot(true);
        // Collects three more actions: the engine's answer to FOTA, its install order to FOTA and
        // its launch of the updater.
        IntentFilter f = new IntentFilter(AndroidFotaInterface.ACTION_FOTA_UPDATE_AVAILABLE_RESPONSE);
        f.addAction(AndroidFotaInterface.ACTION_FOTA_UPGRADE_RESULT);
        f.addAction(UpgradeUtilMethods.ACTION_EXECUTE_UPGRADE);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                seen.add(i);
            }
        }, f, Context.RECEIVER_EXPORTED);
        // FOTA announces request 5, 2000 bytes and forced; the engine must answer with the same id
        // and error 0.
        host.app.sendBroadcast(new Intent(AndroidFotaInterface.ACTION_FOTA_UPDATE_AVAILABLE)
                .putExtra(AndroidFotaInterface.EXTRA_REQUEST_ID, 5L).putExtra(AndroidFotaInterface.EXTRA_SIZE, 2000L)
                .putExtra(AndroidFotaInterface.EXTRA_DD_DESCRIPTION, "firmware").putExtra(AndroidFotaInterface.EXTRA_IS_FORCED, true));
        Intent go = await(AndroidFotaInterface.ACTION_FOTA_UPDATE_AVAILABLE_RESPONSE);
        assertEquals(5L, go.getLongExtra(AndroidFotaInterface.EXTRA_REQUEST_ID, -1));
        assertEquals(0, go.getIntExtra(AndroidFotaInterface.EXTRA_ERROR, -1));
        // the failed download of another request leaves this one alone
        host.app.sendBroadcast(new Intent(AndroidFotaInterface.ACTION_FOTA_DOWNLOAD_COMPLETE)
                .putExtra(AndroidFotaInterface.EXTRA_REQUEST_ID, 6L).putExtra(AndroidFotaInterface.EXTRA_ERROR, 491));
        // Only the completion for id 5 counts, and error 0 marks it done.
        host.app.sendBroadcast(new Intent(AndroidFotaInterface.ACTION_FOTA_DOWNLOAD_COMPLETE)
                .putExtra(AndroidFotaInterface.EXTRA_REQUEST_ID, 5L).putExtra(AndroidFotaInterface.EXTRA_ERROR, 0));
        // downloaded by the FOTA client, the package waits for the user's go
        Intent ready = await(UpgradeUtilMethods.ACTION_DOWNLOAD_STATUS);
        assertEquals("success", ready.getStringExtra(UpgradeUtilMethods.KEY_DOWNLOAD_STATE));
        // The updater's go-ahead, quoting the current version with KEY_PROCEED true.
        host.app.sendBroadcast(new Intent(UpgradeUtilMethods.ACTION_LAUNCH_UPGRADE)
                .putExtra(UpgradeUtilMethods.KEY_VERSION, Host.BUILD_VERSION).putExtra(UpgradeUtilMethods.KEY_PROCEED, true));
        // the updater launches the install; then, and only then, the FOTA client is told to install
        assertTrue(await(UpgradeUtilMethods.ACTION_EXECUTE_UPGRADE) != null);
        // The updater reports success; the engine must then tell FOTA to install, which the await
        // below checks with id 5 and error 0.
        host.app.sendBroadcast(new Intent(UpgradeUtilMethods.ACTION_UPDATE_RESULT).putExtra(UpgradeUtilMethods.KEY_VERSION,
                Host.BUILD_VERSION).putExtra(UpgradeUtilMethods.KEY_RESULT_FLAVOUR,
                UpgradeUtilConstants.ResultFlavour.RESULT_FLAVOUR_SUCCESS.name()));
        Intent install = await(AndroidFotaInterface.ACTION_FOTA_UPGRADE_RESULT);
        assertEquals(5L, install.getLongExtra(AndroidFotaInterface.EXTRA_REQUEST_ID, -1));
        assertEquals(0, install.getIntExtra(AndroidFotaInterface.EXTRA_ERROR, -1));
        // the device restarts on its old version: the install did not take, and the server hears so once
        host.destroyServices();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("FAILED", awaitReport().getString("clientStatus"));
        // the device's next request to the server goes after its reports
        offer(NEXT, new byte[] {1});
        UpgradeUtilMethods.sendCheckForUpdate(host.app, false, 0, true);
        assertTrue(await(UpgradeUtilMethods.ACTION_CHECK_FOR_UPDATE_RESPONSE) != null);
        // Still one state after a full check round trip: the report was sent before the check and
        // not repeated.
        assertEquals(1, host.cloud.upgradeStates.size());
        // Counts install orders across the whole test: exactly one, so neither the restart nor the
        // later check sent FOTA another.
        int answers = 0;
        for (Intent i : seen) {
            answers += i.getAction().equals(AndroidFotaInterface.ACTION_FOTA_UPGRADE_RESULT) ? 1 : 0;
        }
        assertEquals(1, answers);
    }

    @Test
    public void zeroRatedOfferIsDownloadedThroughItsZeroRatedUrl() throws Exception {
        boot(true);
        // the device is on LTE, its carrier's zero-rated APN enabled in the platform's APN table
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Adds one enabled row to Telephony.Carriers. Together with LTE set above and the feature
        // flag below, these are the device conditions this test sets up for the zero-rated path.
        ContentValues apn = new ContentValues();
        apn.put("name", "Verizon FOTA");
        apn.put("carrier_enabled", 1);
        host.app.getContentResolver().insert(Telephony.Carriers.CONTENT_URI, apn);
        BlurServiceMother.setConfigValue(Configuration.UPGRADE_ZERORATED_DOWNLOAD_FEATURE.dbName(), "on", false);
        // terms must be set before answerOffer, since offer reads the field when it builds the
        // offer.
        String path = "/gratis/" + NEXT;
        terms = new JSONObject().put("zeroRatedDownloadUrl", "https://" + host.cloud.getHost() + path)
                .put("zeroRatedheader", new JSONObject().put("X-Gratis-Token", "t0k3n"));
        byte[] pkg = "a package".getBytes("UTF-8");
        answerOffer(pkg, UpgradeUtilConstants.ResponseAction.RESPONSE_ACTION_ACCEPT,
                UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_ANY);
        // downloaded whole through the zero-rated URL, the unsigned package fails the device's check
        assertEquals(UpgradeUtilConstants.DownloadStatus.STATUS_VERIFY.name(), awaitReport().getString("info"));
        assertTrue(received(pkg.length));
        // The cloud logged exactly one download, on the zero-rated path, so the package came down
        // through that URL alone.
        assertEquals(Collections.singletonList(path), host.cloud.upgradeDownloads);
    }

    @Test
    public void serverNotificationMakesTheDeviceCheck() throws Exception {
        boot(true);
        // The first device id the cloud holds, the one just booted.
        String deviceId = host.cloud.getDeviceIds().get(0);
        // Pushing waits until host.push reports the device connected; push's own result, whether
        // it delivered, is asserted below.
        assertTrue(host.runUntil(20000, () -> host.push.isConnected(deviceId)));
        offer(NEXT, new byte[] {1});
        // the server leaves a message for the upgrade client and taps the device on the shoulder
        host.cloud.addNotification(deviceId, "NOTIFICATION_REGISTRATION_ID_PLACEHOLDER", "upgrade");
        assertTrue(host.push.push(deviceId, "notif", "notif", "new"));
        assertTrue(host.runUntil(15000, () -> {
            // Advances the main looper one second per poll, so delayed work set off by the push
            // runs within the 15 s wait.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            return !seen.isEmpty();
        }));
        Intent resp = await(UpgradeUtilMethods.ACTION_CHECK_FOR_UPDATE_RESPONSE);
        // The check set off by the notification carries request id 3, unlike the 0 the manual
        // checks here use.
        assertEquals(3, UpgradeUtilMethods.getRequestId(resp));
        assertTrue(await(UpgradeUtilMethods.ACTION_UPDATE_NOTIFICATION) != null);
    }
}
