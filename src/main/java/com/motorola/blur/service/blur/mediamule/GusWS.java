/*
 * Builds the three GUS web service calls and their replies. getuploadid sends a protobuf with the
 * media's length, name and CRC32. resume sends the upload id and gets back the server's expected
 * and current lengths. upload streams the raw media bytes from the job's offset. Every request and
 * response carries its GusJob, reads the media URI and progress settings from it, and the id
 * request writes mMediaSize back to it. Each request can be cancelled through its own
 * AtomicBoolean, which getUrl and the streaming loop both check. UploadRequest.getUrl must run
 * before getBodySize or getContentLength can give a real size, because it is what counts the
 * remaining bytes into mBodySize.
 */
package com.motorola.blur.service.blur.mediamule;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.WSRequest;
import com.motorola.blur.service.blur.WSResponse;
import com.motorola.blur.service.services.fileupload.clientproto.FileUploadProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;

/**
 * The web service calls for GUS
 */
public class GusWS {
    /**
     * The constant names are used as they stand as the last segment of both the URL path and id(),
     * so renaming one changes the endpoint; for example resume gives /ws/fileupload/1/resume and
     * fileupload/1/resume.
     */
    private enum Type {
        getuploadid,
        resume,
        upload
    }

    /**
     * Abstract base class from which all GUS requests should derive. See
     * {@link WSRequest} for more details.
     */
    public abstract static class Request extends WSRequest {
        protected final static String ROOT_URL_BASE = "/ws/fileupload/1/";
        protected final static String ID_BASE = "fileupload/1/";
        /**
         * Buffer size for every pass over the media, 8 KiB; with the progress logic below, it also
         * bounds how far past a progress step a single read can run.
         */
        protected final static int BUF_SIZE = 8 * 1024;

        protected final Service mParent;

        /**
         * The job associated with this request
         */
        protected final GusJob mGusJob;
        protected final Type mType;
        /**
         * Set by cancel() and never cleared. Because it is an AtomicBoolean, a cancel from another
         * thread is seen by the streaming loop without locking.
         */
        protected final AtomicBoolean mCancelled;

        public Request(Service parent, GusJob job, Type type) {
            mParent = parent;
            mGusJob = job;
            mType = type;
            mCancelled = new AtomicBoolean();
        }
        /**
         * Cancel the request: don't call back, just stop doing it (<b>soon</b>)
         * Because of streaming stuff, it might not stop for a bit
         */
        public void cancel() {
            mCancelled.set(true);
        }

        @Override
        protected String getRootUrl() {
            return ROOT_URL_BASE + mType.toString();
        }

        @Override
        public String id() {
            return ID_BASE + mType.toString();
        }

        @Override
        public String getUrl(String serverBaseUrl, String accountId, String deviceId, String loadBalancerValue) {
            // Checked before the URL is built, so a request cancelled while still queued throws
            // CancellationException instead of producing a URL.
            if(mCancelled.get()) {
                throw new CancellationException("Gus request " + mGusJob.mGusId + " cancelled.");
            }
            return super.getUrl(serverBaseUrl, accountId, deviceId, loadBalancerValue);
        }
    }

    /**
     * Abstract base class from which all GUS responses should derive. See
     * {@link WSResponse} for more details.
     */
    public abstract static class Response extends WSResponse {

        private final GusJob mGusJob;

        public Response(int statusCode, byte[] data, GusJob job) {
            super(statusCode, data);
            mGusJob = job;
        }

        public GusJob getJob() {
            return mGusJob;
        }

        @Override
        public String getAction() {
            // GUS has no use for an action
            return null;
        }
    }

    public static class GetIdRequest extends Request {
        private static final String LOG_TAG = "GusWS.GetIdReq";

        /**
         * Reads the whole media once, here in the constructor, to get both the byte count and the
         * CRC32 the server needs; the body is built now rather than at send time.
         */
        public GetIdRequest(Service parent, GusJob job) {
            super(parent, job, Type.getuploadid);
            final Uri mediaUri = Uri.parse(mGusJob.mUploadData.mMediaURI);
            int totalSize = 0;
            final CRC32 crc = new CRC32();
            
            InputStream data = null;
            try {
                // Go compute the total size for the POST and also pass it into the CRC
                byte[] tempBuf = new byte[BUF_SIZE];
                boolean eof = false;
                data = mParent.getContentResolver().openInputStream(mediaUri);
                while(!eof) {
                    int bytesRead = data.read(tempBuf);
                    if(bytesRead < 0) {
                        eof = true;
                    } else {
                        totalSize += bytesRead;
                        crc.update(tempBuf, 0, bytesRead);
                    }
                }
            } catch(Exception e) {
                // Any open or read failure is only logged, so the request is still built with the
                // size and CRC of whatever was read before it, 0 and the empty CRC if the stream
                // never opened.
                Log.w(LOG_TAG, e);
            } finally {
                if(data != null) {
                    try {
                        data.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "got exception: " + e);
                    }
                }
            }
            // Make sure the job knows the size...
            mGusJob.mMediaSize = totalSize;

            // Now build up my fun data
            final FileUploadProtocol.UploadIDRequest.Builder req = FileUploadProtocol.UploadIDRequest.newBuilder();
            // mMediaSize was just set from the count above, so the length and CRC describe the
            // same bytes; the name sent is the URI string itself.
            req.setLength(mGusJob.mMediaSize );
            req.setName(mGusJob.mUploadData.mMediaURI);
            req.setCrc(crc.getValue());
            
            // mData holds the serialized protobuf that is sent as this request's body.
            mData = req.build().toByteArray();
        }

        @Override
        public WSResponse createResponse(final int statusCode, final byte[] data) {
            return new GetIdResponse(statusCode, data, mGusJob);
        } 
    }

    public static class GetIdResponse extends Response {
        private static final String LOG_TAG = "GusWS.GetIdResp";

        GetIdResponse(final int statusCode, final byte[] data, GusJob job) {
            super(statusCode, data, job);
        }

        public String getMediaId() {
            String res = null;
            // A BadRequestError body holds an app error rather than an UploadIDResponse, so it is
            // not parsed. Null comes back in that case, when there is no body, or when parsing
            // fails.
            if(getError() != ErrorTranslator.ErrorCodes.BadRequestError && mData != null) {
                try {
                    final FileUploadProtocol.UploadIDResponse resp = FileUploadProtocol.UploadIDResponse.parseFrom(mData);
                    res = resp.getUploadID();
                } catch (InvalidProtocolBufferException e) {
                    Log.e(LOG_TAG, "getMediaId(): got exception parsing response: ", e);
                }
            }
            return res;
        }
    }

    public static class GetOffsetRequest extends Request {
        public GetOffsetRequest(Service parent, GusJob job) {
            super(parent, job, Type.resume);
            final FileUploadProtocol.UploadResumeRequest.Builder req = FileUploadProtocol.UploadResumeRequest.newBuilder();
            req.setUploadID(mGusJob.mUploadId);
            mData = req.build().toByteArray();
        }

        @Override
        public WSResponse createResponse(final int statusCode, final byte[] data) {
            return new GetOffsetResponse(statusCode, data, mGusJob);
        } 
    }

    public static class GetOffsetResponse extends Response {
        private static final String LOG_TAG = "GusWS.GetOffsetResp";
        /**
         * -1 stays when the server reported nothing: the reply was an error, had no body, or
         * failed to parse.
         */
        private int mTotalLength = -1;
        private int mMediaOffset = -1;

        GetOffsetResponse(final int statusCode, final byte[] data, GusJob job) {
            super(statusCode, data, job);
            // Parsed once at construction and only on a clean reply; unlike GetIdResponse, this
            // skips every error code, not just BadRequestError.
            if(getError() == ErrorTranslator.ErrorCodes.None && mData != null) {
                try {
                    final FileUploadProtocol.UploadResumeResponse resp = FileUploadProtocol.UploadResumeResponse.parseFrom(mData);
                    // Expected length is the file's full size and current length the bytes the
                    // server already holds, which GUS stores as the next upload offset; for
                    // example, 10000 expected with 8192 held leaves 1808 bytes to send.
                    mTotalLength = resp.getExpectedLength();
                    mMediaOffset = resp.getCurrentLength();
                    Log.i(LOG_TAG, "GetOffsetResponse(): server is expecting: " + mTotalLength + " but only has: " + mMediaOffset);
                } catch (InvalidProtocolBufferException e) {
                    Log.e(LOG_TAG, "GetOffsetResponse(): got exception parsing response: ", e);
                }
            }
        }

        public int getMediaOffset() {
            return mMediaOffset;
        }

        public int getMediaTotalLength() {
            return mTotalLength;
        }
    }

    public static class UploadRequest extends Request {
        private static final String LOG_TAG = "GusWS.UploadReq";
        /**
         * Number of bytes from the job's offset to the end of the media. getUrl sets it, and it is
         * reported as both the body size and the entity content length; it stays 0 until getUrl
         * has run.
         */
        private int mBodySize;

        public UploadRequest(Service parent, GusJob job) {
            super(parent, job, Type.upload);
        }

        @Override
        public WSResponse createResponse(final int statusCode, final byte[] data) {
            return new UploadResponse(statusCode, data, mGusJob);
        }

        @Override
        public boolean hasData() {
            // OK, technically this does have a body, but we can't use the hasData() entity to build it..
            return true;
        }

        @Override
        public boolean isSecure() {
            return true;
        }

        /**
         * Single-use body that reads the media from the offset on each writeTo and writes it
         * straight out, so nothing is held in memory; after a full write, isStreaming turns false.
         */
        private class MyEntity extends AbstractHttpEntity {
            private boolean consumed = false;

            @Override
            public boolean isRepeatable() {
                return false;
            }

            @Override
            public long getContentLength() {
                return mBodySize;
            }

            @Override
            public InputStream getContent() throws IOException,
                    IllegalStateException {
                // Content is only produced through writeTo; no input stream view is offered.
                return null;
            }

            @Override
            public void writeTo(OutputStream outstream) throws IOException {
                if (outstream == null) {
                    throw new IllegalArgumentException(
                            "Output stream may not be null");
                }
                final Uri mediaUri = Uri.parse(mGusJob.mUploadData.mMediaURI);
                // Both counters start at the offset, so bytesSent in progress broadcasts is the
                // position in the whole file, not the bytes sent by this request; for example,
                // offset 8192 plus one 8192-byte read reports 16384.
                int totalRead = (int)mGusJob.mUploadOffset;
                int totalWritten = (int)mGusJob.mUploadOffset;
                int updateCount = 0;

                InputStream source = null;
                try {
                    source = mParent.getContentResolver().openInputStream(mediaUri);
                    // We need to seek to the offset
                    if(source.skip(mGusJob.mUploadOffset) != mGusJob.mUploadOffset) {
                        // A short skip means the stream ended before the offset or would not skip
                        // that far, so the write stops with InvalidParameterException rather than
                        // sending bytes from the wrong place.
                        final String err = "couldn't skip to offset: " + mGusJob.mUploadOffset;
                        Log.e(LOG_TAG, "MyEntity.writeTo(): " + err);
                        throw new InvalidParameterException(err);
                    }
                    boolean eof = false;
                    // Bytes sent since the last progress broadcast, carried across reads.
                    int totalInBlock = 0;
                    final byte[] tmp = new byte[BUF_SIZE];
                    int bytesRead;
                    // Copy using a BUF_SIZE buffer, sending progress updates
                    // every mProgressBytes bytes
                    while (!eof && !mCancelled.get()) {
                        bytesRead = source.read(tmp);
                        if (bytesRead < 0) {
                            eof = true;
                        } else {
                            totalRead += bytesRead;
                            totalInBlock += bytesRead;
                            outstream.write(tmp, 0, bytesRead);
                            totalWritten += bytesRead;
                            // Subtracting rather than zeroing keeps the remainder. With
                            // mProgressBytes 10000 and full 8192-byte reads, broadcasts follow the
                            // 2nd through 5th reads (totals 16384 to 40960) and skip the 6th,
                            // averaging one per 10000 bytes with at most one per read.
                            if (totalInBlock >= mGusJob.mUploadData.mProgressBytes) {
                                // Remove these bytes from our carried delta
                                totalInBlock -= mGusJob.mUploadData.mProgressBytes;
                                updateCount++;

                                // Progress
                                Intent intent = new Intent(mGusJob.mUploadData.mProgressAction);
                                if(mGusJob.mUploadData.mCategory != null) {
                                    intent.addCategory(mGusJob.mUploadData.mCategory);
                                }
                                intent.putExtra("com.motorola.blur.service.blur.mediadata.upload.mediaUri",
                                        mGusJob.mUploadData.mMediaURI);
                                intent.putExtra("com.motorola.blur.service.blur.mediadata.upload.bytesSent", totalWritten);
                                intent.putExtra("com.motorola.blur.service.blur.mediadata.upload.id", mGusJob.mGusId);
                                BSUtils.sendBroadcast(mParent, intent);
                            }
                        }
                    }
                    // A cancel stops the loop between reads; throwing here keeps a body that was
                    // cut short from returning as if complete.
                    if(mCancelled.get()) {
                        throw new CancellationException("upload of media: " + mediaUri + " cancelled.");
                    }
                } finally {
                    if (source != null) {
                        try {
                            source.close();
                        } catch (IOException ex) {
                            Log.e(LOG_TAG, "got exception: " + ex);
                        }
                    }
                }
                Log.d(LOG_TAG, "totalRead: " + totalRead + " totalWritten: " + totalWritten + " updateCount: " + updateCount);
                final StringBuilder logLine = new StringBuilder("uploaded URI: ").append(mGusJob.mUploadData.mMediaURI).append(" size: ").append(totalWritten);
                Log.i(LOG_TAG, logLine.toString());
                // Marks the entity used, so isStreaming reports false afterwards.
                consumed = true;
            }

            @Override
            public boolean isStreaming() {
                // This thing streams, so it's not repeatable
                return !consumed;
            }

            @Override
            public void consumeContent() throws IOException {
                consumed = true;
            }
        }

        @Override
        public HttpEntity getEntity() {
            // A new entity on each call, all sharing this request's mBodySize and cancel flag.
            return new MyEntity();
        }

        @Override
        public int getBodySize() {
            return mBodySize;
        }

        /**
         * Reads from the offset to the end of the media just to count bytes, because the body size
         * has to be known before anything is sent. The base getUrl, and so its cancel check, runs
         * only after this count.
         */
        @Override
        public String getUrl(String serverBaseUrl, String accountId, String deviceId, String loadBalancerValue) {
            // Before I send the URL, we need to know the body size so we can send that...
            final Uri mediaUri = Uri.parse(mGusJob.mUploadData.mMediaURI);
            int totalRead = 0;
            
            InputStream data = null;
            try {
                // Go compute the total size for the POST
                byte[] tempBuf = new byte[BUF_SIZE];
                boolean eof = false;
                data = mParent.getContentResolver().openInputStream(mediaUri);
                // Seek to the offset
                if(data.skip(mGusJob.mUploadOffset) != mGusJob.mUploadOffset) {
                    final String err = "couldn't skip to offset: " + mGusJob.mUploadOffset;
                    Log.e(LOG_TAG, "getUrl(): couldn't skip to to offset: " + mGusJob.mUploadOffset);
                    throw new InvalidParameterException(err);
                }
                while(!eof) {
                    int bytesRead = data.read(tempBuf);
                    if(bytesRead < 0) {
                        eof = true;
                    } else {
                        totalRead += bytesRead;
                    }
                }
            } catch(Exception e) {
                Log.w(LOG_TAG, e);
            } finally {
                if(data != null) {
                    try {
                        data.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "got exception: " + e);
                    }
                }
            }
            mBodySize = totalRead;

            // Build up the standard request, then append my gus-specific stuff
            final StringBuilder url = new StringBuilder(super.getUrl(serverBaseUrl, accountId, deviceId, loadBalancerValue));
            // The offset and upload id travel as query parameters, because the body carries only
            // raw media bytes; for example, offset 8192 adds &offset=8192 before the uploadid.
            url.append("&offset=").append(mGusJob.mUploadOffset).append("&uploadid=").append(mGusJob.mUploadId); 
            return url.toString() ;
        }
    }

    /**
     * Nothing in the body is parsed; GUS reads only the error code and app error from an upload
     * reply.
     */
    public static class UploadResponse extends Response {
        UploadResponse(final int statusCode, final byte[] data, GusJob job) {
            super(statusCode, data, job);
        }
    }
}
