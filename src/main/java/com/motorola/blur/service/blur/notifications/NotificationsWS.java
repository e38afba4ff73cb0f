/*
 * Shared types for the notification web-service classes. WSNotificationMessageDetails holds one
 * listed notification and supplies the fields for a status update, and translateErrorCode maps the
 * server's result codes onto the local ErrorCodes. RegistrationData tracks, per app, the anchor id
 * sent with each list request. The anchor only moves forward through update, and the updated flag
 * tells whether it moved since the last resetUpdate.
 */
package com.motorola.blur.service.blur.notifications;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.globalnotificationservice.common.ErrorCode;

public class NotificationsWS {
    
    /**
     * Mutable holder filled field by field from a list response. Each has-method reports whether
     * its field holds a non-null value, and SetStatusWS copies optional fields into its request
     * only when these return true.
     */
    public static class WSNotificationMessageDetails {
        private String mAppId;
        private String mCampaignId;
        private String mCampaignMessageId;
        private String mLocale;
        private String mMessageId;
        private String mExtraString;
        /**
         * Boxed so that an unset id is null and can be told apart from zero.
         */
        private Long mNotifStoreMessageId;
        private byte[] mData;
        
        public boolean hasData() {
            return (mData != null);
        }
        
        public byte[] getData() {
            return mData;
        }
        
        public boolean hasMessageId() {
            return (mMessageId != null);
        }
        
        public String getMessageId() {
            return mMessageId;
        }
        
        public boolean hasAppid() {
            return (mAppId != null);
        }

        public boolean hasCampaignId() {
            return (mCampaignId != null);
        }

        public String getCampaignId() {
            return mCampaignId;
        }

        public boolean hasCampaignMessageId() {
            return (mCampaignMessageId != null);
        }

        public String getCampaignMessageId() {
            return mCampaignMessageId;
        }

        public String getAppid() {
            return mAppId;
        }
        
        public boolean hasExtraString() {
            return mExtraString != null;
        }
        
        public String getExtraString() {
            return mExtraString;
        }
        
        public boolean hasLocale() {
            return mLocale != null;
        }
        
        public String getLocale() {
            return mLocale;
        }
        
        public boolean hasNotifStoreMessageId() {
            return mNotifStoreMessageId != null;
        }
        
        /**
         * Unboxes the stored Long, so it throws NullPointerException when no id has been set;
         * hasNotifStoreMessageId tells the two cases apart.
         */
        public long getNotifStoreMessageId() {
            return mNotifStoreMessageId;
        }
        
        public void setAppid(String value) {
            mAppId = value;
        }
        
        public void setCampaignid(String value) {
            mCampaignId = value;
        }
        
        public void setCampaignMessageid(String value) {
            mCampaignMessageId = value;
        }
        
        public void setData(byte[] data) {
            mData = data;
        }
        
        public void setLocale(String value) {
            mLocale = value;
        }
        
        public void setMessageId(String value) {
            mMessageId = value;
        }
        
        public void setNotifStoreMessageId(long notifStoreMessageid) {
            mNotifStoreMessageId = notifStoreMessageid;
        }
        
        /**
         * Stores the extra string tag, which getExtraString reads back.
         */
        public void setExtraData(String value) {
            mExtraString = value;
        }
    }
    
    /**
     * Several server codes collapse into one local code; for example, any parse or field-format
     * error becomes InvalidParamsError. Codes not listed fall through to UnknownError, and a null
     * argument throws NullPointerException at the switch.
     */
    public static ErrorCodes translateErrorCode(ErrorCode err) {
        switch (err) {
        case OK:
            return ErrorCodes.None;
        case NOTIFICATION_INVALID_ARGUMENTS:
        case NOTIFICATION_REQUEST_PARSE_ERROR:
        case NOTIFICATION_MISSING_REQUIRED_FIELDS:
        case NOTIFICATION_INVALID_CRITERIA:
        case NOTIFICATION_FIELD_FORMAT_ERROR:
            return ErrorCodes.InvalidParamsError;
        case NOTIFICATION_INVALID_APP_ID:
            return ErrorCodes.InvalidAppIdError;
        case NOTIFICATION_INVALID_DEVICE_GUID:
            return ErrorCodes.WrongDevice;
        case NOTIFICATION_SERVER_INTERNAL_ERROR:
        case NOTIFICATION_DATABASE_ERROR:
            return ErrorCodes.InternalServerError;
        case NOTIFICATION_UNKNOWN_ERROR:
            return ErrorCodes.UnknownError;
        case NOTIFICATION_BAD_QUERY:
            return ErrorCodes.BadRequestError;
        case NOTIFICATION_IO_ERROR:
            return ErrorCodes.IOError;
        case NOTIFICATION_FORBIDDEN:
            return ErrorCodes.ForbiddenError;
        case NOTIFICATION_SERVICE_UNAVAILABLE:
            return ErrorCodes.ServiceUnavailableError;            
        }
        return ErrorCodes.UnknownError;
    }

    public static class RegistrationData {
        /**
         * Static, so every registration reports the same page size of 100 in list requests.
         */
        private static int sPageSize = 100;
        private long mId;
        private String mAppId;
        private String mAppSecret;
        /**
         * Notification-store id sent as the starting point of the next list request.
         */
        private long mNotificationAnchor;
        private long mDateProcessed;
        private boolean mUpdated = false;

        public RegistrationData(long id, String appId, String appSecret,
                long notificationAnchor, long dateProcessed) {
            mId = id;
            mAppId = appId;
            mAppSecret = appSecret;
            mNotificationAnchor = notificationAnchor;
            mDateProcessed = dateProcessed;
        }

        public long getId() {
            return mId;
        }

        public String getAppId() {
            return mAppId;
        }

        public String getAppSecret() {
            return mAppSecret;
        }

        public long getNotificationAnchor() {
            return mNotificationAnchor;
        }
        
        /**
         * Moves the anchor only forward. With anchor 50, update(40) changes nothing, while
         * update(60) sets it to 60, marks the record updated and stamps the processing time. An
         * equal id is ignored as well.
         */
        public void update(long messageId) {
            if (messageId > mNotificationAnchor) {
                mUpdated = true;
                mNotificationAnchor = messageId;
                mDateProcessed = System.currentTimeMillis();
            }
        }
        
        /**
         * Clears the updated flag but leaves the anchor, so a later update must exceed the current
         * anchor to set the flag again.
         */
        public void resetUpdate() {
            mUpdated = false;
        }

        public long getDateProcessed() {
            return mDateProcessed;
        }
        
        public boolean isUpdated() {
            return mUpdated;
        }
        
        public int getPageSize() {
            return sPageSize;
        }
    }
}
