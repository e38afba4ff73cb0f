/*
 * Parcelable value types for photo transfers. Upload and Download are immutable once built; each
 * is written to a Parcel field by field and rebuilt by its CREATOR, which reads the same fields in
 * the same order. They travel inside the PhotoUploadWS and PhotoDownloadWS requests and responses,
 * which write their own base fields first and then call these writeToParcel methods.
 */
package com.motorola.blur.service.blur.mediamule;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Photos moved between the device and the cloud photo service.
 */
public final class PhotoData {

    /**
     * Private so the holder class is never instantiated.
     */
    private PhotoData() {
    }

    /**
     * A photo to upload from its content URI to provider, with optional title, caption and album
     * ("" when none); progress goes to progressAction every progressBytes bytes.
     */
    public static class Upload implements Parcelable {
        /**
         * All fields are final, so an Upload cannot change after it has been handed on; the
         * getters only return them.
         */
        private final String mProvider;
        private final String mPhotoURI;
        /**
         * A long, so sizes above Integer.MAX_VALUE bytes still fit.
         */
        private final long mPhotoSize;
        private final int mProgressBytes;
        private final String mProgressAction;
        private final String mTitle;
        private final String mCaption;
        private final String mAlbumId;
        private final boolean mProfile;

        public static final Parcelable.Creator<Upload> CREATOR = new Parcelable.Creator<Upload>() {
            public Upload createFromParcel(Parcel in) {
                return new Upload(in);
            }

            public Upload[] newArray(int size) {
                return new Upload[size];
            }
        };

        public Upload(String provider, String photoURI, long photoSize, int progressBytes, String progressAction,
                String title, String caption, String albumId, boolean profile) {
            mProvider = provider;
            mPhotoURI = photoURI;
            mPhotoSize = photoSize;
            mProgressBytes = progressBytes;
            mProgressAction = progressAction;
            mTitle = title;
            mCaption = caption;
            mAlbumId = albumId;
            mProfile = profile;
        }

        private Upload(Parcel in) {
            // Java evaluates arguments left to right, so each read takes the next value in the
            // order writeToParcel wrote them: provider, URI, size, progress bytes, action, title,
            // caption, album, profile flag. Reordering either side shifts every later field.
            this(in.readString(), in.readString(), in.readLong(), in.readInt(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readByte() != 0);
        }

        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mProvider);
            out.writeString(mPhotoURI);
            out.writeLong(mPhotoSize);
            out.writeInt(mProgressBytes);
            out.writeString(mProgressAction);
            out.writeString(mTitle);
            out.writeString(mCaption);
            out.writeString(mAlbumId);
            // The profile flag goes as one byte, 1 or 0, and the reader takes any nonzero byte as
            // true.
            out.writeByte((byte) (mProfile ? 1 : 0));
        }

        public int describeContents() {
            return 0;
        }

        public String getProvider() {
            return mProvider;
        }

        public String getPhotoURI() {
            return mPhotoURI;
        }

        public long getPhotoSize() {
            return mPhotoSize;
        }

        public int getProgressBytes() {
            return mProgressBytes;
        }

        public String getProgressAction() {
            return mProgressAction;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getCaption() {
            return mCaption;
        }

        public String getAlbumId() {
            return mAlbumId;
        }

        public boolean getProfile() {
            return mProfile;
        }
    }

    /** A photo known to the server as remoteName, to be saved at the content URI localURI. */
    public static class Download implements Parcelable {
        /**
         * Both strings are fixed at construction, and the getters are the only way to read them.
         */
        private final String mRemoteName;
        private final String mLocalURI;

        public static final Parcelable.Creator<Download> CREATOR = new Parcelable.Creator<Download>() {
            public Download createFromParcel(Parcel in) {
                // The two reads are evaluated left to right, giving remote name then local URI,
                // which matches writeToParcel below.
                return new Download(in.readString(), in.readString());
            }

            public Download[] newArray(int size) {
                return new Download[size];
            }
        };

        public Download(String remoteName, String localURI) {
            mRemoteName = remoteName;
            mLocalURI = localURI;
        }

        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mRemoteName);
            out.writeString(mLocalURI);
        }

        public int describeContents() {
            return 0;
        }

        public String getRemoteName() {
            return mRemoteName;
        }

        public String getLocalURI() {
            return mLocalURI;
        }
    }
}
