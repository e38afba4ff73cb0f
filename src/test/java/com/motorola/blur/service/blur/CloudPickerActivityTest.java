/*
 * Checks the cloud picker activity. While the device has no id, picking a cloud writes it into
 * MMAPI_URL. Once an id is stored, a further pick leaves MMAPI_URL as it was and shows a refusal
 * toast. The configured cloud is unreachable, so registration never supplies an id on its own.
 */
package com.motorola.blur.service.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import android.widget.ExpandableListView;

import org.robolectric.shadows.ShadowToast;

/** Choosing a cloud sets MMAPI_URL, and is refused once the device has an id. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudPickerActivityTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void cloudPickerSetsTheCloudUntilADeviceIdExists() throws Exception {
        // no cloud answers, so the device stays without an id
        host.app.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE).edit()
                .putString(Configuration.MMAPI_URL.dbName(), "127.0.0.1:1").commit();
        host.app.startService(new Intent(host.app, BlurServiceMother.class));
        // Settling delivers the service start, and anything it posts, before the first picker
        // opens.
        host.settle();
        pickCloud(0, 1);
        assertEquals("server39.example", BlurServiceMother.getConfigValue(Configuration.MMAPI_URL.dbName()));

        // The id is stored directly rather than through the cloud, and this is what makes the next
        // pick refused.
        BlurServiceMother.setConfigValue(Configuration.MMAPI_DEVICE_ID.dbName(), "7", false);
        pickCloud(2, 0);
        assertEquals("server39.example", BlurServiceMother.getConfigValue(Configuration.MMAPI_URL.dbName()));
        assertEquals("Your device has an account setup already, can't change master cloud", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens a fresh picker, expands one group and clicks a child by its flat position. Earlier
     * groups stay collapsed and take one row each, and the group's header takes one more. So group
     * 0 child 1 is at 0+1+1 = 2, and group 2 child 0 is at 2+1+0 = 3. The picker finishes whether
     * the pick is accepted or refused.
     */
    private void pickCloud(int group, int child) {
        CloudPickerActivity picker = Robolectric.buildActivity(CloudPickerActivity.class).setup().get();
        ExpandableListView list = picker.findViewById(android.R.id.list);
        list.expandGroup(group);
        list.performItemClick(null, group + 1 + child, 0);
        assertTrue(picker.isFinishing());
    }
}
