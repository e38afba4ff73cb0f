/*
 * Queues and runs photo and media transfers for a host Service, driven by broadcast intents. Photo
 * uploads and downloads share one list, mJobs, and run strictly one at a time: the head is the
 * request in flight on WSBase, and each worker callback broadcasts the result, drops the head and
 * starts the next. Media uploads are wrapped as Upload loads in mMediaLoads and run through GUS,
 * at most nMaxNumActiveLoads at once, gated by connectivity and wifi-only flags. GUS reports each
 * load through done(), which either finishes it with a final-state broadcast or leaves it queued
 * for a retry that a later try-now or connectivity broadcast restarts. All queue state is changed
 * under the MediaMule monitor.
 */
package com.motorola.blur.service.blur.mediamule;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.apps.photos.protocol.PhotosProtocol;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.WSResponse;
import com.motorola.blur.service.blur.pollingmanager.PollingManagerService;
import com.motorola.blur.service.blur.ws.WSBase;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements IGusto so each GusJob created in uploadMedia() reports its outcome back to done().
 */
public final class MediaMule implements IGusto{

    private static final String LOG_TAG = "MediaMule";

    /**
     * Host service; its content resolver stores downloaded photos, and it is the context for photo
     * broadcasts and the photo receiver.
     */
    private final Service mParent;

    /**
     * Handles photo upload and download requests and their cancellations; registered on mParent in
     * the constructor.
     */
    private MediaMule.PhotoIntentReceiver mReceiver = null;

    /**
     * Set once by shutdown() so that a second call does nothing.
     */
    private AtomicBoolean mShutdown;

    /**
     * Serial photo queue of PhotoUploadWS.Request and PhotoDownloadWS.Request objects in arrival
     * order; index 0 is the one submitted to WSBase, and it is removed only when its worker
     * callback accepts a response. Read and changed only while holding the MediaMule lock.
     */
    private List<Object> mJobs = new LinkedList<Object>();

    /**
     * One callback instance serves every photo request of its kind, which is enough because only
     * the head of mJobs is ever in flight.
     */
    private MediaMule.UploadWorker mUploadWorker = new UploadWorker();

    private MediaMule.PhotoDownloadWorker mDownloadWorker1 = new PhotoDownloadWorker();

    /**
     * Name under which connection status is reported to mMother and matched against try-now
     * broadcasts.
     */
    private static final String BACKOFF_APP_NAME = "MediaMule";

    private final BlurServiceMother mMother;

    private final GUS mGus;

    private final PollingManagerService mPollingManager;

    /**
     * Number of loads started by startNextLoads() and not yet reported through done(); compared
     * with nMaxNumActiveLoads to cap concurrency.
     */
    private byte mActiveLoads;

    /**
     * Concurrency cap for media loads; with 1, loads run one after another in list order.
     */
    private byte nMaxNumActiveLoads = 1;

    /**
     * Every media load not yet finished, whether waiting, running or waiting to retry; a load
     * leaves it only in sendUploadResultIntent().
     */
    private final List<Load> mMediaLoads = new ArrayList<Load>();


    /**
     * Payload length in bytes below which a download reply is treated as an encoded error response
     * rather than image data.
     */
    private static final int DOWNLOAD_ERR_LENGTH = 10;


    /**
     * Common scheduling state for a transfer: its retry limit, whether it may run only on Wi-Fi,
     * and how many counted retries have happened so far.
     */
    private abstract static class Load {

        /**
         * Maximum counted retries; a negative value disables the limit check in done().
         */
        byte mMaxRetries;

        boolean mWifiOnly;

        /**
         * Counted failed attempts; done() increments it only for errors that count against the
         * limit.
         */
        volatile int mRetryAttempts;

        abstract void start();
        abstract void stop();
        abstract boolean isRunning();

        Load(final byte maxRetries, final boolean wifiOnly) {
            mMaxRetries = maxRetries;
            mWifiOnly = wifiOnly;
        }
    }

    /**
     * Media upload load backed by one GusJob run through GUS. The retry limit and Wi-Fi flag are
     * copied from the job's upload data at construction, so tweakUploadMedia() has to update both
     * copies.
     */
    private static class Upload extends Load {

        final GUS mGus;

        /**
         * Id returned by GUS.start(); stays 0 until the load has been started.
         */
        long mGusJobId;

        final GusJob mGusJob;

        Upload(final GUS gus, final GusJob j) {
            super(j.mUploadData.mMaxRetries, j.mUploadData.mWifiOnly);
            mGus = gus;
            mGusJob = j;
        }

        @Override
        void start() {
            mGusJobId = mGus.start(mGusJob);
        }

        @Override
        void stop() {
            // A load that was never started still has id 0, so there is nothing to stop in GUS.
            if(mGusJobId != 0) {
                mGus.stop(mGusJobId);
            }
        }

        @Override
        boolean isRunning() {
            // Running means the GusJob has left Idle; startNextLoads() only calls start() on loads
            // whose job is Idle.
            return mGusJob.mState != GusJob.State.Idle;
        }

        @Override
        public String toString() {
            // Used in log lines to identify the load.
            return String.valueOf(mGusJob.mGusId);
        }
    }


    /**
     * Callback for the download request at the head of mJobs: turns the raw reply into a final
     * error code, stores the photo bytes on success, broadcasts the outcome and advances the
     * queue.
     */
    final class PhotoDownloadWorker implements WSBase.WSRequestCallback {

        @Override
        public boolean handleResponse(WSResponse response) {
            // Stays false only when the response has the wrong type, in which case the queue head
            // is left in place.
            boolean success = false;

            if (!(response instanceof PhotoDownloadWS.Response)) {
                Log.e(LOG_TAG, "DownloadWorker.handleResponse(): response isn't what I expected, ignoring.");
            } else {
                final PhotoDownloadWS.Response resp = (PhotoDownloadWS.Response) response;
                ErrorTranslator.ErrorCodes error = response.getError();
                final byte data[] = resp.getData();

                // if we have no data, then we've got to at least report that
                // somethings wrong
                if (data == null && ErrorTranslator.ErrorCodes.None == error) {
                    PhotoData.Download dlData = resp.getReqDownloadData();
                    Log
                            .i(LOG_TAG, "got back null data in response for " + dlData.getRemoteName());
                    // A reply with neither data nor an error is reported as IOError so the
                    // requester still receives a failure.
                    error = ErrorTranslator.ErrorCodes.IOError;
                }

                //only attempt to save the image file if we didn't have an
                // error
                if (ErrorTranslator.ErrorCodes.None == error) {
                    Uri photoUri = Uri.parse(resp.getReqDownloadData()
                            .getLocalURI());

                    OutputStream os = null;

                    //if the downloaded data is much too short to be a valid file
                    if (data.length < DOWNLOAD_ERR_LENGTH) {
                        try {
                            PhotosProtocol.PhotoResponse photoResp = PhotosProtocol.PhotoResponse
                                    .parseFrom(data);
                            if (photoResp.hasError()) {
                                if (photoResp.getError().getType() == PhotosProtocol.PhotoResponse.Error.Type.MISSING_PHOTO) {
                                    error = ErrorTranslator.ErrorCodes.MissingPhotoError;
                                } else {
                                    error = ErrorTranslator.ErrorCodes.InternalServerError;
                                }
                            }
                        } catch (InvalidProtocolBufferException e) {
                            Log
                                    .e(LOG_TAG,
                                            "DownloadWorker.handleResponse() got exception trying to parse error GPB: "
                                                    + e);
                            error = ErrorTranslator.ErrorCodes.ProtocolError;
                        }
                    } else {
                        try {
                            // Writes the whole payload to the requested local URI through the
                            // content resolver; any failure opening or writing is mapped to an
                            // error code by ErrorTranslator.
                            os = mParent.getContentResolver().openOutputStream(photoUri);
                            os.write(data);
                        } catch (Exception e) {
                            Log.e(LOG_TAG,
                                    "DownloadWorker.handleResponse() got exception trying to save data: " + e);
                            error = ErrorTranslator.toErrorCode(e);
                        } finally {
                            //clean up our output stream
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (IOException e) {
                                    Log
                                            .e(LOG_TAG,
                                                    "DownloadWorker.handleResponse() got exception trying to close stream: "
                                                            + e);
                                    // A close failure replaces whatever error the write produced.
                                    error = ErrorTranslator.ErrorCodes.InternalError;
                                }
                            }
                        }
                    }
                }

                // A new Response is built so the delivered error reflects the local checks above,
                // while keeping the original download data so the receiver can tell which request
                // it answers.
                PhotoDownloadWS.Response respToDeliver = new PhotoDownloadWS.Response(error, resp.getReqDownloadData());
                final Intent myIntent = new Intent(response.getAction());
                // The responsedata extra names the key under which the Response parcel itself is
                // stored.
                myIntent.putExtra(
                        "com.motorola.blur.service.ws.key.responsedata",
                        PhotoDownloadWS.Response.class.getName());
                myIntent.putExtra(PhotoDownloadWS.Response.class.getName(),
                        respToDeliver);

                BSUtils.sendBroadcast(mParent, myIntent);
                // Taking the MediaMule lock serialises queue changes with the receiver threads;
                // startNextWaitingJob() relies on its caller holding it.
                synchronized (MediaMule.this) {
                    // The head is the request that just completed, so removing index 0 and then
                    // starting the new head keeps exactly one photo request in flight.
                    mJobs.remove(0);
                    MediaMule.this.startNextWaitingJob();
                    success = true;
                }
            }
            return success;
        }
    }

    /**
     * Callback for the upload request at the head of mJobs; it forwards the service's Response
     * unchanged in a broadcast and then advances the queue the same way downloads do.
     */
    final class UploadWorker implements WSBase.WSRequestCallback {

        @Override
        public boolean handleResponse(WSResponse response) {
            boolean success = false;

            if (!(response instanceof PhotoUploadWS.Response)) {
                Log.e(LOG_TAG, "handleResponse(): response isn't what I expected, ignoring.");
            } else {
                final Intent myIntent = new Intent(response.getAction());
                myIntent.putExtra(
                        "com.motorola.blur.service.ws.key.responsedata",
                        PhotoUploadWS.Response.class.getName());
                // The response is cast to Parcelable so it can be stored as an intent extra.
                myIntent.putExtra(PhotoUploadWS.Response.class.getName(),
                        (Parcelable) response);

                BSUtils.sendBroadcast(mParent, myIntent);

                synchronized (MediaMule.this) {
                    mJobs.remove(0);
                    MediaMule.this.startNextWaitingJob();
                    success = true;
                }
            }
            return success;
        }
    }

    /**
     * Receives photo transfer requests and cancellations on the parent service context; enqueueing
     * is delegated, while cancellation is handled inline.
     */
    private class PhotoIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent intent) {
            final String action = intent.getAction();

            if (action.equals("com.motorola.blur.service.mediamule.photoupload.request")) {
                uploadPhoto(intent);
            } else if (action.equals("com.motorola.blur.service.mediamule.photodownload.request")) {
                downloadPhoto1(intent);
            } else if (action.equals("com.motorola.blur.service.mediamule.actions.cancelphotoupload")) {
                // Provider and photo URI together identify the upload to cancel; both are compared
                // against each queued request.
                final String prov = intent.getStringExtra("com.motorola.blur.service.mediamule.cancelphotoupload.provider");
                final String uri = intent.getStringExtra("com.motorola.blur.service.mediamule.cancelphotoupload.uri");

                synchronized (MediaMule.this) {
                    // first object is the request that's currently running...
                    if (mJobs.size() > 1) {
                        // Only entries after index 0 are searched, so an upload already in flight
                        // cannot be cancelled here.
                        for (Object obj : mJobs.subList(1, mJobs.size())) {
                            if (obj instanceof PhotoUploadWS.Request) {
                                final PhotoUploadWS.Request req = (PhotoUploadWS.Request) obj;
                                final PhotoData.Upload uploadData = req
                                        .getUploadData();

                                if (prov.equals(uploadData.getProvider())
                                        && uri.equals(uploadData.getPhotoURI())) {
                                    Log
                                            .i(LOG_TAG,
                                                    "cancelling photo upload request to: "
                                                            + prov + " photo: " + uri);
                                    // Removing from mJobs changes the list behind the subList
                                    // iteration, so the break below is required; continuing the
                                    // loop would throw ConcurrentModificationException. Only the
                                    // first match is removed.
                                    mJobs.remove(obj);

                                    // Requesters learn of the cancellation through this broadcast,
                                    // which carries back the same provider and URI.
                                    final Intent i = new Intent(
                                            "com.motorola.blur.service.mediamule.actions.uploadphotocancelled");
                                    i
                                            .putExtra(
                                                    "com.motorola.blur.service.mediamule.cancelphotoupload.provider",
                                                    prov);
                                    i
                                            .putExtra(
                                                    "com.motorola.blur.service.mediamule.cancelphotoupload.uri",
                                                    uri);

                                    BSUtils.sendBroadcast(mParent, i);

                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (action.equals("com.motorola.blur.service.mediamule.actions.cancelphotodownload")) {
                // Remote name and local URI together identify the download to cancel.
                final String remoteName = intent
                        .getStringExtra("com.motorola.blur.service.mediamule.cancelphotodownload.remotename");
                final String localURI = intent
                        .getStringExtra("com.motorola.blur.service.mediamule.cancelphotodownload.localuri");

                synchronized (MediaMule.this) {
                    // first object is the request that's currently running...
                    if (mJobs.size() > 1) {
                        for (Object obj : mJobs.subList(1, mJobs.size())) {
                            if (obj instanceof PhotoDownloadWS.Request) {
                                final PhotoDownloadWS.Request req = (PhotoDownloadWS.Request) obj;
                                final PhotoData.Download downloadData = req
                                        .getDownloadData();

                                if (remoteName.equals(downloadData
                                        .getRemoteName())
                                        && localURI.equals(downloadData
                                                .getLocalURI())) {
                                    Log
                                            .i(LOG_TAG,
                                                    "cancelling photo download request: "
                                                            + remoteName + " localURI: " + localURI);
                                    // As with uploads, the break after this removal keeps the
                                    // subList iteration from running on over a modified list.
                                    mJobs.remove(obj);

                                    final Intent i = new Intent(
                                            "com.motorola.blur.service.mediamule.actions.downloadphotocancelled");
                                    i
                                            .putExtra(
                                                    "com.motorola.blur.service.mediamule.cancelphotodownload.remotename",
                                                    remoteName);
                                    i
                                            .putExtra(
                                                    "com.motorola.blur.service.mediamule.cancelphotodownload.localuri",
                                                    localURI);

                                    BSUtils.sendBroadcast(mParent, i);

                                    break;
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Receives media upload control broadcasts and retry triggers; registered on the mMother
     * context.
     */
    private class MyIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context aContext, final Intent intent) {
            final String action = intent.getAction();

            if (action.equals("com.motorola.blur.service.mother.trynow")) {
                final String appName = intent
                        .getStringExtra("com.motorola.blur.service.blur.iconnectstatus.appname");

                // Try-now broadcasts for other app names are ignored; ours restarts idle loads,
                // including those left waiting by a retry in done().
                if (appName.equals(BACKOFF_APP_NAME)) {
                    Log.i(LOG_TAG, "mother told us it's okay to retry");
                    startNextLoads();
                }
            } else if (action.equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")) {
                final boolean isConnected = intent.getBooleanExtra(
                        "com.motorola.blur.service.blur.pm.connectivity", false);

                // Only a broadcast reporting a connection restarts loads; a disconnected report
                // does nothing here.
                if (isConnected) {
                    startNextLoads();
                }
            } else if (action.equals("com.motorola.blur.service.blur.mediadata.upload.upload")) {
                uploadMedia(intent);
            } else if (action.equals("com.motorola.blur.service.blur.mediadata.upload.cancel")) {
                cancelMediaUpload(intent);
            } else if (action.equals("com.motorola.blur.service.blur.mediadata.upload.newParamsReq")) {
                tweakUploadMedia(intent);
            }
        }
    }

    /**
     * Kept as a field so the same instance can be passed when unregistering.
     */
    private final MyIntentReceiver recv = new MyIntentReceiver();

    /**
     * Registers both receivers during construction, so requests can arrive as soon as the object
     * exists. mMother has to be fetched before GUS is built from it and before it serves as the
     * receiver context.
     */
    public MediaMule(final Service parent) {
        Log.d(LOG_TAG, "MediaMule()");

        mParent = parent;

        mReceiver = new MediaMule.PhotoIntentReceiver();

        mShutdown = new AtomicBoolean();

        IntentFilter intentFilter = new IntentFilter("com.motorola.blur.service.mediamule.photoupload.request");
        intentFilter.addAction("com.motorola.blur.service.mediamule.photodownload.request");
        intentFilter.addAction("com.motorola.blur.service.mediamule.actions.cancelphotoupload");
        intentFilter.addAction("com.motorola.blur.service.mediamule.actions.cancelphotodownload");

        BSUtils.registerReceiver(mParent, mReceiver, intentFilter);

        mMother = BlurServiceMother.getInstance();

        // One GUS instance runs all media uploads for this object.
        mGus = new GUS(mMother);

        mPollingManager = BlurServiceMother.getPollingManager();

        final IntentFilter filter = new IntentFilter("com.motorola.blur.service.mother.trynow");
        filter.addAction("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");
        filter.addAction("com.motorola.blur.service.blur.mediadata.upload.upload");
        filter.addAction("com.motorola.blur.service.blur.mediadata.upload.cancel");
        filter.addAction("com.motorola.blur.service.blur.mediadata.upload.newParamsReq");
        BSUtils.registerReceiver(mMother, recv, filter);
    }

    public void shutdown() {
        // Guards against a repeated call stopping loads and unregistering receivers twice.
        if(!mShutdown.get()) {
            mShutdown.set(true);

            // a copy: stopping a load ends it through done(), which removes it from mMediaLoads
            for(Load l : new ArrayList<Load>(mMediaLoads)) {
                Log.i(LOG_TAG, "shutdown(): stopping load: " + l);
                l.stop();
            }

            BSUtils.unregisterReceiver(mParent, mReceiver);

            BSUtils.unregisterReceiver(mParent, recv);
        }
    }

    /**
     * Submits the head of mJobs, if any, to WSBase. Callers must hold the MediaMule lock; every
     * caller is synchronized or runs inside synchronized(MediaMule.this).
     */
    private void startNextWaitingJob() {
        if (mJobs.size() > 0) {
            final Object in0 = mJobs.get(0);

            if (in0 instanceof PhotoUploadWS.Request) {
                final PhotoUploadWS.Request req0 = (PhotoUploadWS.Request) in0;

                // Uploads are rebuilt as a PhotoUploadReqWS from the request's upload data, while
                // download requests are submitted as they are.
                PhotoUploadReqWS urr = new PhotoUploadReqWS(mParent, req0.getUploadData());
                BlurServiceMother.getWSBase().initiateRequest(urr, mUploadWorker);
            } else {
                final PhotoDownloadWS.Request req0 = (PhotoDownloadWS.Request) in0;

                BlurServiceMother.getWSBase().initiateRequest(req0, mDownloadWorker1);
            }
        }
    }

    /**
     * The requestdata extra holds the name of the extra that carries the request parcel; a missing
     * or wrong-typed parcel is logged and dropped.
     */
    private synchronized void uploadPhoto(final Intent intent) {
        final String requestKey = intent
                .getStringExtra("com.motorola.blur.service.ws.key.requestdata");
        final Parcelable parc = intent.getParcelableExtra(requestKey);

        if (parc instanceof PhotoUploadWS.Request) {
            final PhotoUploadWS.Request req = (PhotoUploadWS.Request) parc;

            // Added before the size check, so when the list was empty the new request becomes the
            // head and starts at once.
            this.mJobs.add(req);

            // one is the initial request
            if (mJobs.size() > 1) {
                Log.i(LOG_TAG, "uploadPhoto(): already uploading one photo, queuing this for later.");
            } else {
                this.startNextWaitingJob();
            }
        } else {
            Log.e(LOG_TAG, "uploadPhoto(): got intent with wrong parcelable type, ignoring...");
        }
    }

    /**
     * Mirrors uploadPhoto() for download requests; both share the same queue, so a photo upload
     * and a photo download never run at the same time.
     */
    private synchronized void downloadPhoto1(final Intent intent) {
        final String requestKey = intent
                .getStringExtra("com.motorola.blur.service.ws.key.requestdata");
        final Parcelable parc = intent.getParcelableExtra(requestKey);

        if (parc instanceof PhotoDownloadWS.Request) {
            final PhotoDownloadWS.Request req = (PhotoDownloadWS.Request) parc;

            this.mJobs.add(req);

            // one is the initial request
            if (mJobs.size() > 1) {
                Log.i(LOG_TAG,
                        "downloadPhoto(): already downloading one photo, queuing this for later.");
            } else {
                this.startNextWaitingJob();
            }
        } else {
            Log.e(LOG_TAG, "downloadPhoto(): got intent with wrong parcelable type, ignoring...");
        }
    }

    // IGusto implementation
    @Override
    public synchronized void done(final GusJob job,
            final ErrorTranslator.ErrorCodes res) {

        // IGusto callback for a GusJob created in uploadMedia(). It finds the matching Upload,
        // releases its active slot, then either finishes it (success, permanent error,
        // cancellation or retry limit reached) with a final-state broadcast, or leaves it in
        // mMediaLoads for a later restart.
        Upload up = null;

        b: for(Load l : mMediaLoads) {
            if(!(l instanceof MediaMule.Upload)) {
                continue;
            }

            Upload u = (Upload)l;
            if(u.mGusJob.equals(job)) {
                up = u;
                break b;
            }
        }

        // An unknown job is logged and ignored, leaving mActiveLoads unchanged.
        if(up == null) {
            Log
            .e(LOG_TAG, "done(): got a job that I didn't know about: " + job);
            return;
        }

        // Frees the slot taken in startNextLoads(), whatever the outcome.
        mActiveLoads--;

        boolean retry = false;
        boolean finished = false;

        ErrorTranslator.ErrorCodes finalRes = res;
        if(ErrorTranslator.ErrorCodes.None == res) {
            finished = true;

            // Reports a working connection to mother under BACKOFF_APP_NAME; a retry below reports
            // the opposite.
            mMother.connectStatus(BACKOFF_APP_NAME, true);
        } else {
            // whether this attempt counts against the retry limit
            boolean retryable = true;

            // Parameter, not-found, wrong-device and shutdown errors finish the load with that
            // error as its final result, without consulting the retry count.
            switch(res) {
                case InvalidParamsError:
                case NotFoundError:
                case WrongDevice:
                case ShutdownError: {
                    finished = true;
                    break;
                }

                case CancelledError: {
                    sendUploadCancelledIntent(up);
                    finished = true;
                    break;
                }

                // A sync policy block is retried without counting against mRetryAttempts, though
                // the limit check below still applies.
                case SyncPolicyOff: {
                    retryable = false;
                    break;
                }

                // All other errors are retried and counted.
                default: {
                    break;
                }
            }

            if(!finished) {
                final StringBuilder sb = new StringBuilder("done(): request ");
                sb.append(up).append(" has an error: ").append(res);

                // Example with mMaxRetries 3: failures at attempts 0, 1 and 2 retry and raise the
                // count to 3, so the fourth failure reports MaxRetriesExceededError; with
                // mMaxRetries 0 the first failure ends the load. A negative limit skips this
                // check, so such a load never ends through it.
                if (up.mMaxRetries >= 0 && up.mRetryAttempts >= up.mMaxRetries) {
                    sb.append(" but I can't retry since I hit the max retries ").append(up.mMaxRetries);
                    finalRes = ErrorTranslator.ErrorCodes.MaxRetriesExceededError;
                    finished = true;
                } else {
                    sb.append(" but I can (and will) retry ").append(up.mRetryAttempts).append("/").append(up.mMaxRetries);
                    if(retryable) {
                        ++up.mRetryAttempts;
                    }
                    retry = true;
                }

                Log.i(LOG_TAG, sb.toString());
            }
        }

        if(finished) {
            Log.i(LOG_TAG, "done(): request finished: " + up);

            // Sending the result also removes the load from mMediaLoads, so startNextLoads() sees
            // only loads still pending.
            MediaMule.this.sendUploadResultIntent(up, finalRes);

            // The freed slot is handed to the next waiting load straight away only when this one
            // finished; a retrying load waits for a try-now or connectivity broadcast.
            MediaMule.this.startNextLoads();
        }else if (retry) {
            //NOTE: importantly have to drop connection status to tell
            // mother to start trying
            mMother.connectStatus(BACKOFF_APP_NAME, false);
        }
    }

    /**
     * Wraps the incoming MediaData.Upload in a GusJob that reports back to this object, appends it
     * to mMediaLoads and tries to start loads; the new load may wait if no slot, connection or
     * Wi-Fi is available.
     */
    private synchronized void uploadMedia(final Intent intent) {
        final Parcelable parc = intent.getParcelableExtra(MediaData.Upload.class.getName());

        if (parc instanceof MediaData.Upload) {
            final MediaData.Upload uploadData = (MediaData.Upload)parc;

            final Upload up = new Upload(
                    mGus,
                    new GusJob(uploadData, this));

            mMediaLoads.add(up);

            MediaMule.this.startNextLoads();
        } else {
            Log
                    .e(LOG_TAG,
                            "uploadMedia(): got intent with wrong parcelable type, ignoring...");
        }
    }

    /**
     * A missing id extra defaults to 0L, which then matches only a load whose id is 0.
     */
    private synchronized void cancelMediaUpload(final Intent intent) {
        final long mediaId = intent.getLongExtra("com.motorola.blur.service.blur.mediadata.upload.id", 0L);

        for(Load l : mMediaLoads) {
            if(!(l instanceof MediaMule.Upload)) {
                continue;
            }

            Upload u = (Upload)l;
            if(u.mGusJob.mUploadData.mId != mediaId) {
                continue;
            }

            Log.i(LOG_TAG,
                    "cancelMediaUpload(): cancelling media upload: " + mediaId + " request: " + u);

            // A running load is only asked to stop, leaving its final result to the GUS callback;
            // an idle one is reported cancelled here directly.
            if(u.isRunning()) {
                u.stop();
            } else {
                this.sendUploadCancelledIntent(u);
                // This removes u from mMediaLoads, so the break below is also what keeps the
                // for-each from continuing over a modified list.
                this.sendUploadResultIntent(u, ErrorTranslator.ErrorCodes.CancelledError);
            }

            break;
        }
    }

    /**
     * Replaces the retry limit and Wi-Fi flag of every load with the given id and echoes the new
     * values in a newParams broadcast. Missing extras default to 0 retries and wifiOnly false.
     */
    private synchronized void tweakUploadMedia(final Intent intent) {
        final long mediaId = intent.getLongExtra("com.motorola.blur.service.blur.mediadata.upload.id", 0L);
        final byte maxRetries = intent.getByteExtra("com.motorola.blur.service.blur.mediadata.upload.maxRetries", (byte)0);
        final boolean wifiOnly = intent.getBooleanExtra("com.motorola.blur.service.blur.mediadata.upload.wifiOnly", false);

        for(Load l : mMediaLoads) {
            if(!(l instanceof MediaMule.Upload)) {
                continue;
            }

            Upload u = (Upload)l;
            if(u.mGusJob.mUploadData.mId != mediaId) {
                continue;
            }

            final StringBuilder sb = new StringBuilder("tweakUploadMedia(): tweaking values for media upload: ");
            sb.append(mediaId).append("request: ").append(u);
            sb.append(" maxRetries: ").append(u.mGusJob.mUploadData.mMaxRetries).append("/").append(maxRetries);
            sb.append(" wifiOnly: ").append(u.mGusJob.mUploadData.mWifiOnly).append("/").append(wifiOnly);
            Log.i(LOG_TAG, sb.toString());

            // Both the job's upload data and the Load copies are set, since done() and
            // startNextLoads() read the Load fields while the broadcast reads the upload data.
            // mRetryAttempts is kept, so lowering the limit to or below it ends the load at its
            // next failure.
            u.mGusJob.mUploadData.mMaxRetries = maxRetries;
            u.mGusJob.mUploadData.mWifiOnly = wifiOnly;
            u.mMaxRetries = maxRetries;
            u.mWifiOnly = wifiOnly;

            final Intent newIntent = new Intent("com.motorola.blur.service.blur.mediadata.upload.newParams");
            // The category is copied so receivers that filter on it still get the broadcast.
            if(u.mGusJob.mUploadData.mCategory != null) {
                newIntent.addCategory(u.mGusJob.mUploadData.mCategory);
            }

            newIntent.putExtra("com.motorola.blur.service.blur.mediadata.upload.mediaUri", u.mGusJob.mUploadData.mMediaURI);
            newIntent.putExtra("com.motorola.blur.service.blur.mediadata.upload.id", u.mGusJob.mUploadData.mId);
            newIntent.putExtra("com.motorola.blur.service.blur.mediadata.upload.maxRetries", u.mGusJob.mUploadData.mMaxRetries);
            newIntent.putExtra("com.motorola.blur.service.blur.mediadata.upload.wifiOnly", u.mGusJob.mUploadData.mWifiOnly);

            BSUtils.sendBroadcast(mParent, newIntent);
        }
    }

    /**
     * Starts idle loads in list order until the active count reaches nMaxNumActiveLoads. It does
     * nothing when the list is empty, the cap is already reached or the polling manager reports no
     * connection.
     */
    private synchronized void startNextLoads() {
        if(mMediaLoads.isEmpty()) {
            Log.v(LOG_TAG, "startNextLoad(): no loads to start");
            return;
        }

        if(mActiveLoads >= nMaxNumActiveLoads) {
            Log
                    .i(LOG_TAG, "startNextLoad(): already at max active loads: "
                            + nMaxNumActiveLoads);
            return;
        }

        if (!mPollingManager.isConnected()) {
            Log.i(LOG_TAG, "startNextLoad(): polling manager says we're not connected ");
            return;
        }

        // Read once so every load in this pass is checked against the same connection type.
        final int connType = mPollingManager.getConnectionType();

        final Iterator<Load> itr = mMediaLoads.iterator();

        while(itr.hasNext()) {
            final Load l = itr.next();

            // Example: on a mobile connection a wifi-only load is skipped and stays queued, while
            // a later load without the flag may still start.
            if (l.mWifiOnly && connType != ConnectivityManager.TYPE_WIFI) {
                continue;
            }

            // Checked inside the loop because each start below uses up a slot.
            if (mActiveLoads >= nMaxNumActiveLoads) {
                return;
            }

            // The slot is counted before start(), so mActiveLoads already includes this load by
            // the time it can report back through done().
            if(!l.isRunning()) {
                mActiveLoads++;
                l.start();
            }
       }
    }


    /**
     * Tells listeners, by media URI and id, that the upload was cancelled; the final result is
     * always sent separately through sendUploadResultIntent().
     */
    private void sendUploadCancelledIntent(final Upload up) {
        final Intent intent = new Intent("com.motorola.blur.service.blur.mediadata.upload.cancelled");
        if(up.mGusJob.mUploadData.mCategory != null) {
            intent.addCategory(up.mGusJob.mUploadData.mCategory);
        }
        intent.putExtra("com.motorola.blur.service.blur.mediadata.upload.mediaUri", up.mGusJob.mUploadData.mMediaURI);
        intent.putExtra("com.motorola.blur.service.blur.mediadata.upload.id", up.mGusJob.mUploadData.mId);

        BSUtils.sendBroadcast(mParent, intent);
    }

    /**
     * Broadcasts the final state of a load and removes it from mMediaLoads, after which the load
     * is never started again.
     */
    private void sendUploadResultIntent(final Upload up, final ErrorTranslator.ErrorCodes err) {
        final Intent intent = new Intent("com.motorola.blur.service.blur.mediadata.upload.finalState");
        if(up.mGusJob.mUploadData.mCategory != null) {
            intent.addCategory(up.mGusJob.mUploadData.mCategory);
        }
        intent.putExtra("com.motorola.blur.service.blur.mediadata.upload.mediaUri", up.mGusJob.mUploadData.mMediaURI);
        intent.putExtra("com.motorola.blur.service.blur.mediadata.upload.id", up.mGusJob.mUploadData.mId);
        // The error goes out in its toValue() form; None marks success.
        intent.putExtra("com.motorola.blur.service.blur.mediadata.upload.mediaErrorKey", err.toValue());

        if(ErrorTranslator.ErrorCodes.None == err) {
            // Only a successful upload carries the job's mUploadId under the server URI key.
            intent.putExtra("com.motorola.blur.service.blur.mediadata.upload.mediaServerUriKey", up.mGusJob.mUploadId);
        }

        // Removal happens here rather than in done(), so the cancel path for idle loads drops the
        // load as well.
        mMediaLoads.remove(up);

        BSUtils.sendBroadcast(mParent, intent);

    }

}
