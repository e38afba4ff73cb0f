/*
 * Covers the device's start from end to end through Host. A boot must end with a device registered
 * on host.cloud, a push connection, and TestActivity showing that device ID and session token. The
 * legacy case checks account creation, a later restart that logs in again with a new OAuth token,
 * and a refused login after the server-side password changes. The migration case syncs a setting
 * that turns on global provisioning and checks that the next start keeps the same device ID under
 * MMAPI_DEVICE_ID. Each restart is destroyServices followed by boot.
 */
package com.motorola.blur.service.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import com.motorola.blur.service.blur.BlurServiceMother.CREDENTIAL_CONFIG_NAMES;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;

import standin.cloud.CloudServer;

/** The device's start: a new device of this build (legacy), one moved to global provisioning, and the status screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartTest {
    private Host host;

    @After
    public void tearDown() {
        host.stop();
    }

    private void boot() {
        // Only sends the broadcast and returns nothing, unlike host.boot(), whose boolean the
        // tests assert, so callers poll for the outcome with runUntil.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void bootProvisionsTheDeviceAndLogsInToPush() throws Exception {
        host = new Host();
        boot();
        assertTrue(host.runUntil(20000, () -> !host.cloud.getDeviceIds().isEmpty()));
        // Read only after the list is non-empty, and the first entry is taken as this device's ID.
        String deviceId = host.cloud.getDeviceIds().get(0);
        assertTrue(host.runUntil(20000, () -> host.push.isConnected(deviceId)));
        assertEquals(deviceId, BlurServiceMother.getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName()));

        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        String text = ((TextView) activity.findViewById(R.id.result)).getText().toString();
        assertTrue(text, text.contains("DeviceID: " + deviceId));
        assertTrue(text, text.contains("Session Token: " + host.cloud.getDevice(deviceId).sessionToken));
    }

    @Test
    public void newDeviceCreatesItsAccountAndARestartLogsInWithSrp() throws Exception {
        host = new Host(false);
        assertTrue(host.boot());
        // The account is looked up by the email the mother stored among its credentials. Its
        // deviceId is compared through String.valueOf against host.deviceId().
        CloudServer.Account account = host.cloud.getAccount(BlurServiceMother.getConfigValue(CREDENTIAL_CONFIG_NAMES.EMAIL));
        assertEquals(String.valueOf(account.deviceId), host.deviceId());
        String created = account.oauthToken;
        assertEquals(created, BlurServiceMother.getConfigValue(CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN));

        host.destroyServices();
        boot();
        // Passes only when the server issued a token different from the first one and the mother
        // stored that same new token, so the restart logged in again.
        assertTrue(host.runUntil(30000, () -> !created.equals(account.oauthToken)
                && account.oauthToken.equals(BlurServiceMother.getConfigValue(CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN))));

        // With the server's password changed, the next login must be refused, and the token must
        // stay the one from the previous session because no new one was issued.
        account.password = "changed elsewhere";
        String session = account.oauthToken;
        host.destroyServices();
        boot();
        assertTrue(host.runUntil(20000, this::loginRefused));
        assertEquals(session, account.oauthToken);
    }

    /** The mother was answered that its password is wrong. */
    private boolean loginRefused() {
        for (Intent i : host.broadcasts()) {
            if ("com.motorola.blur.service.blur.devicesetup.newsession.resp".equals(i.getAction())) {
                // The name of the extra holding the WSResponse is itself carried in the
                // responsedata extra, so the response is read in two steps.
                WSResponse resp = i.getParcelableExtra(i.getStringExtra("com.motorola.blur.service.ws.key.responsedata"));
                if (resp.getError() == ErrorCodes.InvalidCredsError) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void legacyDeviceTurnedGlobalByServerSettingsIsMigratedAtItsNextStart() throws Exception {
        host = new Host(false);
        assertTrue(host.boot());
        String legacyId = host.deviceId();
        // Sync data for app 2 sets MOTHER_GLOBAL_PROVISION_ENABLED to 1. The push that follows
        // tells the device to fetch it.
        host.cloud.addSyncData(2, ("{\"changes\":[{\"name\":\"settings\",\"mods\":[{\"name\":\"MOTHER_GLOBAL_PROVISION_ENABLED\","
                + "\"value\":\"1\",\"sync_id\":\"s1\",\"sync_anchor\":\"1\"}],\"deletions\":[]}]}").getBytes());
        host.push.push(legacyId, "Sync", "APP", "sync_app_id: 2");
        assertTrue(host.runUntil(30000,
                () -> "1".equals(BlurServiceMother.getConfigValue(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName()))));

        host.destroyServices();
        boot();
        // getDevice must find the legacy ID again after the restart, so the migrated device keeps
        // its identity on the server and on the push connection.
        assertTrue(host.runUntil(30000, () -> host.cloud.getDevice(legacyId) != null && host.push.isConnected(legacyId)));
        assertEquals(legacyId, BlurServiceMother.getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName()));
        // After migration the credential device ID is cleared, and the ID remains only under
        // MMAPI_DEVICE_ID.
        assertEquals(null, BlurServiceMother.getConfigValue(CREDENTIAL_CONFIG_NAMES.DEVICE_ID));
    }
}
