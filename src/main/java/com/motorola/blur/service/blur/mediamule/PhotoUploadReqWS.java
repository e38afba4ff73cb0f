/*
 * Uploads one photo from a content URI as the body of a web-service request, and also builds the
 * request URL and the body signature. getUrl must run first: it reads the whole photo once to
 * compute a SHA-1 hash and a byte count, which signBody and getBodySize then return.
 * MyEntity.writeTo reads the photo a second time and streams it out, broadcasting progress as it
 * goes. A receiver registered in the constructor can set a shared cancel flag, which stops the
 * streaming loop; writeTo unregisters that receiver when it finishes.
 */
package com.motorola.blur.service.blur.mediamule;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.SRPUtil;
import com.motorola.blur.service.blur.WSRequest;
import com.motorola.blur.service.blur.WSResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.ByteArrayBuffer;

public class PhotoUploadReqWS extends WSRequest {
    private static final String LOG_TAG = "PhotoUploadReqWS";

    private static final String MY_URL = "/ws/photos/1/u";

    private static final String ID = "photos/1/u";

    private static final String WS_PARAM_PROFILE = "&profile=";

    private static final String WS_PARAM_PROVIDER = "&prov=";

    private static final String WS_PARAM_TITLE = "&title=";

    private static final String WS_PARAM_CAPTION = "&caption=";

    private final Service mParent;

    private final PhotoData.Upload mUploadData;

    /**
     * Set only by MyIntentReceiver on a matching cancel broadcast and polled on every pass of the
     * writeTo loop, so a cancel stops the upload within one buffer of data.
     */
    private AtomicBoolean mCancelled;

    /**
     * Base64 SHA-1 of the photo bytes, filled in by getUrl; it stays null until getUrl has run.
     */
    private String mBodyHash;

    /**
     * Number of bytes getUrl read while hashing; it is 0 if the stream could not be opened.
     */
    private int mBodySize;

    private static final int BUF_SIZE = 8192;

    private MyIntentReceiver mReceiver = null;

    private static final String WS_PARAM_ALBUMID = "&albumid=";

    public PhotoUploadReqWS(Service parent, PhotoData.Upload upload) {
        mParent = parent;
        mUploadData = upload;
        mReceiver = new MyIntentReceiver();
        mCancelled = new AtomicBoolean();

        // The receiver is registered here and is unregistered only in the finally block of
        // MyEntity.writeTo, so the cancel action is heard for the whole time between construction
        // and the end of streaming.
        IntentFilter intentFilter = new IntentFilter("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE");
        intentFilter.addAction("com.motorola.blur.service.mediamule.actions.cancelphotoupload");
        BSUtils.registerReceiver(mParent, mReceiver, intentFilter);
    }

    @Override
    protected String getRootUrl() {
        return MY_URL;
    }

    @Override
    public HttpEntity getEntity() {
        // Each call returns a new entity. That entity opens its own stream from the photo URI when
        // it is written.
        return new MyEntity(mUploadData);
    }

    @Override
    public boolean hasData() {
        return true;
    }

    @Override
    public int getBodySize() {
        // This value is valid only after getUrl has hashed the content.
        return mBodySize;
    }

    /**
     * Entity that copies the photo straight from the content resolver into the request stream. It
     * has no InputStream view of its own, because getContent returns null.
     */
    private class MyEntity extends AbstractHttpEntity {
        private boolean consumed = false;

        private final PhotoData.Upload mUploadData;

        public MyEntity(final PhotoData.Upload info) {
            mUploadData = info;
        }

        /*
         * @see org.apache.http.HttpEntity#consumeContent()
         */
        public void consumeContent() throws IOException {
            consumed = true;
        }

        /*
         * @see org.apache.http.HttpEntity#getContent()
         */
        public InputStream getContent() throws IOException, IllegalStateException {
            return null;
        }

        /*
         * @see org.apache.http.HttpEntity#getContentLength()
         */
        public long getContentLength() {
            // The length comes from the upload data, not from mBodySize, which getUrl counted.
            return mUploadData.getPhotoSize();
        }

        /*
         * @see org.apache.http.HttpEntity#isRepeatable()
         */
        public boolean isRepeatable() {
            return false;
        }

        /*
         * @see org.apache.http.HttpEntity#isStreaming()
         */
        public boolean isStreaming() {
            // The entity counts as streaming until writeTo completes or consumeContent is called.
            return !consumed;
        }

        /*
         * @see org.apache.http.HttpEntity#writeTo(java.io.OutputStream)
         */
        public void writeTo(final OutputStream outstream) throws IOException {
            // Copies the photo in chunks of BUF_SIZE bytes until end of stream or cancellation. If
            // cancelled, it throws CancellationException after the loop and skips the completion
            // logging and the consumed flag.
            if (outstream == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }

            final Uri photoUri = Uri.parse(mUploadData.getPhotoURI());
            InputStream instream = null;
            int totalRead = 0;
            int totalWritten = 0;
            int updateCount = 0;

            try {
                instream = mParent.getContentResolver().openInputStream(photoUri);

                byte[] tmp = new byte[BUF_SIZE];
                int l;
                boolean eof = false;
                // This is the number of bytes between progress broadcasts.
                final int updateBytes = mUploadData.getProgressBytes();
                int bytesSinceLastUpdate = 0;
                while (!eof && !mCancelled.get()) {
                    if ((l = instream.read(tmp)) < 0) {
                        eof = true;
                        continue;
                    }
                    totalRead += l;
                    bytesSinceLastUpdate += l;
                    outstream.write(tmp, 0, l);
                    totalWritten += l;

                    // Sends one broadcast for each full threshold crossed by this read. With 4096
                    // progress bytes and an 8192-byte read, two broadcasts go out, both reporting
                    // the same totalWritten of 8192. The remainder carries over to the next read.
                    while (bytesSinceLastUpdate >= updateBytes) {
                        bytesSinceLastUpdate -= updateBytes;
                        updateCount++;
                        Intent i = new Intent(mUploadData.getProgressAction());
                        i.putExtra("com.motorola.blur.service.blur.mediamule.upload.photoUri",
                                mUploadData.getPhotoURI());
                        i.putExtra("com.motorola.blur.service.blur.mediamule.upload.bytesSent", totalWritten);
                        BSUtils.sendBroadcast(mParent, i);
                    }
                }
                // The flag is checked again because the loop may have ended through cancellation
                // rather than end of file.
                if (mCancelled.get()) {
                    throw new CancellationException("upload of photo: " + photoUri + " cancelled.");
                }
            } finally {
                if (instream != null) {
                    try {
                        instream.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "got exception: " + e);
                    }
                }
                // Unregistering here runs on success, on cancellation and on I/O failure, so no
                // further cancel broadcast reaches this request after the write.
                BSUtils.unregisterReceiver(mParent, mReceiver);
            }

            Log.d(LOG_TAG, "totalRead: " + totalRead + " totalWritten: " + totalWritten
                    + " updateCount: " + updateCount);

            StringBuilder sb = new StringBuilder("uploaded URI: ");
            sb.append(mUploadData.getPhotoURI());
            sb.append(" size: ");
            sb.append(totalWritten);
            Log.i(PhotoUploadReqWS.LOG_TAG, sb.toString());

            // The flag is set only on a complete write, so isStreaming becomes false only then.
            consumed = true;
        }
    }

    @Override
    public String signBody() {
        // Returns whatever getUrl computed, so getUrl must be called before this.
        return mBodyHash;
    }

    @Override
    public String getUrl(String host, String blurAcct, String userAcct, String srpGoo) {
        // Hash the content so the body can be signed
        Uri contentUri = Uri.parse(mUploadData.getPhotoURI());
        // Reading the photo here also sets mBodySize and mBodyHash as a side effect, before the
        // query string is built.
        InputStream instream = null;
        int totalBytesRead = 0;
        MessageDigest digest = null;
        try {
            // The digest is created before the stream is opened. If opening or reading fails
            // afterwards, the hash covers only the bytes read so far.
            digest = MessageDigest.getInstance("SHA-1");
            instream = mParent.getContentResolver().openInputStream(contentUri);
            byte[] tmp = new byte[BUF_SIZE];
            int bytesRead;
            boolean eof = false;
            while (!eof) {
                if ((bytesRead = instream.read(tmp)) < 0) {
                    eof = true;
                    continue;
                }

                totalBytesRead += bytesRead;
                // The bytes are copied into a buffer sized to exactly bytesRead, so only the valid
                // part of tmp goes into the digest.
                ByteArrayBuffer bb = new ByteArrayBuffer(bytesRead);
                bb.append(tmp, 0, bytesRead);

                digest.update(bb.buffer());
            }
        } catch (Exception exp) {
            // Any failure is logged and the request goes ahead, using whatever size and hash the
            // finally block records.
            Log.w(LOG_TAG, exp);
            // oh well ... proceed without the hash
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "got exception: " + e);
                }
            }
            // Both fields are written in the finally block, so they are set even after an
            // exception. mBodyHash is the empty string only when no SHA-1 digest could be created.
            mBodySize = totalBytesRead;
            if (digest != null) {
                mBodyHash = SRPUtil.tob64(digest.digest());
            } else {
                mBodyHash = "";
            }
        }

        StringBuilder urlStr = new StringBuilder(super.getUrl(host, blurAcct, userAcct, srpGoo));

        // Provider, title, caption and album id are appended only when they are non-empty, and
        // each value is URI-encoded.
        if (0 < mUploadData.getProvider().length()) {
            urlStr.append(WS_PARAM_PROVIDER).append(Uri.encode(mUploadData.getProvider()));
        }

        if (0 < mUploadData.getTitle().length()) {
            urlStr.append(WS_PARAM_TITLE).append(Uri.encode(mUploadData.getTitle()));
        }

        if (0 < mUploadData.getCaption().length()) {
            urlStr.append(WS_PARAM_CAPTION).append(Uri.encode(mUploadData.getCaption()));
        }

        if (0 < mUploadData.getAlbumId().length()) {
            urlStr.append(WS_PARAM_ALBUMID).append(Uri.encode(mUploadData.getAlbumId()));
        }

        // The profile flag is the one parameter always appended, as the literal true or false.
        String profileFlag = mUploadData.getProfile() ? "true" : "false";
        urlStr.append(WS_PARAM_PROFILE).append(profileFlag);

        return urlStr.toString();
    }

    @Override
    public WSResponse createResponse(int code, byte[] data) {
        // The response keeps the same upload data, so it can be tied back to this photo.
        return new PhotoUploadWS.Response(code, data, mUploadData);
    }

    @Override
    public String id() {
        return ID;
    }

    private class MyIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A roaming change is received but ignored.
            if (action.equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE")) {
                // nothing to do on a roaming change
            } else if (action.equals("com.motorola.blur.service.mediamule.actions.cancelphotoupload")) {
                String provider = intent
                        .getStringExtra("com.motorola.blur.service.mediamule.cancelphotoupload.provider");
                String uri = intent.getStringExtra("com.motorola.blur.service.mediamule.cancelphotoupload.uri");

                // A cancel applies only when both the provider and the photo URI equal this
                // request's values. Cancels meant for other uploads arriving at the same receiver
                // are ignored.
                if (provider.equals(mUploadData.getProvider())
                        && uri.equals(mUploadData.getPhotoURI())) {
                    Log.i(LOG_TAG, "cancelling photo upload request to: " + provider + " photo: "
                            + uri);
                    // Once the flag is set, the writeTo loop ends on its next check, and a
                    // confirmation broadcast echoes the provider and URI back.
                    mCancelled.set(true);

                    Intent myIntent = new Intent("com.motorola.blur.service.mediamule.actions.uploadphotocancelled");
                    myIntent.putExtra("com.motorola.blur.service.mediamule.cancelphotoupload.provider", provider);
                    myIntent.putExtra("com.motorola.blur.service.mediamule.cancelphotoupload.uri", uri);

                    BSUtils.sendBroadcast(mParent, myIntent);
                }
            }
        }
    }
}
