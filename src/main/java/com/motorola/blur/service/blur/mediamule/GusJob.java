/*
 * Holds one upload's changing progress. It is built from a MediaData.Upload and an IGusto
 * callback, and it keeps the server's upload id and offset, the media size and the request in
 * flight while the job moves through State.
 */
package com.motorola.blur.service.blur.mediamule;

/**
 * One media upload as GUS runs it: the resumable upload id and offset the server gave, the
 * request in flight and where the result goes. A job carries the id of its media (mGusId), so the
 * progress and final broadcasts name the same upload.
 */
public class GusJob {

    public enum State {
        Idle, GettingId, GettingOffset, Uploading
    }

    /**
     * Copied from data.mId at construction, so it stays fixed even if the Upload's mId is changed
     * afterwards.
     */
    final long mGusId;
    final MediaData.Upload mUploadData;
    final IGusto mCallback;
    volatile State mState = State.Idle;
    /** Upload id from getuploadid; null until the server gave one. */
    String mUploadId;
    /** Bytes the server already holds. */
    long mUploadOffset;
    int mMediaSize;
    GusWS.Request mRequest;

    GusJob(MediaData.Upload data, IGusto callback) {
        mUploadData = data;
        mCallback = callback;
        mGusId = data.mId;
    }

    @Override
    public String toString() {
        return "GusJob(" + mGusId + " " + mUploadData.mMediaURI + " " + mState + " uploadId " + mUploadId
                + " offset " + mUploadOffset + ")";
    }
}
