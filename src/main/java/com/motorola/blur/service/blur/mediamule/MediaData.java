/*
 * Serves only as a container. Upload is a Parcelable with public fields that callers fill after
 * the no-arg constructor; writeToParcel flattens them field by field, and the private Parcel
 * constructor, reached through CREATOR, rebuilds them in the same order.
 */
package com.motorola.blur.service.blur.mediamule;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Media handed to MediaMule by other apps.
 */
public final class MediaData {

    /**
     * Private so the holder class is never instantiated.
     */
    private MediaData() {
    }

    /**
     * A media file to upload through GUS, sent under its class name with
     * com.motorola.blur.service.blur.mediadata.upload.upload. Progress is broadcast to
     * mProgressAction every mProgressBytes bytes; mMaxRetries below 0 retries forever.
     */
    public static class Upload implements Parcelable {
        public long mId;
        /**
         * Stored as a byte, so counts range from -128 to 127.
         */
        public byte mMaxRetries;
        public boolean mWifiOnly;
        public String mCategory;
        public String mMediaURI;
        public int mProgressBytes;
        public String mProgressAction;

        public static final Parcelable.Creator<Upload> CREATOR = new Parcelable.Creator<Upload>() {
            public Upload createFromParcel(Parcel in) {
                return new Upload(in);
            }

            public Upload[] newArray(int size) {
                return new Upload[size];
            }
        };

        public Upload() {
        }

        private Upload(Parcel in) {
            // Reads must follow writeToParcel's order exactly (long, byte, byte, string, string,
            // int, string), or every later field picks up the wrong bytes.
            mId = in.readLong();
            mMaxRetries = in.readByte();
            // Booleans travel as one byte: writeToParcel writes 1 or 0, and any nonzero byte reads
            // back as true.
            mWifiOnly = in.readByte() != 0;
            mCategory = in.readString();
            mMediaURI = in.readString();
            mProgressBytes = in.readInt();
            mProgressAction = in.readString();
        }

        public void writeToParcel(Parcel out, int flags) {
            out.writeLong(mId);
            out.writeByte(mMaxRetries);
            out.writeByte((byte) (mWifiOnly ? 1 : 0));
            out.writeString(mCategory);
            out.writeString(mMediaURI);
            out.writeInt(mProgressBytes);
            out.writeString(mProgressAction);
        }

        public int describeContents() {
            return 0;
        }
    }
}
