package com.motorola.blur.service.blur.mediamule;

import android.app.Service;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.WSResponse;
import com.motorola.blur.service.blur.ws.WSBase;
import com.motorola.blur.service.services.fileupload.clientproto.FileUploadProtocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Class to run through the state machine of accomplishing a GUS upload. */
public class GUS implements WSBase.WSRequestCallback {
    /**
     * Drives each job through GettingId, GettingOffset and Uploading, one server request at a
     * time. Every reply comes back through handleResponse(), which picks the next step from the
     * job's state.
     */
    private static final String LOG_TAG = "GUS";

    private final Service mParent;

    /**
     * Keyed by mGusId. A job is here only between start() and jobIsDone(), and membership together
     * with the job's current request decides whether a reply is still wanted.
     */
    private final ConcurrentHashMap<Long, GusJob> mJobs = new ConcurrentHashMap<Long, GusJob>();

    public GUS(final Service parent) {
        mParent = parent;
    }

    /**
     * stop() removes entries during this loop, which ConcurrentHashMap iteration tolerates. Each
     * job's callback gets CancelledError.
     */
    public void shutdown() {
        Log.i(LOG_TAG, "shutdown(): cancelling jobs I have left: " + mJobs.size());
        for(Map.Entry<Long, GusJob> entry: mJobs.entrySet()) {
            stop(entry.getKey());
        }
    }

    /**
     * A job that already holds an mUploadId resumes by asking for the server's offset. A job
     * registered under the same mGusId is replaced in the map.
     */
    public long start(GusJob job) {
        if(job.mState != GusJob.State.Idle) {
            Log.e(LOG_TAG, "start(): job: " + job + " isn't in the correct state: " + job.mState + " resetting...");
            // runStateMachine() only issues a first request from Idle, so any other state would
            // hand a null response to a handler.
            job.mState = GusJob.State.Idle;
        }
        mJobs.put(job.mGusId, job);
        Log.i(LOG_TAG, "start(): starting job: " + job);
        runStateMachine(job, null);
        return job.mGusId;
    }

    /**
     * Returns false for unknown ids, including jobs that already finished. The callback runs
     * synchronously on the caller's thread with CancelledError. A late reply from the cancelled
     * request is dropped in handleResponse() because the job is gone from the map.
     */
    public boolean stop(long id) {
        boolean res = false;
        if(mJobs.containsKey(id)) {
            Log.i(LOG_TAG, "stop(): cancelling job " + id);
            final GusJob job = mJobs.get(id);
            res = true;
            if(job.mRequest != null) {
                job.mRequest.cancel(); // Causes an async kill of the stream
            } else {
                Log.e(LOG_TAG, "stop(): can't cancel request " + id + " because the request is null, that's weird...");
            }
            // We've been cancelled so communicate to the job
            jobIsDone(job, ErrorTranslator.ErrorCodes.CancelledError);
        } else {
            Log.e(LOG_TAG, "stop(): can't stop job " + id + " because I don't know aboot him...");
        }
        return res;
    }

    /**
     * Handles a WSResponse that comes from the server. This can
     * be a success response, an error response, or anything in between.
     *
     * @return Return <code>true</code> if the response was handled
     * <code>false</code> if the response was not hanlded.
     */
    @Override
    public boolean handleResponse(WSResponse resp) {
        final GusWS.Response gResp = (GusWS.Response)resp;
        final GusJob job = gResp.getJob();
        if(mJobs.get(job.mGusId) != job) {
            Log.i(LOG_TAG, "handleResponse(): job: " + job.mGusId + " seems to have been cancelled - dropping this response to the floor");
            // This seems to happen if I get a response to a request I've canceled
            return false;
        }
        final ErrorTranslator.ErrorCodes error = gResp.getError();
        // BadRequestError carries an application error code in the body that only the per-state
        // handlers can interpret. Every other error ends the job with that code.
        if(error == ErrorTranslator.ErrorCodes.None || error == ErrorTranslator.ErrorCodes.BadRequestError) {
            // Success or an app error the state handlers deal with - move on
            runStateMachine(job, resp);
        } else {
            // Bad
            Log.e(LOG_TAG, "handleResponse(): job: " + job.mGusId + " state: " + job.mState + " got an error: " + error);
            // Whoops, I assume that it's not going to work if this fails
            jobIsDone(job, resp.getError());
        }
        return true;
    }

    /**
     * resp is null only for the Idle start. The casts hold because every start*() sets the state
     * before issuing the matching request type.
     */
    private void runStateMachine(GusJob job, WSResponse resp) {
        switch(job.mState) {
            case Idle: {
                // This is the only state that I "start" from...
                if(job.mUploadId == null) {
                    // I need to get a MediaId then
                    startGettingId(job);
                } else if(job.mUploadId != null) {
                    // Drop to getting an offset here, since the second we know the uploadID we should know the offset
                    startGettingOffset(job);
                }
                break;
            }
            case GettingId: {
                handleGettingIdResp(job, (GusWS.GetIdResponse)resp);
                break;
            }
            case Uploading: {
                handleUploadingResp(job, (GusWS.UploadResponse)resp);
                break;
            }
            case GettingOffset: {
                handleGettingOffsetResp(job, (GusWS.GetOffsetResponse)resp);
                break;
            }
            default:
                break;
        }
    }

    private void handleGettingIdResp(GusJob job, GusWS.GetIdResponse resp) {
        if(resp.getError() == ErrorTranslator.ErrorCodes.BadRequestError) {
            FileUploadProtocol.UploadIDResponse.Error serverErr = FileUploadProtocol.UploadIDResponse.Error.valueOf(resp.getAppError());
            Log.i(LOG_TAG, "handleGettingIdResp(): job: " + job.mGusId + " got app error from server: " + serverErr);
            // a number this client does not know (valueOf gives null) ends the job as the default does
            if(serverErr != null) switch(serverErr) {
                case REQUEST_PARSE_ERROR: {
                    Log.e(LOG_TAG, "handleGettingIdResp(): got error it should never get!!!");
                    // A bug on my end...
                    break;
                }
                // No explicit special work needed here...
                default:
                    break;
            }
            // Every application error here ends the job; REQUEST_PARSE_ERROR is only logged
            // differently.
            jobIsDone(job, ErrorTranslator.ErrorCodes.InternalError);
        } else {
            // All is well!
            job.mUploadId = resp.getMediaId();
            Log.d(LOG_TAG, "handleGettingIdResp(): job: " + job.mGusId + " got id from server: " + job.mUploadId);
            startUploading(job);
        }
    }

    private void handleGettingOffsetResp(GusJob job, GusWS.GetOffsetResponse resp) {
        if(resp.getError() == ErrorTranslator.ErrorCodes.BadRequestError) {
            FileUploadProtocol.UploadResumeResponse.Error serverErr = FileUploadProtocol.UploadResumeResponse.Error.valueOf(resp.getAppError());
            Log.i(LOG_TAG, "handleGettingOffsetResp(): job: " + job.mGusId + " got app error from server: " + serverErr);
            // a number this client does not know (valueOf gives null) ends the job as the default does
            if(serverErr != null) switch(serverErr) {
                case INVALID_UPLOADID: {
                    // Need to get a new id
                    job.mUploadId = null;
                    startGettingId(job);
                    return; // will callback eventually...
                }
                case REQUEST_PARSE_ERROR: {
                    Log.e(LOG_TAG, "handleGettingOffsetResp(): got error it should never get!!!");
                    // A bug on my end...
                    break;
                }
                // No explicit special work needed here...
                default:
                    break;
            }
            jobIsDone(job, ErrorTranslator.ErrorCodes.InternalError);
        } else {
            // All is well!
            job.mUploadOffset = resp.getMediaOffset();
            Log.d(LOG_TAG, "handleGettingOffsetResp(): job: " + job.mGusId + " got offset from server: " + job.mUploadOffset);
            // Done once the server holds every byte. With expected length 5000, offset 5000
            // finishes without uploading, while offset 3000 uploads the remaining 2000 bytes from
            // byte 3000.
            if(resp.getMediaTotalLength() == job.mUploadOffset) {
                Log.i(LOG_TAG, "handleGettingOffsetResp(): job: " + job.mGusId + " finished");
                jobIsDone(job, ErrorTranslator.ErrorCodes.None);
            } else {
                startUploading(job);
            }
        }
    }

    private void handleUploadingResp(GusJob job, GusWS.UploadResponse resp) {
        if(resp.getError() == ErrorTranslator.ErrorCodes.BadRequestError) {
            FileUploadProtocol.UploadResponse.Error serverErr = FileUploadProtocol.UploadResponse.Error.valueOf(resp.getAppError());
            Log.i(LOG_TAG, "handleUploadingResp(): job: " + job.mGusId + " got app error from server: " + serverErr);
            // a number this client does not know (valueOf gives null) ends the job as the default does
            if(serverErr != null) switch(serverErr) {
                case CRC_ERROR:
                // Both errors restart from scratch with a new id and offset 0.
                case INVALID_UPLOADID: {
                    // Need to get a new id
                    job.mUploadId = null;
                    job.mUploadOffset = 0;
                    startGettingId(job);
                    return; // will callback eventually...
                }
                case UPLOAD_NOT_COMPLETE:
                // The 0 lasts only until the resume reply sets the server's current length.
                case INVALID_FILE_OFFSET: {
                    // We need to re-get the offset of what's been uploaded
                    job.mUploadOffset = 0; // Start from the beginning
                    startGettingOffset(job);
                    return; // will callback eventually...
                }
                case INVALID_ARGUMENTS: {
                    Log.e(LOG_TAG, "handleUploadingResp(): got error it should never get!!!");
                    // A bug on my end...
                    break;
                }
                // No explicit special work needed here...
                default:
                    break;
            }
            jobIsDone(job, ErrorTranslator.ErrorCodes.InternalError);
        } else {
            // All is well!
            Log.i(LOG_TAG, "handleUploadingResp(): job: " + job.mGusId + " finished");
            // One upload request streams everything from the offset to the end of the file, so any
            // non-error reply completes the job.
            jobIsDone(job, ErrorTranslator.ErrorCodes.None); // Success, yay!
        }
    }

    private void startGettingId(GusJob job) {
        Log.d(LOG_TAG, "startGettingId(): job: " + job.mGusId + " needs an uploadId, trying to get one");
        // The state is set before the request goes out so the reply reaches the matching handler.
        // mRequest is kept so stop() can cancel it.
        job.mState = GusJob.State.GettingId;
        job.mRequest = new GusWS.GetIdRequest(mParent, job);
        BlurServiceMother.getWSBase().initiateRequest(job.mRequest, callbackFor(job));
    }

    private void startGettingOffset(GusJob job) {
        Log.d(LOG_TAG, "startGettingOffset(): job: " + job.mGusId + " with uploadId: " + job.mUploadId + " getting offset from server");
        job.mState = GusJob.State.GettingOffset;
        job.mRequest = new GusWS.GetOffsetRequest(mParent, job);
        BlurServiceMother.getWSBase().initiateRequest(job.mRequest, callbackFor(job));
    }

    private void startUploading(GusJob job) {
        Log.d(LOG_TAG, "startUploading(): job: " + job.mGusId + " with uploadId: " + job.mUploadId + " with offset: " + job.mUploadOffset + " uploading to server");
        job.mState = GusJob.State.Uploading;
        job.mRequest = new GusWS.UploadRequest(mParent, job);
        BlurServiceMother.getWSBase().initiateRequest(job.mRequest, callbackFor(job));
    }

    /** Passes a reply on only while its request is still the job's current one. */
    private WSBase.WSRequestCallback callbackFor(final GusJob job) {
        final Object req = job.mRequest;
        return new WSBase.WSRequestCallback() {
            @Override
            public boolean handleResponse(WSResponse resp) {
                return job.mRequest == req && GUS.this.handleResponse(resp);
            }
        };
    }

    /**
     * Order matters: state, request and map entry are cleared before the callback. That lets
     * done() start() the same job again, and any late reply for it is then dropped.
     */
    private void jobIsDone(GusJob job, ErrorTranslator.ErrorCodes err) {
        job.mState =  GusJob.State.Idle;
        job.mRequest = null;
        mJobs.remove(job.mGusId);
        job.mCallback.done(job, err);
    }
}
