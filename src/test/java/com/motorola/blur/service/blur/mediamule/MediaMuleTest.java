/*
 * Exercises MediaMule's media transfers against the host's cloud server. Photos go up and down
 * through web-service request intents, and GUS uploads go through the upload broadcasts. A
 * receiver registered in setup collects every response, progress and final-state broadcast into a
 * list, and await takes matching intents out of it one at a time. Media files are seeded random
 * bytes in the cache directory, so what the server stores, or what a download writes, can be
 * compared byte for byte with the original.
 */
package com.motorola.blur.service.blur.mediamule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.Host;

import standin.cloud.CloudServer;

/** Media of a new (legacy) device through MediaMule: photo upload and download, GUS uploads. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MediaMuleTest {
    private static final String UPLOAD = "com.motorola.blur.service.blur.mediadata.upload.";
    private Host host;
    /**
     * The receiver adds to this list while await and the tests iterate and remove from it, so a
     * copy-on-write list lets iteration proceed while it changes.
     */
    private final List<Intent> seen = new CopyOnWriteArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        host = new Host(false);
        IntentFilter f = new IntentFilter(PhotoUploadWS.Response.ACTION);
        f.addAction(PhotoDownloadWS.Response.ACTION);
        f.addAction(UPLOAD + "finalState");
        f.addAction("test.progress");
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                seen.add(i);
            }
        }, f, Context.RECEIVER_EXPORTED);
        // The receiver is registered before boot, so broadcasts sent right after boot are
        // collected too.
        assertTrue(host.boot());
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Waits up to 20000 for the first collected intent with the action and returns it, or null if
     * none arrives in time. Removing it means a later await for the same action gets the next one.
     */
    private Intent await(String action) throws Exception {
        Intent[] got = new Intent[1];
        host.runUntil(20000, () -> {
            for (Intent i : seen) {
                if (i.getAction().equals(action)) {
                    seen.remove(i);
                    got[0] = i;
                    return true;
                }
            }
            return false;
        });
        return got[0];
    }

    /** A media file of the given size on the device, as a file URI. */
    private String media(int size) throws Exception {
        // Seeding with the size makes the bytes repeatable, so two files of the same size hold the
        // same content.
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File f = File.createTempFile("media", ".jpg", host.app.getCacheDir());
        Files.write(f.toPath(), data);
        return f.toURI().toString();
    }

    private static byte[] read(String uri) throws Exception {
        return Files.readAllBytes(new File(java.net.URI.create(uri)).toPath());
    }

    @Test
    public void uploadedPhotoIsStoredAndDownloadsTheSame() throws Exception {
        String photo = media(20000);
        // A 20000-byte photo with progress every 8192 bytes, stored under the key beach with the
        // album summer, which the cloud's maps are checked against below.
        PhotoData.Upload up = new PhotoData.Upload("moto", photo, 20000, 8192, "test.progress", "beach", "at sea", "summer", false);
        BSUtils.buildAndSendWSRequestIntent(host.app, new PhotoUploadWS.Request(up), PhotoUploadWS.Response.class.getName());
        PhotoUploadWS.Response uploaded = await(PhotoUploadWS.Response.ACTION).getParcelableExtra(PhotoUploadWS.Response.class.getName());
        assertEquals(ErrorTranslator.ErrorCodes.None, uploaded.getError());
        assertArrayEquals(read(photo), host.cloud.photos.get("beach"));
        assertEquals("summer", host.cloud.photoAlbums.get("beach"));

        // where the gallery keeps it (the media provider is another program's)
        String local = "content://media/external/images/media/1";
        java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
        // The resolver shadow gives the downloader this in-memory stream for the gallery URI, so
        // the saved bytes can be compared with the original.
        org.robolectric.Shadows.shadowOf(host.app.getContentResolver()).registerOutputStream(android.net.Uri.parse(local), saved);
        BSUtils.buildAndSendWSRequestIntent(host.app, new PhotoDownloadWS.Request(new PhotoData.Download("beach", local)),
                PhotoDownloadWS.Response.class.getName());
        PhotoDownloadWS.Response got = await(PhotoDownloadWS.Response.ACTION).getParcelableExtra(PhotoDownloadWS.Response.class.getName());
        assertEquals(ErrorTranslator.ErrorCodes.None, got.getError());
        assertArrayEquals(read(photo), saved.toByteArray());

        // A title the cloud never stored must end with MissingPhotoError.
        BSUtils.buildAndSendWSRequestIntent(host.app, new PhotoDownloadWS.Request(new PhotoData.Download("lost", local)),
                PhotoDownloadWS.Response.class.getName());
        got = await(PhotoDownloadWS.Response.ACTION).getParcelableExtra(PhotoDownloadWS.Response.class.getName());
        assertEquals(ErrorTranslator.ErrorCodes.MissingPhotoError, got.getError());
    }

    @Test
    public void requestReceiversHearOtherApps() {
        // a gallery's photo requests and another app's media uploads come from other apps
        java.util.Set<String> heard = new java.util.HashSet<String>();
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : org.robolectric.Shadows.shadowOf(host.app).getRegisteredReceivers()) {
            // Only exported receivers can hear broadcasts from other apps, so only their actions
            // are gathered.
            if ((w.flags & Context.RECEIVER_EXPORTED) != 0) {
                w.intentFilter.actionsIterator().forEachRemaining(heard::add);
            }
        }
        assertTrue(heard.contains(PhotoDownloadWS.Request.ACTION));
        assertTrue(heard.contains(UPLOAD + "upload"));
    }

    /**
     * Sends one GUS upload as a package-scoped broadcast and returns its final-state intent,
     * leaving its progress intents in seen.
     */
    private Intent gusUpload(long id, String uri) throws Exception {
        MediaData.Upload up = new MediaData.Upload();
        up.mId = id;
        up.mMediaURI = uri;
        up.mProgressBytes = 8192;
        up.mProgressAction = "test.progress";
        host.app.sendBroadcast(new Intent(UPLOAD + "upload").setPackage(host.app.getPackageName())
                .putExtra(MediaData.Upload.class.getName(), up));
        return await(UPLOAD + "finalState");
    }

    @Test
    public void gusUploadReportsProgressAndEndsWithTheServersCopy() throws Exception {
        String video = media(20000);
        Intent end = gusUpload(7, video);
        assertEquals(7, end.getLongExtra(UPLOAD + "id", 0));
        assertEquals(0, end.getIntExtra(UPLOAD + "mediaErrorKey", -1));
        CloudServer.FileUpload stored = host.cloud.fileUploads.get(end.getStringExtra(UPLOAD + "mediaServerUriKey"));
        assertTrue(stored.complete);
        assertArrayEquals(read(video), stored.bytes.toByteArray());
        List<Integer> sent = new java.util.ArrayList<Integer>();
        // await removed the final state, so seen holds only progress intents. The 20000 bytes at
        // 8192 per step report 8192 and 16384, and the last 3616 bytes produce no progress intent.
        for (Intent i : seen) {
            sent.add(i.getIntExtra(UPLOAD + "bytesSent", 0));
        }
        assertEquals(java.util.Arrays.asList(8192, 16384), sent);
    }

    @Test
    public void wifiOnlyUploadMadeAnyNetworkGoesOnMobile() throws Exception {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo mobile = cm.getActiveNetworkInfo();
        assertEquals(android.net.ConnectivityManager.TYPE_MOBILE, mobile.getType());
        String video = media(20000);
        MediaData.Upload up = new MediaData.Upload();
        up.mId = 9;
        up.mMediaURI = video;
        up.mWifiOnly = true;
        host.app.sendBroadcast(new Intent(UPLOAD + "upload").setPackage(host.app.getPackageName())
                .putExtra(MediaData.Upload.class.getName(), up));
        // On the mobile network, a Wi-Fi-only upload must not reach the cloud within 2000.
        assertTrue(!host.runUntil(2000, () -> !host.cloud.fileUploads.isEmpty()));
        // the sender lets it go over any network; it goes at the next connection (coverage lost and back)
        host.app.sendBroadcast(new Intent(UPLOAD + "newParamsReq").setPackage(host.app.getPackageName())
                .putExtra(UPLOAD + "id", 9L).putExtra(UPLOAD + "maxRetries", (byte) 0).putExtra(UPLOAD + "wifiOnly", false));
        // A disconnected mobile network, then the connected one saved above, are sent in turn as
        // connectivity broadcasts, with the manager's active network set to match. The service
        // thus sees coverage lost and regained.
        android.net.NetworkInfo lost = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.DISCONNECTED);
        for (android.net.NetworkInfo changed : new android.net.NetworkInfo[] {lost, mobile}) {
            // A disconnected network is reported as no active network, with EXTRA_NO_CONNECTIVITY
            // true.
            android.net.NetworkInfo active = changed.isConnected() ? changed : null;
            org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(active);
            host.app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO, changed)
                    .putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, active == null));
            host.settle();
        }
        Intent end = await(UPLOAD + "finalState");
        assertEquals(9, end.getLongExtra(UPLOAD + "id", 0));
        assertEquals(0, end.getIntExtra(UPLOAD + "mediaErrorKey", -1));
        assertArrayEquals(read(video), host.cloud.fileUploads.get(end.getStringExtra(UPLOAD + "mediaServerUriKey")).bytes.toByteArray());
    }

    @Test
    public void uploadTheServerRefusesEndsWithItsError() throws Exception {
        // A zero-byte file's upload ends with MaxRetriesExceededError, and the cloud records no
        // upload.
        Intent end = gusUpload(8, media(0));
        assertEquals(ErrorTranslator.ErrorCodes.MaxRetriesExceededError.toValue(), end.getIntExtra(UPLOAD + "mediaErrorKey", -1));
        assertTrue(host.cloud.fileUploads.isEmpty());
    }
}
