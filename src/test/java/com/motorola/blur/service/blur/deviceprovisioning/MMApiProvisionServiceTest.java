/*
 * Checks device provisioning and login against the cloud server through broadcasts. Each test
 * starts from a device provisioned at boot in setUp, changes the cloud's state or sends an action,
 * and then waits with host.runUntil for the expected values in the stored configuration or the
 * cloud's device records. stored reads configuration values by their database names, and sent and
 * last search the broadcasts sent since the last clearBroadcastIntents. deviceId keeps the id from
 * the first provisioning, so a test can tell a login (same id) from a new provisioning (new id and
 * a second device).
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Host;

/** MMAPI device provisioning: login of a provisioned device, settings, and the server's error answers. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MMApiProvisionServiceTest {
    private Host host;
    private String deviceId;

    /**
     * Provisioning starts from the boot broadcast; the 20 s wait fails setUp if the device id or
     * the provisioning answer never appears.
     */
    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // the answer to the boot's provisioning goes out just after the device id is stored
        assertTrue(host.runUntil(20000, () -> stored(Configuration.MMAPI_DEVICE_ID) != null
                && sent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE")));
        deviceId = stored(Configuration.MMAPI_DEVICE_ID);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Returns null when nothing is stored, and setUp's wait treats that as not provisioned yet.
     */
    private static String stored(Configuration key) {
        return BlurServiceMother.getConfigValue(key.dbName());
    }

    private boolean sent(String action) {
        for (Intent i : host.broadcasts()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the latest match, so a fresh answer is read even when earlier answers for the same
     * action are still in the list; returns null if there is none.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : host.broadcasts()) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Broadcasts are cleared after destroyServices so that sent only sees those from the restart.
     * The restart must log in rather than provision again: the session token changes to the
     * cloud's new one, the device id stays, and the cloud still has one device. A setting put on
     * the cloud beforehand must also reach the configuration.
     */
    @Test
    public void restartLogsInWithTheStoredSecretAndAppliesNewSettings() throws Exception {
        String firstToken = host.cloud.getDevice(deviceId).sessionToken;
        host.cloud.putSetting("PUSH_TEST_SETTING", "on");
        host.destroyServices();
        shadowOf(host.app).clearBroadcastIntents();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runUntil(20000, () -> !firstToken.equals(stored(Configuration.MMAPI_SESSION_TOKEN))));
        assertEquals(host.cloud.getDevice(deviceId).sessionToken, stored(Configuration.MMAPI_SESSION_TOKEN));
        assertEquals(deviceId, stored(Configuration.MMAPI_DEVICE_ID));
        assertEquals(1, host.cloud.getDeviceIds().size());
        assertTrue(host.runUntil(5000, () -> "on".equals(BlurServiceMother.getConfigValue("PUSH_TEST_SETTING"))));
        assertTrue(sent("com.motorola.blur.service.mmapi.succesful.login"));
        assertTrue(sent(MMApiProvisionService.CCE_CONFIG_UPDATED_ACTION));
    }

    /**
     * Changing the cloud's secret makes the stored one fail. The device must then provision again,
     * which gives a second cloud device and a new stored id and token.
     */
    @Test
    public void loginWithBadCredentialsProvisionsTheDeviceAgain() throws Exception {
        host.cloud.getDevice(deviceId).secret = "not-the-device-secret";
        shadowOf(host.app).clearBroadcastIntents();
        host.app.sendBroadcast(new Intent(MMApiProvisionService.MMAPI_SESSION_EXPIRED_ACTION));
        assertTrue(host.runUntil(20000, () -> host.cloud.getDeviceIds().size() == 2));
        assertTrue(host.runUntil(5000, () -> !deviceId.equals(stored(Configuration.MMAPI_DEVICE_ID))));
        String newId = stored(Configuration.MMAPI_DEVICE_ID);
        assertEquals(host.cloud.getDevice(newId).sessionToken, stored(Configuration.MMAPI_SESSION_TOKEN));
        // a re-provisioning after a login error is not answered as a provisioning request
        assertFalse(sent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE"));
    }

    /**
     * Broadcasts are not cleared here, so setUp's answer already satisfies sent; the wait
     * therefore also requires the latest answer to carry ERROR_ALREADY.
     */
    @Test
    public void provisioningAnAlreadyProvisionedDeviceIsAnsweredAlready() throws Exception {
        host.app.sendBroadcast(new Intent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE"));
        assertTrue(host.runUntil(5000, () -> sent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE")
                && "ERROR_ALREADY".equals(last("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE")
                        .getStringExtra("com.motorola.blur.service.blur.deviceprovisioning.error"))));
        assertEquals(1, host.cloud.getDeviceIds().size());
    }

    /**
     * The configured limit bounds the forced logins counted for an invalid session, and the loop
     * sends limit + 1 requests. With a limit of 3, requests 1 to 3 must each give a new token that
     * is also stored within 5 s, and request 4 must give none within 1 s.
     */
    @Test
    public void forcedLoginsForInvalidSessionsStopAtTheLimit() throws Exception {
        int limit = Integer.parseInt(stored(Configuration.MMAPI_MAX_LOGIN_ATTEMPTS));
        Intent force = new Intent(MMApiProvisionService.MMAPI_FORCED_LOGIN_ACTION)
                .putExtra(MMApiProvisionService.MMAPI_FORCED_LOGIN_REASON, MMApiProvisionService.MMAPI_FORCED_LOGIN_REASON_SESSION_INVALID);
        for (int i = 0; i <= limit; i++) {
            String before = host.cloud.getDevice(deviceId).sessionToken;
            host.app.sendBroadcast(force);
            boolean loggedIn = host.runUntil(i < limit ? 5000 : 1000,
                    () -> !before.equals(host.cloud.getDevice(deviceId).sessionToken) && host.cloud.getDevice(deviceId).sessionToken.equals(stored(Configuration.MMAPI_SESSION_TOKEN)));
            assertEquals("forced login " + (i + 1), i < limit, loggedIn);
        }
        // a push-requested login is not counted
        String before = host.cloud.getDevice(deviceId).sessionToken;
        host.app.sendBroadcast(new Intent(MMApiProvisionService.MMAPI_FORCED_LOGIN_ACTION)
                .putExtra(MMApiProvisionService.MMAPI_FORCED_LOGIN_REASON, MMApiProvisionService.MMAPI_FORCED_LOGIN_REASON_C2DM));
        // A changed cloud token is enough to show that the push-requested login went through after
        // the limit was reached.
        assertTrue(host.runUntil(5000, () -> !before.equals(host.cloud.getDevice(deviceId).sessionToken)));
    }

    /**
     * While provisioningDownRetryAfter is 2 the cloud answers with that retry-after value, and
     * runUntil with a never-true condition just lets 1 s pass. After the error is cleared, a new
     * expiry sent during the back-off must leave the token unchanged after 300 ms. The token must
     * then change within 10 s without any further request, and the new token must end up stored.
     */
    @Test
    public void serverErrorBacksOffForRetryAfterThenLogsIn() throws Exception {
        String firstToken = host.cloud.getDevice(deviceId).sessionToken;
        host.cloud.provisioningDownRetryAfter = 2;
        host.app.sendBroadcast(new Intent(MMApiProvisionService.MMAPI_SESSION_EXPIRED_ACTION));
        host.runUntil(1000, () -> false);
        host.cloud.provisioningDownRetryAfter = null;
        // while backing off a new request is refused; the back-off's end retries the login
        host.app.sendBroadcast(new Intent(MMApiProvisionService.MMAPI_SESSION_EXPIRED_ACTION));
        host.runUntil(300, () -> false);
        assertEquals(firstToken, host.cloud.getDevice(deviceId).sessionToken);
        assertTrue(host.runUntil(10000, () -> !firstToken.equals(host.cloud.getDevice(deviceId).sessionToken)));
        assertTrue(host.runUntil(5000, () -> host.cloud.getDevice(deviceId).sessionToken.equals(stored(Configuration.MMAPI_SESSION_TOKEN))));
        assertNotEquals(firstToken, stored(Configuration.MMAPI_SESSION_TOKEN));
    }
}
